/*
 * Fetches a page over HTTP and shows it full screen, one line per '\n'. The constructor starts the
 * fetch thread at once, so the colour setters may run before or after it ends. run() replaces page
 * exactly once, with the body or an error text, then asks for a repaint. paint() reads page and
 * the colours afresh each time. The right soft key hands the display back to back.
 */
package com.elmerio.promotion;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.SoftKeys;

/**
 * Full-screen page of the promotion server: gets the page at url over HTTP on its own thread and
 * shows its text lines in the colours set; the right soft key goes back to the canvas it came
 * from.
 */
public final class PromotionView extends Canvas implements Runnable {

	private final String url;
	private final Canvas back;
	private final MIDlet midlet;
	private final String category;
	/**
	 * Written by the fetch thread and read by paint; the starting text gives the first paint
	 * something to show.
	 */
	String page = "Loading...";
	/**
	 * Every colour is 0 until its setter is called, and a new value shows at the next paint.
	 */
	private int accentColor;
	private int titleColor;
	private int highlightColor;
	private int textColor;
	private int secondaryColor;

	public PromotionView(String url, Canvas back, MIDlet midlet, String category) {
		this.url = url;
		this.back = back;
		this.midlet = midlet;
		this.category = category;
		setFullScreenMode(true);
		// The fetch runs off the event thread, so a slow server never blocks paint or key
		// handling.
		new Thread(this).start();
	}

	public void setAccentColor(int color) {
		this.accentColor = color;
	}

	public void setTitleColor(int color) {
		this.titleColor = color;
	}

	public void setHighlightColor(int color) {
		this.highlightColor = color;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public void setSecondaryColor(int color) {
		this.secondaryColor = color;
	}

	public void run() {
		HttpConnection connection = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			// A non-200 answer becomes an exception, so it ends in the same error text as a failed
			// connection.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.openInputStream();
			StringBuffer text = new StringBuffer();
			// Each byte becomes one char, so only single-byte text shows as sent: byte 0xE9
			// becomes char U+00E9.
			for (int b = in.read(); b != -1; b = in.read()) {
				text.append((char) b);
			}
			in.close();
			page = text.toString();
		} catch (Exception e) {
			page = "The store could not be reached.\n" + e.getMessage();
		} finally {
			// A failing close is ignored so that the repaint below still runs.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
		// Called from the fetch thread; it only queues a paint of the new page.
		repaint();
	}

	protected void paint(Graphics g) {
		Font font = Font.getDefaultFont();
		int lineHeight = font.getHeight() + 2;
		g.setFont(font);
		g.setColor(secondaryColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(accentColor);
		// The title bar is one line plus 4 px high, and the body starts 4 px below it at
		// lineHeight + 8.
		g.fillRect(0, 0, getWidth(), lineHeight + 4);
		g.setColor(titleColor);
		g.drawString("Store " + category, getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
		g.setColor(textColor);
		int y = lineHeight + 8;
		int start = 0;
		// For "a\nb": end 1 draws "a", start 2; end -1 becomes 3 and draws "b"; start 4 ends the
		// loop. A trailing '\n' adds no empty line, "a\n\nb" draws one. Long lines are not
		// wrapped.
		for (int end = page.indexOf('\n'); start < page.length(); end = page.indexOf('\n', start)) {
			if (end == -1) {
				end = page.length();
			}
			g.drawString(page.substring(start, end), 4, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
			start = end + 1;
		}
		g.setColor(highlightColor);
		g.drawString("Back", getWidth() - 4, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected void keyPressed(int keyCode) {
		// Only the right soft key (-7) does anything; every other key is ignored.
		if (keyCode == SoftKeys.rightSoftKey(this)) {
			Display.getDisplay(midlet).setCurrent(back);
		}
	}
}
