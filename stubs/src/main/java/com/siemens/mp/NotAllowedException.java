/* Stand-in for the Siemens phone: thrown when the user or the phone refuses a call or a message. */
package com.siemens.mp;

public class NotAllowedException extends Exception {
}
