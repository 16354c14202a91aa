/* Stand-in for the Siemens phone: the network. Prints each message it is asked to send on standard output. */
package com.siemens.mp.gsm;

import java.io.IOException;

import com.siemens.mp.NotAllowedException;

public class SMS {
    public static int send(String number, String text) throws IOException, NotAllowedException {
        System.out.println("SMS to " + number + ": " + text);
        return text.length();
    }
}
