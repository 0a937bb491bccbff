package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which the Nokia handset supplies and MicroEmulator
 * lacks. Only the member MainCanvas calls: fillTriangle draws through the MIDP Graphics it wraps.
 * MIDP Graphics has no alpha, so the colour's alpha byte is dropped.
 */
public final class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		int previous = graphics.getColor();
		graphics.setColor(argbColor & 0xffffff);
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
		graphics.setColor(previous);
	}
}
