/*
 * Shows the matched words as a list and routes the user onward. Selecting an entry opens a
 * ResultDict for the RecordInfo at the same index in the SearchForm's data vector. Back drops that
 * vector and the word array, then returns to the parent screen.
 */
package dictionary;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

//Display list of given Words 
class DisplayList extends List implements Runnable,CommandListener {
	private Displayable parent;
	private final SearchForm search;
	
	public DisplayList(SearchForm aSearch,String listLabel,int listType,String[] data,Image[] images,Displayable aParent){
		super(listLabel,listType,data,images);
		search = aSearch; //Save reference to SearchForm for later use
		addCommand(new Command("Back",Command.BACK,1));
		setCommandListener(this);
		parent = aParent;
	}
		
	public void commandAction(Command c,Displayable d){			
		if (c.getCommandType() == Command.BACK) {
			search.data = null;
			search.foundWords = null;
			System.gc();
			search.display.setCurrent(parent);
		}else if (c == List.SELECT_COMMAND) {
				int index = getSelectedIndex();
				// The entries were built from search.data in the same order, so the selected index
				// addresses the matching RecordInfo.
				RecordInfo info = (RecordInfo) search.data.elementAt(index);
				search.resultScreen = new ResultDict(search.display,this,info);	
				search.display.setCurrent(search.resultScreen);		
		}//end elseif
	}//end commandAction

	public void run() {
		// A single empty entry marks a search with no matches, so an alert is shown, followed by
		// the parent screen.
		if((this.getString(0)).equals("")){
			Alert alert = new Alert("Error","Word not found", null, AlertType.INFO);
			search.display.setCurrent(alert,parent);
		}else{
			search.display.setCurrent(this);
		}
	}
}//end DisplayList
