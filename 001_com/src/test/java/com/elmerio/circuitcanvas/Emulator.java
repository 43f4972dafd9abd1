package com.elmerio.circuitcanvas;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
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

import unnamed.SoundPlayer;

/**
 * Test helper: MicroEmulator's own headless device (no window), wired as its
 * org.microemu.app.Headless wires it, but on the resizable device at a build's screen size.
 */
public final class Emulator {

	/** The last URL the MIDlet asked the platform to open. */
	public static String platformRequest;

	/** The emulator last started, kept for a restart of its MIDlet. */
	private static Common emulator;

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
		emulator = new Common(context);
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

	/**
	 * Starts MainMidlet anew in the emulator last started, which keeps its record store, and
	 * returns the new game canvas.
	 */
	public static CircuitCanvas restartGame() throws Exception {
		emulator.initMIDlet(true);
		return (CircuitCanvas) current(MIDletBridge.getCurrentMIDlet(), CircuitCanvas.class);
	}

	/** Waits up to the given seconds for the condition to hold. */
	public static void waitUntil(String what, int seconds, java.util.concurrent.Callable condition) throws Exception {
		for (int i = 0; i < seconds * 20 && !((Boolean) condition.call()).booleanValue(); i++) {
			Thread.sleep(50);
		}
		if (!((Boolean) condition.call()).booleanValue()) {
			throw new AssertionError("not " + what + " within " + seconds + " s");
		}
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
	 * Puts a player that plays nothing and only keeps its state (STARTED after start, PREFETCHED
	 * after stop) in place of music i of the canvas's SoundPlayer field soundPlayer, and returns it:
	 * the headless device has no audio line, so the game's own players are null.
	 */
	public static Player music(CircuitCanvas canvas, int i) throws Exception {
		final int[] state = { Player.PREFETCHED };
		Player player = (Player) java.lang.reflect.Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class[] { Player.class }, (proxy, method, args) -> {
					if (method.getName().equals("start")) {
						state[0] = Player.STARTED;
					} else if (method.getName().equals("stop")) {
						state[0] = Player.PREFETCHED;
					} else if (method.getName().equals("getState")) {
						return Integer.valueOf(state[0]);
					}
					return method.getReturnType() == long.class ? Long.valueOf(0) : null;
				});
		java.lang.reflect.Field music = SoundPlayer.class.getDeclaredField("music");
		music.setAccessible(true);
		((Player[]) music.get(field(canvas, "soundPlayer")))[i] = player;
		return player;
	}

	/** The value of a field of an object's class, whatever its access. */
	public static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Waits up to five seconds for each named boolean or number field of owner to be false or 0. */
	public static void waitIdle(Object owner, String[] fields) throws Exception {
		for (int n = 0; n < fields.length; n++) {
			for (int i = 0; !idle(field(owner, fields[n])); i++) {
				if (i == 100) {
					throw new AssertionError(fields[n] + " is " + field(owner, fields[n]));
				}
				Thread.sleep(50);
			}
		}
	}

	private static boolean idle(Object value) {
		return Boolean.FALSE.equals(value) || value instanceof Number && ((Number) value).intValue() == 0;
	}
}
