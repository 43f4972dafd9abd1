package com.elmerio.circuitcanvas;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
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
import unnamed.Tetromino;

/**
 * Test helper: MicroEmulator's own headless device (no window), wired as its
 * org.microemu.app.Headless wires it, but on the resizable device at a build's screen size.
 */
public final class Emulator {

	/** The last URL the MIDlet asked the platform to open. */
	public static String platformRequest;

	/** The emulator last started, kept for a restart of its MIDlet. */
	private static Common emulator;

	/** How long a wait on the game's state may take: long, for slow and busy machines. */
	private static final int SECONDS = 60;

	/** The paints the device has done: the game moves on a step at each. */
	private static volatile int frames;

	private Emulator() {
	}

	/**
	 * Starts the emulator with an in-memory record store, and midletClass in it when not null; on
	 * a device without touch when keypad is set.
	 */
	public static MIDlet start(int width, int height, String midletClass, boolean keypad) {
		final DisplayComponent displayComponent = new NoUiDisplayComponent() {
			public void repaintRequest(int x, int y, int width, int height) {
				super.repaintRequest(x, y, width, height);
				frames++;
			}
		};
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

	/** Waits up to a minute for the condition to hold. */
	public static void waitUntil(String what, java.util.concurrent.Callable condition) throws Exception {
		for (long end = System.currentTimeMillis() + SECONDS * 1000; !((Boolean) condition.call()).booleanValue();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not " + what + " within " + SECONDS + " s");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the device to paint n more times: a paint begun after the call is done by the second. */
	public static void frames(int n) throws Exception {
		final int until = frames + n;
		waitUntil(n + " paints", () -> frames >= until);
	}

	/** Waits for the MIDlet's current screen to be of the given type. */
	public static Displayable current(final MIDlet midlet, final Class type) throws Exception {
		waitUntil(type.getName() + " shown", () -> type.isInstance(Display.getDisplay(midlet).getCurrent()));
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Sends a key press and release to whatever the MIDlet shows, as the device's keypad does,
	 * and waits for the device to have handled them.
	 */
	public static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		handled();
	}

	/** Presses and releases the pointer at a point of the screen, and waits for the device to have handled it. */
	public static void tap(int x, int y) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
		handled();
	}

	/** Waits for the device's event thread to reach what is queued now, in the order sent. */
	private static void handled() throws Exception {
		java.util.concurrent.CountDownLatch reached = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(reached::countDown);
		if (!reached.await(SECONDS, java.util.concurrent.TimeUnit.SECONDS)) {
			throw new AssertionError("input not handled within " + SECONDS + " s");
		}
	}

	/** The point that a position table (an int[][] field) of the canvas holds for button index. */
	public static int[] button(CircuitCanvas canvas, String table, int index) throws Exception {
		return ((int[][]) field(canvas, table))[index];
	}

	/** The point of button index once a paint has placed it: up to then a coordinate of it is 0. */
	public static int[] placed(CircuitCanvas canvas, String table, int index) throws Exception {
		final int[] at = button(canvas, table, index);
		waitUntil("button " + index + " placed", () -> at[0] != 0 && at[1] != 0);
		return at;
	}

	/**
	 * The point to tap for the level button of the given slot on the zone page in view, scroll
	 * being the build's page scroll: the game keeps the buttons' positions as drawn for the last
	 * of the mode's pages.
	 */
	public static int[] level(CircuitCanvas canvas, int pages, int slot, double scroll) throws Exception {
		int[] at = button(canvas, "cellPositions", slot);
		return new int[] { at[0] - pages * canvas.getWidth() + (int) scroll + 5, at[1] + 5 };
	}

	/**
	 * Starts the promotion stand-in (stubs/server) as its own process on a free loopback port and
	 * points the test JAD's Promotion-Host at it; call before startGame, then listening before the
	 * page is asked for, and destroy the process after.
	 */
	public static Process startPromotionServer() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"../stubs/server/PromotionServer.java", "" + port).redirectErrorStream(true).start();
		File jad = File.createTempFile("promotion", ".jad");
		jad.deleteOnExit();
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(new File(System.getProperty("test.jad")).toPath())) {
			text.append(line.startsWith("Promotion-Host:") ? "Promotion-Host: 127.0.0.1:" + port : line).append('\n');
		}
		Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
		System.setProperty("test.jad", jad.getPath());
		return server;
	}

	/** Waits for the promotion stand-in to listen: it prints one line then. */
	public static void listening(Process server) throws Exception {
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	/** Waits for the promotion page to be shown and loaded, and returns its text. */
	public static Object promotionPage() throws Exception {
		final Displayable view = current(MIDletBridge.getCurrentMIDlet(), Class.forName("com.elmerio.promotion.PromotionView"));
		waitUntil("the page loaded", () -> !"Loading...".equals(field(view, "page")));
		return field(view, "page");
	}

	/**
	 * The quarter turns each tile of a board needs for the game's power trace (propagatePower and
	 * isFullyConnected of CircuitCanvas, ported in Trace) to count every target. It tries every
	 * distinct turn of every tile, so it is quick only for boards of about a dozen tiles (the
	 * first Story zone's).
	 */
	public static int[][] solve(Tetromino[][] board) {
		int rows = board.length, cols = board[0].length, targets = 0, source = 0;
		int[] kinds = new int[rows * cols];
		// sides top, bottom, left, right (0 open) of each tile after 0..3 turns, rotate() moving
		// top <- left <- bottom <- right <- top; a tile turns only through its distinct sides
		int[][][] turned = new int[rows * cols][4][];
		int[] distinct = new int[rows * cols];
		for (int k = 0; k < kinds.length; k++) {
			Tetromino t = board[k / cols][k % cols];
			kinds[k] = t.getKind();
			targets += kinds[k] == 5 || kinds[k] / 10 == 1 ? 1 : 0;
			source = kinds[k] == 1 ? k : source;
			int[] f = { t.getTopSide(), t.getBottomSide(), t.getLeftSide(), t.getRightSide() };
			for (int q = 0; q < 4; q++) {
				turned[k][q] = f;
				f = new int[] { f[2], f[3], f[1], f[0] };
				distinct[k] = distinct[k] == 0 && java.util.Arrays.equals(f, turned[k][0]) ? q + 1 : distinct[k];
			}
			distinct[k] = kinds[k] == 0 ? 1 : distinct[k];
		}
		int[] turns = new int[kinds.length];
		int[][] faces = new int[kinds.length][];
		while (true) {
			for (int k = 0; k < kinds.length; k++) {
				faces[k] = turned[k][turns[k]];
			}
			Trace trace = new Trace(faces, kinds, rows, cols, targets);
			trace.propagate(source);
			if (trace.count == targets) {
				int[][] result = new int[rows][cols];
				for (int k = 0; k < kinds.length; k++) {
					result[k / cols][k % cols] = turns[k];
				}
				return result;
			}
			int k = 0;
			while (k < kinds.length && ++turns[k] == distinct[k]) {
				turns[k++] = 0;
			}
			if (k == kinds.length) {
				throw new AssertionError("no turns solve the board");
			}
		}
	}

	/** CircuitCanvas.propagatePower and isFullyConnected without the flow animation. */
	private static final class Trace {
		final int[][] faces;
		final int[] kinds;
		final int rows, cols, targets;
		final boolean[] powered, counted;
		int count;

		Trace(int[][] faces, int[] kinds, int rows, int cols, int targets) {
			this.faces = faces;
			this.kinds = kinds;
			this.rows = rows;
			this.cols = cols;
			this.targets = targets;
			powered = new boolean[kinds.length];
			counted = new boolean[kinds.length];
		}

		void propagate(int k) {
			if (count >= targets) {
				return;
			}
			powered[k] = true;
			if (kinds[k] == 5 || kinds[k] / 10 == 1 && !counted[k]) {
				count++;
				counted[k] = kinds[k] != 5;
			}
			int row = k / cols, col = k % cols;
			// the neighbour above meets this top side with its bottom side, below: bottom and top,
			// left: left and right, right: right and left, as the game pairs them
			if (row - 1 >= 0) {
				step(k, k - cols, 0, 1);
			}
			if (row + 1 < rows) {
				step(k, k + cols, 1, 0);
			}
			if (col - 1 >= 0) {
				step(k, k - 1, 2, 3);
			}
			if (col + 1 < cols) {
				step(k, k + 1, 3, 2);
			}
		}

		private void step(int k, int next, int face, int facing) {
			if (kinds[next] / 10 == 1) {
				if (full(next)) {
					if (!counted[next]) {
						count++;
						counted[next] = true;
					}
					powered[next] = true;
				} else {
					powered[next] = false;
				}
			} else if (!powered[next]) {
				if (faces[k][face] == 0 && powered[k] && faces[next][facing] == 0) {
					propagate(next);
				} else {
					powered[next] = false;
				}
			}
		}

		private boolean full(int k) {
			int row = k / cols, col = k % cols;
			return side(k, 0, row - 1 >= 0 ? k - cols : -1, 1) && side(k, 1, row + 1 < rows ? k + cols : -1, 0)
					&& side(k, 2, col - 1 >= 0 ? k - 1 : -1, 3) && side(k, 3, col + 1 < cols ? k + 1 : -1, 2);
		}

		private boolean side(int k, int face, int next, int facing) {
			return faces[k][face] == 1
					|| next >= 0 && faces[k][face] == 0 && faces[next][facing] == 0 && powered[next];
		}
	}

	/** Waits for the static number field of owner to hold value. */
	public static void waitFor(int value, Class owner, String field) throws Exception {
		final java.lang.reflect.Field f = owner.getField(field);
		try {
			waitUntil(field + " " + value, () -> ((Number) f.get(null)).intValue() == value);
		} catch (AssertionError e) {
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

	/** Waits for each named boolean or number field of owner to be false or 0. */
	public static void waitIdle(final Object owner, String[] fields) throws Exception {
		for (int n = 0; n < fields.length; n++) {
			final String name = fields[n];
			waitUntil(name + " idle", () -> idle(field(owner, name)));
		}
	}

	private static boolean idle(Object value) {
		return Boolean.FALSE.equals(value) || value instanceof Number && ((Number) value).intValue() == 0;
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
