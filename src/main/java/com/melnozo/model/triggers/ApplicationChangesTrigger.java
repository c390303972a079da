/*
 * Keeps one manually fired change flag per application name. Each flag is created on first request
 * and reused afterwards, so each name maps to a single trigger.
 */
package com.melnozo.model.triggers;

import java.util.HashMap;
import java.util.Map;

public class ApplicationChangesTrigger extends SimpleChangesTrigger {
    private static Map<String, ApplicationChangesTrigger> instance = new HashMap<String, ApplicationChangesTrigger>();

    public static ApplicationChangesTrigger getInstance(String appName) {
        if (!instance.containsKey(appName)) {
            instance.put(appName, new ApplicationChangesTrigger());
        }
        return instance.get(appName);
    }
}
