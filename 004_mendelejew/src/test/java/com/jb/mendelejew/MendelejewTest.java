/*
 * Starts the table once with the bundled JAD and runs its tests in name order, each one starting
 * from the element the previous one left selected. pos reads the canvas's private selection by
 * reflection, and search fills all three search fields before pressing Go. Together they cover key
 * moves at the table's edges, search precedence and clamping, the info screen and exit.
 */
package com.jb.mendelejew;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emulator.Phone;

/**
 * The a_ to e_ prefixes set the order: a expects the start on hydrogen, d expects the element c
 * left selected, and e must come last because it exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MendelejewTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("com.jb.mendelejew.Mendelejew", "--propertiesjad", "mendelejew.jad");
    }

    /**
     * Waits up to two seconds for the table to be the current screen before reading pos, so each
     * check also confirms the table is showing.
     */
    static int pos() throws Exception {
        Field f = GPeriodicTable.class.getDeclaredField("pos");
        f.setAccessible(true);
        return f.getInt(Phone.waitFor(GPeriodicTable.class, 2000));
    }

    /**
     * Every field is set on every call, so nothing from an earlier search carries over.
     */
    static void search(String number, String symbol, String name) throws Exception {
        Phone.command("Search");
        Search s = (Search) Phone.waitFor(Search.class, 2000);
        s.tnumer.setString(number);
        s.tsymbol.setString(symbol);
        s.tnazwa.setString(name);
        Phone.command("Go");
    }

    @Test
    public void a_opensOnHydrogen() throws Exception {
        assertEquals(1, pos());
    }

    @Test
    public void b_stepsToNeighboursAndAlongGroups() throws Exception {
        Phone.key(Phone.LEFT);
        assertEquals("no element before hydrogen", 1, pos());
        Phone.key(Phone.RIGHT);
        assertEquals(2, pos());
        Phone.key(Phone.UP);
        assertEquals("nothing above helium", 2, pos());
        Phone.key(Phone.DOWN);
        assertEquals("neon", 10, pos());
        search("118", "", "");
        // From element 118, neither Right nor Down moves the selection.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.DOWN);
        assertEquals("oganesson is last", 118, pos());
        Phone.key(Phone.UP);
        assertEquals("radon", 86, pos());
    }

    @Test
    public void c_searchesByNumberSymbolOrNameFirstFilledWins() throws Exception {
        search("200", "", "");
        assertEquals("clamped to the last element", 118, pos());
        search("0", "", "");
        assertEquals(1, pos());
        search("", "fe", "");
        assertEquals(26, pos());
        search("", "", "GOLD");
        assertEquals(79, pos());
        search("6", "Fe", "Gold");
        assertEquals(6, pos());
        search("", "Xx", "");
        assertEquals("no match keeps the element", 6, pos());
        search("", "", "");
        assertEquals(6, pos());
    }

    @Test
    public void d_infoShowsTheAboutTextAndGoesBack() throws Exception {
        Phone.command("Info");
        Form info = (Form) Phone.waitFor(Info.class, 2000);
        assertTrue(((StringItem) info.get(0)).getText().startsWith("Periodic table\nversion 1.0"));
        Phone.command("Back");
        assertEquals(6, pos());
    }

    @Test
    public void e_exits() throws Exception {
        Phone.command("Exit");
        assertTrue(Phone.destroyed());
    }
}
