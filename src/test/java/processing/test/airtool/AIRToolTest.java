/*
 * Drives the AIRTool sketch through MainActivity under Robolectric, feeding touches to its view
 * and stepping the main looper 16 ms per frame so draw() runs. Each test starts from a freshly
 * set-up activity that has run five frames. Results are read from the sketch's fields and from
 * pixels of the view redrawn into a bitmap. Bluetooth tests pair a shadow BTCO2 device, write
 * readings into its socket's input and read the sketch's requests from its output, waiting in real
 * time because the socket is read off the main thread.
 */
package processing.test.airtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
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

import java.io.InputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

// Robolectric's default display, 320 x 470 px: a 47 px title bar, a 106 px left column and six
// rows of 70 px.
@RunWith(RobolectricTestRunner.class)
public class AIRToolTest {

	MainActivity activity;
	AIRTool sketch;
	View view;
	/**
	 * The shadow adapter whose enabled state and bonded devices the Bluetooth tests set before
	 * tapping connect.
	 */
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	BluetoothSocket socket;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		sketch = activity.sketch;
		// The sketch's view, child 0 of the content frame, takes the touches and is redrawn for
		// screenshots.
		view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		frames(5);
	}

	void frames(int count) {
		// Moves the main looper's clock on by 16 ms per frame, running each draw and posted UI
		// callback that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * count));
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now; the view takes only the position and the action.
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
		// With the 47 px title bar and 70 px rows, row(1) is 82 and row(4) is 292.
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
		// A 30 by 17 px box centred on mCO2X; the loose thresholds let anti-aliased red edges
		// count.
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
		// The menu's slide offset must have reached 0 within those frames.
		assertEquals(0, sketch.menuEaseX, 0);
	}

	// Runs frames until the condition holds: the Bluetooth thread and the wall clock that paces
	// the polls run in real time.
	void until(BooleanSupplier condition) throws InterruptedException {
		// Each pass sleeps 5 ms of real time but advances 16 ms of looper time, and fails after 10
		// s of wall clock.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			frames(1);
		}
	}

	// The BTCO2 sensor: a paired device whose socket the test reads and answers.
	void pairSensor(boolean bluetoothOn) throws Exception {
		shadowOf(adapter).setEnabled(bluetoothOn);
		BluetoothDevice sensor = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
		shadowOf(sensor).setName("BTCO2");
		shadowOf(sensor).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Set.of(sensor)));
		// The well-known serial port profile UUID; the tests feed and read this socket as the
		// sensor's end.
		socket = sensor.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	void tapConnect() {
		openMenu();
		// The first menu item, hit at the middle of the bar's width and of the item's height.
		tap(sketch.barWidth / 2, sketch.titleBarHeight + sketch.menuItemHeight / 2);
	}

	void connect() throws Exception {
		pairSensor(true);
		tapConnect();
		until(() -> sketch.BTisConnected);
	}

	// The sensor answers a reading, as it does each request.
	void reading(int raw) throws Exception {
		// A raw value of 850 is sent as " Z 00850\r\n".
		shadowOf(socket).getInputStreamFeeder().write(String.format(" Z %05d\r\n", raw).getBytes());
		until(() -> sketch.intBTMessageDisplay == raw);
		frames(1);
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
		// At y 60 the map gives about 249 and at 469 about 0.6; the count is held to 200 and to 1.
		assertEquals(200, sketch.headCount);
		touch(MotionEvent.ACTION_MOVE, 50, 469);
		frames(2);
		assertEquals(1, sketch.headCount);
		touch(MotionEvent.ACTION_UP, 50, 469);
	}

	@Test
	public void co2ByHandNeverDropsBelow400AndIsRedAbove700() {
		// Ending near the right end of row 1 gives the 1500 top; ending at 130 lands on the 400
		// floor.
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
		// Ending at x 122, 16 px into the rows, sets breadth and length to 2 each, so the volume
		// is 24.
		drag(150, row(2), 122, row(2));
		drag(150, row(3), 122, row(3));
		drag(150, row(4), 304, row(4));
		assertEquals(6.0f * 2 * 2, sketch.mVolume, 0);
	}

	@Test
	public void ventilationRatesFollowOccupantsAndCo2() {
		// map(453, 141, 470, 200, 0) is about 10.3, so this tap sets 10 occupants; the row 1 drag
		// to 193 gives 798 ppm.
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
		// Setting the fields directly skips the touches; 450 ppm is only 50 above 400 and still
		// gives no ventilation figure.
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
		// 103 occupants and the 1500 ppm top, 1100 above 400, give the figures below.
		tap(50, 300);
		drag(150, row(1), 304, row(1));
		// 1e6 * 0.32 * 103 / 1100 = 29963 per minute, so 499 l/s
		assertEquals(499, sketch.mVent);
		assertEquals(6, sketch.safeHCount);
		assertEquals(8, sketch.safeMCount);
		assertEquals(71, sketch.safeLCount);
		// Five px left of the column's edge and safeHCountY up from the bottom, the safeHCount
		// mark is red1.
		assertEquals(sketch.red1, screen().getPixel(sketch.barWidth - 5, sketch.height - sketch.safeHCountY));
		boolean red = false, hidden = false;
		// Over 25 frames the figure must be seen both red and gone, so it flashes.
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
		// With the menu out, black covers the left column's grey.
		assertEquals(Color.BLACK, screen().getPixel(50, 300));
		// The second menu item switches logging on.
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

	@Test
	public void connectSearchesThenShowsTheSensorAndCalibration() throws Exception {
		pairSensor(true);
		// blockConnect holds socket.connect() until unblocked; the 20 frames still run, so the
		// attempt is off the main thread.
		shadowOf(socket).blockConnect();
		tapConnect();
		frames(20);
		assertTrue(sketch.btConnect);
		assertFalse(sketch.BTisConnected);
		shadowOf(socket).unblockConnect();
		until(() -> sketch.BTisConnected);
		assertTrue(socket.isConnected());
		assertEquals("BTCO2", sketch.btName);
		// A new connection enters calibration, where rows 3, 4 and 5 act as cancel, normalise and
		// accept.
		assertTrue(sketch.BTCalibration);
	}

	@Test
	public void normaliseMakesTheCurrentReading400() throws Exception {
		connect();
		reading(850);
		// Row 4 takes the current raw 850 as calCO2, so 900 then shows as 900 - 850 + 400 = 450.
		tap(200, row(4));
		assertFalse(sketch.BTCalibration);
		assertEquals(850, sketch.calCO2);
		reading(900);
		assertEquals(450, sketch.mCO2);
	}

	@Test
	public void acceptAppliesThePickedValue() throws Exception {
		connect();
		reading(850);
		// map(300, 141, 470, 1000, 0) = 516, rounded down to 515
		tap(50, 300);
		tap(200, row(5));
		assertFalse(sketch.BTCalibration);
		assertEquals(515, sketch.calCO2);
		assertEquals(850 - 515 + 400, sketch.mCO2);
	}

	@Test
	public void cancelKeepsTheRawReading() throws Exception {
		connect();
		reading(850);
		// Row 3 leaves calibration with calCO2 still 0, so readings show raw.
		tap(200, row(3));
		assertFalse(sketch.BTCalibration);
		assertEquals(0, sketch.calCO2);
		assertEquals(850, sketch.mCO2);
	}

	@Test
	public void liveCo2IsPolledParsedAndWidensTheRange() throws Exception {
		connect();
		InputStream requests = shadowOf(socket).getOutputStreamSink();
		// Waits for the 3-byte poll that the sketch sends once connected.
		until(() -> available(requests) >= 3);
		byte[] request = new byte[3];
		requests.read(request);
		assertEquals("Z\r\n", new String(request));
		reading(850);
		assertEquals(850, sketch.mCO2);
		assertEquals(1500, sketch.maxCO2);
		// 1650 passes the 1500 top, which then rises to 1900.
		reading(1650);
		assertEquals(1900, sketch.maxCO2);
	}

	static int available(InputStream in) {
		try {
			return in.available();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void co2RowWhileConnectedTakesCalCo2Of1AsRawAndLowersItsRange() {
		// Fields set by hand with no socket; drawCO2Bar() alone turns the raw value into mCO2.
		sketch.BTisConnected = true;
		sketch.calCO2 = 1;
		sketch.intBTMessageDisplay = 850;
		sketch.drawCO2Bar();
		assertEquals(850, sketch.mCO2);
		sketch.intBTMessageDisplay = 320;
		sketch.drawCO2Bar();
		assertEquals(200, sketch.minCO2);
	}

	@Test
	public void splitPacketsAreJoinedAndOverlongOnesDropped() throws Exception {
		// " Z 008" has no line end, so it waits in btRXstr until "50\r\n" completes 850.
		sketch.onBluetoothDataEvent("", " Z 008".getBytes());
		frames(1);
		sketch.onBluetoothDataEvent("", "50\r\n".getBytes());
		frames(1);
		assertEquals(850, sketch.intBTMessageDisplay);
		assertEquals("", sketch.btRXstr);
		// This 20-byte chunk is discarded whole, leaving the buffer empty.
		sketch.onBluetoothDataEvent("", " Z 00850 Z 00900 Z 0".getBytes());
		assertEquals("", sketch.btRXstr);
	}

	@Test
	public void logKeepsTheReadingAndTheGraphMarksIt() throws Exception {
		connect();
		// Row 3 cancels the calibration that connect() opened, so readings go to the log.
		tap(200, row(3));
		reading(850);
		until(() -> sketch.dataArray[sketch.arrayX][0] == 850);
		frames(1);
		// The marker runs down the CO2 row at the current sample.
		int x = sketch.barWidth + sketch.arrayX * sketch.buttonWidth / 100;
		assertEquals(Color.BLUE, screen().getPixel(x, 57));
		assertEquals(sketch.mColor1, screen().getPixel(x + 30, 57));
		// Just past midnight the hhmmss clock is below the last sample's, and the log goes on.
		sketch.previousSecond = 235959;
		until(() -> sketch.previousSecond < 235959);
	}

	@Test
	public void logWrapsAfter100Samples() {
		// 100 LogData calls from slot 0 come round to slot 0 again, and slot 0 holds 777.
		sketch.arrayX = 0;
		sketch.mCO2 = 777;
		for (int i = 0; i < 100; i++) {
			sketch.LogData(sketch.mCO2, 0, 0, 0, 0);
		}
		assertEquals(0, sketch.arrayX);
		assertEquals(777, sketch.dataArray[0][0]);
	}

	@Test
	public void disconnectClosesTheSocket() throws Exception {
		connect();
		// A second tap on the connect item while connected disconnects.
		tapConnect();
		frames(2);
		assertFalse(socket.isConnected());
		assertFalse(sketch.btConnect);
		assertFalse(sketch.BTisConnected);
	}

	@Test
	public void connectAsksToSwitchBluetoothOnAndConnectsOnceAllowed() throws Exception {
		pairSensor(false);
		tapConnect();
		// With Bluetooth off, the tap starts the system enable request instead of connecting.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(adapter).setEnabled(true);
		// The result goes through MainActivity.onActivityResult to the sketch, which then
		// connects.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		until(() -> sketch.BTisConnected);
	}
}
