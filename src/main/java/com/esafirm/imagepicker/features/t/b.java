/*
 * Declares loading device media files with mode flags, a caller-supplied file list and a callback,
 * plus a way to abort a running load.
 */
package com.esafirm.imagepicker.features.t;

import java.io.File;
import java.util.ArrayList;

public interface b {
    void loadDeviceImages(
            boolean isFolderMode,
            boolean isAll,
            boolean isVideo,
            boolean isevent,
            ArrayList<File> returnedPathFown,
            com.esafirm.imagepicker.features.common.b callback);
    void abortLoadImages();
}
