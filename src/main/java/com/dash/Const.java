/*
 * Derives the recording folder from the external storage root when the class loads, and nests the
 * thumbnail folder inside it.
 */
package com.dash;

import android.os.Environment;

public class Const {
    public static final String PHONE_RECORD_PATH = Environment.getExternalStorageDirectory().getPath() + "/Record";
    public static final String PHONE_RECORD_THUMBNAIL_PATH = PHONE_RECORD_PATH + "/Thumbnail";
}
