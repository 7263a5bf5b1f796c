/*
 * On each onDraw it draws two vertical and two horizontal lines at one and two thirds of the view
 * when the grid is on, then mSec centred when it is 0 or more. onSetSec does not invalidate, so a
 * new number shows only on the next redraw.
 */
package kr.co.jalbeza.intervalvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Overlay over the picture: a rule-of-thirds grid when shown, and the countdown number in the
 * middle while it is not negative.
 */
public class GridView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mShowGrid = false;
	private int mSec = -1;

	public GridView(Context context) {
		super(context);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void onShowGrid(boolean showGrid) {
		mShowGrid = showGrid;
		invalidate();
	}

	public void onSetSec(int sec) {
		mSec = sec;
	}

	public int onGetSec() {
		return mSec;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (mShowGrid) {
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(w * i / 3, 0, w * i / 3, h, mPaint);
				canvas.drawLine(0, h * i / 3, w, h * i / 3, mPaint);
			}
		}
		if (mSec >= 0) {
			// Text size is a third of the shorter side: a 1080 by 1920 view gives 360.
			mPaint.setTextSize(Math.min(w, h) / 3);
			// Subtracting half of ascent plus descent centres the digits on h / 2, since ascent is
			// negative.
			canvas.drawText(String.valueOf(mSec), w / 2, h / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}
}
