/*
 * Runs a step-by-step tutorial over the activity's window. addSequenceItem queues items and start
 * shows index 0. Each step posts a delayed Runnable on the decor view, which adds a full-screen
 * SpotlightView. The dismiss button removes that overlay and schedules the next index, and the
 * chain ends once the index passes the last item. The list and the config are read when each step
 * runs, so items added or a config set before a step's turn still apply to it.
 */
package es.dradato.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A tutorial: one spotlight overlay per item, shown one after another. Each overlay darkens the
 * screen except a circle around its target view, and shows the item's text with a dismiss button;
 * tapping the button shows the next item after the configured delay.
 */
public class ShowcaseBuilder {

    private final Activity activity;
    private final ArrayList<Item> items = new ArrayList<>();
    /**
     * The default config has a delay of 0, so without setConfig each step is posted with no wait.
     */
    private ShowcaseConfig config = new ShowcaseConfig();

    public ShowcaseBuilder(Activity activity) {
        this.activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(View target, String content, String dismissText) {
        items.add(new Item(target, content, dismissText));
    }

    /**
     * With no items this shows nothing, because showItem returns at once for index 0 of an empty
     * list.
     */
    public void start() {
        showItem(0);
    }

    private void showItem(final int index) {
        // Past the last item the chain simply stops; no completion callback is fired.
        if (index >= items.size()) return;
        // The decor view is the window's top view, so an overlay added to it covers the whole
        // window above the activity's content.
        final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the Runnable runs rather than when it is posted, because the
                // activity may have started finishing during the delay.
                if (activity.isFinishing()) return;
                final SpotlightView overlay = new SpotlightView(activity, items.get(index));
                overlay.setOnDismissListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current overlay is removed before the next step is scheduled, so at
                        // most one overlay is attached at a time.
                        root.removeView(overlay);
                        showItem(index + 1);
                    }
                });
                root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, config.getDelay());
    }

    private static class Item {
        final View target;
        final String content;
        final String dismissText;

        Item(View target, String content, String dismissText) {
            this.target = target;
            this.content = content;
            this.dismissText = dismissText;
        }
    }

    /**
     * Full-screen overlay with a hole over the target. It takes every touch, so only the dismiss
     * button moves the tutorial on.
     */
    private static class SpotlightView extends FrameLayout {
        private final Item item;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final LinearLayout box;
        private final TextView dismiss;
        /**
         * Reused on every layout and draw pass, so window positions are read without allocating
         * new arrays.
         */
        private final int[] location = new int[2];
        private final int[] ownLocation = new int[2];

        SpotlightView(Context context, Item item) {
            super(context);
            this.item = item;
            // FrameLayout skips onDraw by default; without this the dimmed layer and its hole
            // would never be painted.
            setWillNotDraw(false);
            // A clickable view consumes the touches it receives, so taps do not reach the views
            // underneath.
            setClickable(true);
            // Alpha 220 of 255 makes the black layer about 86% opaque.
            paint.setColor(Color.argb(220, 0, 0, 0));
            // With even-odd filling, the area inside both the full rectangle and the circle is not
            // filled, which cuts the hole.
            path.setFillType(Path.FillType.EVEN_ODD);

            int padding = dp(16);
            box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(padding, padding, padding, padding);

            TextView text = new TextView(context);
            text.setText(item.content);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            box.addView(text);

            dismiss = new TextView(context);
            dismiss.setText(item.dismissText);
            dismiss.setTextColor(Color.WHITE);
            dismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            dismiss.setTypeface(Typeface.DEFAULT_BOLD);
            // No left padding, so the button lines up with the text's left edge inside the box's
            // own padding.
            dismiss.setPadding(0, padding, padding, padding);
            box.addView(dismiss);

            // WRAP_CONTENT height makes the box's measured height match its content, which
            // onLayout uses to place it.
            addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        void setOnDismissListener(View.OnClickListener listener) {
            dismiss.setOnClickListener(listener);
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The text goes below the spotlight when the target is in the upper half, else above.
            float centerY = getHeight() / 2f;
            // A width of 0 means the target has not been laid out yet, so the box is placed around
            // the overlay's centre instead.
            if (item.target != null && item.target.getWidth() > 0) {
                item.target.getLocationInWindow(location);
                getLocationInWindow(ownLocation);
                // Subtracting the overlay's own window position converts the target's window
                // coordinates into overlay coordinates.
                centerY = location[1] - ownLocation[1] + item.target.getHeight() / 2f;
            }
            float radius = spotlightRadius();
            // For example, with a height of 1000, a target centre at 200 and a radius of 40, the
            // box starts at 240. With the centre at 800 and a box 150 high, it starts at 800 - 40
            // - 150 = 610.
            int boxTop = centerY < getHeight() / 2f
                    ? (int) (centerY + radius)
                    : (int) (centerY - radius) - box.getMeasuredHeight();
            // Keeps the box on screen. For example, a computed top of -30 becomes 0, and a top
            // that would push the bottom past the height is pulled up.
            boxTop = Math.max(0, Math.min(boxTop, getHeight() - box.getMeasuredHeight()));
            box.layout(0, boxTop, getWidth(), boxTop + box.getMeasuredHeight());
        }

        private float spotlightRadius() {
            if (item.target == null || item.target.getWidth() == 0) return 0;
            // Half the larger side plus an 8dp margin. For example, a 96x48 px target at density 1
            // gives 48 + 8 = 56 px.
            return Math.max(item.target.getWidth(), item.target.getHeight()) / 2f + dp(8);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The path is rebuilt on every draw so the hole follows the target's current position
            // and size.
            path.reset();
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            float radius = spotlightRadius();
            // A radius of 0 leaves no hole, so the whole screen is dimmed.
            if (radius > 0) {
                item.target.getLocationInWindow(location);
                getLocationInWindow(ownLocation);
                path.addCircle(location[0] - ownLocation[0] + item.target.getWidth() / 2f,
                        location[1] - ownLocation[1] + item.target.getHeight() / 2f, radius, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }
    }
}
