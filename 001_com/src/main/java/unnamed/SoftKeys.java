package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Soft key codes. MicroEmulator's devices (default and resizable) send -6 for SOFT1 (left) and -7
 * for SOFT2 (right), as most phones do, so there is nothing to detect.
 */
public final class SoftKeys
{
	public static void init( Canvas canvas )
	{
	}
	
	public static int leftSoftKey( Canvas canvas )
	{
		return -6;
	}
	
	public static int rightSoftKey( Canvas canvas )
	{
		return -7;
	}
}
