/*
 * Keeps an ordered list of DrawObject shapes that callers can swap in, read back, trim or clear,
 * and redraws after each change. A down touch appends a shape of the current type at the finger,
 * and every later event of the gesture moves that newest shape's end point. onDraw paints the
 * whole list in order with one yellow stroke paint, as a circle for CIRCLE and as a line for any
 * other type.
 */
package kr.co.jalbeza.intervalvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Drawing layer over the picture: each touch stroke adds one shape of the current type.
 */
public class DrawTopView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList<DrawObject> mDrawObjects = new ArrayList<DrawObject>();
	private int mChangeType = DrawObject.LINE;

	public DrawTopView(Context context) {
		super(context);
		mPaint.setColor(Color.YELLOW);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6);
	}

	public void setDrawObjects(ArrayList<DrawObject> drawObjects) {
		// The list is kept, not copied, so getDrawObjects hands back the very list the caller
		// passed in and later strokes change it.
		mDrawObjects = drawObjects;
		invalidate();
	}

	public ArrayList<DrawObject> getDrawObjects() {
		return mDrawObjects;
	}

	public void setChangeType(int changeType) {
		mChangeType = changeType;
		invalidate();
	}

	public void deleteLastObject() {
		if (!mDrawObjects.isEmpty())
			mDrawObjects.remove(mDrawObjects.size() - 1);
		invalidate();
	}

	public void deleteAllObject() {
		mDrawObjects.clear();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDrawObjects.add(new DrawObject(mChangeType, event.getX(), event.getY()));
		} else if (!mDrawObjects.isEmpty()) {
			DrawObject drawObject = mDrawObjects.get(mDrawObjects.size() - 1);
			drawObject.endX = event.getX();
			drawObject.endY = event.getY();
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (DrawObject o : mDrawObjects) {
			if (o.type == DrawObject.CIRCLE)
				canvas.drawCircle(o.startX, o.startY, (float) Math.hypot(o.endX - o.startX, o.endY - o.startY), mPaint);
			else
				canvas.drawLine(o.startX, o.startY, o.endX, o.endY, mPaint);
		}
	}
}
