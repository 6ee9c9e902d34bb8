/*
 * Declares a callback taking an isActive flag and returning a boolean result.
 */
package app.picker.listener;

public interface ImageClickListener {

	boolean onImageClick(boolean isActive);
}
