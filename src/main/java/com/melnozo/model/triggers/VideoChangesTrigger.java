/*
 * Shared trigger flagged by changes under the external video media URI or its descendants once
 * init has registered it.
 */
package com.melnozo.model.triggers;

import android.content.Context;
import android.provider.MediaStore;

public class VideoChangesTrigger extends AbstractChangesTrigger {
    private static VideoChangesTrigger instance = new VideoChangesTrigger();

    public static VideoChangesTrigger getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }
}
