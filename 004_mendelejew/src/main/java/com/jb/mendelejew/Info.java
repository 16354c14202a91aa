/*
 * Form showing an about text with the version, in Polish when language is "pl" and in English
 * otherwise.
 */
package com.jb.mendelejew;

import javax.microedition.lcdui.Form;

class Info extends Form {
	private String about;
	
	public Info(String language, String version) {
		super("Mendelejew");
		if (language.equals("pl")) {
			about = "Uk\u0142ad okresowy pierwiastk\u00f3w";
			about += "\nversja " + version;
			about += "\nAdam Nowak"
					+ "\nExample Studio"
					+ "\nauthor@mail.example";
		} else {
			about = "Periodic table";
			about += "\nversion " + version;
			about += "\nAdam Nowak"
					+ "\nExample Studio"
					+ "\nauthor@mail.example";
		}
		
		this.append(about);
	}

}
