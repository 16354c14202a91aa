/* Stand-in for the Siemens phone: the network. Prints each number it is asked to dial on standard output. */
package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;

public class Call {
    public static void start(String number) throws NotAllowedException {
        System.out.println("Call to " + number);
    }
}
