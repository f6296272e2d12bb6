/*
 * A stand-in for Processing's PFont (see PApplet): it holds the Typeface that loadFont() loads.
 */
package processing.core;

import android.graphics.Typeface;

public class PFont {

	final Typeface typeface;

	PFont(Typeface typeface) {
		this.typeface = typeface;
	}
}
