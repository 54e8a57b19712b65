/*
 * Draws a growing translucent circle at each new touch point and plays one of six piano sounds
 * chosen by the screen region touched. onTouchEvent stores a CView for each down event under a
 * rising key. It then calls checkPointAndPlay, which plays the sound through the SoundManager held
 * in MiniGame.sm. onDraw paints each enabled circle, grows it and drops disabled ones. While any
 * circle is stored, onDraw asks for another frame.
 */
package net.telroza.wifiautoonoff.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import net.telroza.wifiautoonoff.MiniGame;

public class MultitouchView extends View {

	private Paint mPaint;
	private Paint textPaint;
	private SparseArray<CView> cvList;
	int circleNumber = 0;
	Context ctx;
	/**
	 * Static, so the screen size read by the most recently built view is shared by every instance;
	 * checkPointAndPlay compares raw screen coordinates against it.
	 */
	static int scrWidth, scrHeight;
	WindowManager wm;

	public static final String TAG = "point"; // Tag for LogCat output
	public static final int ALPHA_VALUE = 79; // Default transparency value
												// (0-255)

	public MultitouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		scrWidth = metrics.widthPixels;
		scrHeight = metrics.heightPixels;
		initView();
	}

	private int[] colors = { Color.BLUE, Color.GREEN, Color.MAGENTA,
			Color.BLACK, Color.CYAN, Color.GRAY, Color.RED, Color.DKGRAY,
			Color.LTGRAY, Color.YELLOW };

	private void initView() {
		cvList = new SparseArray<CView>();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLUE); // Default color
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(20);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only down events add a circle; moves and ups fall through to the redraw. The action
		// index belongs to the pointer that just went down, so a second finger gets its own
		// coordinates.
		int pointerIndex = event.getActionIndex();
		event.getPointerId(pointerIndex);
		float x;
		float y;
		int maskedAction = event.getActionMasked();

		switch (maskedAction) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			x = event.getX(pointerIndex);
			y = event.getY(pointerIndex);
			CView cv = new CView(ctx, x, y);
			// Keys keep rising and are not reused, so circles stay in touch order inside the
			// SparseArray.
			cvList.put(circleNumber, cv);
			checkPointAndPlay(event);
			circleNumber++;
			break;
		}
		}
		invalidate();
		return true;
	}

	private void checkPointAndPlay(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		// The screen splits into two columns and three rows. On a 1080 by 1920 screen, a raw touch
		// at (300, 700) is in the left column and the middle band 640 to 1280, so PIANO_1 plays. A
		// y of exactly 640 satisfies two row tests and plays both sounds. An x of exactly 540 only
		// takes the left branch.
		if (x <= scrWidth / 2) {
			if (y <= scrHeight / 3) {
				MiniGame.sm.playSound(SoundManager.PIANO_0);
			}
			if ((y >= scrHeight / 3) && (y <= scrHeight - scrHeight / 3)) {
				MiniGame.sm.playSound(SoundManager.PIANO_1);
			}
			if (y >= scrHeight - scrHeight / 3) {
				MiniGame.sm.playSound(SoundManager.PIANO_2);
			}
		} else if (x >= scrWidth / 2) {
			if (y <= scrHeight / 3) {
				MiniGame.sm.playSound(SoundManager.PIANO_3);
			}
			if ((y >= scrHeight / 3) && (y <= scrHeight - scrHeight / 3)) {
				MiniGame.sm.playSound(SoundManager.PIANO_4);
			}
			if (y >= scrHeight - scrHeight / 3) {
				MiniGame.sm.playSound(SoundManager.PIANO_5);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cvList != null) {
			for (int i = 0; i < cvList.size(); i++) {
				CView cv = cvList.valueAt(i);
				if (cv.isEnable) {
					// The colour follows the circle's current position in the list, so it can
					// change when earlier circles are removed.
					mPaint.setColor(colors[i % 9]);
					mPaint.setAlpha(ALPHA_VALUE);
					canvas.drawCircle(cv.getX(), cv.getY(), cv.getRadius(),
							mPaint);
					// Each painted frame grows the radius by 30 and counts a step. After 50
					// counted frames, isOk disables the circle and a later frame removes it.
					cv.increaseRadius();
					cv.isOk();
				} else {
					cvList.removeAt(i);
				}
				invalidate();
			}
		}
		canvas.drawText("Total pointers: " + cvList.size(), 10, 40, textPaint);
	}
}
