package dictionary;

import com.siemens.mp.game.ExtendedImage;

import dictionary.util.RecordUtilities;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ResultDict extends Canvas{
	Display display;
	Displayable displayable;
	boolean flagContinue;
	int charHeigth;
	int width ;
	int height;
	String[] lines;
	Graphics titleGraphics;
	Graphics textGraphics;
	int skipByte;
	int pos;
	int pixcelPerPress;
	int firstLine = 0;
	int endLine = 0;
	boolean alive;
	private int numLine;
	Image titleImage,textImage;
	ExtendedImage titleExtImage,textExtImage;
	RecordInfo info;
	RecordUtilities utility;
	public ResultDict(Display aDisplay,Displayable aDisplayable,RecordInfo anInfo){
		display = aDisplay;
		displayable = aDisplayable;
		info = anInfo;
		width = getWidth();
		height = getHeight();
		numLine = (height - 14) / 11;
	}//end constructor
		
	
	public void drawScrollBar(Graphics g){
		if(lines.length > numLine){
			g.setStrokeStyle(1);
			g.drawLine(width-1,0,width-1,height);//draw scrollbar vertical
			g.setStrokeStyle(0);
			int y = 0;
			if(pos > (height -17)){
				y = height - 17;
				g.fillRect(width-2, y, 2, 3);	
			}else{
				g.fillRect(width-2,pos,2,3);// draw scrollbar
			}	
		}
	}//end drawScrollBar
	
	private String getContent(int anIndex){
		String content = null;
		try {
			utility = new RecordUtilities();
			content = utility.getStringFromFile("en2vn.dat",anIndex,  "^");
		} catch (IOException e) {
			Alert alert = new Alert("Error",e.toString(),null,AlertType.ERROR);
			display.setCurrent(alert);
		}
		return content;
	}

	
	/**
	 * handle content up and content down
	 * */
	public void keyPressed(int keyCode){
		
		if (keyCode == -61){//back
			display.setCurrent(displayable);
		}
		if (keyCode == -59){//scroll up
			if ((endLine - firstLine) < numLine) {// press last
				firstLine--;
			} else {
				firstLine--;
				endLine--;
			}
			if (firstLine < 0) {//press first
				firstLine = 0;
				endLine = lines.length > numLine ? numLine : lines.length;
				System.gc();
			}else{
				textExtImage.clear((byte)0);
				for (int i = 0; i < endLine - firstLine; i++){
					textGraphics.drawString(lines[i + firstLine], 0, i * charHeigth, Graphics.LEFT | Graphics.TOP);
				}
				if(pixcelPerPress == 0 && firstLine % 2 == 0){
					pos--;
				}else{
					pos = pos - pixcelPerPress;
				}
				drawScrollBar(textGraphics);
				textExtImage.blitToScreen(0,15);
			}
		}
		if (keyCode == -60){//scroll down
			if (endLine >= lines.length
					&& lines[endLine - 1].charAt(lines[endLine - 1].length() - 1) == '\u0001'
							&& flagContinue) {
				String content = getContent(skipByte - 1);
				lines = null;
				System.gc();
				try {
					lines = seperateString(content);
				} catch (Exception e) {
					textGraphics.drawString(e.toString(), 0, 0, Graphics.LEFT
							| Graphics.TOP);
					return;
				}
				firstLine = 0;
				if (lines.length > numLine) {
					endLine = numLine;
				} else
					endLine = lines.length;
				repaint();
				return;
			}
			firstLine++;
			endLine++;
			if (endLine > lines.length) {
				//bot line at last line
				firstLine--;
				endLine = lines.length;
				System.gc();
			} else {
				//scroll down
				textExtImage.clear((byte)0);
				for (int i = 0; i < endLine - firstLine; i++)
					textGraphics.drawString(lines[i + firstLine], 0, i * charHeigth, Graphics.LEFT | Graphics.TOP);
				if(pixcelPerPress == 0 && firstLine % 2 == 0)
					pos++;
				else
					pos = pos + pixcelPerPress;
				drawScrollBar(textGraphics);
				textExtImage.blitToScreen(0,15);
			}	
		}	
	}//end keyPRessed
	
	public void keyRepeated(int keyCode){
		keyPressed(keyCode);
	}
	
	public void paint(Graphics g){
		titleImage = Image.createImage(104, 14);
		titleExtImage = new ExtendedImage(titleImage);
		Font titleFont = null;
		titleGraphics = titleImage.getGraphics();
		titleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL );
		titleGraphics.setFont(titleFont);
		titleGraphics.drawString(info.getName().length() > 18 ? info.getName().substring(0,18): info.getName(), 50, 10, Graphics.HCENTER | Graphics.BASELINE);
		titleGraphics.drawLine(0,12,101,12);
		titleExtImage.blitToScreen(0,0);
		
		textImage = Image.createImage(104, height - 14);
		textExtImage = new ExtendedImage(textImage);
		textGraphics = textImage.getGraphics();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		textGraphics.setFont(font);
		charHeigth = font.getSize() + 3;
		
		String content = getContent(info.getID());
		try {
			lines = seperateString(content);
		} catch (Exception e) {
			textGraphics.drawString(e.toString(), 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
		}
		if (lines.length > numLine) {
			endLine = firstLine + numLine;
		} else
			endLine = lines.length;
		if(lines.length > numLine){
			pixcelPerPress = (height - 14) / (lines.length - numLine) ;
		}
		for (int i = 0; i < endLine - firstLine; i++) {
			textGraphics.drawString(lines[i + firstLine], 0, i * charHeigth, Graphics.LEFT | Graphics.TOP);
		}

		drawScrollBar(textGraphics);
		textExtImage.blitToScreen(0,15);
	}//end paint

	private String[] seperateString(String text) throws Exception {
		String result[] = null;
		Vector vector = new Vector();
		char c = ' ';
		StringBuffer strBuffer = null;
		strBuffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
				vector.addElement(strBuffer.toString());
				strBuffer = new StringBuffer();
				i++;
			} else {
				strBuffer.append(c);
				//wrap lines at 18 characters, cutting back to the last space inside a word
				if (strBuffer.length() == 18) {
					if (i + 1 < text.length() && text.charAt(i + 1) != ' ') {
						for (int j = strBuffer.length() - 1; 
						j > 0 && strBuffer.charAt(j) != ' '; j--) {
							strBuffer.deleteCharAt(j);
							i--;
						}
					}
					vector.addElement(strBuffer.toString());
					strBuffer = new StringBuffer();
				}
			}
		}
		if (strBuffer.length() > 0) {
			vector.addElement(strBuffer.toString());
		}
		result = new String[vector.size()];
		for (int k = 0; k < vector.size(); k++) {
			result[k] = (String) vector.elementAt(k);
		}
		return result;	
	}
	
}
