package com.elmerio.circuitcanvas;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's own headless device (no window), wired as its
 * org.microemu.app.Headless wires it, but on the resizable device at a build's screen size.
 */
public final class Emulator {

	/** The last URL the MIDlet asked the platform to open. */
	public static String platformRequest;

	private Emulator() {
	}

	/**
	 * Starts the emulator with an in-memory record store, and midletClass in it when not null; on
	 * a device without touch when keypad is set.
	 */
	public static MIDlet start(int width, int height, String midletClass, boolean keypad) {
		final DisplayComponent displayComponent = new NoUiDisplayComponent();
		final InputMethod inputMethod = new J2SEInputMethod();
		final FontManager fontManager = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequest = url;
				return false;
			}
		};
		List args = new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "" + width, "" + height }));
		if (keypad) {
			args.add("--device");
			args.add("org/microemu/device/keypad.xml");
		}
		String jad = System.getProperty("test.jad");
		if (jad != null) {
			args.add("--propertiesjad");
			args.add(jad);
		}
		if (midletClass != null) {
			args.add(midletClass);
		}
		Common emulator = new Common(context);
		emulator.initParams(args, null, J2SEDevice.class);
		emulator.initMIDlet(midletClass != null);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Starts MainMidlet at the build's screen size and returns its game canvas. */
	public static CircuitCanvas startGame(boolean keypad) throws Exception {
		MIDlet midlet = start(Integer.getInteger("screen.width").intValue(),
				Integer.getInteger("screen.height").intValue(), "com.elmerio.circuitcanvas.MainMidlet", keypad);
		return (CircuitCanvas) current(midlet, CircuitCanvas.class);
	}

	/** Waits up to five seconds for the MIDlet's current screen to be of the given type. */
	public static Displayable current(MIDlet midlet, Class type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (type.isInstance(d)) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " shown");
	}

	/** Waits up to five seconds for the static number field of owner to hold value. */
	public static void waitFor(int value, Class owner, String field) throws Exception {
		java.lang.reflect.Field f = owner.getField(field);
		for (int i = 0; i < 100 && ((Number) f.get(null)).intValue() != value; i++) {
			Thread.sleep(50);
		}
		if (((Number) f.get(null)).intValue() != value) {
			throw new AssertionError(field + " is " + f.get(null) + ", not " + value);
		}
	}

	/**
	 * Seeds the game's random numbers, which turn each loaded board's tiles and pick its colours,
	 * so that a test meets the same boards on every run: one whose tiles happen to start in a
	 * closed circuit counts as won at once and takes no more input.
	 */
	public static void seed(long seed) throws Exception {
		java.lang.reflect.Field f = unnamed.RandomUtil.class.getDeclaredField("random");
		f.setAccessible(true);
		f.set(null, new java.util.Random(seed));
	}
}
