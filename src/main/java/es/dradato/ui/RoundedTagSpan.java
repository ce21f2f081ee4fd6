/*
 * Draws a run of text as a bold tag on a rounded rectangle in place of the spanned characters'
 * normal rendering. getSize reserves the text width plus padding on both sides, and draw fills
 * that width with the background color before writing the text inset by the padding.
 */
package es.dradato.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedTagSpan extends ReplacementSpan {

    private int backgroundColor;
    private int textColor;

    /**
     * Used both as the horizontal inset on each side and as the corner radius.
     */
    private int padding = 0;

    public RoundedTagSpan(int backgroundColor, int textColor, int padding) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.padding = padding;
    }

    @Override
    public void draw(
            Canvas canvas,
            CharSequence text,
            int start,
            int end,
            float x,
            int top,
            int y,
            int bottom,
            Paint paint
    ) {
        float measureText = paint.measureText(text.subSequence(start, end).toString());
        // Vertically the box runs from text size plus descent above the line bottom down to that
        // bottom.
        RectF rect = new RectF(
                x,
                (int)(bottom - paint.getTextSize()- paint.descent()),
                x + measureText + (padding*2),
                bottom
        );
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, padding, padding, paint);

        paint.setColor(textColor);
        paint.setFakeBoldText(true);

        canvas.drawText(
                text,
                start,
                end,
                x + padding,
                bottom- paint.descent(),
                paint
        );
    }

    @Override
    public int getSize(
            Paint paint,
            CharSequence text,
            int start,
            int end,
            Paint.FontMetricsInt fm
    ) {
        // Example: text measuring 40 with padding 8 reserves 56, matching the rectangle width in
        // draw.
        return (int) paint.measureText(text.subSequence(start, end).toString()) + (padding*2);
    }
}
