package processing.test.airtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Robolectric's default display, 320 x 470 px: a 47 px title bar, a 106 px left column and six
// rows of 70 px.
@RunWith(RobolectricTestRunner.class)
public class AIRToolTest {

	MainActivity activity;
	AIRTool sketch;
	View view;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		sketch = activity.sketch;
		view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		frames(5);
	}

	void frames(int count) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * count));
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	// A finger put down at (x, y), held for a few frames, moved to (toX, toY), held, and lifted.
	void drag(float x, float y, float toX, float toY) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(3);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		frames(3);
		touch(MotionEvent.ACTION_UP, toX, toY);
		frames(2);
	}

	void tap(float x, float y) {
		drag(x, y, x, y);
	}

	// The middle of row k (1 to 6) on the right.
	float row(int k) {
		return sketch.titleBarHeight + sketch.buttonHeight * (k - 0.5f);
	}

	Bitmap screen() {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	// Whether a pure red pixel lies in the box around the CO2 figure.
	boolean co2FigureRed() {
		Bitmap shot = screen();
		for (int x = sketch.mCO2X - 15; x < sketch.mCO2X + 15; x++) {
			for (int y = 85; y < 102; y++) {
				int c = shot.getPixel(x, y);
				if (Color.red(c) > 230 && Color.green(c) < 40 && Color.blue(c) < 40) {
					return true;
				}
			}
		}
		return false;
	}

	void openMenu() {
		tap(10, 10);
		frames(5);
		assertEquals(0, sketch.menuEaseX, 0);
	}

	@Test
	public void startShowsTheMainScreenFullScreenPortraitAndKeptOn() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(320, sketch.width);
		assertEquals(470, sketch.height);
		Bitmap shot = screen();
		assertEquals(Color.BLACK, shot.getPixel(300, 5));
		assertEquals(sketch.gray31, shot.getPixel(50, 300));
		assertEquals(sketch.mColor1, shot.getPixel(sketch.barWidth + 5, (int) row(1)));
	}

	@Test
	public void occupantsFollowTheFingerAndStayWithin1To200() {
		touch(MotionEvent.ACTION_DOWN, 50, 300);
		frames(2);
		// map(300, 141, 470, 200, 0)
		assertEquals(103, sketch.headCount);
		assertEquals(300, sketch.headCountY, 1);
		touch(MotionEvent.ACTION_MOVE, 50, 60);
		frames(2);
		assertEquals(200, sketch.headCount);
		touch(MotionEvent.ACTION_MOVE, 50, 469);
		frames(2);
		assertEquals(1, sketch.headCount);
		touch(MotionEvent.ACTION_UP, 50, 469);
	}

	@Test
	public void co2ByHandNeverDropsBelow400AndIsRedAbove700() {
		drag(200, row(1), 304, row(1));
		assertEquals(1500, sketch.mCO2);
		assertTrue(co2FigureRed());
		drag(200, row(1), 130, row(1));
		assertEquals(400, sketch.mCO2);
		assertFalse(co2FigureRed());
	}

	@Test
	public void breadthLengthAndHeightFollowTheirRows() {
		drag(150, row(2), 304, row(2));
		drag(150, row(3), 304, row(3));
		drag(150, row(4), 304, row(4));
		assertEquals(500, sketch.mBreadth);
		assertEquals(50, sketch.mLength);
		assertEquals(6.0f, sketch.mHeight, 0);
	}

	@Test
	public void volumeIsHeightTimesBreadthTimesLength() {
		drag(150, row(2), 122, row(2));
		drag(150, row(3), 122, row(3));
		drag(150, row(4), 304, row(4));
		assertEquals(6.0f * 2 * 2, sketch.mVolume, 0);
	}

	@Test
	public void ventilationRatesFollowOccupantsAndCo2() {
		tap(50, 453);
		drag(150, row(1), 193, row(1));
		drag(150, row(2), 122, row(2));
		drag(150, row(3), 122, row(3));
		drag(150, row(4), 304, row(4));
		assertEquals(10, sketch.headCount);
		assertEquals(798, sketch.mCO2);
		// 1e6 * 0.32 * 10 / 398 = 8040 per minute, so 134 l/s; 134 / 24 m^3 * 3.6 = 20 ACH.
		assertEquals(134, sketch.mVent);
		assertEquals(20, sketch.mACH);
	}

	@Test
	public void ventilationNeedsCo2Above450() {
		sketch.headCount = 10;
		sketch.mCO2 = 450;
		frames(2);
		assertEquals(0, sketch.mVent);
		sketch.mCO2 = 451;
		frames(1);
		// 3.2e6 / 51 = 62745, then / 60
		assertEquals(1045, sketch.mVent);
	}

	@Test
	public void safeLimitsAndTheFlashWhenOccupantsExceedTheLowRiskLimit() {
		tap(50, 300);
		drag(150, row(1), 304, row(1));
		// 1e6 * 0.32 * 103 / 1100 = 29963 per minute, so 499 l/s
		assertEquals(499, sketch.mVent);
		assertEquals(6, sketch.safeHCount);
		assertEquals(8, sketch.safeMCount);
		assertEquals(71, sketch.safeLCount);
		assertEquals(sketch.red1, screen().getPixel(sketch.barWidth - 5, sketch.height - sketch.safeHCountY));
		boolean red = false, hidden = false;
		for (int i = 0; i < 25; i++) {
			frames(1);
			red |= co2FigureRed();
			hidden |= !co2FigureRed();
		}
		assertTrue(red && hidden);
	}

	@Test
	public void hamburgerSlidesTheMenuInAndOutAfterRowTaps() {
		openMenu();
		assertEquals(Color.BLACK, screen().getPixel(50, 300));
		tap(50, sketch.titleBarHeight + sketch.menuItemHeight * 1.5f);
		assertEquals("Logging \n ON", sketch.ButtonTwoText);
		tap(10, 10);
		frames(5);
		assertFalse(sketch.menuSelected);
		assertEquals(sketch.gray31, screen().getPixel(50, 300));
		tap(200, row(5));
		openMenu();
		assertTrue(sketch.menuSelected);
	}
}
