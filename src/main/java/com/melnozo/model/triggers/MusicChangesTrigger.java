/*
 * Shared trigger flagged by changes under the external audio media URI or its descendants once
 * init has registered it.
 */
package com.melnozo.model.triggers;

import android.content.Context;
import android.provider.MediaStore;

public class MusicChangesTrigger extends AbstractChangesTrigger {
    private static MusicChangesTrigger instance = new MusicChangesTrigger();

    public static MusicChangesTrigger getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }
}
