package com.elmerio.circuitcanvas;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's ad manager, which is not ours and cannot be had here. It shows no
 * ad.
 */
public class VservManager {

	public VservManager(MIDlet midlet, Hashtable config) {
	}

	/** The SDK would show its closing ad; the stand-in returns at once. */
	public void showAtEnd() {
	}
}
