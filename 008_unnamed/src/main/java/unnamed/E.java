package unnamed;

public class E extends J
{

	public E(String path, byte b1, boolean z1, byte b2, boolean z2)
	{
	}
}
