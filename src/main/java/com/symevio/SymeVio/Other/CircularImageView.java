/*
 * Clips the normal image drawing to the largest circle centred in the view, then strokes a 2dp
 * ring on top in the colour given to setBorderColor.
 */
package com.symevio.SymeVio.Other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle with a border.
 */
public class CircularImageView extends ImageView {

	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setBorderColor(int color) {
		border.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the shorter side, so a 200x100 view gets a circle of radius 50.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		clip.reset();
		clip.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		// The ring is inset by half the stroke width, so the whole ring stays within the circle
		// and the view.
		canvas.drawCircle(cx, cy, r - border.getStrokeWidth() / 2, border);
	}
}
