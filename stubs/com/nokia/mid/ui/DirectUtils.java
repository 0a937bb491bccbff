package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which the Nokia handset supplies and MicroEmulator
 * lacks. Only the member MainCanvas calls.
 */
public final class DirectUtils {
	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new DirectGraphics(graphics);
	}
}
