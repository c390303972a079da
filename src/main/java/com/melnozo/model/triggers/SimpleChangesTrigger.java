/*
 * Change flag with no observer behind it: fire sets it, isChanged reads it, reset clears it.
 */
package com.melnozo.model.triggers;

public abstract class SimpleChangesTrigger implements ChangesTrigger {
    protected final String TAG =  "MLOG: " + this.getClass().getSimpleName();

    protected boolean state = false;

    @Override
    public boolean isChanged() {
        return state;
    }

    @Override
    public void reset() {
        state = false;
    }

    public void fire() {
        state = true;
    }

}
