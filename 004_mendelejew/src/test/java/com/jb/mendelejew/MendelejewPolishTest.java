/*
 * Writes a JAD with Language pl and version 2.1 and starts the MIDlet with it. It then checks that
 * the info text, the command labels and the search form's number label all come out in Polish.
 */
package com.jb.mendelejew;

import static org.junit.Assert.*;

import java.io.FileWriter;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import emulator.Phone;

public class MendelejewPolishTest {

    @Test
    public void infoAndCommandsFollowTheLanguageProperty() throws Exception {
        FileWriter jad = new FileWriter("target/pl.jad");
        jad.write("MIDlet-Name: Mendelejew\nMIDlet-Version: 2.1\nLanguage: pl\nVibration: false\n");
        jad.close();
        Phone.start("com.jb.mendelejew.Mendelejew", "--propertiesjad", "target/pl.jad");
        Phone.command("Info");
        Form info = (Form) Phone.waitFor(Info.class, 2000);
        assertTrue(((StringItem) info.get(0)).getText().startsWith("Uk\u0142ad okresowy pierwiastk\u00f3w\nversja 2.1"));
        // Back and Search are pressed by the Polish labels that startApp picks for pl.
        Phone.command("Powrót");
        Phone.command("Szukaj");
        assertEquals("Numer", ((Search) Phone.waitFor(Search.class, 2000)).tnumer.getLabel());
    }
}
