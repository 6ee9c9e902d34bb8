/*
 * Finds the app's own external Pictures and Music directories and creates them when needed, and
 * makes random identifiers without dashes.
 */
package com.dalnolin.postcard.application;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

public class FileUtil {

    public static boolean createProjectDirectory(Context context) {
        File soundPath = getSoundPath(context);
        // Stops and returns false if the sound directory can't be made, without trying the images
        // one. The result is true only when both directories exist afterwards.
        if (!soundPath.exists() && !soundPath.mkdirs()) {
            return false;
        }

        File imagesPath = getImagesPath(context);
        return imagesPath.exists() || imagesPath.mkdirs();
    }

    public static String makeUUID() {
        // Removing the four dashes from the 36-character UUID text leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static File getImagesPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }
         public static File getSoundPath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    }
}
