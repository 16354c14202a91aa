package dictionary;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Wait extends Canvas implements Runnable{
	Display display;
	Displayable displayable;
	SearchForm search;
	Object obj;
	Thread thread;
	boolean alive;
	Graphics g;
	Image[] img;
	ExtendedImage[] ex;
	public Wait(Display aDisplay,SearchForm aSearchForm,Image[] anImg){
		display = aDisplay;
		displayable = aSearchForm;
		search = aSearchForm;
		obj = obj;
		img = anImg;
		alive = true;
		// The animation thread starts at once and loops until alive becomes false.
		thread = new Thread(this);
		thread.start();	
	}//end constructor
	
	public  void doRun(){
		// The search runs inside paint. alive is cleared before the result screen is shown, so the
		// animation loop ends.
		Runnable listScreen =  search.getListCallbacks();
		if(listScreen != null){
			alive = false;
			listScreen.run();
		}else
			alive = false;
	}//end doRun
	
	public void paint(Graphics g2){
		g = g2;
		doRun();
	}//end paint
	
	public void run(){
		int count = 0;
		int width = this.getWidth();
		int heigth = this.getHeight();
		while(alive){
			// Each frame is drawn centred. A new frame shows every 400 ms and wraps to the first
			// after the last one. Nothing is drawn until paint has handed over its Graphics.
			if(g != null) g.drawImage(img[count], (width/2) - (img[count].getWidth()/2), (heigth/2) - (img[count].getHeight()/2), Graphics.LEFT | Graphics.TOP);
			try{
				Thread.sleep(400);
			}catch(Exception err){}
			count++;
			if(count >= img.length){
				count = 0;
			}
		}//end while
	}//end run
	
}
