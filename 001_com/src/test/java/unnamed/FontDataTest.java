/*
 * Builds font archives in FontData's binary layout and checks what loading reads back. The checks
 * cover frame sizes, line height, offsets, the fallback when no archive is found, and how an
 * AnimatedSprite steps through and ends an animation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elmerio.circuitcanvas.Emulator;

public class FontDataTest {

	@BeforeClass
	public static void device() {
		// MicroEmulator's headless device, for Image and Graphics
		Emulator.start(240, 320, null, false);
	}

	/** An archive in FontData's format: frames {width, height, colour}, animations of frame ids. */
	static byte[] archive(int[][] frames, int[][] anims, int height, int[] offsets) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// DataOutputStream writes big-endian. The layout is a frame count, then each frame as two
		// shorts and an int, then an animation count, each animation as its length and its frame
		// ids, and last the line height, offset count and offsets. For example, two frames take 2
		// + 2 × 8 = 18 bytes before the animations.
		out.writeShort(frames.length);
		for (int[] f : frames) {
			out.writeShort(f[0]);
			out.writeShort(f[1]);
			out.writeInt(f[2]);
		}
		out.writeShort(anims.length);
		for (int[] a : anims) {
			out.writeShort(a.length);
			for (int id : a) {
				out.writeShort(id);
			}
		}
		out.writeShort(height);
		out.writeShort(offsets.length);
		for (int o : offsets) {
			out.writeShort(o);
		}
		return bytes.toByteArray();
	}

	@Test
	public void framesComeBackWithTheSizesWritten() throws IOException {
		FontData data = new FontData();
		// Animation 0 lists frames 1 then 0, so a new sprite starts on frame 1, whose width is 12.
		data.load(archive(new int[][] { { 40, 16, 0 }, { 12, 30, 0 } }, new int[][] { { 1, 0 } }, 14, new int[] { 11 }), true);
		assertEquals(1, data.getAnimationCount());
		assertEquals(12, data.frameWidth(new AnimatedSprite(data, 0).getFrameId()));
		assertEquals(16, data.frameHeight(0));
		assertEquals(11, data.offsets[0]);
		assertEquals(14, data.lineHeight);
	}

	@Test
	public void aMissingArchiveStillHasFramesToDraw() {
		FontData data = new FontData();
		// Loading a resource that does not exist must still give more than 55 animations with
		// drawable frames.
		data.load(FontData.readResource("/no such.GT"), true);
		assertTrue(data.getAnimationCount() > 55);
		assertTrue(data.frameWidth(55) > 0);
	}

	@Test
	public void anAnimationIsFinishedAfterItsLastFrame() throws IOException {
		FontData data = new FontData();
		data.load(archive(new int[][] { { 2, 2, 0 }, { 3, 3, 0 }, { 4, 4, 0 } }, new int[][] { { 0, 1, 2 } }, 0, new int[0]), true);
		AnimatedSprite looping = new AnimatedSprite(data, 0);
		AnimatedSprite once = new AnimatedSprite(data, 0);
		Graphics g = Image.createImage(10, 10).getGraphics();
		// The draw with false wraps back to frame 0 after the third draw and reports finished. The
		// draw with true stays on the last frame, 2.
		for (int i = 0; i < 3; i++) {
			assertFalse(looping.isFinished());
			assertEquals(i, looping.getFrameId());
			looping.draw(g, 5, 5, 0, false);
			once.draw(g, 5, 5, 0, true);
		}
		assertTrue(looping.isFinished());
		assertEquals(0, looping.getFrameId());
		assertEquals(2, once.getFrameId());
		looping.reset();
		assertFalse(looping.isFinished());
	}
}
