/*
 * Reports taps and long presses on an item, with its adapter position and data.
 */
package app.callback;

public interface ItemClickListener {
    void onClick(int adapterPosition, Object data);
    void onLongClick(int adapterPosition, Object data);
}
