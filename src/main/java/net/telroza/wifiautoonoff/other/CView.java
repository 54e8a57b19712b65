/*
 * Holds one touch circle: a fixed centre, a radius that starts at 30 and grows by 30 per step, and
 * a step count after which the circle is marked disabled.
 */
package net.telroza.wifiautoonoff.other;

import android.content.Context;
import android.widget.ImageView;

public class CView extends ImageView {
	float x;
	float y;
	int radius = 30;
	int count = 0;
	boolean isEnable = true;

	public int getRadius() {
		return radius;
	}

	public void increaseRadius() {
		radius += 30;
	}

	public void reset() {
		isEnable = true;
		radius = 30;
		count = 0;
	}

	public CView(Context context, float x, float y) {
		super(context);
		this.x = x;
		this.y = y;
	}

	public CView(Context context) {
		super(context);
	}

	@Override
	public float getX() {
		return x;
	}

	@Override
	public float getY() {
		return y;
	}

	/**
	 * Counts one frame. Calls 1 to 50 raise count and return true; the 51st call, with count
	 * already at 50, clears isEnable and returns false.
	 */
	public boolean isOk() {
		if (count < 50) {
			count++;
			return true;
		} else
			isEnable = false;
		return false;
	}

}
