import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
*   This is a class which lists messages which are in a specified vector,
*   and the user can choose with the right and left keys another message
*   to be listed.
**/

class MessageList extends InfotextForm {
	
	private String filename;		//file name built from the list name
	private Vector messages;		//vector with single messages
	private int actualMessage;		//Message index which is being listed, -1 means no messages are published
	SMSextension extension;			//main extension class
	private boolean deleteMessageWindow;    //show a window to confirm deletion of a message?
	private boolean someMessagesDeleted;	//are there some messages deleted at all?
	private boolean isDraft;				//Is this list a draft list?
	private String recName;					//Name of sender or recipient
	
	public MessageList(Vector messages, String recipient, boolean isDraft) {
		 super(recipient,"No messages stored in this list.");
		
		// assigning data
		this.messages = messages;
		recName = recipient;
		filename = recName+".txt";
		this.isDraft = isDraft;
		
		// calculating the first displayed message
		actualMessage = -1;
		// -1 marks an empty list; the methods check for it before indexing messages.
		if(this.messages.size() > 0) actualMessage = 0;
		setInfoText();
		
		//no delete window showed when starting the class
		deleteMessageWindow = false;
		//and also no messages deleted at all
		someMessagesDeleted = false;
		//Reference, for example to saveMessages() (saving vector)
		extension = SMSextension.instance;
	}

	
	
	// sets the form text to show the actual message
	// this is called on keyPressed after right or left
	// key was pressed to walk through messages
	private void setInfoText() {
		
		if(actualMessage == -1) {
			// Message list is empty
			setTitle(recName);
			setText("No messages stored in this list.");
			return;
		} else {
			// Show message and it's index
			setTitle(Integer.toString(actualMessage+1)+"/"+Integer.toString(messages.size())+" - "+recName);
			setText((String)messages.elementAt(actualMessage));	
		}
	}
	
	
	// paint method which displays the "Delete message?" window
	// otherwise calls the parent's paint method
	protected void paint(Graphics g) {
		
		// Paint the information text to the form
		super.paint(g);
		
		// test if delete window is not activated
		if(!deleteMessageWindow) return;
		
		// Else show "Delete message?" window
		g.setColor(0x000000);
		g.fillRoundRect(7,8,87,64,8,7);
		g.drawRoundRect(7,8,87,64,8,7);
		g.setColor(0xFFFFFF);
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, 
							Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		// Anchor 17 is TOP | HCENTER; 36 and 40 below are BOTTOM | LEFT and BOTTOM | RIGHT, which
		// put the labels in the lower corners.
		g.drawString("Delete this",50,12,17);
		g.drawString("message?",50,12+g.getFont().getHeight(),17);
		g.drawString("No",13,69,36);
		g.drawString("Yes",87,69,40);
	}

	
	
	// Method which takes care about user commands
	protected void keyPressed(int keyCode) {
		
		// While the confirmation is shown, any key closes it and nothing else runs; only -4
		// deletes.
		if(deleteMessageWindow) {
			if(keyCode == -4) {
				// The returned index replaces the current one; if it is -1, setInfoText shows the
				// empty-list text.
				actualMessage = extension.deleteSingleMessage(actualMessage);
				// Deletions are written only when the list is left through -12, -1 or the edit
				// keys.
				someMessagesDeleted = true; // yeah, persistent
				setInfoText(); // to display the new Message-text
				System.out.println("So, Nachricht gelöscht, actualMessage ist = "+actualMessage);
			}
			deleteMessageWindow = false;
			repaint();
			return;
		}
		
		
		super.keyPressed(keyCode);
		
		
		
		
		
		// To check which command was chosen
		switch(keyCode) {
			case -12: // Right-choice takes us back to the contactList or to textbox, if it's a draft
			
				if(someMessagesDeleted) {
					// Persistence now
					System.out.println("Nachrichten wurden geändert, sichere Vektor...");
					extension.saveMessages();
				}
				
				if(isDraft) extension._display.setCurrent(extension._txt);
				else extension._display.setCurrent(extension.contactList);
				break;
				
			case -1: // Left-choice takes us back to the contactList or to the SMS menu, if it's a draft
			
				if(someMessagesDeleted) {
					// Persistence now
					System.out.println("Nachrichten wurden geändert, sichere Vektor...");
					extension.saveMessages();
				}
				
				if(isDraft) extension._display.setCurrent(extension._menu);
				else extension._display.setCurrent(extension.contactList);
				break;
		}
		
		// don't handle the other actions if the message list is empty 
		if(actualMessage == -1) return;
		
		
		
		
		
		// Other options lead to following
		switch(keyCode) {
			
			case -61: // Handle the "left" keypress
				actualMessage--;
				// Wraps around: with 3 messages, left from index 0 goes to 2.
				if(actualMessage < 0) actualMessage = messages.size() - 1;
				setInfoText();
				repaint();
				break;
				
			case -62: // And now handle the "right" keypress
				actualMessage++;
				// Wraps around to the first message after the last one.
				if(actualMessage == messages.size()) actualMessage = 0;
				setInfoText();
				repaint();
				break;
			
			case -11: // Options-key or -4 Send-key
			case -4: 
				// Edit option leads to the editing-screen, set the editing text
				// to the message of vector without its 18 character prefix
				String wholeMessage = (String)messages.elementAt(actualMessage);
				// Every stored message must be at least 18 characters long, or substring throws
				// StringIndexOutOfBoundsException.
				String realMessage = wholeMessage.substring(18,wholeMessage.length());
				extension._txt.setString(realMessage);
				extension._copyButOnExitTxt = realMessage;
				// Only drafts record which entry is being edited.
				if(isDraft) extension.actDraftsId = actualMessage;
				
				// Pending deletions are saved here too, because this key leaves the list.
				if(someMessagesDeleted) {
					// Persistence now
					System.out.println("Nachrichten wurden geändert, sichere Vektor...");
					extension.saveMessages();
				}
				extension._display.setCurrent(extension._txt);
				break;
			
			case KEY_STAR: // check if star was pressed
				// we got a delete request from the user
				deleteMessageWindow = true;
				repaint();
				break;
		}
	}
	
	
	// Act even if key is repeated
	protected void keyRepeated(int keyCode) {
		// don't handle the actions if the message list is empty 
		if(actualMessage == -1) return;
		
		// Handle it
		switch(keyCode) {
			// Held keys go through keyPressed, so a repeated key while the delete box is open
			// closes it without deleting; -59 and -60 only reach the base class handling.
			case -61:
			case -62:
			case -59:
			case -60: keyPressed(keyCode); break;
		}
	}
}
