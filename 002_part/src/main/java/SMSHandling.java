/**
*   Class which splits a string into several parts so that these will be sent
*   as "chained" SMS
**/

class SMSHandling {
	
	// Determines the right text length (RTL) of a message
	static int getRTL(String text) {
	
	int len = text.length();

	char[] cmsg = text.toCharArray();
  	for(int i=0;i<cmsg.length;i++)
    {
      // '€', '\\' and '~' need an escape in the GSM 7-bit alphabet and so count as two characters;
      // "a~b" gives 4.
      if (cmsg[i] == '€')
      {
        len++;
      }
      else if (cmsg[i] == '\\')
      {
        len++;
      }
      else if (cmsg[i] == '~')
      {
        len++;
      }
    }
  	return len;
	}
	
	// Determine how many messages are necessary for one String
	static int getCount(int length) {
		if (length <= 160) return 1;
	    else
	    {
	      // Above 160, each part carries 156 characters, leaving room for the "n/m " header; 320
	      // gives 2 with a rest of 8, so 3 parts.
	      int parts = length / 156;
	      if ((length % 156) > 0) parts++;
	      return parts;
	    }
	}
	
	// This splits a string into several strings with maximum of 160 chars
	// And it tries not to divide words
	static String[] getSingleSMS(String text) {
		
		int rtl = getRTL(text); // actual real text length
		int partLen = 0; // counted length of the current part
		
		// A single message is returned unchanged, without a header.
		if(rtl <= 160) {
			return new String[] {text};
		}
		
		// number of parts needed
		int parts = rtl / 156;
		if ((rtl % 156) != 0) parts++;
		
		
		// Array with SMS parts; each part gets a small header
		// which contains information about the current part of the message
		String msg[] = new String[parts];
		
		System.out.println("\n--- Text mit "+parts+" SMS:");
		char[] cmsg = text.toCharArray();
		int msgNumber = -1;
		int partStart = 0; // index in text where the current part starts
		
		for(int i=0;i<cmsg.length;i++) {
			
			//append header of current message
			if(partLen == 0) {
				msgNumber++;
				// For example, the second of three parts begins with "2/3 ".
				msg[msgNumber] = Integer.toString(msgNumber+1)+"/"+Integer.toString(parts)+" ";
			}
			partLen++;
	        // Escaped characters count twice here, as in getRTL, so partLen can jump from 155 to 157
	        // and the limit is tested with >=.
	        if (cmsg[i] == '€') partLen++;
	        else if (cmsg[i] == '\\') partLen++;
	        else if (cmsg[i] == '~') partLen++;
	      
	      // If it's "whole package" (156 chars), save this part of the text
	      // and cut it at the last word border if the rest of the text
	      // still fits into the remaining parts
	      if (partLen >= 156)
	      {
	          if(partLen==156 && i+1 < cmsg.length && (cmsg[i+1] == ' ' || cmsg[i+1] == '\n')) {
				msg[msgNumber] = msg[msgNumber] + text.substring(partStart, i+1);
				i++;
			  }
	          else {
		          // Find last word border
		          int wordBorder = Math.max(text.lastIndexOf(' ',i+1),text.lastIndexOf('\n',i+1));
		          
		          // if this part holds a border and the rest of the text fits into the remaining parts, cut there
		          if(wordBorder > partStart && (cmsg.length-wordBorder) <= (parts-1-msgNumber)*156) {
					msg[msgNumber] = msg[msgNumber] + text.substring(partStart, wordBorder);
					// The loop's i++ then skips the border character, so the space or line break
					// is not sent.
					i = wordBorder;
		          } else {
					msg[msgNumber] = msg[msgNumber] + text.substring(partStart, i+1);
			  	  }
		  	  }
	          partStart = i + 1;
	          partLen = 0;
	      } 
	      
	      
	    }
	    // Whatever is left after the last full part is appended to the current part.
	    if (partLen > 0) {
			msg[msgNumber] = msg[msgNumber] + text.substring(partStart, text.length());
		}
	    
	    return msg;
	}
}
