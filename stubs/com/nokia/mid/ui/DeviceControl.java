package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which the Nokia handset supplies and MicroEmulator
 * lacks. Only the members MainCanvas calls. The emulator has no vibrator, so vibration does nothing.
 */
public final class DeviceControl {
	private DeviceControl() {
	}

	public static void startVibra(int frequency, long duration) {
	}

	public static void stopVibra() {
	}
}
