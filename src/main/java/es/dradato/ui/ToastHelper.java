/*
 * Builds a custom toast from the layout_toast layout and shows it near the top of the screen for
 * the long duration. The constructor stores the context, text and type, and show inflates the
 * layout, picks the text background from the type, sets the text and puts the view into a new
 * Toast.
 */
package es.dradato.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import es.dradato.R;
import com.vanniktech.emoji.EmojiTextView;

/**
 * Shows a long toast whose background depends on type and whose text goes through TextFormatter.
 */
public class ToastHelper {

    private String text;
    private int type;

    public ToastHelper(Context context, String text, int type) {
        this.context = context;
        this.text = text;
        this.type = type;
    }

    public void show() {
        View layout;
        // Inflated without a parent, since the view is handed to the Toast.
        layout = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);

        EmojiTextView textView = layout.findViewById(R.id.text);
        // Type 1 = success, 2 = danger, anything else = normal
        textView.setBackgroundResource(
            getType() == 1 ?
            R.drawable.background_toast_ok :
        getType() == 2 ?
                R.drawable.background_toast_danger :
                R.drawable.background_toast_normal
        );
        textView.setText(TextFormatter.replaceEmoticons(text));

        // Built on the application context of the stored context.
        Toast toast = new Toast(context.getApplicationContext());
        // Offsets are 1 pixel across and 20 pixels down from the top edge.
        toast.setGravity(Gravity.TOP, 1, 20);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public int getType() {
        return type;
    }

    /**
     * Set in the constructor; show needs it to inflate the layout.
     */
    public Context context;
}
