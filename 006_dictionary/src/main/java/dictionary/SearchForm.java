/*
 * Input screen for the word search. Search requires at least two characters and then shows a Wait
 * screen, which calls getListCallbacks. That method looks the word up in the index file through
 * RecordUtilities, keeps the RecordInfo matches in data and their names in foundWords, and returns
 * a DisplayList for Wait to run. The fields data, foundWords, display and resultScreen are shared
 * with DisplayList, which reads data by index and clears it on Back.
 */
package dictionary;

import dictionary.util.RecordUtilities;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

class  SearchForm extends Form implements CommandListener{
	Display display;
	ResultDict resultScreen;
	SearchDict searchDict;
	String word;
	Command ok,exit;
	TextField txt;
	String[] foundWords;
	Vector data;
	RecordUtilities utility;
	Image[] img;
	Wait wait;
	
	SearchForm(Display aDisplay, SearchDict aSearchDict){
		super("Enter a word");
		display = aDisplay;
		searchDict = aSearchDict;
		txt = new TextField("","",30,TextField.ANY);
		append(txt);// add textField into Form
		utility = new RecordUtilities();
		ok = new Command("Search", Command.SCREEN, 0);
		exit = new Command("Exit",Command.SCREEN,1);
		addCommand(ok);
		addCommand(exit);
		setCommandListener(this);
		img = new Image[8];
		try {       	
        	// Loads eight animation frames for Wait from numbered resources; if one fails, it and
        	// any later slots stay null.
        	for(int i =0;i < 8;i++){
        		img[i] = Image.createImage("dictionary/Image/"+(i+1)+".png");  	
        	}
        }
        catch (Exception err) {
            err.printStackTrace();
        }
        
	}//end constructor
	
	
		
	/**
	 * Lowercases only ASCII A to Z by adding 32 to those bytes, so 'A' (65) becomes 'a' (97) and
	 * all other bytes are kept.
	 */
	public String changeNormalCharacter(String aWord){
		byte[] result;
		result = aWord.getBytes();
		for(int i=0; i<result.length; i++)
			if(result[i] >= 65 && result[i] <= 90)
				result[i] += 32;	    
		return new String(result);
	}
	
	public void commandAction(Command c,Displayable d){
		if(c == ok){
			word = txt.getString();
			if(word.length() < 2){
				//word too short, show an alert
				Alert alert = new Alert("Error","Please enter at\nleast 2 character.", null, AlertType.INFO);
				display.setCurrent(alert,SearchForm.this);
			}else{
				//show the waiting screen while searching
				wait = new Wait(display,this,img);
				display.setCurrent(wait);
			}
		}else if(c == exit){
			searchDict.destroyApp(false);
		}
	}//end commandAction
	
	/**
	 * Returns null after showing an alert when the index cannot be read, so Wait runs only a
	 * non-null result.
	 */
	public Runnable getListCallbacks(){
		try {
			data = utility.getList("index2.idx", word, 0);
		} catch (IOException e) {
			// the error is shown, then the form again
			Alert alert = new Alert("Error",e.toString(),null,AlertType.ERROR);
			display.setCurrent(alert,SearchForm.this);
			return null;
		}
		// Even with no match a list is returned, holding one empty entry, which DisplayList.run
		// turns into a "Word not found" alert.
		if(data == null || data.size() == 0){
			return new DisplayList(this,"List of words",Choice.IMPLICIT,new String[] {""},null,this);
		}
		this.collectFoundWords(data);
		return new DisplayList(this,"List of words",Choice.IMPLICIT, foundWords, null,this);
	}//end getListCallBack
	
	public void collectFoundWords(Vector aData){
		System.gc();
		RecordInfo info = null;
		foundWords = new String[aData.size()];
		for(int i = 0; i < aData.size(); i++){
			info = (RecordInfo) aData.elementAt(i);
			foundWords[i] = info.getName();
		}
	}//end collectFoundWords
	
	public void setWord(){
		txt.setString(word);
	}//setWord
}//end SearchForm
