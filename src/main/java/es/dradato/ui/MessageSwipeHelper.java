/*
 * Lets rows of a RecyclerView backed by a FavoriteAdapter be swiped left or right to delete them,
 * and draws a red band with a delete icon behind the moving row. The caller builds the helper,
 * sets a listener and then calls attachSwipe, which wraps an ItemTouchHelper.SimpleCallback around
 * the list. getSwipeDirs blocks rows the adapter reports as hidden while it is busy. onSwiped
 * hides or removes the row and passes its value to the listener, and onChildDraw paints the band
 * on the side the row moves toward. The icon drawables live in the callback and are rebuilt lazily
 * while drawing.
 */
package es.dradato.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import es.dradato.R;
import es.dradato.adapter.FavoriteAdapter;

public class MessageSwipeHelper {

    /**
     * Receives the string value of a row that was swiped away.
     */
    public static interface OnMessageSelectedListener {

        public void onSelected(String value);
    }

    /**
     * Supplies the resources and the delete drawable used for the band and icon.
     */
    Activity activity;
    /**
     * The list the callback attaches to; onSwiped reads the adapter from here, not from a callback
     * argument.
     */
    RecyclerView recyclerView;
    /**
     * Holds the receiver of each swiped row's value; it stays null until setListener is called.
     */
    OnMessageSelectedListener listener;

    public MessageSwipeHelper(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void setListener(OnMessageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Each call builds a new callback and attaches another ItemTouchHelper to the same list.
     */
    public void attachSwipe() {
        // The 0 sets no drag directions.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            Drawable icon;
            Drawable background;
            int iconPadding;
            // True once prepareIcons has found the drawable; cleared whenever the row is drawn at
            // dX 0, so a later frame builds fresh drawables.
            boolean iconLoaded;

            // Creates the red band and copies the delete bitmap, scaled with filtering to a square
            // of the delete_icon_size dimension; iconLoaded is set only when the drawable resource
            // is found.
            private void prepareIcons() {
                background = new ColorDrawable(activity.getResources().getColor(R.color.colorRed));
                icon = ContextCompat.getDrawable(activity, R.drawable.delete_swipe);
                if (icon != null) {
                    Bitmap image = ((BitmapDrawable) icon).getBitmap();
                    icon = new BitmapDrawable(
                            activity.getResources(),
                            Bitmap.createScaledBitmap(
                                    image,
                                    (int) activity.getResources().getDimension(R.dimen.delete_icon_size),
                                    (int) activity.getResources().getDimension(R.dimen.delete_icon_size),
                                    true)
                    );
                    // Gap in pixels between the row edge and the icon, used on both swipe sides.
                    iconPadding = 10;
                    iconLoaded = true;
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                FavoriteAdapter adapter = (FavoriteAdapter) recyclerView.getAdapter();
                if (adapter == null) {
                    return -1;
                }
                // Selected items cannot be swiped while in multi-select mode
                if (adapter.isBusy() && adapter.isHidden(position)) {
                    return 0;
                }
                // Otherwise the LEFT | RIGHT directions given to the SimpleCallback constructor
                // apply.
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                if (i == ItemTouchHelper.LEFT || i == ItemTouchHelper.RIGHT) {
                    int position = viewHolder.getAdapterPosition();
                    FavoriteAdapter adapter = (FavoriteAdapter) recyclerView.getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    boolean multiMode = adapter.isBusy();
                    // Read before the adapter is changed, so the value belongs to the row as it
                    // was at swipe time.
                    String favorite = adapter.getFavorite(position);

                    // While the adapter is busy the row is only hidden; otherwise it is removed.
                    if (multiMode) {
                        adapter.hideItem(position);
                    } else {
                        adapter.removeItem(position);
                    }

                    // listener must be set before the first swipe. It gets the value after the row
                    // is removed, so a reload in the listener no longer finds it.
                    listener.onSelected(favorite);
                }
            }

            @Override
            public void onChildDraw(
                    Canvas canvas,
                    RecyclerView recyclerView,
                    RecyclerView.ViewHolder viewHolder,
                    float dX,
                    float dY,
                    int actionState,
                    boolean isCurrentlyActive
            ) {
                // Moves the row by dX and dY as ItemTouchHelper normally does, before any band is
                // painted.
                super.onChildDraw(
                        canvas,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                );

                View itemView = viewHolder.itemView;
                int itemPosition = viewHolder.getAdapterPosition();

                // A row with no adapter position gets no band or icon, though it has already been
                // moved above.
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!iconLoaded) {
                    prepareIcons();
                }

                // The reset comes after loading, so this frame still draws with the current
                // drawables and the next call rebuilds them. Example: frames at dX 0, 5 and 12
                // load on the first two and reuse on the third.
                if (dX == 0) {
                    iconLoaded = false;
                }

                // Right swipe: the band grows from the left edge to left + dX, and the icon sits
                // iconPadding inside the left edge.
                if (dX > 0) {
                    int right = itemView.getRight();
                    int left = itemView.getLeft();
                    int top = itemView.getTop();
                    int bottom = itemView.getBottom();
                    int intrinsicWidth = icon.getIntrinsicWidth();

                    background.setBounds(
                            left,
                            top,
                            left + ((int) dX),
                            bottom
                    );
                    background.draw(canvas);

                    // Centered vertically with the width used as height, since the icon is square.
                    // Example: top 100, bottom 260 and width 48 give (160 - 48) / 2 = 56, so the
                    // icon spans 156 to 204.
                    icon.setBounds(
                            left + iconPadding,
                            top + ((bottom - top - intrinsicWidth) / 2),
                            left + iconPadding + intrinsicWidth,
                            top + ((bottom - top - intrinsicWidth) / 2) + intrinsicWidth);
                    icon.draw(canvas);

                    super.onChildDraw(
                            canvas,
                            recyclerView,
                            viewHolder,
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                    );
                }

                // Left swipe: dX is negative, so the band runs from right + dX to right. Example:
                // right 1080 and dX -120 fill 960 to 1080, and a 48 wide icon spans 1022 to 1070.
                if (dX < 0) {
                    int right = itemView.getRight();
                    int left = itemView.getLeft();
                    int top = itemView.getTop();
                    int bottom = itemView.getBottom();
                    int intrinsicWidth = icon.getIntrinsicWidth();

                    background.setBounds(
                            right + ((int) dX),
                            top,
                            right,
                            bottom
                    );
                    background.draw(canvas);

                    icon.setBounds(
                            right - iconPadding - intrinsicWidth,
                            top + ((bottom - top - intrinsicWidth) / 2),
                            right - iconPadding,
                            top + ((bottom - top - intrinsicWidth) / 2) + intrinsicWidth);
                    icon.draw(canvas);

                    super.onChildDraw(
                            canvas,
                            recyclerView,
                            viewHolder,
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                    );
                }
            }

            // Rows are never reordered; the drag directions are 0.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
        };

        // Hooks the callback into the list's touch handling and decoration drawing.
        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView);
    }
}
