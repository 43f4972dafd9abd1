package com.elmerio.circuitcanvas;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's analytics agent, which is not ours and cannot be had here. It shows
 * nothing.
 */
public class VservAgent {

	public VservAgent(MIDlet midlet, Hashtable config) {
	}

	/** The SDK would report the end of the session; the stand-in returns at once. */
	public void showAtEnd() {
	}
}
