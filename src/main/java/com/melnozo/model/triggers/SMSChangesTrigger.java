/*
 * Shared trigger flagged by changes under the SMS content URI or its descendants once init has
 * registered it.
 */
package com.melnozo.model.triggers;

import android.content.Context;
import android.net.Uri;

public class SMSChangesTrigger extends AbstractChangesTrigger {
    private static SMSChangesTrigger instance = new SMSChangesTrigger();

    public static SMSChangesTrigger getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context, Uri.parse("content://sms/"));
    }

}
