package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

/**
 * An open file or store: a file of the phone (com.siemens.mp.io.File, written through at once)
 * or a bundled resource:res/... file held in memory (read only). Reads past the end and failures
 * of the phone throw a RuntimeException.
 */
public class OpenFile
{

	public int I;
	private File file;
	private int handle = -1;
	private int position;
	// Bytes read ahead from position bufferStart; a resource keeps all its bytes here.
	private byte[] buffer;
	private int bufferStart;
	private int bufferLength;

	OpenFile(String name)
	{
		try
		{
			file = new File();
			handle = file.open(name);
			I = file.length(handle);
			buffer = new byte[512];
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex.toString());
		}
	}

	private OpenFile(byte[] data, int length)
	{
		buffer = data;
		bufferLength = I = length;
	}

	/**
	 * Opens a book for reading: a resource:res/... file or a file of the phone.
	 */
	public static OpenFile I(String path)
	{
		if (!Resources.Z(path))
		{
			if (!PhoneFiles.D(path))
				throw new RuntimeException(path);
			return new OpenFile(path);
		}
		InputStream in = OpenFile.class.getResourceAsStream("/" + path.substring(9));
		if (in == null)
			throw new RuntimeException(path);
		try
		{
			byte[] data = new byte[4096];
			int length = 0;
			for (int count; (count = in.read(data, length, data.length - length)) > 0;)
			{
				length += count;
				if (length == data.length)
				{
					byte[] bigger = new byte[length * 2];
					System.arraycopy(data, 0, bigger, 0, length);
					data = bigger;
				}
			}
			in.close();
			return new OpenFile(data, length);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Name of the store that keeps the reading position of the book at path.
	 */
	public static String Z(String path)
	{
		return "p" + Integer.toHexString(path.hashCode()) + ".pos";
	}

	public boolean I()
	{
		return false;
	}

	public int D()
	{
		return -1;
	}

	public void C()
	{
		if (handle < 0)
			return;
		try
		{
			file.close(handle);
		}
		catch (IOException ex)
		{
		}
		handle = -1;
	}

	public byte E()
	{
		if (position >= I)
			throw new RuntimeException("end of data");
		if (position < bufferStart || position >= bufferStart + bufferLength)
		{
			try
			{
				file.seek(handle, position);
				bufferLength = file.read(handle, buffer, 0, buffer.length);
			}
			catch (IOException ex)
			{
				throw new RuntimeException(ex.toString());
			}
			bufferStart = position;
			if (bufferLength <= 0)
				throw new RuntimeException("end of data");
		}
		return buffer[position++ - bufferStart];
	}

	public int J()
	{
		return (E() & 0xFF) << 24 | (E() & 0xFF) << 16 | (E() & 0xFF) << 8 | E() & 0xFF;
	}

	public boolean A()
	{
		return E() != 0;
	}

	public void I(byte[] b, int off, int len)
	{
		for (int index = off; index < off + len; index++)
			b[index] = E();
	}

	public void I(byte v)
	{
		Z(new byte[] {v}, 0, 1);
	}

	public void I(boolean v)
	{
		I((byte) (v ? 1 : 0));
	}

	public void Z(int v)
	{
		Z(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
	}

	public void Z(byte[] b, int off, int len)
	{
		try
		{
			file.seek(handle, position);
			file.write(handle, b, off, len);
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex.toString());
		}
		position += len;
		if (position > I)
			I = position;
		bufferLength = 0;
	}

	public void I(int offset)
	{
		position = offset;
	}
}
