// Stand-in for esafirm imagepicker's model.Folder (the library is not served here): a folder of
// images, by name.
package com.esafirm.imagepicker.model;

public class Folder {
    private final String mFolderName;

    public Folder(String folderName) {
        mFolderName = folderName;
    }
}
