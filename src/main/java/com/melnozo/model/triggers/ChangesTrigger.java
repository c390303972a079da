/*
 * Change flag contract: isChanged reports a pending change, reset clears it.
 */
package com.melnozo.model.triggers;

public interface ChangesTrigger {
    public boolean isChanged();
    public void reset();
}
