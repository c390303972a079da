/*
 * Fills in the two video-specific hooks of AbstractMediaProtection: the media list comes from
 * MediaService.getVideoList with the given exclusion path, and file names use the "/Video_"
 * prefix.
 */
package com.melnozo.model.items.video;

import com.melnozo.model.items.media.AbstractMediaProtection;
import com.melnozo.model.items.media.MediaList;
import com.melnozo.model.services.MediaService;

public class VideoProtection extends AbstractMediaProtection {

    @Override
    protected MediaList getMediaList(MediaService mediaService, String excludePath) {
        return mediaService.getVideoList(excludePath);
    }

    @Override
    protected String getMediaFileName() {
        return "/Video_";
    }

}
