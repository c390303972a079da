/*
 * Single shared change flag for calls, set only through fire.
 */
package com.melnozo.model.triggers;

public class CallsChangesTrigger extends SimpleChangesTrigger {
    private static CallsChangesTrigger instance = new CallsChangesTrigger();

    public static CallsChangesTrigger getInstance() {
        return instance;
    }
}
