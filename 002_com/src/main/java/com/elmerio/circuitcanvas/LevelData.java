package com.elmerio.circuitcanvas;

final class LevelData {
    static byte[][] customLayout = new byte[9][5];
    static byte[][][] layouts = new byte[50][9][5];
    static byte[][][] hardLayouts = new byte[30][9][5];
    static int[][] sourceSides = new int[50][4];
    static int[][] hardSourceSides = new int[30][4];
    static int[] timesNormal = new int[30];
    static int[] timesAlt = new int[30];
}
