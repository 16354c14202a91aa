import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
*   This is a class which lists a single message, which is currently being
*   edited in the textbox. The message is shown split into the parts which
*   will be sent; also here is the "send"-option stored, which navigates the
*   user to the screen which actually SENDS the message. ;-)
**/

class MessageInfo extends InfotextForm {
	
	private String sms [];      // String-Array which hold all the parts of a message
	private SMSextension extension; // Reference to static main class
	private String textbunch;   // String which has to be displayed (and which can be scrolled)
	private String contactName; // name of recipient
	private String contactNumber; // number of recipient
	private boolean savingFlag; // Is it time to show "Saving..." window?
	/**
	 * Set only by createBunch; MessageSend starts sending at this part, so the parts shown are the
	 * parts that get sent.
	 */
	int startMessageIndex;  // The SMS-Part, where the below created string starts
	
	//Constructor
	public MessageInfo(String number) {
		super("","");
		contactNumber = number;
		
		// where also some references can be assigned
		extension = SMSextension.instance;
		savingFlag = false;
		
		// Get the list of message parts of the text in the textbox
		sms = SMSHandling.getSingleSMS(extension._txt.getString());
		
		//Create the information-String, and set it as form text
		createBunch(0);
	}

	 
	// paint method which displays the "Saving message" window
	protected void paint(Graphics g) {
		
		// Paint the information text to the form
		super.paint(g);
		
		// If saving flag is not set, return
		if(!savingFlag) return;
		
		g.setColor(0x000000);
		g.fillRoundRect(7,8,87,64,8,7);
		g.drawRoundRect(7,8,87,64,8,7);
		g.setColor(0xFFFFFF);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, 
							Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x = 50 is the centre of the text.
		g.drawString("Saving",50,25,17);
		g.drawString("message...",50,38,17);
	}

	
	
	// Here the user input is caught, of course
	protected void keyPressed(int keyCode) {
		
		super.keyPressed(keyCode);
		
		// To check which command was chosen
		switch(keyCode) {
			case -61: 
				// Right-choice takes us back to the contactList
				extension._display.setCurrent(extension.contactList);
				break;
			
			// -11 falls through to -4, so both keys open the send screen.
			case -11: 
				// Left option
			case -4: 
				// Send-Key
				extension._display.setCurrent(new MessageSend(contactNumber,sms,startMessageIndex));
				break;
			
			case -1: // Save-Message option
				savingFlag = true;
				repaint();
				// Forces the "Saving" box to be drawn now, because the save below runs on this
				// thread and savingFlag is cleared before a queued repaint would run.
				serviceRepaints(); // to show "Saving..." window which informs the user
				extension.saveSingleMessage(extension._txt.getString());
				savingFlag = false;
				repaint();
				//TODO: After saving back to the textbox or ContactList?
				break;
				
			case -12: // Edit-Message option
				extension._display.setCurrent(extension._txt);
				break;
		}
		
		// When a number key from "1" to "9" is pressed, show the
		// message parts starting with the chosen part number,
		// if such a part exists
		if(keyCode > 48 && keyCode < 58) {
			// Key code 49 is '1', so '1' selects part index 0 and '9' selects index 8; parts after
			// the ninth cannot be chosen this way.
			int part = keyCode-KEY_NUM1;
			if(part >= sms.length) return;
			else {
				createBunch(part);
				resetPages();
				repaint();
			}
		}
		
	}
	
	
	
	
	
	// Method which formats the "sms" messages and will display
	// the part from "currentPart" to (sms.length)"
	void createBunch(int currentPart) {
		
		// For example, starting at index 1 of 3 parts gives "To send: (No 2-3)".
		setTitle("To send: (No "+Integer.toString(currentPart+1)+"-"+Integer.toString(sms.length)+")");
		
		//Create the information-String, and set it as form text
		textbunch = "";
		for(int i=currentPart;i<sms.length;i++) {
			// display a little (horizontal) bar to separate the texts
			textbunch = textbunch + sms[i];
			// The separator goes only between parts, never after the last one.
			if(i<sms.length-1) textbunch = textbunch + "\n---------------\n";
		}
		setText(textbunch);
		
		// Now set the start index for sending also further parts in the list
		startMessageIndex = currentPart;
	}

}
