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
	String[] str;
	Graphics g2;
	Graphics g3;
	int skipByte;
	int pos;
	int pixcelPerPress;
	int idx1 = 0;
	int idx2 = 0;
	boolean alive;
	private int numLine;
	Image img,img2;
	ExtendedImage ex,ex2;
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
		
	
	public void drawScrollBar(Graphics g3){
		if(str.length > numLine){
			g3.setStrokeStyle(1);
			g3.drawLine(width-1,0,width-1,height);//draw scrollbar vertical
			g3.setStrokeStyle(0);
			int y = 0;
			if(pos > (height -17)){
				y = height - 17;
				g3.fillRect(width-2, y, 2, 3);	
			}else{
				g3.fillRect(width-2,pos,2,3);// draw scrollbar
			}	
		}
	}//end drawScrollBar
	
	private String getContent(int anIndex){
		String s1 = null;
		try {
			utility = new RecordUtilities();
			s1 = utility.getStringFromFile("en2vn.dat",anIndex,  "^");
		} catch (IOException e) {
			Alert alert = new Alert("Error",e.toString(),null,AlertType.ERROR);
			display.setCurrent(alert);
		}
		return s1;
	}

	
	/**
	 * handle content up and content down
	 * */
	public void keyPressed(int keyCode){
		
		if (keyCode == -61){//back
			display.setCurrent(displayable);
		}
		if (keyCode == -59){//scroll up
			if ((idx2 - idx1) < numLine) {// press last
				idx1--;
			} else {
				idx1--;
				idx2--;
			}
			if (idx1 < 0) {//press first
				idx1 = 0;
				idx2 = str.length > numLine ? numLine : str.length;
				System.gc();
			}else{
				ex2.clear((byte)0);
				for (int i = 0; i < idx2 - idx1; i++){
					g3.drawString(str[i + idx1], 0, i * charHeigth, 20);
				}
				if(pixcelPerPress == 0 && idx1 % 2 == 0){
					pos--;
				}else{
					pos = pos - pixcelPerPress;
				}
				drawScrollBar(g3);
				ex2.blitToScreen(0,15);
			}
		}
		if (keyCode == -60){//scroll down
			if (idx2 >= str.length
					&& str[idx2 - 1].charAt(str[idx2 - 1].length() - 1) == '\u0001'
							&& flagContinue) {
				String s1 = getContent(skipByte - 1);
				str = null;
				System.gc();
				try {
					str = seperateString(s1);
				} catch (Exception e) {
					g3.drawString(e.toString(), 0, 0, Graphics.LEFT
							| Graphics.TOP);
					return;
				}
				idx1 = 0;
				if (str.length > numLine) {
					idx2 = numLine;
				} else
					idx2 = str.length;
				repaint();
				return;
			}
			idx1++;
			idx2++;
			if (idx2 > str.length) {
				//bot line at last line
				idx1--;
				idx2 = str.length;
				System.gc();
			} else {
				//scroll down
				ex2.clear((byte)0);
				for (int i = 0; i < idx2 - idx1; i++)
					g3.drawString(str[i + idx1], 0, i * charHeigth, 20);
				if(pixcelPerPress == 0 && idx1 % 2 == 0)
					pos++;
				else
					pos = pos + pixcelPerPress;
				drawScrollBar(g3);
				ex2.blitToScreen(0,15);
			}	
		}	
	}//end keyPRessed
	
	public void keyRepeated(int keyCode){
		keyPressed(keyCode);
	}
	
	public void paint(Graphics g){
		img = Image.createImage(104, 14);
		ex = new ExtendedImage(img);
		Font font2 = null;
		g2 = img.getGraphics();
		font2 = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL );
		g2.setFont(font2);
		g2.drawString(info.getName().length() > 18 ? info.getName().substring(0,18): info.getName(), 50, 10, Graphics.HCENTER | Graphics.BASELINE);
		g2.drawLine(0,12,101,12);
		ex.blitToScreen(0,0);
		
		img2 = Image.createImage(104, height - 14);
		ex2 = new ExtendedImage(img2);
		g3 = img2.getGraphics();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g3.setFont(font);
		charHeigth = font.getSize() + 3;
		
		String s1 = getContent(info.getID());
		try {
			str = seperateString(s1);
		} catch (Exception e) {
			g3.drawString(e.toString(), 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
		}
		if (str.length > numLine) {
			idx2 = idx1 + numLine;
		} else
			idx2 = str.length;
		if(str.length > numLine){
			pixcelPerPress = (height - 14) / (str.length - numLine) ;
		}
		for (int i = 0; i < idx2 - idx1; i++) {
			g3.drawString(str[i + idx1], 0, i * charHeigth, 20);
		}

		drawScrollBar(g3);
		ex2.blitToScreen(0,15);
	}//end paint

	private String[] seperateString(String s1) throws Exception {
		String s2[] = null;
		Vector vector = new Vector();
		char c1 = ' ';
		StringBuffer strBuffer = null;
		strBuffer = new StringBuffer();
		for (int i = 0; i < s1.length(); i++) {
			c1 = s1.charAt(i);
			if (c1 == '\r' && i + 1 < s1.length() && s1.charAt(i + 1) == '\n') {
				vector.addElement(strBuffer.toString());
				strBuffer = new StringBuffer();
				i++;
			} else {
				strBuffer.append(c1);
				//wrap lines at 18 characters, cutting back to the last space inside a word
				if (strBuffer.length() == 18) {
					if (i + 1 < s1.length() && s1.charAt(i + 1) != ' ') {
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
		s2 = new String[vector.size()];
		for (int k = 0; k < vector.size(); k++) {
			s2[k] = (String) vector.elementAt(k);
		}
		return s2;	
	}
	
}
