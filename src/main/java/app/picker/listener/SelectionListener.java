/*
 * Declares a callback that receives the current list of selected Image objects.
 */
package app.picker.listener;

import com.esafirm.imagepicker.model.Image;

import java.util.List;

public interface SelectionListener {

	void onSelectionUpdate(List<Image> selectImages);
}
