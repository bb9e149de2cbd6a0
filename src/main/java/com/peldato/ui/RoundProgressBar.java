package com.peldato.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.peldato.skwifi.R;

/**
 * A ring in the circle colour with, over it, the share of max that progress has reached in the
 * progress colour: an arc for STROKE, a sector for FILL, and the percentage as text when
 * textIsDisplayable.
 */
public class RoundProgressBar extends View {
	public static final int STROKE = 0;
	public static final int FILL = 1;

	/**
	 * One Paint serves the ring, the arc and the text, so onDraw sets its style, width and colour
	 * before each part.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private int roundColor;
	private int roundProgressColor;
	private int textColor;
	private float textSize;
	private float roundWidth;
	private int max;
	private int progress;
	private boolean textIsDisplayable;
	private int style;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.BLUE);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.BLACK);
		// The getDimension defaults are raw pixels, not dp: 30 px text and a 20 px ring.
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 30);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 20);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, false);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		// Recycled only after the last read, since the TypedArray cannot be used afterwards.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring sits in the top-left square of the view: a 200×300 view gets centre 100.
		float centre = Math.min(getWidth(), getHeight()) / 2f;
		// Pulled in by half the stroke so the ring stays inside the view: roundWidth 20 with
		// centre 100 gives radius 90.
		float radius = centre - roundWidth / 2;
		// Set again on each draw, because the text step below leaves the paint at FILL and width
		// 0.
		paint.setStrokeWidth(roundWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(roundColor);
		canvas.drawCircle(centre, centre, radius, paint);

		// over the ring, the progress: an arc for STROKE, a sector for FILL
		paint.setColor(roundProgressColor);
		if (style == FILL) {
			paint.setStyle(Paint.Style.FILL);
		}
		oval.set(centre - radius, centre - radius, centre + radius, centre + radius);
		// Starts at twelve o'clock (-90°); useCenter closes the arc into a sector for FILL.
		// Progress 25 of max 100 sweeps 90°.
		canvas.drawArc(oval, -90, 360f * progress / max, style == FILL, paint);

		if (textIsDisplayable) {
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// Integer division rounds down: progress 33 of max 200 shows 16%.
			String percent = (100 * progress / max) + "%";
			// Baseline half the text size below the centre, so the text sits roughly in the
			// middle.
			canvas.drawText(percent, centre - paint.measureText(percent) / 2, centre + textSize / 2, paint);
		}
	}

	public void setCricleColor(int color) {
		roundColor = color;
		postInvalidate();
	}

	public void setCricleProgressColor(int color) {
		roundProgressColor = color;
		postInvalidate();
	}

	/**
	 * May be called from any thread; progress past max stays at max.
	 */
	public void setProgress(int progress) {
		this.progress = Math.min(progress, max);
		postInvalidate();
	}
}
