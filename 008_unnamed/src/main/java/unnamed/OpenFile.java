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

	public int size;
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
			size = file.length(handle);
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
		bufferLength = size = length;
	}

	/**
	 * Opens a book for reading: a resource:res/... file or a file of the phone.
	 */
	public static OpenFile open(String path)
	{
		if (!Resources.isResource(path))
		{
			if (!PhoneFiles.exists(path))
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
	public static String positionStoreName(String path)
	{
		return "p" + Integer.toHexString(path.hashCode()) + ".pos";
	}

	public boolean needsPreparation()
	{
		return false;
	}

	public int loadProgress()
	{
		return -1;
	}

	public void close()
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

	public byte readByte()
	{
		if (position >= size)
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

	public int readInt()
	{
		return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF;
	}

	public boolean readBoolean()
	{
		return readByte() != 0;
	}

	public void read(byte[] b, int off, int len)
	{
		for (int index = off; index < off + len; index++)
			b[index] = readByte();
	}

	public void writeByte(byte v)
	{
		write(new byte[] {v}, 0, 1);
	}

	public void writeBoolean(boolean v)
	{
		writeByte((byte) (v ? 1 : 0));
	}

	public void writeInt(int v)
	{
		write(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
	}

	public void write(byte[] b, int off, int len)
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
		if (position > size)
			size = position;
		bufferLength = 0;
	}

	public void seek(int offset)
	{
		position = offset;
	}
}
