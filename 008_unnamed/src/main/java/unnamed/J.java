package unnamed;

import javax.microedition.lcdui.Graphics;

public class J
{

	public int I;
	public static boolean S;
	public int Z;
	public byte B;
	public byte D;
	public boolean J;
	public boolean F_2;
	public byte C_2;
	public int A;
	public int E;

	public void I(Graphics g, int x, int y, String s)
	{
	}

	public int I(String s)
	{
		return 0;
	}

	public int I(byte ch)
	{
		return 0;
	}

	public void I(Graphics g, int x, int y, byte[] d, int off, int len, boolean flag)
	{
	}
}
