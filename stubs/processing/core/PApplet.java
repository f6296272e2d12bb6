/*
 * A plain stand-in for Processing for Android's core, which no registry here serves, and for its
 * renderer. It is not Processing: it hosts one sketch in an Android activity and draws through
 * android.graphics.Canvas into an offscreen Bitmap, whatever renderer size() names (the OpenGL
 * renderer is not rebuilt). It holds only the members that A.I.R. Tool calls.
 */
package processing.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.Consumer;

public class PApplet {

	public static final String P2D = "processing.opengl.PGraphics2D";
	public static final int PORTRAIT = 1;
	public static final int BASELINE = 0, RADIUS = 2, CENTER = 3, LEFT = 37, RIGHT = 39, TOP = 101, BOTTOM = 102;
	public static final float PI = (float) Math.PI;

	public int width, height, displayWidth, displayHeight, frameCount, mouseX, mouseY;

	Activity activity;
	View view;
	Bitmap bitmap;
	Canvas canvas;
	Handler handler;
	long frameMillis = 1000 / 60, startMillis;
	Path shape;
	Style style = new Style();
	ArrayDeque<Style> styles = new ArrayDeque<Style>();

	// What pushStyle() saves: Processing's defaults are a white fill, a black stroke of weight 1
	// and 12 px text.
	static class Style {
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		boolean fillOn = true, strokeOn = true;
		int textAlignY = BASELINE, ellipseMode = CENTER;

		Style() {
			fill.setColor(0xFFFFFFFF);
			fill.setTextSize(12);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setStrokeCap(Paint.Cap.ROUND);
		}

		Style(Style s) {
			fill = new Paint(s.fill);
			stroke = new Paint(s.stroke);
			fillOn = s.fillOn;
			strokeOn = s.strokeOn;
			textAlignY = s.textAlignY;
			ellipseMode = s.ellipseMode;
		}
	}

	// Hosts the sketch in the activity, as Processing's fragment does: the activity calls it from
	// its onCreate. setup() runs once here, then draw() runs every frame on the main looper.
	public void runSketch(Activity activity, Bundle savedInstanceState) {
		this.activity = activity;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		onCreate(savedInstanceState);
		settings();
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		view = new View(activity) {
			@Override
			protected void onDraw(Canvas screen) {
				screen.drawBitmap(bitmap, 0, 0, null);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				mouseX = (int) event.getX();
				mouseY = (int) event.getY();
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					mousePressed();
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					mouseReleased();
				}
				return true;
			}
		};
		activity.setContentView(view);
		startMillis = SystemClock.uptimeMillis();
		setup();
		handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (activity.isDestroyed()) {
					return;
				}
				handler.postDelayed(this, frameMillis);
				frameCount++;
				draw();
				view.invalidate();
			}
		});
	}

	// Processing's desktop launcher. On Android the activity starts the sketch, nothing calls this,
	// and it can start no sketch.
	static public void main(String[] args) {
		throw new UnsupportedOperationException("An Android sketch is started by its activity");
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void settings() {
	}

	public void setup() {
	}

	public void draw() {
	}

	public void mousePressed() {
	}

	public void mouseReleased() {
	}

	public Activity getActivity() {
		return activity;
	}

	public void size(int width, int height, String renderer) {
		this.width = width;
		this.height = height;
	}

	public void orientation(int which) {
		if (which == PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public void frameRate(float fps) {
		frameMillis = (long) (1000 / fps);
	}

	public PFont loadFont(String filename) {
		return new PFont(Typeface.createFromAsset(activity.getAssets(), filename));
	}

	// Colours: an int from 0 to 255 with no alpha bits is a grey level.
	static int argb(int c) {
		return ((c & 0xFF000000) == 0 && c <= 255) ? 0xFF000000 | c * 0x010101 : c;
	}

	static int argb(int c, float alpha) {
		return (argb(c) & 0xFFFFFF) | ((int) alpha << 24);
	}

	public final int color(int r, int g, int b) {
		return Color.rgb(r, g, b);
	}

	public void background(int rgb) {
		canvas.drawColor(argb(rgb));
	}

	public void background(int rgb, float alpha) {
		canvas.drawColor(argb(rgb, alpha));
	}

	public void fill(int rgb) {
		fill(rgb, argb(rgb) >>> 24);
	}

	public void fill(int rgb, float alpha) {
		style.fill.setColor(argb(rgb, alpha));
		style.fillOn = true;
	}

	public void fill(float r, float g, float b, float alpha) {
		fill(Color.rgb((int) r, (int) g, (int) b), alpha);
	}

	public void noFill() {
		style.fillOn = false;
	}

	public void stroke(int rgb) {
		stroke(rgb, argb(rgb) >>> 24);
	}

	public void stroke(int rgb, float alpha) {
		style.stroke.setColor(argb(rgb, alpha));
		style.strokeOn = true;
	}

	public void stroke(float r, float g, float b) {
		stroke(Color.rgb((int) r, (int) g, (int) b));
	}

	public void noStroke() {
		style.strokeOn = false;
	}

	public void strokeWeight(float weight) {
		style.stroke.setStrokeWidth(weight);
	}

	public void pushStyle() {
		styles.push(new Style(style));
	}

	public void popStyle() {
		style = styles.pop();
	}

	public void pushMatrix() {
		canvas.save();
	}

	public void popMatrix() {
		canvas.restore();
	}

	public void translate(float x, float y) {
		canvas.translate(x, y);
	}

	public void rotate(float angle) {
		canvas.rotate((float) Math.toDegrees(angle));
	}

	// Fills, then outlines, as the style has them on.
	void paint(Consumer<Paint> drawing) {
		if (style.fillOn) {
			drawing.accept(style.fill);
		}
		if (style.strokeOn) {
			drawing.accept(style.stroke);
		}
	}

	public void rect(float x, float y, float w, float h) {
		paint(p -> canvas.drawRect(x, y, x + w, y + h, p));
	}

	public void line(float x1, float y1, float x2, float y2) {
		if (style.strokeOn) {
			canvas.drawLine(x1, y1, x2, y2, style.stroke);
		}
	}

	public void ellipseMode(int mode) {
		style.ellipseMode = mode;
	}

	// In CENTER mode w and h are the diameters, in RADIUS mode the radii.
	public void ellipse(float x, float y, float w, float h) {
		float rx = style.ellipseMode == RADIUS ? w : w / 2, ry = style.ellipseMode == RADIUS ? h : h / 2;
		paint(p -> canvas.drawOval(x - rx, y - ry, x + rx, y + ry, p));
	}

	public void beginShape() {
		shape = new Path();
	}

	public void vertex(float x, float y) {
		if (shape.isEmpty()) {
			shape.moveTo(x, y);
		} else {
			shape.lineTo(x, y);
		}
	}

	// An open outline, filled while fill is on.
	public void endShape() {
		Path path = shape;
		paint(p -> canvas.drawPath(path, p));
	}

	public void textFont(PFont font) {
		style.fill.setTypeface(font.typeface);
	}

	public void textSize(float size) {
		style.fill.setTextSize(size);
	}

	public void textAlign(int alignX) {
		textAlign(alignX, BASELINE);
	}

	public void textAlign(int alignX, int alignY) {
		style.fill.setTextAlign(alignX == CENTER ? Paint.Align.CENTER : alignX == RIGHT ? Paint.Align.RIGHT : Paint.Align.LEFT);
		style.textAlignY = alignY;
	}

	public void text(int num, float x, float y) {
		text(String.valueOf(num), x, y);
	}

	public void text(float num, float x, float y) {
		text(String.format(Locale.US, "%.3f", num), x, y);
	}

	// Each '\n' starts a new line; the vertical alignment places the whole block.
	public void text(String str, float x, float y) {
		String[] lines = str.split("\n");
		Paint.FontMetrics m = style.fill.getFontMetrics();
		float leading = (m.descent - m.ascent) * 1.275f, block = (lines.length - 1) * leading;
		if (style.textAlignY == TOP) {
			y -= m.ascent;
		} else if (style.textAlignY == CENTER) {
			y += (-m.ascent - m.descent - block) / 2;
		} else if (style.textAlignY == BOTTOM) {
			y -= m.descent + block;
		}
		for (String line : lines) {
			canvas.drawText(line, x, y, style.fill);
			y += leading;
		}
	}

	public int millis() {
		return (int) (SystemClock.uptimeMillis() - startMillis);
	}

	static public int hour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	static public int minute() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	static public int second() {
		return Calendar.getInstance().get(Calendar.SECOND);
	}

	static public void println(Object what) {
		System.out.println(what);
	}

	static public final float map(float value, float start1, float stop1, float start2, float stop2) {
		return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
	}

	static public final int ceil(float n) {
		return (int) Math.ceil(n);
	}

	static public final int floor(float n) {
		return (int) Math.floor(n);
	}

	static public final int abs(int n) {
		return Math.abs(n);
	}

	static public final int max(int a, int b) {
		return Math.max(a, b);
	}

	// A string that is no number gives 0.
	static public int parseInt(String what) {
		try {
			return Integer.parseInt(what);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static public String[] concat(String[] a, String[] b) {
		String[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
