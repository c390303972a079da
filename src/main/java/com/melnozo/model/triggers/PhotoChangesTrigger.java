/*
 * Shared trigger flagged by changes under the external images media URI or its descendants once
 * init has registered it.
 */
package com.melnozo.model.triggers;

import android.content.Context;
import android.provider.MediaStore;

public class PhotoChangesTrigger extends AbstractChangesTrigger {
    private static PhotoChangesTrigger instance = new PhotoChangesTrigger();

    public static PhotoChangesTrigger getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }
}
