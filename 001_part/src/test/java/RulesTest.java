import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class RulesTest {

    Parser parser = new Parser('@', '%', '$');

    @Test
    public void namesRefuseTheStoreSeparators() {
        assertTrue(parser.isValidName("pound (lb)"));
        assertFalse(parser.isValidName("a@b"));
        assertFalse(parser.isValidName("a%b"));
        assertFalse(parser.isValidName("a$b"));
    }

    @Test
    public void numbersAreDigitsWithOneDot() {
        assertTrue(parser.isValidNumber("12.5"));
        assertTrue(parser.isValidNumber("1550000000"));
        assertFalse(parser.isValidNumber("1.2.5"));
        assertFalse(parser.isValidNumber("-5"));
        assertFalse(parser.isValidNumber("5e3"));
        assertEquals("35.27", Parser.parser("35.27").toString());
        assertEquals("5", Parser.parser("5.").toString());
        assertNull(Parser.parser("1.2.5"));
    }

    @Test
    public void areasAndUnitsRefuseDuplicatesIgnoringCase() throws Exception {
        RecordStoreHandler store = new RecordStoreHandler();
        assertTrue(store.addRecord("Weight"));
        assertFalse(store.addRecord("weight"));
        assertTrue(store.addUnitPair("Weight", "kilogram", "1"));
        assertTrue(store.addUnitPair("Weight", "gram", "1000"));
        assertFalse(store.addUnitPair("WEIGHT", "Gram", "2"));
        assertFalse(store.addUnitPair("Weight", "kilo", "1000"));
        assertFalse(store.addUnitPair("Money", "euro", "1"));
        assertEquals(Arrays.asList("kilogram", "gram"), Arrays.asList(store.listUnits("Weight")));
    }

    @Test
    public void removingAndUpdatingAUnitKeepTheOthers() throws Exception {
        RecordStoreHandler store = new RecordStoreHandler();
        store.addRecord("Weight");
        store.addUnitPair("Weight", "kilogram", "1");
        store.addUnitPair("Weight", "tonne", "0.001");
        store.addUnitPair("Weight", "gram", "1000");
        store.removeUnitPair("Weight", "tonne");
        assertEquals(Arrays.asList("kilogram", "gram"), Arrays.asList(store.listUnits("Weight")));
        store.renameUnitPair("Weight", "gram", "grams", "1001");
        assertEquals(Arrays.asList("kilogram with multiplier 1.", "grams with multiplier 1001."),
                Arrays.asList(store.getUnitIntergrityList("Weight")));
        assertEquals("kilogram", store.getBaseUnit("Weight"));
    }

    @Test
    public void savedAreasAndUnitsComeBackFromTheStore() throws Exception {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
        RecordStoreHandler store = new RecordStoreHandler();
        store.openStore();
        store.initialize();
        store.addRecord("Money");
        store.addUnitPair("Money", "euro", "1");
        store.addUnitPair("Money", "dollar", "1.1");
        store.addRecord("Gold");
        store.save();
        store.deleteRecord("Circular");
        store.save();
        store.closeStore();
        assertEquals(11, RecordStore.openRecordStore("ConvertThis2", false).getNumRecords());

        RecordStoreHandler again = new RecordStoreHandler();
        again.openStore();
        again.initialize();
        assertEquals(new TreeSet<String>(Arrays.asList(store.listAreas())),
                new TreeSet<String>(Arrays.asList(again.listAreas())));
        assertEquals(11, again.listAreas().length);
        assertEquals(Arrays.asList("euro", "dollar"), Arrays.asList(again.listUnits("Money")));
        assertEquals("1.1", again.getUnitMultiplier("Money", "dollar"));
        assertNull(again.listUnits("Gold"));
        assertEquals(Arrays.asList(store.getUnitIntergrityList("Capacity")),
                Arrays.asList(again.getUnitIntergrityList("Capacity")));
    }

    /** amount of the start unit in the end unit, as the result screen reckons it */
    static String convert(String amount, String start, String end) {
        return Parser.parser(amount).Mul(Parser.parser(end)).Div(Parser.parser(start)).toString();
    }

    @Test
    public void floatConvertsTheDefaultUnitsInPlainDecimals() {
        assertEquals("11.025", convert("5", "1", "2.205"));
        assertEquals("0.453514739229024", convert("1", "2.205", "1"));
        assertEquals("3100000000", convert("2", "1", "1550000000"));
        assertEquals("0.0006214", convert("1", "1", "0.0006214"));
        assertEquals("2.5", convert("150", "60000", "1000"));
        assertEquals("0", convert("0", "1", "35.27"));
        assertEquals("1000", new Float(1000).toString());
    }
}
