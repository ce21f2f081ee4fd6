/*
 * Shows a Material Snackbar on a given view with a chosen background color resource, white message
 * and action text, and an OK action that dismisses it. All settings are fixed in the constructor,
 * and each show call builds a fresh Snackbar from them.
 */
package es.dradato.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import es.dradato.R;

public class SnackbarHelper {

    private View view;
    private String message;
    /**
     * Color resource id, resolved with ContextCompat when show runs.
     */
    private int backgroundRes;
    /**
     * Passed as is to Snackbar.make.
     */
    private int duration;

    public SnackbarHelper(Context context, View view, String message, int backgroundRes, int duration) {
        this.context = context;
        this.view = view;
        this.message = message;
        this.backgroundRes = backgroundRes;
        this.duration = duration;
    }

    public void show() {
        final Snackbar snackbar = Snackbar.make(view, message, duration);
        snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });

        snackbar.setActionTextColor(context.getResources().getColor(R.color.colorWhite));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, backgroundRes));
        // Finds the message view by the Material library's snackbar_text id.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextAppearance(context, R.style.FontNormal);
        // Set after the text appearance, which would otherwise supply the text color.
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Set in the constructor; show needs it for colors, style and the text view.
     */
    public Context context;
}
