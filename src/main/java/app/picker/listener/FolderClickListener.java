/*
 * Declares a callback that receives the Folder object the user clicked.
 */
package app.picker.listener;

import com.esafirm.imagepicker.model.Folder;

public interface FolderClickListener {

	void onFolderClick(Folder f);
}
