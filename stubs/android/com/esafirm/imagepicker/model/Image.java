// Stand-in for esafirm imagepicker's model.Image (the library is not served here): a picked image
// as a file on this device.
package com.esafirm.imagepicker.model;

public class Image {
    private final long mId;
    private final String mName;
    private final String mPath;

    /** id is the MediaStore row id when the image came from there, else -1. */
    public Image(long id, String name, String path) {
        mId = id;
        mName = name;
        mPath = path;
    }

    public long getId() {
        return mId;
    }

    /** A plain file path the app can read. */
    public String getPath() {
        return mPath;
    }
}
