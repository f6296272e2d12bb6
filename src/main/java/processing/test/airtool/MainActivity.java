/*
 * Hosts the AIRTool sketch in an Android activity, starting it from onCreate and passing each
 * activity result on to it.
 */
package processing.test.airtool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

	AIRTool sketch = new AIRTool();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sketch.runSketch(this, savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Bluetooth enable answer reaches the sketch only through this call.
		sketch.onActivityResult(requestCode, resultCode, data);
	}
}
