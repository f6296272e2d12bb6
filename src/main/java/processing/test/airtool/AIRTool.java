/*
 * An Android Processing sketch that estimates room ventilation from carbon dioxide readings,
 * either set by hand on sliders or received over Bluetooth from a module named in btCO2. Each draw
 * frame checks the Bluetooth link, redraws the panels, samples on a clock interval, overlays the
 * slide-out menu and parses any received packet. Touch handlers set selectY and peopleBar, and the
 * draw*Bar methods read them to update occupants, CO2 and room size. drawVentilationBar turns
 * occupants and the CO2 rise over mCO2o into l/s and air changes, and drawPeopleBar turns that
 * into occupant limits on the next frame. All state is shared through fields, so the panel drawing
 * order in refreshMainScreen matters.
 */
package processing.test.airtool;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.ArrayList;

import ketai.net.bluetooth.KetaiBluetooth;
import ketai.ui.KetaiList;

import processing.core.PApplet;
import processing.core.PFont;

public class AIRTool extends PApplet {

	/**
	 * Created in onCreate; every connect, disconnect, send and name query goes through this
	 * object.
	 */
	KetaiBluetooth bt;
	KetaiList klist;
	ArrayList devicesDiscovered = new ArrayList();
	/**
	 * btRXstr collects received text until draw parses it once it is longer than 7 characters;
	 * onBluetoothDataEvent empties it once it passes 18.
	 */
	String btRXstr = "", btChar;
	PFont robotoMedium, robotoLight, robotoBlack;
	/**
	 * Holds infoBT.indexOf(btCO2): 0 means the connected name starts with the module name. It
	 * starts at 1 and is set to -1 on disconnect, so neither case counts as connected.
	 */
	int result = 1;
	String infoBT = "Not Connected", btName;
	String btCO2 = "BTCO2"; // Name of BT module for connection
	/**
	 * Layout sizes set in setup: the title bar is a tenth of the screen height, and the area below
	 * it is split into six rows of buttonHeight to the right of a left column barWidth wide.
	 */
	int titleBarHeight, barHeight, barWidth, buttonHeight;
	/**
	 * mTime is the clock packed as hhmmss, so 14:05:09 becomes 140509.
	 */
	int mTime, mTimer = 0;
	boolean btConnect = false; // Status of bluetooth connectivity request (selected by user)
	boolean BTisConnected = false; // Status of connection (or lack thereof) to btCO2 device
	/**
	 * peopleBar equals mPressed while a touch that began in the left column is active. selectY is
	 * the touched right-hand row, 1 to 6, and is reset to 0 on release. headCountY is the pixel
	 * height of the left-column marker.
	 */
	int headCount, peopleX = 2, headCountY, peopleY = 0, peopleBar = 0, selectY = 0;
	/**
	 * Each quantity keeps the X and Y where its label was last placed; the Y value is a row
	 * number, not pixels.
	 */
	int mCO2, mCO2Y, mCO2X, mLength, mLengthX, mLengthY, mBreadth, mBreadthX, mBreadthY;
	int buttonX = 0, co2Manual, mTemp = 0, mRH = 0;
	// mVent expressed as l/s.
	int mVent, mHRisk = 80, mMRisk = 60, mLRisk = 7, intBTMessageDisplay, calCO2;
	float mHeight, mVolume;
	int mHeightX, mHeightY, mACH;
	int mediumText, smallText, largeText, headCountX;
	/**
	 * maxHeadCount is the top of the occupant slider. previousSecond is the mTime of the last
	 * logged sample.
	 */
	int maxHeight, maxLength, maxBreadth, maxHeadCount = 200, previousSecond;
	int buttonWidth = (width - barWidth), btMessageStartFrame;
	/**
	 * mCO2o is the outdoor baseline (400 after setup) that the ventilation formula and calibration
	 * both measure against. mPressed is the value peopleBar takes while the left column is held.
	 */
	int mCO2o, mPressed = 1;
	int black = color(0, 0, 0);
	int white = color(255, 255, 255);
	int red = color(255, 0, 0);
	int red1 = 0xFFFF4500;
	int firebrick = 0xFFCD2626;
	int gray31 = 0xFF4F4F4F;
	int gray21 = 0xFF363636;
	int palegreen = 0xFF9AFF9A;
	int orange1 = 0xFFFFA500;
	int mColor1 = 0xFFCFF09E;
	int mColor2 = 0xFFA8DBA8;
	int mColor3 = 0xFF79DBA8;
	int mColor4 = 0xFF3B8686;
	int mColor5 = 0xFF0B486B;
	int mColor6 = 0xFF483D8B;
	int lColor = 0xFF351330;
	/**
	 * Occupant limits that drawPeopleBar derives from mVent, together with the pixel heights where
	 * their lines are drawn.
	 */
	int safeLCount, safeMCount, safeHCount;
	int safeLCountY, safeMCountY, safeHCountY;
	int menuItemHeight;
	int maxCO2; // max CO2 for data display - graph autoresizes where value exceeds this.
	int intFrameRate = 60;
	/**
	 * Choose which command pollBTCO2 sends. Each block overwrites data[0], so when several flags
	 * are true the last one, getCO2, wins.
	 */
	boolean getTemp = false, getRH = false, getCO2 = false;
	String btInfo = "", ButtonOneText;
	/**
	 * Lower end of the CO2 slider and graph. drawCO2Bar lowers it when a reading falls below it.
	 */
	int minCO2 = 350;
	/**
	 * menuEaseX runs from 0 (menu fully out) to 100 (fully hidden). DrawMenuBar adds easingSpeed
	 * to it each frame, so the sign of easingSpeed sets the direction.
	 */
	float menuEaseX = 100;
	int easingSpeed = 30;
	String ButtonTwoText = "Logging \n OFF";
	/**
	 * Ring buffer of 100 samples. Column 0 holds CO2, 1 the calibration value, 2 temperature, 4 RH
	 * and 5 the hhmmss time.
	 */
	int[][] dataArray = new int[100][6];
	/**
	 * Row last written by LogData.
	 */
	int arrayX = 0;
	int logInterval = 5;
	/**
	 * True while the calibration screen replaces the normal panels.
	 */
	boolean menuSelected = false, BTCalibration;
	/**
	 * strBTMessageRx is the packet being parsed; strBTMessageDisplay holds the five characters
	 * taken from it.
	 */
	String strBTMessageRx = "", strBTMessageDisplay = "";

	/**
	 * Builds the Bluetooth helper bound to this activity and keeps the display awake so logging
	 * and live readings continue while the app is open.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bt = new KetaiBluetooth(this);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Passes activity results on to KetaiBluetooth so it can finish requests that it started.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		bt.onActivityResult(requestCode, resultCode, data);
	}

	public void settings() {
		// Full-screen sketch using the P2D renderer.
		size(displayWidth, displayHeight, P2D);
	}

	/**
	 * Sizes everything from the screen. On a 1080x1920 display this gives titleBarHeight 192,
	 * barHeight 1728, barWidth 360, buttonHeight 288, buttonWidth 720, and text sizes 27, 46 and
	 * 108.
	 */
	public void setup() {
		orientation(PORTRAIT);
		background(black);
		fill(white);
		strokeWeight(5);
		noStroke();
		frameRate(intFrameRate);
		robotoMedium = loadFont("Roboto-Medium-48.vlw");
		robotoLight = loadFont("Roboto-Light-48.vlw");
		robotoBlack = loadFont("Roboto-Black-48.vlw");
		textFont(robotoMedium);
		titleBarHeight = height / 10;
		barHeight = height - titleBarHeight;
		barWidth = width / 3;
		buttonHeight = (barHeight / 6);
		// Set here because width holds the screen size only once the sketch has been sized.
		buttonWidth = width - barWidth;
		co2Manual = 1;
		headCountY = 0;
		mCO2X = 0;
		mLength = 0;
		mBreadth = 0;
		mHeight = 0.0f;
		maxHeight = 12;
		maxLength = 50;
		maxBreadth = 500;
		mCO2o = 400;
		maxCO2 = 1500;
		smallText = width / 40;
		mediumText = width / 23;
		largeText = width / 10;
	}

	public void draw() {
		if (btConnect) {
			// Limits the name query to every 15th frame, four times a second at 60 fps.
			if (frameCount % 15 == 0) {
				infoBT = getBluetoothInformation();
				// Search for instance of "BTCO2"
				result = infoBT.indexOf(btCO2);
			}

		}
		if (result == 0) {
			// If the connected device name starts with "BTCO2"
			if (!BTisConnected) {
				BTCalibration = true;
				calCO2 = 0;
			}
			// Only treat as connected once a device name has been reported
			if (btInfo.length() > 3) {
				BTisConnected = true;
			}

		} else {
			// Any other result, including -1 when the name is absent, clears the connected flag.
			BTisConnected = false;
		}
		// Drawn before logging so that drawCO2Bar has already updated mCO2 from the latest parsed
		// reading.
		refreshMainScreen();
		mTime = (hour() * 10000 + minute() * 100 + second());
		// previousSecond starts at 0, so the first frame normally polls and logs at once. After
		// that a sample is taken once mTime has grown by logInterval in this hhmmss encoding, or
		// has restarted below previousSecond after midnight.
		if (mTime >= previousSecond + logInterval || mTime < previousSecond) {
			println("Time = " + mTime);
			// The reply is handled in onBluetoothDataEvent and parsed in a later frame, so this
			// sample records the mCO2 already on screen; the call passes calCO2 as the raw column.
			getCO2 = true; // Request CO2 data from BTCO2
			pollBTCO2();
			LogData(mCO2, calCO2, mTemp, mRH, mTime);
			previousSecond = mTime;
		}
		// If the menu is selected (slideout menu), then redraw the title bar to stay on top
		if (menuSelected) {
			DrawMenuBar();
			drawTitleBar();
		}
		// Get the received BT packet, parse as number, display on screen
		if (btRXstr.length() > 7) {
			// The buffer is copied and then cleared, so the next packet starts from an empty
			// string.
			strBTMessageRx = btRXstr;

			ParseMessage();

			btRXstr = "";
		}
	}

	/**
	 * The left column is drawn first. In calibration mode a translucent black wash fades the
	 * previous frame and the calibration panel overdraws the left column; drawCO2Bar still runs so
	 * the reading keeps updating. In normal mode the title bar comes last so it stays on top.
	 */
	public void refreshMainScreen() {
		drawPeopleBar();
		if (BTCalibration) {
			background(black, 60);
			drawTitleBar();
			drawBTCalibration();
			drawCO2Bar();
		} else {
			drawCO2Bar();
			drawBreadthBar();
			drawLengthBar();
			drawHeightBar();
			drawVolumeBar();
			drawVentilationBar();
			drawTitleBar();
		}
	}

	// Start and stop commands for the Bluetooth object
	public void btStart() {
		bt.start();

	}

	public void btStop() {
		bt.stop();
	}

	/**
	 * Called on each frame that drawTitleBar draws while searching. It asks for the module by name
	 * and then refreshes btInfo.
	 */
	public void connectToBTCO2() {
		bt.getPairedDeviceNames();
		bt.connectToDeviceByName(btCO2);
		bt.getConnectedDeviceNames();
		getBluetoothInformation();
	}

	/**
	 * Sends five bytes: a command letter, CR, LF and two zero bytes. If no flag is set, all five
	 * bytes are zero.
	 */
	public void pollBTCO2() {
		byte[] data = new byte[5];

		// Send a request to BTCO2 module via serial instruction "T" Use this to query
		// requested temperature
		if (getTemp) {
			println("Sending Z\r\n");
			data[0] = 'T';
			data[1] = 13;
			data[2] = 10;
		}

		// Send a request to BTCO2 module via serial instruction "H" Use this to query
		// requested RH
		if (getRH) {
			println("Sending H\r\n");
			data[0] = 'H';
			data[1] = 13;
			data[2] = 10;
		}

		// Send a request to BTCO2 module via serial instruction "Z" Use this to query
		// requested CO2
		if (getCO2) {
			println("Sending Z\r\n");
			data[0] = 'Z';
			data[1] = 13;
			data[2] = 10;
		}

		// Send the message into the Bluetooth stack
		bt.broadcast(data);

	}

	/**
	 * Called by the Bluetooth library with each chunk of bytes. btMessageStartFrame records the
	 * frame of the latest arrival, and chunks are appended so one reply split across events is
	 * joined again.
	 */
	public void onBluetoothDataEvent(String who, byte[] data) {
		btMessageStartFrame = frameCount;
		btRXstr += new String(data);

		// Discard the buffer if it grows too long
		if (btRXstr.length() > 18) {
			btRXstr = "";
		}

	}

	/**
	 * Keeps only the last connected name in the list, or an empty string when none is connected;
	 * an empty string makes indexOf return -1 in draw.
	 */
	public String getBluetoothInformation() {
		btInfo = "";
		ArrayList<String> devices = bt.getConnectedDeviceNames();
		for (String device : devices) {
			btInfo = device;
		}
		return btInfo;
	}

	/**
	 * Row 2. While it is dragged, the finger's X is mapped linearly onto 2..maxBreadth. With
	 * barWidth 360 and largeText 108 the span is 414..1026, so mouseX 720 gives 2 + 306/612 * 498
	 * = 251. Touches left of the span extrapolate below 2, and those are clamped to 1.
	 */
	public void drawBreadthBar() {
		noStroke();
		fill(mColor2, 150);
		rect(barWidth, titleBarHeight + buttonHeight, buttonWidth, buttonHeight * 1.05f);
		textAlign(RIGHT, BASELINE);
		textSize(mediumText);
		fill(white);
		text("Room Breadth (m):", (width) - largeText / 2, titleBarHeight + buttonHeight + 1.5f * mediumText);
		textAlign(CENTER);
		fill(white);
		if (selectY == 2 && peopleBar == 0) {
			mBreadth = (int) map(mouseX, barWidth + (largeText / 2), (width) - largeText / 2, 2, maxBreadth);
			if (mBreadth < 1) {
				mBreadth = 1;
			}
			mBreadthY = selectY;
			mBreadthX = mouseX;
			// Moves the label right so it does not overlap the left column.
			if (mBreadthX < barWidth + smallText) {
				mBreadthX = barWidth + mediumText;
			}

		}
		if (mBreadth > 0) {
			stroke(255);
			// The label sits a quarter row above the bottom edge of row mBreadthY, with a short
			// tick reaching down to that edge.
			text(mBreadth, mBreadthX, titleBarHeight + ((mBreadthY) * buttonHeight) - (buttonHeight / 4));
			line(mBreadthX, titleBarHeight + ((mBreadthY) * buttonHeight) - (buttonHeight / 10), mBreadthX,
					titleBarHeight + ((buttonHeight) * mBreadthY));
		}
		if (mBreadth < 0)
			mBreadth = 0;

	}

	/**
	 * Top row. When disconnected, dragging sets mCO2 manually, with mCO2o as its floor. When
	 * connected, mCO2 comes from the parsed packet, the scale stretches to fit it, and a trace of
	 * the logged samples is drawn inside the row.
	 */
	public void drawCO2Bar() {
		noStroke();
		fill(mColor1);
		rect(barWidth, titleBarHeight, buttonWidth, buttonHeight * 1.05f);
		textAlign(RIGHT, BASELINE);
		textSize(mediumText);
		fill(white);
		text("Room CO2 (PPM):", (width) - largeText / 2, titleBarHeight + 1.5f * mediumText);
		textAlign(CENTER);
		fill(white);
		if (selectY == 1 && peopleBar == 0) {
			mCO2 = (int) map(mouseX, barWidth + (largeText / 2), (width) - largeText / 2, minCO2, maxCO2);
			if (mCO2 < mCO2o) {
				mCO2 = mCO2o;
			}
			if (!BTisConnected) {
				mCO2Y = selectY;
				mCO2X = mouseX;
				if (mCO2X < barWidth + smallText) {
					mCO2X = barWidth + mediumText;
				}
			}
		}
		if (BTisConnected) {
			// A calCO2 of 0 or 1 counts as uncalibrated. Otherwise the reading is shifted so that
			// the calibration reading maps to mCO2o: a raw 850 with calCO2 650 and mCO2o 400 shows
			// 600.
			if (BTCalibration || calCO2 <= 1) {
				mCO2 = intBTMessageDisplay;
			} else {
				mCO2 = intBTMessageDisplay - calCO2 + mCO2o;
			}
			if (mCO2 > maxCO2) {
				// Integer division runs before ceil, so 1640 gives 16 * 100 + 300 = 1900 as the
				// new top.
				maxCO2 = 100 * ceil(mCO2 / 100) + 300;
			}
			if (mCO2 < minCO2) {
				// 320 gives 3 * 100 - 100 = 200 as the new bottom.
				minCO2 = 100 * floor(mCO2 / 100) - 100;
			}

			mCO2X = (int) map(mCO2, minCO2, maxCO2, barWidth + (largeText / 2), (width) - largeText / 2);
			mCO2Y = 1;
		}
		// graph of logged data
		int I;
		int markerX = 0, markerY = 0;
		pushMatrix();
		pushStyle();
		if (BTCalibration) {
			stroke(255);
		} else {
			stroke(0, 0, 255);
		}
		strokeWeight(5.0f);
		noFill();
		// The origin moves to the bottom edge of the CO2 row, so negative Y draws upward into it.
		translate(barWidth, titleBarHeight + buttonHeight);
		beginShape();
		for (I = 0; I < 100; I++) {
			// Scales each sample to at most two thirds of a row. With minCO2 350 and maxCO2 1500,
			// a value of 925 rises 575/1150 * 0.66 = 0.33 of buttonHeight. Samples below minCO2
			// are flattened to the baseline.
			float CO2Y = map(dataArray[I][0] - minCO2, 0, maxCO2 - minCO2, 0, -buttonHeight * 0.66f);
			if (-CO2Y < 0) {
				CO2Y = 0;
			}
			float iX = map(I, 0, 100, 0, buttonWidth);
			vertex(iX, CO2Y);
			// Picks the sample logged within logInterval of the current time; if several match,
			// the last one wins.
			if (dataArray[I][5] > mTime - logInterval && dataArray[I][5] < mTime + logInterval) {
				markerX = (int) iX;
				markerY = (int) CO2Y;
			} // if condition to put a point at same time as current CO2
		}
		endShape();
		if (BTisConnected) {
			// Mark the currently matched co2 value
			ellipseMode(CENTER);
			ellipse(markerX, markerY, titleBarHeight / 10, titleBarHeight / 10);
		}
		
		popMatrix();
		//draw line representing CO2 level
		if (mCO2 != 0) {
			line(barWidth + markerX, titleBarHeight, barWidth + markerX,
					titleBarHeight + buttonHeight * 1.05f);
		}
		popStyle();

		stroke(255);
		// The label turns red above 700 ppm. Once headCount exceeds a positive low-risk limit, it
		// switches to mColor1 for half of every 300 ms so that it flashes.
		if (mCO2 > 700) {
			fill(red);
		}
		if (headCount > safeLCount && safeLCount > 0)
			if ((millis() % 300) > 150)
				fill(mColor1);
		if (mCO2 > 0) {
			text(mCO2, mCO2X, titleBarHeight + ((mCO2Y) * buttonHeight) - (buttonHeight / 4));
			line(mCO2X, titleBarHeight + ((mCO2Y) * buttonHeight) - (buttonHeight / 10), mCO2X,
					titleBarHeight + ((buttonHeight) * mCO2Y));
		}
		if (mCO2 <= 0)
			mCO2 = 0;
	}

	/**
	 * Calibration screen. The left column becomes a 0..1000 slider. The right rows 3, 4 and 5 act
	 * as Cancel, Normalise and Accept when tapped while the left column is not held.
	 */
	public void drawBTCalibration() {
		noStroke();
		fill(gray31);
		rect(0, titleBarHeight, barWidth, barHeight);
		fill(white);
		textAlign(LEFT);
		textSize(mediumText);

		text("Outdoor CO2: \nCalibration Value\n(Reading)", 0, titleBarHeight + mediumText);
		if (peopleBar == mPressed) {
			fill(255);
			stroke(50);
			// The top of the range is at titleBarHeight * 3. With height 1920 and titleBarHeight
			// 192, the range is 576..1920, and mouseY 1248 gives 1000 - 672/1344 * 1000 = 500.
			calCO2 = (int) map(mouseY, titleBarHeight * 3, height, 1000, 0);
			// if value is less than 1, make it 1
			if (calCO2 < 1)
				calCO2 = 1;
			// Reuses headCountY, the occupant marker's position, to place the calibration marker.
			headCountY = (int) map(calCO2, 1000, 0, titleBarHeight * 3, height);
		}
		pushStyle();
		stroke(200);
		textAlign(CENTER, CENTER);
		text("Cancel\n Calibration", barWidth * 2, titleBarHeight + buttonHeight * 2.5f);
		line(barWidth, titleBarHeight + buttonHeight * 2, width, titleBarHeight + buttonHeight * 2);
		line(barWidth, titleBarHeight + buttonHeight * 3, width, titleBarHeight + buttonHeight * 3);
		if (calCO2 == 0) {
			text("Normalise Current Reading\n to Nominal Outdoor\n(" + mCO2o + " PPM)", barWidth * 2,
					titleBarHeight + buttonHeight * 3.5f);
		}
		line(barWidth, titleBarHeight + buttonHeight * 4, width, titleBarHeight + buttonHeight * 4);
		if (calCO2 != 0) {
			text("Accept\n Calibration", barWidth * 2, titleBarHeight + buttonHeight * 4.5f);
			line(barWidth, titleBarHeight + buttonHeight * 5, width, titleBarHeight + buttonHeight * 5);
		}
		popStyle();

		// draw the selected calibration value
		if (calCO2 > 0) {
			textSize(largeText);
			fill(white);
			stroke(200);
			line(barWidth - barWidth / 10, headCountY, barWidth, headCountY);
			// Rounds down to a multiple of 5, so 503 becomes 500.
			calCO2 = (5 * floor(calCO2 / 5));
			pushStyle();
			textAlign(CENTER, CENTER);
			text(calCO2, barWidth / 2, headCountY);
			popStyle();
		}

		if (peopleBar != mPressed && selectY == 3) {
			calCO2 = 0;
			BTCalibration = false;
		}

		// Normalise only works before a slider value has been chosen. It stores the current
		// uncorrected reading, so afterwards drawCO2Bar shows exactly mCO2o for that reading.
		if (peopleBar != mPressed && selectY == 4 && calCO2 == 0) {
			calCO2 = mCO2;
			BTCalibration = false;
		}

		if (peopleBar != mPressed && selectY == 5) {
			BTCalibration = false;
		}
	}

	/**
	 * Row 4. Dragging maps the finger's X onto 2.0 to 6.0 as a float; touches far to the left
	 * extrapolate lower and are clamped at 1.0.
	 */
	public void drawHeightBar() {
		// Title
		noStroke();
		fill(mColor4, 150);
		rect(barWidth, titleBarHeight + buttonHeight * 3, buttonWidth, buttonHeight * 1.05f);
		textAlign(RIGHT, BASELINE);
		textSize(mediumText);
		fill(white);
		text("Room Height:", (width) - largeText / 2, titleBarHeight + buttonHeight * 3 + 1.5f * mediumText);

		textAlign(CENTER);
		fill(white);
		if (selectY == 4 && peopleBar == 0) {
			mHeight = map(mouseX, barWidth + (largeText / 2), (width) - largeText / 2, 2.0f, 6.0f);
			if (mHeight < 1.0f) {
				mHeight = 1.0f;
			}
			mHeightY = selectY;
			mHeightX = mouseX;
			if (mHeightX < barWidth + smallText) {
				mHeightX = barWidth + mediumText;
			}

		}
		if (mHeight > 0.0f) {
			stroke(255);
			text(mHeight, mHeightX, titleBarHeight + ((mHeightY) * buttonHeight) - (buttonHeight / 4));
			line(mHeightX, titleBarHeight + ((mHeightY) * buttonHeight) - (buttonHeight / 10), mHeightX,
					titleBarHeight + ((buttonHeight) * mHeightY));
		}
		if (mHeight < 0)
			mHeight = 0.0f;
	}

	/**
	 * Row 3. It works like the breadth row, with the value range 2..maxLength.
	 */
	public void drawLengthBar() {
		noStroke();
		fill(mColor3, 75);
		rect(barWidth, titleBarHeight + buttonHeight * 2, buttonWidth, buttonHeight * 1.05f);
		textAlign(RIGHT, BASELINE);
		textSize(mediumText);
		fill(white);
		text("Room Length (m):", (width) - largeText / 2, titleBarHeight + buttonHeight * 2 + 1.5f * mediumText);

		textAlign(CENTER);
		fill(white);
		if (selectY == 3 && peopleBar == 0) {
			mLength = (int) map(mouseX, barWidth + (largeText / 2), (width) - largeText / 2, 2, maxLength);
			if (mLength < 1) {
				mLength = 1;
			}
			mLengthY = selectY;
			mLengthX = mouseX;
			if (mLengthX < barWidth + smallText) {
				mLengthX = barWidth + mediumText;
			}

		}
		if (mLength > 0) {
			stroke(255);
			text(mLength, mLengthX, titleBarHeight + ((mLengthY) * buttonHeight) - (buttonHeight / 4));
			line(mLengthX, titleBarHeight + ((mLengthY) * buttonHeight) - (buttonHeight / 10), mLengthX,
					titleBarHeight + ((buttonHeight) * mLengthY));
		}
		if (mLength < 0)
			mLength = 0;

	}

	/**
	 * Slides the menu by easingSpeed each frame. From 100, steps of -30 give 70, 40, 10, then -20,
	 * which is clamped to 0. Closing adds 30 per frame until the value passes 100, which clears
	 * menuSelected. At 100 the panel is shifted 1.1 barWidth to the left, fully off screen.
	 */
	public void DrawMenuBar() {
		menuItemHeight = (height - titleBarHeight) / 6;
		pushStyle();
		pushMatrix();
		noStroke();
		menuEaseX += easingSpeed;
		if (menuEaseX < 0) {
			menuEaseX = 0;
		}
		// Kludge to handle last frame where menu closing.
		if (menuEaseX > 100) {
			menuSelected = false;
			menuEaseX = 100;
		}

		if (easingSpeed < 0) {
			// easingSpeed is negative while opening or open, and then the main screen is redrawn
			// under the panel.
			refreshMainScreen();
		}
		translate(-barWidth * 1.1f * (menuEaseX / 100), titleBarHeight);
		fill(0, 100);
		fill(black);
		noStroke();
		rect(0, 0, barWidth, height);
		// The first item's text and shading follow btConnect; the second shows the current logging
		// label.
		if (btConnect) {
			fill(60);
			rect(0, menuItemHeight * 0, barWidth, menuItemHeight + (menuItemHeight * 0));
			ButtonOneText = "DISCONNECT \n BTCO2";
		} else {
			ButtonOneText = "CONNECT \n BTCO2";
		}
		textAlign(CENTER, CENTER);
		fill(255);
		text(ButtonOneText, barWidth / 2, menuItemHeight * 0 + menuItemHeight / 2);
		stroke(255);
		line(0, menuItemHeight * 0 + menuItemHeight, barWidth, menuItemHeight * 0 + menuItemHeight);

		fill(255);
		text(ButtonTwoText, barWidth / 2, menuItemHeight * 1 + menuItemHeight / 2);
		stroke(255);
		line(0, menuItemHeight * 1 + menuItemHeight, barWidth, menuItemHeight * 1 + menuItemHeight);

		popStyle();
		popMatrix();
	}

	/**
	 * Occupant slider: mouseY at titleBarHeight * 3 gives maxHeadCount and the bottom of the
	 * screen gives 0, so 1248 on a 1920 screen gives 100. The result is clamped to
	 * 1..maxHeadCount.
	 */
	public void drawPeopleBar() {
		noStroke();
		fill(gray31);
		rect(0, titleBarHeight, barWidth, barHeight);
		fill(white);
		textAlign(LEFT);
		textSize(mediumText);

		text("Num Occupants:", 0, titleBarHeight + mediumText);
		if (peopleBar == mPressed) {
			fill(255);
			stroke(50);
			headCount = (int) map(mouseY, titleBarHeight * 3, height, maxHeadCount, 0);
			if (headCount < 1) {
				headCount = 1;
			}
			if (headCount > maxHeadCount) {
				headCount = maxHeadCount;
			}
			headCountY = (int) map(headCount, maxHeadCount, 0, titleBarHeight * 3, height);
		}
		// Divide the current ventilation rate (in l/s) by each constant to get the
		// number of occupants that can be in a room safely
		safeHCount = mVent / mHRisk;
		// Map the safe count to a vertical position on the bar
		safeHCountY = (int) map(safeHCount, 0.0f, maxHeadCount, 0.0f, height - titleBarHeight * 3);
		// A limit is drawn only when it is between 1 and maxHeadCount; zero or off-scale limits
		// are hidden.
		if (safeHCount > 0 && safeHCount <= maxHeadCount) {
			stroke(red1);
			fill(red1);
			strokeWeight(5.0f);
			textSize(mediumText);
			textAlign(LEFT);
			pushMatrix();
			translate(0, height - safeHCountY);
			line(0, 0, barWidth, 0);
			text(safeHCount, barWidth - mediumText * 2, -10);
			text("Limit:", 10, -10);
			text("High Risk", 10, mediumText);
			popMatrix();
			noStroke();
		}

		safeMCount = mVent / mMRisk;
		safeMCountY = (int) map(safeMCount, 0.0f, maxHeadCount, 0.0f, height - titleBarHeight * 3);
		if (safeMCount > 0 && safeMCount <= maxHeadCount) {
			stroke(orange1);
			fill(orange1);
			strokeWeight(5.0f);
			textSize(mediumText);
			textAlign(LEFT);
			pushMatrix();
			translate(0, height - safeMCountY);
			line(0, 0, barWidth, 0);
			text(safeMCount, barWidth - mediumText * 2, -10);
			text("Limit:", 10, -10);
			text("Medium Risk", 10, mediumText);
			popMatrix();
			noStroke();
		}

		safeLCount = mVent / mLRisk;
		safeLCountY = (int) map(safeLCount, 0.0f, maxHeadCount, 0.0f, height - titleBarHeight * 3);
		if (safeLCount > 0 && safeLCount <= maxHeadCount) {
			stroke(palegreen, 100);
			fill(palegreen, 100);
			strokeWeight(5.0f);
			textSize(mediumText);
			textAlign(LEFT);
			pushMatrix();
			translate(0, height - safeLCountY);
			line(0, 0, barWidth, 0);
			text(safeLCount, barWidth - mediumText * 2, -10);
			text("Limit:", 10, -10);
			text("Low Risk", 10, mediumText);
			popMatrix();
			noStroke();
		}

		if (headCount > 0) {
			textSize(largeText);
			fill(white);
			stroke(200);
			line(barWidth - barWidth / 10, headCountY, barWidth, headCountY);
			text(headCount, barWidth / 3, headCountY);
		}
	}

	/**
	 * Paints the title bar, hamburger, app name and connection area. While searching, it calls
	 * connectToBTCO2 on every frame that it draws.
	 */
	public void drawTitleBar() {
		pushStyle();
		fill(0);
		noStroke();
		rect(0, 0, width, titleBarHeight);
		popStyle();

		// Hamburger icon
		drawHamburger(titleBarHeight / 4, titleBarHeight / 2, titleBarHeight / 4, (menuEaseX - 100) * PI / 200.f);
		fill(white);
		textAlign(LEFT, CENTER);
		textSize(titleBarHeight * 0.6f);
		text("A.I.R. Tool", titleBarHeight / 1.8f, titleBarHeight / 2);
		textSize(mediumText);
		textAlign(CENTER, BOTTOM);

		if (BTisConnected) {
			fill(0.f, 100, 150, 150);
			// Drawing connection status
			fill(white);
			text("Connected Device: ", width * .75f, titleBarHeight / 4);
			textAlign(CENTER, TOP);
			// Shows btInfo up to the first '('; the whole name is shown if it has no '('.
			btName = "";
			for (int i = 0; i < btInfo.length(); i++) {
				if (btInfo.charAt(i) == '(') {
					break;
				} // Stop writing the name after this index
				btName += btInfo.charAt(i);
			}
			text(btName, width * .75f, titleBarHeight / 4);
			drawBT((int) (width * .75f), (int) (titleBarHeight * 0.75f), titleBarHeight / 4);
			// end connection status stuff
		} else {
			fill(150);
			if (btConnect) {
				connectToBTCO2();
				text("Searching... ", width * .75f, titleBarHeight / 2);

			} else {
				pushStyle();
				textAlign(CENTER, CENTER);
				text("Connect to BTCO2", width * .75f, titleBarHeight / 4);
				drawBT((int) (width * .75f), (int) (titleBarHeight * 0.667f), titleBarHeight / 4);
				popStyle();
			}
		}
		stroke(200);
		line(0, titleBarHeight, width, titleBarHeight);
	}

	/**
	 * Draws a Bluetooth rune inside a circle of radius 3/4 of btHeight, adding two side arrows
	 * when connected. Integer division makes btHeight 48 give 24, 12 and 6.
	 */
	public void drawBT(int btX, int btY, int btHeight) {
		pushMatrix();
		pushStyle();

		int HALFHEIGHT = btHeight / 2;
		int QUATERHEIGHT = btHeight / 4;
		int EIGHTHHEIGHT = btHeight / 8;

		if (BTisConnected) {
			stroke(white);
		} else {
			stroke(150);
		}

		translate(btX, btY);
		ellipseMode(RADIUS);
		noFill();
		ellipse(0, 0, QUATERHEIGHT + HALFHEIGHT, QUATERHEIGHT + HALFHEIGHT);

		beginShape();
		vertex(-QUATERHEIGHT, -QUATERHEIGHT); // top left
		vertex(QUATERHEIGHT, QUATERHEIGHT); // bottom right
		vertex(0, HALFHEIGHT); // bottom
		vertex(0, -HALFHEIGHT); // top
		vertex(QUATERHEIGHT, -QUATERHEIGHT); // top right
		vertex(-QUATERHEIGHT, QUATERHEIGHT); // bottom left

		endShape();

		if (BTisConnected) {
			noStroke();
			fill(white);
			beginShape();
			vertex(-EIGHTHHEIGHT - EIGHTHHEIGHT, 0); // point of left arrow
			vertex(-EIGHTHHEIGHT - QUATERHEIGHT, -EIGHTHHEIGHT); // top left
			vertex(-EIGHTHHEIGHT - QUATERHEIGHT - EIGHTHHEIGHT, 0); // Inside notch of left arrow
			vertex(-EIGHTHHEIGHT - QUATERHEIGHT, EIGHTHHEIGHT); // bottom left

			endShape();

			beginShape();
			vertex(EIGHTHHEIGHT + EIGHTHHEIGHT, 0); // point of right arrow
			vertex(EIGHTHHEIGHT + QUATERHEIGHT, -EIGHTHHEIGHT); // top left
			vertex(EIGHTHHEIGHT + QUATERHEIGHT + EIGHTHHEIGHT, 0); // Inside notch of right arrow
			vertex(EIGHTHHEIGHT + QUATERHEIGHT, EIGHTHHEIGHT); // bottom left

			endShape();

		}

		popMatrix();
		popStyle();
	}

	/**
	 * Three lines of length bgSize, half bgSize apart, rotated about (bgX, bgY).
	 */
	public void drawHamburger(int bgX, int bgY, int bgSize, float bgRotate) {

		pushMatrix();
		pushStyle();
		translate(bgX, bgY);
		rotate(bgRotate);
		stroke(white);
		strokeWeight(bgSize / 10);
		line(-bgSize / 2, 0, bgSize / 2, 0);
		line(-bgSize / 2, -bgSize / 2, bgSize / 2, -bgSize / 2);
		line(-bgSize / 2, bgSize / 2, bgSize / 2, bgSize / 2);
		popMatrix();
		popStyle();
	}

	/**
	 * Bottom row. mVent = 1,000,000 * 0.32 * headCount / (mCO2 - mCO2o), then divided by 60. Ten
	 * occupants at 800 ppm over 400 give 8000 / 60 = 133 l/s. ACH is mVent / mVolume * 3.6, so a
	 * 50 m^3 room gives 9. Per person, 133 / 10 gives 13.
	 */
	public void drawVentilationBar() {
		noStroke();
		fill(mColor6, 50);
		rect(barWidth, titleBarHeight + buttonHeight * 5, buttonWidth, buttonHeight * 1.05f);
		textAlign(RIGHT, BASELINE);
		textSize(mediumText);
		fill(white);
		text("Ventilation Rates:", (width) - largeText / 2, titleBarHeight + buttonHeight * 5 + mediumText * 1.5f);

		textAlign(CENTER);
		int partsPerMillion = 1000000;
		// Only recomputed above 450 ppm, which also keeps the divisor well above zero when mCO2o
		// is 400.
		if (mCO2 > 450) {
			mVent = max((int) ((partsPerMillion * (0.32f * headCount)) / (mCO2 - mCO2o)), 0);
		}
		// Convert to l/s
		mVent /= 60;

		// Rooms of 4 m^3 or less show 0 air changes.
		if (mVolume > 4) {
			mACH = (int) (mVent / mVolume * 3.6f);
		} else {
			mACH = 0;
		}
		// Display ventilation rates
		text("ACH", barWidth * 1.5f, titleBarHeight + buttonHeight * 5 + buttonHeight * 0.75f - mediumText * 1.5f);
		text("l/s", barWidth * 2, titleBarHeight + buttonHeight * 5 + buttonHeight * 0.75f - mediumText * 1.5f);
		text("l/s/p", barWidth * 2.5f, titleBarHeight + buttonHeight * 5 + buttonHeight * 0.75f - mediumText * 1.5f);

		if (mVent > 0) {
			pushStyle();
			textAlign(CENTER);
			text(mACH, barWidth * 1.5f, titleBarHeight + buttonHeight * 5 + buttonHeight * 0.75f);
			text(mVent, barWidth * 2, titleBarHeight + buttonHeight * 5 + buttonHeight * 0.75f);
			text((mVent / headCount), barWidth * 2.5f,
					titleBarHeight + buttonHeight * 5 + buttonHeight * 0.75f);
			popStyle();
		} else {
			pushStyle();
			textAlign(CENTER);
			text("_", barWidth * 1.5f, titleBarHeight + buttonHeight * 5 + buttonHeight * 0.75f);
			text("_", barWidth * 2, titleBarHeight + buttonHeight * 5 + buttonHeight * 0.75f);
			text("_", barWidth * 2.5f, titleBarHeight + buttonHeight * 5 + buttonHeight * 0.75f);
			popStyle();
		}
	}

	/**
	 * Row 5 shows the product of height, breadth and length. It stays 0 until all three are set;
	 * for example 2.5 * 4 * 5 = 50.
	 */
	public void drawVolumeBar() {
		noStroke();
		fill(mColor5, 150);
		rect(barWidth, titleBarHeight + buttonHeight * 4, buttonWidth, buttonHeight * 1.05f);
		textAlign(RIGHT, BASELINE);
		textSize(mediumText);
		fill(white);
		text("Room Volume (m^3):", (width) - largeText / 2, titleBarHeight + buttonHeight * 4 + 1.5f * mediumText);
		textAlign(CENTER);
		mVolume = mHeight * mBreadth * mLength;
		if (mVolume > 0.0f) {
			textAlign(LEFT);
			text(mVolume, barWidth + largeText, titleBarHeight + buttonHeight * 5 - buttonHeight / 4);
		}
	}

	/**
	 * The index is advanced before writing, so the first sample lands in row 1 and row 0 is first
	 * filled after the wrap. Column 0 takes the mCO2 field.
	 */
	public void LogData(int CO2, int rawCO2, int Temp, int RH, int Time) {
		arrayX = arrayX + 1;
		if (arrayX >= 100) {
			arrayX = 0;
		} // keep logging; when it hits 100 samples, start at 0 again.
		dataArray[arrayX][0] = mCO2;
		dataArray[arrayX][1] = rawCO2;
		dataArray[arrayX][2] = Temp;
		dataArray[arrayX][4] = RH;
		dataArray[arrayX][5] = Time;
	}

	/**
	 * Sorts a touch into the left slider, the hamburger square, the menu items or one of the six
	 * right rows.
	 */
	public void mousePressed() {
		buttonX = mouseX;

		// Touches in the left column below the title bar hold the occupant slider, or the
		// calibration slider, unless the menu is out.
		if (mouseX < barWidth && mouseY > titleBarHeight && !menuSelected) {
			peopleBar = mPressed;
			drawPeopleBar();
		} else {
			peopleBar = 0;
		}
		// The hamburger is the titleBarHeight square at the top left. Flipping easingSpeed
		// reverses the slide, and menuSelected keeps DrawMenuBar running until it is fully closed.
		if (peopleBar == 0 && mouseY < titleBarHeight && mouseX < titleBarHeight) {
			easingSpeed = (-(easingSpeed));

			// lock in the menu
			if (!menuSelected)
				menuSelected = true;

		}
		if (menuSelected) {
			if (mouseX < barWidth * 1.3f) {
				if (mouseY > titleBarHeight + menuItemHeight * 0
						&& mouseY < titleBarHeight + menuItemHeight) { // mouse within button
					if (btConnect) {
						// Turn off Bluetooth
						btStop();
						println("stop");
						btConnect = false;
						BTisConnected = false;
						BTCalibration = false;
						// Setting -1 stops draw from treating the link as connected on the next
						// frame.
						result = -1;
					} else { // Turn on Bluetooth
						btConnect = true;
						println("btConnect= " + btConnect);
						btStart();
					}
					// Reverses the slide so the menu closes after a connect or disconnect.
					easingSpeed = (-(easingSpeed));
				}
				if (mouseY > titleBarHeight + menuItemHeight * 1
						&& mouseY < titleBarHeight + menuItemHeight * 2) { // mouse within button
					// Toggles only the label text between its two states.
					if (ButtonTwoText == "Logging \n OFF") {
						ButtonTwoText = "Logging \n ON";
					} else {
						ButtonTwoText = "Logging \n OFF";
					}
				}

			}
		} else {
			// Rows are tested from the bottom up, so the touched row k (counted from 0 below the
			// title bar) sets selectY to k + 1. Each branch also closes the menu and keeps easingSpeed
			// in its closing direction, so the next hamburger tap opens it.
			if (peopleBar == 0 && mouseY > titleBarHeight + buttonHeight * 5) {
				selectY = 6;
				menuEaseX = 100;
				menuSelected = false;
				easingSpeed = abs(easingSpeed);
				if (!BTCalibration) {
					drawVentilationBar();
				}
			} else if (peopleBar == 0 && mouseY > titleBarHeight + buttonHeight * 4) {
				selectY = 5;
				menuEaseX = 100;
				menuSelected = false;
				easingSpeed = abs(easingSpeed);
				if (!BTCalibration) {
					drawVolumeBar();
				}
			} else if (peopleBar == 0 && mouseY > titleBarHeight + buttonHeight * 3) {
				selectY = 4;
				menuEaseX = 100;
				menuSelected = false;
				easingSpeed = abs(easingSpeed);
				if (!BTCalibration) {
					drawHeightBar();
				}
			} else if (peopleBar == 0 && mouseY > titleBarHeight + buttonHeight * 2) {
				selectY = 3;
				menuEaseX = 100;
				menuSelected = false;
				easingSpeed = abs(easingSpeed);
				if (!BTCalibration) {
					drawLengthBar();
				}
			} else if (peopleBar == 0 && mouseY > titleBarHeight + buttonHeight * 1) {
				selectY = 2;
				menuEaseX = 100;
				menuSelected = false;
				easingSpeed = abs(easingSpeed);
				if (!BTCalibration) {
					drawBreadthBar();
				}
			} else if (peopleBar == 0 && mouseY > titleBarHeight + buttonHeight * 0) {
				selectY = 1;
				menuEaseX = 100;
				menuSelected = false;
				easingSpeed = abs(easingSpeed);
				if (!BTCalibration) {
					drawCO2Bar();
				}
			}
		}
	}

	/**
	 * Clearing selectY stops the right-hand sliders from following the finger.
	 */
	public void mouseReleased() {
		selectY = 0;
		println("previousSecond = " + previousSecond);
	}

	// Parse the received bluetooth message as an int
	public void ParseMessage() {
		// draw calls this only when at least 8 characters are present, so substring(3, 8) yields
		// exactly five characters. For example, "abc01234xyz" gives "01234", which parses to 1234.
		try {
			strBTMessageDisplay = strBTMessageRx.substring(3, 8);
		} catch (StringIndexOutOfBoundsException e) {
			println("OOPS! Bad packet received in " + strBTMessageRx);
			return;
		}
		if (strBTMessageDisplay.length() == 5) {
			intBTMessageDisplay = parseInt(strBTMessageDisplay);
			println(intBTMessageDisplay);
		}
	}

	/**
	 * Desktop launcher for the sketch named AIRTool; any passed arguments are appended after the
	 * name.
	 */
	static public void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "AIRTool" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
