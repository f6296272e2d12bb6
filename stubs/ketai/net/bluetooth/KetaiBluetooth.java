/*
 * A replacement for Ketai's KetaiBluetooth, which no registry here serves. It is not Ketai: it
 * does that work for A.I.R. Tool over Android's own Bluetooth API, with only the members that the
 * sketch calls, written from its callers.
 */
package ketai.net.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import processing.core.PApplet;

public class KetaiBluetooth {

	// The serial port profile that serial modules such as BTCO2 offer.
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final int REQUEST_ENABLE_BT = 1;

	PApplet sketch;
	BluetoothAdapter adapter;
	// The sketch's data callback, found as Processing libraries find their callbacks.
	Method onBluetoothDataEvent;
	boolean running;
	volatile boolean connecting;
	Map<BluetoothDevice, BluetoothSocket> connections = new ConcurrentHashMap<BluetoothDevice, BluetoothSocket>();

	public KetaiBluetooth(PApplet sketch) {
		this.sketch = sketch;
		adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			onBluetoothDataEvent = sketch.getClass().getMethod("onBluetoothDataEvent", String.class, byte[].class);
		} catch (NoSuchMethodException e) {
			PApplet.println("The sketch has no onBluetoothDataEvent(String, byte[]): received data is dropped");
		}
	}

	// Starts the service; while Bluetooth is off, asks Android to switch it on first.
	public void start() {
		if (adapter.isEnabled()) {
			running = true;
		} else {
			sketch.getActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
					REQUEST_ENABLE_BT);
		}
	}

	// The answer to the enable request: allowed starts the service, refused leaves it off.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			running = true;
		}
	}

	public void stop() {
		running = false;
		for (BluetoothSocket socket : connections.values()) {
			try {
				socket.close();
			} catch (IOException e) {
				PApplet.println("Bluetooth: " + e.getMessage());
			}
		}
		connections.clear();
	}

	public ArrayList<String> getPairedDeviceNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			names.add(device.getName());
		}
		return names;
	}

	// Connects in the background, one attempt at a time, so that the frames go on. A device
	// already connected is left as it is.
	public void connectToDeviceByName(String name) {
		if (!running || connecting) {
			return;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (name.equals(device.getName()) && !connections.containsKey(device)) {
				connecting = true;
				new Thread(() -> connect(device)).start();
				return;
			}
		}
	}

	// Each connection reads in its own thread and hands each chunk to the sketch on the main
	// thread, where it draws.
	void connect(BluetoothDevice device) {
		BluetoothSocket socket;
		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			connections.put(device, socket);
		} catch (IOException e) {
			PApplet.println("Bluetooth: could not connect to " + device.getName() + ": " + e.getMessage());
			return;
		} finally {
			connecting = false;
		}
		try {
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[1024];
			for (int count; (count = in.read(buffer)) > 0;) {
				byte[] data = Arrays.copyOf(buffer, count);
				sketch.getActivity().runOnUiThread(() -> dataEvent(device, data));
			}
		} catch (IOException e) {
			PApplet.println("Bluetooth: " + device.getName() + ": " + e.getMessage());
		}
		connections.remove(device, socket);
	}

	void dataEvent(BluetoothDevice device, byte[] data) {
		if (onBluetoothDataEvent == null) {
			return;
		}
		try {
			onBluetoothDataEvent.invoke(sketch, device.getAddress(), data);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	// The device's name followed by its address in brackets, for each open connection.
	public ArrayList<String> getConnectedDeviceNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothDevice device : connections.keySet()) {
			names.add(device.getName() + "(" + device.getAddress() + ")");
		}
		return names;
	}

	public void broadcast(byte[] data) {
		for (BluetoothSocket socket : connections.values()) {
			try {
				socket.getOutputStream().write(data);
			} catch (IOException e) {
				PApplet.println("Bluetooth: " + e.getMessage());
			}
		}
	}
}
