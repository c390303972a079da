/*
 * Gives items real storage for last and next backup times and an error message, which the base
 * Item only stubs with null getters and no-op setters.
 */
package com.melnozo.model.items;

import java.util.Date;

public abstract class ConcreteItem extends Item {

	private Date lastBackupTime;
	private Date nextBackupTime;
	private String error;
	
	@Override
	public Date getLastBackupTime() {
		return lastBackupTime;
	}

	@Override
	public Date getNextBackupTime() {
		return nextBackupTime;
	}

	@Override
	public String getError() {
		return error;
	}
	
	@Override
	public void setLastBackupTime(Date time) {
		lastBackupTime = time;
	}

	@Override
	public void setNextBackupTime(Date time) {
		nextBackupTime = time;
	}

	@Override
	public void setError(String error) {
		this.error = error;
	}

}
