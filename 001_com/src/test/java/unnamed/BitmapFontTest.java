package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elmerio.circuitcanvas.Emulator;

public class BitmapFontTest {

	// glyphs 'a' 4x6 and 'b' 6x6, baseline 8, lines 10 high, 1 px between glyphs
	private static BitmapFont font;

	@BeforeClass
	public static void font() throws Exception {
		Emulator.start(240, 320, null, false);
		byte[] bytes = FontDataTest.archive(new int[][] { { 4, 6, 0xFFFFFF }, { 6, 6, 0xFFFFFF } }, new int[][] { { 0 }, { 1 } }, 10, new int[] { 8, 1 });
		font = new BitmapFont(bytes, "ab", true);
	}

	/** Rows of an 80x40 image, drawn black, that hold white glyph pixels. */
	private static String inkedRows(String text, int width) {
		Image image = Image.createImage(80, 40);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 80, 40);
		font.drawTextBox(g, text, 0, 0, width, 40, 0);
		int[] rgb = new int[80 * 40];
		image.getRGB(rgb, 0, 80, 0, 0, 80, 40);
		StringBuffer rows = new StringBuffer();
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 80; x++) {
				if ((rgb[y * 80 + x] & 0xFFFFFF) == 0xFFFFFF) {
					rows.append(y).append(' ');
					break;
				}
			}
		}
		return rows.toString().trim();
	}

	@Test
	public void aStringIsMeasuredAndWrappedAsItIsDrawn() {
		// "ab" advances 5 + 7; the widest of two lines counts
		assertEquals(12, font.stringWidth("ab"));
		assertEquals(17, font.stringWidth("a\naab"));
		// "ab ab" is 12 + 4 + 12 wide (a space is a third of a line plus the gap)
		Graphics g = Image.createImage(1, 1).getGraphics();
		assertEquals(1, font.drawTextBox(g, "ab ab", 0, 0, 28, 40, 0));
		assertEquals(2, font.drawTextBox(g, "ab ab", 0, 0, 20, 40, 0));
		assertEquals(3, font.drawTextBox(g, "ab\n\nab", 0, 0, 80, 40, 0));
		// glyphs stand on the baseline (rows 2-7), the second line 10 rows lower
		assertEquals("2 3 4 5 6 7 12 13 14 15 16 17", inkedRows("ab ab", 20));
	}
}
