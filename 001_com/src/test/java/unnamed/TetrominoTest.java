/*
 * Checks that one rotate() moves both a tile's sides and its edges one step round, for kinds 0 to
 * 5.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TetrominoTest {

	private static int[] sides(Tetromino t) {
		return new int[] { t.getTopSide(), t.getBottomSide(), t.getLeftSide(), t.getRightSide() };
	}

	private static int[] edges(Tetromino t) {
		return new int[] { t.getTopEdge(), t.getBottomEdge(), t.getLeftEdge(), t.getRightEdge() };
	}

	@Test
	public void aQuarterTurnMovesEachConnectorOneSideOn() {
		for (int kind = 0; kind < 6; kind++) {
			Tetromino t = new Tetromino(kind, null);
			int[] f = sides(t);
			// The edges start equal to the sides, so both must come out in the same expected
			// order.
			t.setTopEdge(f[0]);
			t.setBottomEdge(f[1]);
			t.setLeftEdge(f[2]);
			t.setRightEdge(f[3]);
			t.rotate();
			// one step of rotate()'s cycle: top <- left <- bottom <- right <- top
			int[] turned = { f[2], f[3], f[1], f[0] };
			// For example, top 1, bottom 2, left 3, right 4 become top 3, bottom 4, left 2, right
			// 1.
			assertArrayEquals("kind " + kind, turned, sides(t));
			assertArrayEquals("kind " + kind, turned, edges(t));
		}
	}
}
