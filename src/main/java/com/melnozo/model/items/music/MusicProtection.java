/*
 * Plugs music into the shared media backup. The base class gets the music list from the media
 * service, skipping the given path, and names files with the "/Music_" prefix.
 */
package com.melnozo.model.items.music;

import com.melnozo.model.items.media.AbstractMediaProtection;
import com.melnozo.model.items.media.MediaList;
import com.melnozo.model.services.MediaService;

public class MusicProtection extends AbstractMediaProtection {

    @Override
    protected MediaList getMediaList(MediaService mediaService, String excludePath) {
        return mediaService.getMusicList(excludePath);
    }

    @Override
    protected String getMediaFileName() {
        return "/Music_";
    }
}
