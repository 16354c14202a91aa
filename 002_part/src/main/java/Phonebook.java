import com.siemens.mp.game.Sound;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

/**
*	This is a class which loads a specified phonebook file, appends
*	the names to the parent list and keeps a vector with their
*	telephone numbers
**/

public class Phonebook extends Thread {
	
	// The phonebook numbers, with their names on the parent list...
	private Vector bookNumbers;
	
	// index of attached list in the contact list
	private int listIndex;
	
	// name of phonebook file
	private String phonebookFile;
	
	// has book changed by inserting / deleting entries?
	// interesting for saving it...
	private boolean changed;
	
	// Parent List where all the displaying and choosing stuff should
	// happen (surprise, surprise)
	private ContactList parentCanvas;

	
	
	// Constructor
	public Phonebook(String bookfile, int pastedListIndex, ContactList canvas) {
		listIndex = pastedListIndex;
		phonebookFile = bookfile;
		parentCanvas = canvas;
		changed = false;
		// The file is parsed in the background on this thread; names appear in the list as they
		// are read.
		this.start();
	}
	
	
	
	// Here the real parsing of the file happens
	public void run() {
		
		//Create vector which caches the phonenumbers
		bookNumbers = new Vector(50,30);
		
		
		try {
			// Open file and read out content
			File f = new File();
			int fd = f.open(phonebookFile);
			int fileLen = f.length(fd);
			byte fileBytes[] = new byte[fileLen];
			f.read(fd,fileBytes,0,fileLen);
			// Decodes with the platform default encoding.
			String entire = new String(fileBytes);
			
			// Parsing all entries: split names and phonenumbers
			String name;
			String entry;
			int start = 0;
			int position = entire.indexOf('\n',start);
			
			// Only lines ending in '\n' are parsed; a final line without a line break is ignored.
			while(position != -1) {
				entry = entire.substring(start,position);
				int divider = entry.indexOf(';',0);
				
				// Lines without ';' add neither a name nor numbers, so list entry i and
				// bookNumbers element i stay paired.
				if(divider != -1) {
					// Add name and telephone numbers...
					name = entry.substring(0,divider);
					parentCanvas.append(name,listIndex);
					
					// Get all numbers which are stored in one list entry
					bookNumbers.addElement(entry.substring(divider + 1,entry.length()));
				}
				start = position + 1;
				position = entire.indexOf('\n',start);
			}
			
			// take care of not wasting memory... :-)
			bookNumbers.trimToSize();
			parentCanvas.trimToSize(listIndex);
			f.close(fd);
			
		} catch(IOException e1) {
			System.out.println("Ooops, Datei zuende...");		
		}
		
	}
	
	
	// Method which returns all numbers which are stored in one specific
	// phonebook entry
	Vector getNumbers(int index) {
		
		Vector numbers = new Vector(4,1);
		
		// Get String with phonenumbers
		String allNumbers = (String)bookNumbers.elementAt(index);
		
		// Divide the String and add all the numbers to that one vector
		int position;
		// Starts at -1 so the first search begins at index 0.
		int last = -1;
		String number;
		do {
			position = allNumbers.indexOf(';',last + 1);
			
			if(position == -1) {
				number = allNumbers.substring(last + 1,allNumbers.length());
				
				// If last number is finished with 13, cut it...
				int crPos = number.indexOf(13, number.length() - 1);
				if (crPos != -1)
					number = number.substring(0, number.length() - 1);
			} else {
				number = allNumbers.substring(last + 1,position);
			}
			
			// Add it only if it's valid
			if(Phonebook.validNumber(number)) numbers.addElement(number);
			
			last = position;
		} while(position != -1);
		
		numbers.trimToSize();
		return numbers;
	}
	
	
	// Insert a *new* entry of numbers at the end of the phonebook
	void insert(String newNumber) {
		// Only the numbers are added here; saveBook pairs element i with list string i, so a name
		// must sit at the same position in the list.
		bookNumbers.addElement(newNumber);
		changed = true;
	}
	
	
	// Delete an entry
	void delete(int deleteNum) {
		bookNumbers.removeElementAt(deleteNum);
		changed = true;
	}
	
	
	// Returns if contacts are changed
	boolean isChanged() {
		return changed;
	}
	
	
	// saves the whole vector with Labels and telephone numbers to the phonebook file
	void saveBook() {
		
		System.out.println(" *** Müsse diese Book SICHERN! *g*");
		
		try {
			
				// write everything to a temporary file first
				if(File.exists(phonebookFile+".tmp") >= 0) File.delete(phonebookFile+".tmp");
				File f = new File();  
				int fd = f.open(phonebookFile+".tmp");
				String dataToWrite;
				String name;
				String telephones;
				
				for(int i=0;i<bookNumbers.size();i++) {
					// Build data-string of name and Phonebook entry
					name = parentCanvas.getString(i,listIndex);
					telephones = (String)bookNumbers.elementAt(i);
					// The same "name;numbers" line format that run parses.
					dataToWrite = name+";"+telephones;
					
					// Write in file
					String dataToWriteNL = dataToWrite+"\n";
					byte dataBytes[] = dataToWriteNL.getBytes();
					f.write(fd,dataBytes,0,dataBytes.length);
				}
				
				f.close(fd);
				
				// replace the phonebook file by the temporary file
				File.delete(phonebookFile);
				File.rename(phonebookFile+".tmp", phonebookFile);
				changed = false;
				Sound.playTone(600,150);
		} catch(IOException e) {
			System.out.println("Ooops, da lieft was schief...");
		}
	}
	
	
	// Helper method which checks that a number only contains digits and '+'
	static boolean validNumber(String number) {
		if(number.length() == 0) return false;
		
		char nums[] = number.toCharArray();
		for(int i=0;i<nums.length;i++) {
			// '+' is accepted at any position and any number of times; 48 to 57 are '0' to '9'.
			if(nums[i] != '+') {
				if(nums[i]<48 || nums[i]>57) return false;
			}
		}
		
		return true;
	}
}
