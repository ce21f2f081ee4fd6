package es.dradato.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with one letter centred on it, as used for channel and user initials.
 */
public class RoundedLetterView extends View {
	private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String titleText = "A";

	public RoundedLetterView(Context context) {
		this(context, null);
	}

	public RoundedLetterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedLetterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.GRAY);
		titlePaint.setColor(Color.WHITE);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setTitleText(String title) {
		this.titleText = title;
		invalidate();
	}

	public void setTitleColor(int color) {
		titlePaint.setColor(color);
		invalidate();
	}

	/**
	 * Sets the colour of the circle, not of the whole view.
	 */
	@Override
	public void setBackgroundColor(int color) {
		backgroundPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(width, height) / 2f;
		float centerX = getPaddingLeft() + width / 2f;
		float centerY = getPaddingTop() + height / 2f;
		canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
		if (titleText != null) {
			titlePaint.setTextSize(radius);
			// The baseline is moved down by half the text height, so the letter sits in the middle.
			float baseline = centerY - (titlePaint.descent() + titlePaint.ascent()) / 2f;
			canvas.drawText(titleText, centerX, baseline, titlePaint);
		}
	}
}
