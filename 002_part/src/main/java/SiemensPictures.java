/**
 * Shows the picture names as a list and, when a key is pressed, lets the superclass handle it
 * first. A digit key then jumps to the entry that charPos maps, or only repaints when there is
 * none. Two key codes return to the shared text box without changing it. Two others insert the
 * selected name at the caret before returning; for Cake the inserted text is "%Cake" in quotes.
 */
public class SiemensPictures extends QuadList {
	
	static final String[] siemensPic = 
	{	"Biker", "Break", "Cake", "Dinner", "Flowers",
		"Gift", "Halloween", "Headache", "Heart", "Heartache",
		"Holiday", "Idea", "Kiss", "Love", "Music",
		"No", "Running", "Shark", "Shopping", "Skyline",
		"Sorry", "Theatre", "Trip", "Turtle", "Yes" };

	private SMSextension smsExtension = SMSextension.instance;

	public SiemensPictures() {
		
		super("Siemens Picture", "", "Insert");
		
		for (int i = 0; i < siemensPic.length; i++) {
			append(siemensPic[i]);
		}
	}

	protected void keyPressed(int keyCode){
		
		super.keyPressed(keyCode);
		
		switch (keyCode){
			
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
				if (charPos[selected_char] != -1) {
					setSelectedIndex(charPos[selected_char]);
				}
				else {
					repaint();
				}
				break;
			case -61:		
			case -12:
				selected_key = -1;
				selected_char = -1;
				smsExtension._display.setCurrent(smsExtension._txt);
				break;
			case -62:		
			case -4:		
				smsExtension._txt.insert("\"%"+siemensPic[getSelectedIndex()]+'"', 
											smsExtension._txt.getCaretPosition());
				selected_key = -1;
				selected_char = -1;
				smsExtension._display.setCurrent(smsExtension._txt);
				break;
		}
	}
	protected void keyRepeated(int keyCode){			
		
		keyPressed(keyCode);
	}
}
