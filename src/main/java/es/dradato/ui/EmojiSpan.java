/*
 * Shows a drawable as an inline emoji scaled to the surrounding text. getSize sets the drawable's
 * bounds each time the span is measured.
 */
package es.dradato.ui;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmojiSpan extends ImageSpan {
    private Drawable drawable;

    public EmojiSpan(Drawable drawable) {
        super(drawable);
        this.drawable = drawable;
    }

    private Drawable getEmojiDrawable() {
        return this.drawable;
    }

    // Sizes the drawable to the font's line height
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        Drawable d = this.getEmojiDrawable();
        // top is negative above the baseline, so abs(top)+bottom is the full line height, e.g. top
        // -20 and bottom 5 give 25.
        int size = Math.abs(paint.getFontMetricsInt().top) + paint.getFontMetricsInt().bottom;
        d.setBounds(0, 0, size, size);

        return size;
    }
}
