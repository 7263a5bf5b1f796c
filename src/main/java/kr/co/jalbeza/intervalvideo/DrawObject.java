package kr.co.jalbeza.intervalvideo;

/**
 * One drawn shape, stored by Gson as it is: a line from the start to the end point, or a circle
 * around the start point through the end point.
 */
public class DrawObject {
	public static final int LINE = 1;
	public static final int CIRCLE = 2;

	int type;
	float startX, startY, endX, endY;

	public DrawObject(int type, float x, float y) {
		this.type = type;
		startX = endX = x;
		startY = endY = y;
	}
}
