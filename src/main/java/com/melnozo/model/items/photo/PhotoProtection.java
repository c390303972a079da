/*
 * Plugs photos into the shared media backup. The base class gets the image list from the media
 * service, skipping the given path, and names files with the "/Photo_" prefix.
 */
package com.melnozo.model.items.photo;

import com.melnozo.model.items.media.AbstractMediaProtection;
import com.melnozo.model.items.media.MediaList;
import com.melnozo.model.services.MediaService;

public class PhotoProtection extends AbstractMediaProtection {

    public static final String TAG = "MLOG: " + PhotoProtection.class.getSimpleName();

    @Override
    protected MediaList getMediaList(MediaService mediaService, String excludePath) {
        return mediaService.getImageList(excludePath);
    }

    @Override
    protected String getMediaFileName() {
        return "/Photo_";
    }
}
