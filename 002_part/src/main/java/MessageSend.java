import com.siemens.mp.NotAllowedException;
import com.siemens.mp.gsm.SMS;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
*   This class manages the sending of messages; info of sending progress is
*   displayed etc.
**/

class MessageSend extends Canvas implements Runnable {
	
	private String contactNumber;
	private String contactName;
	private String sms[];
	private SMSextension extension;
	private int startIndex;
	private int actualSendMessage;
	private int lastSendMessage;
	private int errorCode;
	private boolean isSending;
	
	public MessageSend(String number, String smsString[], int start) {
		contactNumber = number;
		sms = smsString;
		startIndex = start;
		actualSendMessage = startIndex;
		isSending = true;
		
		errorCode = 0;
		extension = SMSextension.instance;
		
		// Sending starts on its own thread as soon as the object is built.
		new Thread(this).start();
	}
	

	protected void paint(Graphics g) {
		
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,101,80);
		g.setColor(0x000000);
		
		if(!isSending) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, 
							Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			
			// errorCode 0 means every part was sent, 1 means an IOException and 2 means a
			// NotAllowedException.
			if(errorCode == 0) {
				g.drawString("All messages were", 0, 0, 20);
				g.drawString("sent successfully!", 0, 13, 20);
			} else {
				if(errorCode == 1) {
					g.drawString("Network not", 0, 0, 20);
					g.drawString("available or wrong", 0, 13, 20);
					g.drawString("phone number.", 0, 26, 20);
				} else {
					g.drawString("Sending was not", 0, 0, 20);
					g.drawString("allowed by user.", 0, 13, 20);
				}
			}
			
			if(errorCode > 0) {
				g.drawString("Error occured at", 0, 39, 20);
				// lastSendMessage is zero-based, so a failure at index 1 shows "part 2".
				g.drawString("message part "+Integer.toString(lastSendMessage+1)+".", 0, 52, 20);
			}
			
			g.setFont(Font.getFont(Font.FACE_SYSTEM, 
							Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString("OK",100,79,40);
			
			return;
		}
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, 
							Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		
		// Draw centered
		g.drawString("Sending message",50,10,17);
		// For example, sending the third of five parts shows "3/5 to".
		g.drawString(Integer.toString(actualSendMessage+1)+"/"+Integer.toString(sms.length)+" to",50,23,17);
		g.drawString(contactNumber,50,41,17);
		g.drawString("Please wait...",50,54,17);
		
		// The two options, drawn in white
		g.setColor(0xFFFFFF);
		g.drawString("Yes",0,79,36);
		g.drawString("No",100,79,40);
	}
	
	
	
	// Act on requests of user
	protected void keyPressed(int keyCode) {
		
		//If we are still sending, don't accept any keys
		if(isSending) return;
		
		// else the sending is finished...
		switch(keyCode) {
			// Confirm the result
			case -62:
			case -12:
			case -4:
				// on success back to the textbox, otherwise to the
				// message parts starting with the failed one
				if(errorCode == 0) extension._display.setCurrent(extension._txt);
				else {
					// Reopens the part list at the failed part, so sending again resumes there
					// instead of resending earlier parts.
					extension.contactList.messageInfo.createBunch(lastSendMessage);
					extension.contactList.messageInfo.repaint();
					extension._display.setCurrent(extension.contactList.messageInfo);
				}
				break;
		}
			
			
	}
	

	public void run() {
		
		// go with this for loop only as long as errorCode is 0,
		// so if there were no errors
		for(actualSendMessage = startIndex;actualSendMessage < sms.length;actualSendMessage++) {
			// Kept after the loop ends, so it names the part that failed.
			lastSendMessage = actualSendMessage;
			repaint();
			// Draws the progress before SMS.send blocks this thread.
			serviceRepaints();
			try {
				// telephone number and string
				SMS.send(contactNumber,sms[actualSendMessage]); 
			} catch(IOException e) {
				errorCode = 1;
			} catch(NotAllowedException e2) {
				errorCode = 2;
			}
			
			// Stops at the first failure; later parts stay unsent and only delivered parts are
			// counted.
			if(errorCode != 0) break;
			else extension.sentCount++;
		}
		// From here on keyPressed accepts the confirm keys.
		isSending = false;
		repaint();
		serviceRepaints();
			
		extension.setMessagesCount();
	}
	

}
