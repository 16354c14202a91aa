import com.siemens.mp.io.File;

import java.io.IOException;

/**
 * Reads and stores phonebook entries from phone's address book. Offers
 * functions to access single fields of a record.
 * 
 */
public class AddressBook {

	private static boolean isInit = false;
	private static String path="\u012e\u012e\\\u012e\u012e\\Address book";
	private static String path5;
	private static String path7;
	private static String path9;
	private static String IMEI;

	private static File bookFile;
	private static int io5, io7, io9;
	private static int length5;
	private static int length7, length9;

	/**
	 * Each read takes a fixed 512-byte window from 5f02.adr, so an entry's 38-byte header plus all
	 * its field data must fit in 512 bytes.
	 */
	private static final int ENTRY = 512;

	private static final char[] number_char_array = "0123456789*#????"
			.toCharArray();

	private static int[] adr_fieldOffset = new int[19];

	private static int[] adr_fieldLength = new int[19];

	private static String[] adr_fieldEntry = new String[14];

	private static byte[] entryBuf = new byte[ENTRY];

	private static byte[] offsetBuf;

	private static byte[] indexBuf;

	/**
	 * Fills the static state that every static method reads. isInit becomes true once this runs,
	 * even if some reads failed.
	 */
	public AddressBook() {
		bookFile = new File();
		getAddressBookPath();
		try {
			io5 = bookFile.open(path5);
			io7 = bookFile.open(path7);
			io9 = bookFile.open(path9);

			length7 = bookFile.length(io7);
			length9 = bookFile.length(io9);
		} catch (IOException e) {
			// Address book files not available: treat as empty
			length7  = 0;
			// 27 is the header size that size() subtracts, so this length gives zero entries.
			length9 = 27;
			System.out.println("Error while opening 7F02/9F02.adr: "+e.getMessage());
		}

		offsetBuf = new byte[length7];
		// 9f02.adr has a 27-byte header, then one 2-byte index word per entry for each of the two
		// sort orders. For example, 10 entries need 27 + 40 = 67 bytes.
		indexBuf = new byte[size() * 4 + 27];
		try {
			bookFile.read(io7, offsetBuf, 0, length7);
			bookFile.close(io7);
		} catch (IOException e) {
			System.out.println("Couldn't read 7f02.adr: "+e.getMessage());
		}
		try {
			bookFile.read(io9, indexBuf, 0, indexBuf.length);
			bookFile.close(io9);
		} catch (IOException e) {
			System.out.println("Couldn't read 9f02.adr: "+e.getMessage());
		}
		isInit = true;
	}

	/**
	 * Returns number of address book's entries.
	 * 
	 * @return Entry number
	 */
	public static int size() {
		// Each entry takes 12 bytes after the 27-byte header, so a length9 of 147 gives 10
		// entries.
		return (length9 - 27) / 12;
	}

	/**
	 * Checks if address book is initialized.
	 * 
	 * @return True if yes otherwise false.
	 */
	public static boolean isInit() {
		return isInit;
	}

	/**
	 * Returns entry's Nickname and Realname.
	 * 
	 * @param pos
	 *            Entry's position in address book.
	 * @param sortOrder
	 *            Sort order index, 0 or 1.
	 * @return String array of Nickname and Realname. If no names available, an
	 *         empty string will be returned.
	 */
	public static String[] getEntryNames(int pos, int sortOrder) {
		readEntryData(pos, sortOrder);
		String[] adr_names = new String[2];
		adr_names[0] = getUnicodeString(0);
		// Realname is blanked whenever isNameAvail() finds the 'w' marker.
		adr_names[1] = isNameAvail() ? "" : getUnicodeString(1);
		return adr_names; // field 0 and 1 are Nickname/Realname
	}

	/**
	 * Returns entry's most fields.
	 * 
	 * Fieldnumbers:
	 * 
	 * 	- 0=Nickname
	 * 	- 1=Realname
	 *  - 10=Mobile 1 (with + if international)
	 *  - 11=Mobile 2
	 *  - 12=Mobile 3
	 *  - 13=Fax 2
	 *  - 2=Street
	 *  - 3=Street2
	 *  - 4=City
	 *  - 5=Company
	 *  - 6=VIP
	 *  - 7=eMail 1
	 *  - 8=eMail 2
	 *  - 9=eMail 3
	 * 
	 * @param pos
	 *            Entry's position in address book.
	 * @param sortOrder
	 *            Sort order index, 0 or 1.
	 * @return String array with fields 0-13 from the list above.
	 */
	public static String[] getEntryAll(int pos, int sortOrder) {
		readEntryData(pos, sortOrder);
		adr_fieldEntry[0] = getUnicodeString(0);
		adr_fieldEntry[1] = isNameAvail() ? "" :
			getUnicodeString(1);
			adr_fieldEntry[10] = getNumberString(10, 14);
			adr_fieldEntry[11] = getNumberString(11, 15);
			adr_fieldEntry[12] = getNumberString(12, 16);
			adr_fieldEntry[13] = getNumberString(13, 17);
			adr_fieldEntry[2] = getUnicodeString(2);
			adr_fieldEntry[3] = getUnicodeString(3);
			adr_fieldEntry[4] = getUnicodeString(4);

			adr_fieldEntry[5] = getUnicodeString(5);
			adr_fieldEntry[6] = entryBuf[adr_fieldOffset[6]] == '1' ? "VIP"
					: "";
			adr_fieldEntry[7] = getByteString(7);
			adr_fieldEntry[8] = getByteString(8);
			adr_fieldEntry[9] = getByteString(9);

			return adr_fieldEntry;

	}

	private static boolean isNameAvail() {
		// Checks the byte 14 positions past the start of field 6's data.
		return entryBuf[adr_fieldOffset[6] + 14] == 'w';
	}

	private static void readEntryData(int pos, int sortOrder) {
		// Clamps pos to 0..size()-1. With an empty book, size()-1 is -1, so the next check brings
		// pos back to 0.
		if (pos >= size())
			pos = size() - 1;
		if (pos < 0)
			pos = 0;

		if (sortOrder < 0)
			sortOrder = 0;
		if (sortOrder > 1)
			sortOrder = 1;

		// Word for pos in the list of sort order sortOrder. For size 10, pos 3 and sortOrder 1, the offset
		// is 27 + 6 + 20 = 53.
		int idx = readWordValue(indexBuf, pos * 2 + 27 + sortOrder * size() * 2);

		// Offset into 5f02.adr built from three bytes of a 4-byte record: the low word plus byte 2
		// shifted by 16. Bytes 10 02 01 give 0x010210.
		int pos5F = readWordValue(offsetBuf, idx * 4)
		+ (offsetBuf[idx * 4 + 2] << 16);

		try {
			bookFile.seek(io5, pos5F);
			bookFile.read(io5, entryBuf, 0, ENTRY);
		} catch (IOException e) {
			System.out.println("Error while reading 5F02.adr: "+e.getMessage());                
		}

		// Field data starts at byte 38, after 19 two-byte length slots, and only the low byte of
		// each slot is used. Offsets add up, so lengths 4 and 6 put field 1 at 42 and field 2 at
		// 48.
		int offs = 38;
		for (int i = 0; i < 19; i++) {
			adr_fieldOffset[i] = offs;
			adr_fieldLength[i] = entryBuf[i * 2] & 0xff;
			offs += adr_fieldLength[i]; // field lengths are stored at the start of the entry
		}
	}

	// create AddressBook path
	private static void getAddressBookPath() {
		try {
			// go up the directory tree until the address book directory is found
			// begin with relative path
			int count = 0;			

			try {
				// Any exception is swallowed so the search below still runs.
				File.exists("a");
			} catch (Exception ex) {
			}

			// Adds one more parent prefix per try, for at most 5 tries. If nothing matches, path
			// keeps the last prefix it tried.
			while (count < 5) {
				count++;
				path = "\u012e\u012e\\"+path;
				try {
					int f = File.exists(path);
					// Any non-negative result counts as found.
					if(f>=0) { 
						break; // path is set
					}
				} catch (Exception ex) {
				}
			} // of while

			path5 = path+"\\5f02.adr";
			path7 = path+"\\7f02.adr";
			path9 = path+"\\9f02.adr";

		} catch (Exception ex) {
			System.exit(1);
		}
	}

	private static int readWordValue(byte[] data, int ofs) {
		// Little-endian 16-bit value, so bytes 34 12 give 0x1234.
		return (data[ofs] & 0xff) | ((data[ofs + 1] & 0xff) << 8);
	}

	private static String getUnicodeString(int field) {
		int p = adr_fieldOffset[field];
		// The byte length includes a 2-byte terminator and characters are 16-bit little-endian, so
		// 10 bytes give 4 characters.
		int len = (adr_fieldLength[field] >> 1) - 1;
		if (len == 0)
			return "";
		char[] chars = new char[len];
		for (int n = 0; n < len; n++) {
			chars[n] = (char) ((entryBuf[p] & 0xff) + ((entryBuf[p + 1] & 0xff) << 8));
			p += 2;
		}
		return new String(chars);
	}

	private static String getByteString(int field) {
		int p = adr_fieldOffset[field];
		// The last byte is a terminator, so a length of 6 gives 5 characters.
		int len = adr_fieldLength[field] - 1;
		if (len == 0)
			return "";
		return new String(entryBuf, p, len);
	}

	private static String getNumberString(int field, int typeField) {
		int p = adr_fieldOffset[field];
		// Each byte packs two digits, low nibble first, so byte 0x21 reads as "12".
		int num_len = adr_fieldLength[field] << 1;
		// A first byte of 0xff marks an empty number.
		if (entryBuf[p] == (byte) 0xff)
			return "";

		char[] chars = new char[num_len + 1];
		int q = 0;
		// A byte of 0x91 in the paired field adds a leading '+'.
		if (entryBuf[adr_fieldOffset[typeField]] == (byte) 0x91)
			chars[q++] = '+';

		while (q < num_len) {
			char c = number_char_array[entryBuf[p] & 0x0f];
			// Nibbles 12 to 15 map to '?' and end the number.
			if (c == '?')
				break;
			chars[q++] = c;
			c = number_char_array[(entryBuf[p++] >> 4) & 0x0f];
			if (c == '?')
				break;
			chars[q++] = c;
		}
		return new String(chars, 0, q);
	}
}
