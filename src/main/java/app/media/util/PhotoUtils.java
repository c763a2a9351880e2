/*
 * File and Uri helpers for PhotoPicker: the image Uri of a gallery result, and the folders that
 * the camera, gallery and crop steps write into.
 */
package app.media.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class PhotoUtils {
    // The picked image's Uri, or null when the result holds none.
    public static Uri getResultUri(Activity activity, Intent data) {
        return data == null ? null : data.getData();
    }

    // Creates the folder, with its parents, when it is missing.
    public static void ensureDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
