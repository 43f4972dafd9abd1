package com.elmerio.circuitcanvas;

final class LevelData {
    static byte[][] presetGrid = new byte[7][5];
    static byte[][][] levelGrids = new byte[50][7][5];
    static byte[][][] altGrids = new byte[30][7][5];
    static int[][] levelSettings = new int[50][4];
    static int[][] altSettings = new int[30][4];
    static int[] timeLimitsNormal = new int[30];
    static int[] timeLimitsAlt = new int[30];
}
