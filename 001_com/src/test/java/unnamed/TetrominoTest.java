package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TetrominoTest {

	private static int[] faces(Tetromino t) {
		return new int[] { t.getFaceTop(), t.getFaceRight(), t.getFaceBottom(), t.getFaceLeft() };
	}

	private static int[] edges(Tetromino t) {
		return new int[] { t.getEdgeTop(), t.getEdgeRight(), t.getEdgeBottom(), t.getEdgeLeft() };
	}

	@Test
	public void aQuarterTurnMovesEachConnectorOneSideOn() {
		for (int kind = 0; kind < 6; kind++) {
			Tetromino t = new Tetromino(kind, null);
			int[] f = faces(t);
			t.setEdgeTop(f[0]);
			t.setEdgeRight(f[1]);
			t.setEdgeBottom(f[2]);
			t.setEdgeLeft(f[3]);
			t.rotate();
			// one step of rotate()'s cycle: top <- bottom <- right <- left <- top
			int[] turned = { f[2], f[3], f[1], f[0] };
			assertArrayEquals("kind " + kind, turned, faces(t));
			assertArrayEquals("kind " + kind, turned, edges(t));
		}
	}
}
