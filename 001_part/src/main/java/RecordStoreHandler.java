import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * This class is used to manage the storage of the application.
 * It adds new data to the storage and also drops data from the storage.
 * 
 *
 */
public class RecordStoreHandler {
    private final String STORE;
    
    /**
     * Null until openStore; save, initialize and getStorageInfo need the store open.
     */
    private RecordStore measures = null;
    
    private Record[] records;
    private char AP;
    private char NP;
    private char MP;
    
    /**
     * Creates a new instance of RecordStoreHandler.
     *
     * @throws RecordStoreException
     */
    public RecordStoreHandler() throws RecordStoreException {
        records = null;
        // These separators are written into every stored string and handed to Parser. Changing
        // them leaves existing stored data unreadable by parseToRecord.
        AP = '@';
        NP = '%';
        MP = '$';
        STORE = "ConvertThis2";
    }
    
    /**
     * Opens the RecordStore.
     * 
     * @throws RecordStoreException
     */
    public void openStore() throws RecordStoreException {
        // true creates the store when absent, so a first run finds no records and initialize loads
        // the defaults.
        this.measures = RecordStore.openRecordStore(STORE, true);
    }
    
    /**
     * Closes the RecordStore.
     *
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreException
     */
    public void closeStore() throws RecordStoreNotOpenException, RecordStoreException {
        this.measures.closeRecordStore();
    }
    
    /**
     * To save dataflow data from the memory to the persistent storage.
     *
     * @throws RecordStoreException
     * @throws IOException
     */
    public void save() throws RecordStoreException, IOException {
        // Nothing is written when records is null. Otherwise every stored record is deleted and
        // each area is written as one record.
        if (records != null) {
            // lets clean all the old records
            RecordEnumeration re = measures.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                measures.deleteRecord(re.nextRecordId());
            }
            // then save the new ones
            for (int i =0; i<records.length; i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // writeUTF limits an area string to 65535 encoded bytes; a longer one throws
                // UTFDataFormatException.
                dos.writeUTF(records[i].toString());
                byte[] data = baos.toByteArray();
                measures.addRecord(data, 0, data.length);
            }
            System.gc();          
        }
    }
    
    /**
     * To initialize the application. Measure area data will be retrieved from the record store.
     * If no records found, then basic settings are created.
     *
     * @throws RecordStoreException
     * @throws IOException
     */
    public void initialize() throws RecordStoreException, IOException {
        // Deleting every area and saving empties the store, so the next initialize loads the
        // defaults again.
        if (measures.getNumRecords() > 0) {
            // Without a comparator the enumeration order is unspecified, so areas may come back in
            // a different order than they were saved.
            RecordEnumeration re = measures.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
                byte[] data = measures.getRecord(re.nextRecordId());
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                String line = dis.readUTF();
                parseToRecord(line);
            }
        } else {
            // a store which has no records is created and it gets some data
            loadDefaults();
        }
        Runtime.getRuntime().gc();
    }
    
    /**
     * Parses the String retrieved from the RecordStore to any measure area it can find from it.
     *
     * @param rec Long String which is read in the initialize method.
     */
    private void parseToRecord(String rec) {
        // rec must contain AP; without it charAt runs past the end and throws.
        int counter = 0;
        boolean nameFound = false;
        String name = new String();
        int j = 0;
        while (!nameFound) {
            if (rec.charAt(counter) == AP) {
                name = rec.substring(0, counter);
                nameFound = true;
            } else {
                counter++;
            }
        }
        // If the name already exists, addRecord returns false and the units below go into the
        // existing area.
        addRecord(name);
        // start from the area separator at the end of the name
        int start = counter;
        // j holds the last NP seen; each MP closes a pair, with the name from start+1 to j and the
        // multiplier from j+1 to i. For "Weight@kilogram%1$tonne%0.001$", counter is 6 and the
        // pairs are ("kilogram","1") and ("tonne","0.001"). Text after the last MP is ignored.
        for (int i=start+1; i<rec.length(); i++) {
            if (rec.charAt(i) == NP) {
                j = i;
            } else if ( rec.charAt(i) == MP) {
                addUnitPair(name, rec.substring(start+1, j), rec.substring(j+1,i));
                start = i;
            }
        }
        rec = null;
        System.gc();
    }
    
    /**
     * To rename an existing measure area.
     *
     * @param oldName The measure area to be renamed.
     * @param newName The new name this measure are.
     * @return false if another area already has the new name, ignoring case.
     */
    public boolean renameRecord(String oldName, String newName) {
        if (records != null) {
            boolean seek = true;
            int i = 0;
            for (int j=0; j<records.length; j++) {
                // A second area of that name would hide this one and merge with it when the store
                // is read again.
                if (records[j].equals(newName) && !records[j].equals(oldName)) {
                    return false;
                }
            }
            while (seek) {
                // Only the first area matching oldName, ignoring case, is renamed; nothing happens
                // when none matches.
                if (records[i].equals(oldName)) {
                    records[i].rename(newName);
                    seek = false;
                } else if (i < (records.length - 1) ) {
                    i++;
                } else {
                    seek = false;
                }
            }
        }
        return true;
    }
    
    /**
     * To rename an already existing unitPairs name and its multiplier value in array records.
     *
     * @param area The measure area where this unitPair is.
     * @param oldUnit The name of the unit to be renamed.
     * @param newUnit The new name of the unit to be renamed.
     * @param newMulti The new multiplier value of the unit to be renamed.
     * @return false if the new name or multiplier clashes with another unit; the old unit is kept.
     */
    public boolean renameUnitPair(String area, String oldUnit, String newUnit, String newMulti) {
        if (records != null) {
            boolean seek = true;
            int i = 0;
            while (seek) {
                if (records[i].equals(area)) {
                    // Removing first keeps the old pair from blocking the new one in the duplicate
                    // check, for example when only the multiplier changes. If addUnitPair still
                    // refuses the new pair, the old one is added back, at the end.
                    String oldMulti = records[i].getUnitMultiplier(oldUnit);
                    records[i].removeUnitPair(oldUnit);
                    if (!records[i].addUnitPair(newUnit, newMulti)) {
                        records[i].addUnitPair(oldUnit, oldMulti);
                        return false;
                    }
                    seek = false;
                } else if (i < (records.length - 1) ) {
                    i++;
                } else {
                    seek = false;
                }
            }
        }
        return true;
    }
    
    /**
     * To add a new Record to the array records.
     *
     * @param name The name of the measure area.
     * @return true if the name of a new record is unique.
     */
    public boolean addRecord(String name) {
        if (records == null) {
            records = new Record[1];
            records[0] = new Record(name, AP, NP, MP);
            return true;
        } else {
            Record[] temp = new Record[records.length+1];
            for (int i=0; i<records.length; i++) {
                // Names compare ignoring case, so "weight" is refused when "Weight" exists.
                if (records[i].equals(name)) {
                    return false;
                }
                temp[i] = records[i];
            }
            temp[temp.length-1] = new Record(name, AP, NP, MP);
            records = temp;
            return true;
        }
    }
    
    /**
     * To delete a record from the given area.
     *
     * @param name The name of the measure area.
     */
    public void deleteRecord(String name) {
        if (records != null) {
            int m=0;
            // Exactly one area is expected to match, since the new array is one shorter. Deleting
            // the last area leaves an empty array, not null.
            Record[] temp = new Record[records.length-1];
            for (int i=0; i<records.length; i++) {
                if (!records[i].equals(name)) {
                    temp[m] = records[i];
                    m++;
                }
            }
            records = temp;
        }
    }
    
    /**
     * To add a measure unit and its multiplier to a given measure area record.
     *
     * @param area The name of the area where to add the new measure unit and its multiplier.
     * @param name The name of the measure unit.
     * @param multiplier The multiplier value of the measure unit.
     * @return true if this measure unit does not already exist
     */
    public boolean addUnitPair(String area, String name, String multiplier) {
        if (records != null) {
            // search for the right record and add
            for (int i=0; i<records.length; i++) {
                // Returns the record's own result; the method also returns false when no area
                // matches.
                if (records[i].equals(area)) {
                    return records[i].addUnitPair(name, multiplier);
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * To remove a measure unit pair from the given measure units area.
     *
     * @param area The name of the area where to delete the measure unit.
     * @param name The name of the measure unit to drop out of the record.
     */
    public void removeUnitPair(String area, String name) {
        if (records != null) {
            // search for the matching records and remove
            for (int i=0; i<records.length; i++) {
                // The loop does not stop at the first match, so every area matching ignoring case
                // is changed.
                if (records[i].equals(area)) {
                    records[i].removeUnitPair(name);
                }
            }
        }
    }
    
    /**
     * To obtain all the names of measure areas from the database.
     *
     * @return An array of all measure area names.
     */
    public String[] listAreas() {
        if (records != null) {
            String[] temp = new String[records.length];
            for (int i=0; i < records.length; i++) {
                temp[i] = records[i].getName();
            }
            return temp;
        } else {
            return null;
        }
    }
    
    /**
     * To retrieve measure units from a specified measure area record.
     *
     * @param area The name of the measure area.
     * @return An array of all names of the measure unit.
     */
    public String[] listUnits(String area) {
        // Null means no areas, an unknown area, or an area that never had units. An area whose
        // units were all removed gives an empty array.
        if (records != null) {
            for (int i=0; i<records.length; i++) {
                if (records[i].equals(area)) {
                    return records[i].getUnitNames();
                }
            }
            return null;
        } else {
            return null;
        }
    }
    
    /**
     * To retrieve a listing of all measure units' names with their associated multipliers.
     *
     * @param area The name of the measure area.
     * @return An array of strings all of the objects display String presentations.
     */
    public String[] getUnitIntegrityList(String area) {
        if (records != null) {
            for (int i=0; i<records.length; i++) {
                if (records[i].equals(area)) {
                    return records[i].getIntegrityList();
                }
            }
            return null;
        } else {
            return null;
        }
    }
    
    /**
     * To display to a user an information message on the size of the record store.
     *
     * @return The record store size and number of available bytes.
     * @throws RecordStoreException
     */
    public String getStorageInfo() throws RecordStoreException {
        String info = "";
        info += "ConvertThis 2.0 uses " + measures.getSize();
        info += " bytes for measure units and multipliers.";
        info += " Still " + measures.getSizeAvailable() + " bytes available.";
        return info;
    }
    
    /**
     * To retrieve in a form of char the definite area separator char.
     *
     * @return The character being the area separator.
     */
    public char getAP() {
        return this.AP;
    }
    
    /**
     * To retrieve in a form of char the definite names separator char.
     *
     * @return The character being the names separator.
     */
    public char getNP() {
        return this.NP;
    }
    
    /**
     * To retrieve in a form of char the definite multipliers separator char.
     *
     * @return The character being the multiplier separator.
     */
    public char getMP() {
        return this.MP;
    }
    
    /**
     * To retrieve the name of the base measure unit from the measure area record.
     *
     * @param area The name of the measure area.
     * @return The name of the base unit.
     */
    public String getBaseUnit(String area) {
        if (records != null) {
            for (int i=0; i<records.length; i++) {
                if (records[i].equals(area)) {
                    return records[i].getBaseUnit();
                }
            }
        } else {
            return null;
        }
        return null;
    }
    
    /**
     * To retrieve from this area record the name of the specified measure unit's multiplier value. 
     *
     * @param area The name of the measure area record.
     * @param unit The name of the measure unit.
     * @return String expressing the multiplier value.
     */
    public String getUnitMultiplier(String area, String unit) {
        if (records != null) {
            for (int i=0; i<records.length; i++) {
                if (records[i].equals(area)) {
                    return records[i].getUnitMultiplier(unit);
                }
            }
        } else {
            return null;
        }
        return null;
    }
    
    /**
     * To load pre-stored value for measures. This is used when the record store has no records.
     */
    private void loadDefaults() {
        // Defaults go through addRecord and addUnitPair, so the same rules apply: a unit whose
        // name or multiplier already appears in the area is not added.
        Runtime rt = Runtime.getRuntime();
        String area = "Weight";
        addRecord(area);
        // The first unit of each area has multiplier "1" and is its base unit. The others give how
        // many of that unit make one base unit, so 1 kilogram = 1000 gram.
        addUnitPair(area, "kilogram", "1");
        addUnitPair(area, "tonne", "0.001");
        
        addUnitPair(area, "gram", "1000");
        addUnitPair(area, "stone", "0.1575");
        addUnitPair(area, "pound (lb)", "2.205");
        addUnitPair(area, "ounce", "35.27");
        area = null;
        rt.gc();
        
        area = "Distance";
        addRecord(area);
        addUnitPair(area, "meter", "1");
        addUnitPair(area, "kilometer", "0.001");
        
        addUnitPair(area, "centimeter", "100");
        addUnitPair(area, "mile", "0.0006214");
        addUnitPair(area, "rod", "0.1988");
        addUnitPair(area, "yard", "1.094");
        addUnitPair(area, "foot", "3.281");
        addUnitPair(area, "inch", "39.37");
        addUnitPair(area, "seamile", "0.00054");
        addUnitPair(area, "point", "2835");
        area = null;
        rt.gc();
        
        area = "Area";
        addRecord(area);
        addUnitPair(area, "square kilometer", "1");
        addUnitPair(area, "square meter", "1000000");
        addUnitPair(area, "hectare", "100");
        addUnitPair(area, "are", "10000");
        addUnitPair(area, "square mile", "0.3861");
        addUnitPair(area, "acre", "247.1");
        addUnitPair(area, "square yard", "1196000");
        addUnitPair(area, "square foot", "10760000");
        // 1550000000 is the largest default and stays below 2147483647, the limit of the
        // Integer.parseInt used by Parser.parse.
        addUnitPair(area, "square inch", "1550000000");
        area = null;
        rt.gc();
        
        area = "Capacity";
        addRecord(area);
        addUnitPair(area, "cubic meter", "1");
        addUnitPair(area, "liter", "1000");
        addUnitPair(area, "cubic centimeter", "1000000");
        addUnitPair(area, "centiliter", "100000");
        addUnitPair(area, "milliliter", "1000000");
        addUnitPair(area, "cubic yard", "1.308");
        addUnitPair(area, "cubic foot", "35.31");
        addUnitPair(area, "cubic inch", "61020");
        addUnitPair(area, "barrel", "6.29");
        addUnitPair(area, "gallon", "264.2");
        addUnitPair(area, "quart", "1057");
        addUnitPair(area, "pint", "2113");
        addUnitPair(area, "cup", "4227");
        addUnitPair(area, "table spoon", "67630");
        addUnitPair(area, "tea spoon", "202900");
        area = null;
        rt.gc();
        
        area = "Speed";
        addRecord(area);
        addUnitPair(area, "km/s", "1");
        addUnitPair(area, "m/s", "1000");
        addUnitPair(area, "kilometer per hour", "3600");
        addUnitPair(area, "meter per minute", "60000");
        addUnitPair(area, "mile per second", "0.6214");
        addUnitPair(area, "mph", "2237");
        addUnitPair(area, "knot", "1944");
        addUnitPair(area, "sea mile per hour", "1944");
        area = null;
        rt.gc();
        
        area = "Time";
        addRecord(area);
        addUnitPair(area, "gregorian yr", "1");
        addUnitPair(area, "julian yr", "1");
        addUnitPair(area, "calendar month", "12");
        addUnitPair(area, "week", "52.18");
        addUnitPair(area, "day", "365.2");
        addUnitPair(area, "hour", "8766");
        addUnitPair(area, "minute", "525900");
        addUnitPair(area, "second", "31560000");
        area = null;
        rt.gc();
        
        area = "Pressure";
        addRecord(area);
        addUnitPair(area, "bar", "1");
        addUnitPair(area, "kilopascal", "100");
        addUnitPair(area, "hectopascal", "1000");
        addUnitPair(area, "millibar", "1000");
        addUnitPair(area, "pascal", "100000");
        addUnitPair(area, "kg per sq.cm", "1.02");
        addUnitPair(area, "ksi", "0.0145");
        addUnitPair(area, "psi", "14.5");
        addUnitPair(area, "pound per sq. foot", "2089");
        addUnitPair(area, "physical atmosphere", "0.9869");
        addUnitPair(area, "technical atmosphere", "1.02");
        area = null;
        rt.gc();
        
        area = "Energy";
        addRecord(area);
        addUnitPair(area, "megajoule", "1");
        addUnitPair(area, "kilojoule", "1000");
        addUnitPair(area, "joule", "1000000");
        addUnitPair(area, "megacalorie", "0.2388");
        addUnitPair(area, "kilocalorie", "238.8");
        addUnitPair(area, "calorie", "238800");
        addUnitPair(area, "kilowatt hour", "0.2778");
        addUnitPair(area, "watt hour", "277.8");
        addUnitPair(area, "watt second", "1000000");
        area = null;
        rt.gc();
        
        area = "Power";
        addRecord(area);
        addUnitPair(area, "megawatt", "1");
        addUnitPair(area, "kilowatt", "1000");
        addUnitPair(area, "watt", "1000000");
        addUnitPair(area, "kilocalories per second", "238.8");
        addUnitPair(area, "calories per second", "238800");
        addUnitPair(area, "horsepower", "1341");
        addUnitPair(area, "horsepower metric mhp", "1360");
        addUnitPair(area, "joule per second", "1000000");
        area = null;
        rt.gc();
        
        area = "Circular";
        addRecord(area);
        addUnitPair(area, "circumference", "1");
        addUnitPair(area, "radian", "6.283");
        addUnitPair(area, "degree", "360");
        addUnitPair(area, "grade", "400");
        addUnitPair(area, "nautical rhumb", "32");
        area = null;
        rt.gc();
    }
}
