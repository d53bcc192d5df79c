package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

/**
 * Claims no http url; found by name for plugin: urls.
 */
public class VideoLessonPlugin extends Plugin {
    public static final String PLUGIN_VIDEO_LESSON = "pluginwebdiff_k12spare1";

    @Override
    public String getName() {
        return PLUGIN_VIDEO_LESSON;
    }

    @Override
    public int match(String url, Uri uri, Bundle extra) {
        return 0;
    }
}
