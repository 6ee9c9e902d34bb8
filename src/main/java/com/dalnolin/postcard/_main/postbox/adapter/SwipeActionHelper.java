/*
 * Attaches an ItemTouchHelper to a postbox message list so a swipe removes the row from the
 * PostboxAdapter at once and hands its PostboxMessage to a SwipeListener. Ad messages go straight
 * to OnLeft or OnRight by direction. For other messages a left swipe asks in a MessageBox first,
 * calling OnLeft on yes and putting the row back on no, while a right swipe calls OnRight
 * directly. During a swipe the row fades with distance and a trash-can or storage icon is drawn on
 * the uncovered side.
 */
package com.dalnolin.postcard._main.postbox.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.MessageBox;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.postbox.message.PostboxMessage;

/**
 * 메세지 편지함 삭제, (츨격 메세지)보물함 저장
 */
public class SwipeActionHelper {

    /**
     * swipeDirs becomes the allowed swipe directions, and the helper attaches itself to list, so
     * construction is all a caller needs.
     */
    public SwipeActionHelper(Context context, PostboxAdapter adapter, RecyclerView list, int swipeDirs, SwipeListener listener) {
        mListener = listener;
        mContext = context;

        mItemTouchHelper = (new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                0, swipeDirs) {

            Drawable mark;
            int markMargin;

            // Drag directions are 0, so no drag starts and this override only satisfies the
            // callback.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                // The message is fetched before removal so the listener and the No branch still
                // have it. The row disappears before the dialog opens.
                final int swipedPosition = viewHolder.getAdapterPosition();
                final PostboxMessage message = (PostboxMessage) adapter.getItem(swipedPosition);
                adapter.remove(swipedPosition);
                adapter.notifyItemRemoved(swipedPosition);

                if (message.type == PostboxMessage.MessageType.AD.ordinal()) {
                    if (direction == ItemTouchHelper.LEFT) {
                        mListener.OnLeft(message);

                    } else {
                        mListener.OnRight(message);
                    }

                    return;
                }

                if (direction == ItemTouchHelper.LEFT) {
                    // The sender's nickname fills the placeholder in the delete-confirmation
                    // string.
                    MessageBox.open(mContext, String.format(mContext.getString(R.string.msg_delete), message.from_nick), new MessageBox.YesNoListener() {

                        @Override
                        public void OnYes() {
                            mListener.OnLeft(message);
                        }

                        @Override
                        public void OnNo() {
                            // The message goes back at its old index, with an insert animation,
                            // and the list scrolls so the restored row is visible.
                            adapter.add(swipedPosition, message);
                            adapter.notifyItemInserted(swipedPosition);
                            list.scrollToPosition(swipedPosition);
                        }
                    });

                    return;

                } else if (direction == ItemTouchHelper.RIGHT) {
                    mListener.OnRight(message);
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    float width = (float) itemView.getWidth();
                    // For a 1000 px row swiped 250 px either way, alpha is 1 - 250/1000 = 0.75; a
                    // full-width swipe reaches 0.
                    float alpha = 1.0F - Math.abs(dX) / width;
                    viewHolder.itemView.setAlpha(alpha);
                    markMargin = (int) context.getResources().getDimension(R.dimen.size_big_font);

                    int vh = itemView.getBottom() - itemView.getTop();

                    // dX below 1 means a left swipe and picks the trash icon near the right edge;
                    // otherwise the storage icon sits near the left edge. For a row with top 100,
                    // height 200 and a 64 px icon, the top is 100 + (200 - 64) / 2 = 168 and the
                    // bottom 232.
                    if (dX < 1) {
                        mark = ContextCompat.getDrawable(context, R.drawable.img_trashcan_big);
                        int intrinsicWidth = mark.getIntrinsicWidth();
                        int intrinsicHeight = mark.getIntrinsicHeight();

                        int xMarkLeft = itemView.getRight() - markMargin - intrinsicWidth;
                        int xMarkRight = itemView.getRight() - markMargin;
                        int xMarkTop = itemView.getTop() + (vh - intrinsicHeight) / 2;
                        int xMarkBottom = xMarkTop + intrinsicHeight;

                        mark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                    } else {
                        mark = ContextCompat.getDrawable(context, R.drawable.img_storage_big);
                        int intrinsicWidth = mark.getIntrinsicWidth();
                        int intrinsicHeight = mark.getIntrinsicHeight();

                        int xMarkLeft = itemView.getLeft() + markMargin;
                        int xMarkRight = itemView.getLeft() + markMargin + intrinsicWidth;
                        int xMarkTop = itemView.getTop() + (vh - intrinsicHeight) / 2;
                        int xMarkBottom = xMarkTop + intrinsicHeight;

                        mark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                    }

                    // Drawn onto the list's canvas before the default handler moves the row by dX.
                    mark.draw(c);
                }

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public float getSwipeEscapeVelocity(float defaultValue) {
                // Such a high escape velocity means a fling alone never counts as a swipe; the row
                // must be dragged past the swipe threshold.
                return 999999;
            }
        }));

        mItemTouchHelper.attachToRecyclerView(list);
    }

//------------------Interface----------------------------------

    public interface SwipeListener {
        /**
         * Gets the swiped message after its row is removed; right swipes and ad messages reach it
         * without confirmation.
         */
        void OnRight(PostboxMessage d);

        /**
         * For non-ad messages this runs only after the user confirms the deletion.
         */
        void OnLeft(PostboxMessage d);
    }

//------------------Variable----------------------------------

    Context mContext;
    ItemTouchHelper mItemTouchHelper;
    SwipeListener mListener;

}
