/**
 * This class is used to create records in 
 * a measureArea which contains measure units and multiplier.
 *
 */
public class Record {
    private String areaName;
    private UnitPair[] units;
    /**
     * These separators are used only by toString and must match those the store parses with.
     */
    private char AP;
    private char NP;
    private char MP;
    
    /**
     * Creates a new instance of Record.
     *
     * @param name The name of the measure area.
     * @param areaSeparator The character used as the areas separator.
     * @param nameSeparator The character used as the names separator
     * @param multiplierSeparator The character used as the multipliers separator.
     */
    public Record (String name, char areaSeparator, char nameSeparator, char multiplierSeparator) {
        this.areaName = name;
        this.AP = areaSeparator;
        this.NP = nameSeparator;
        this.MP = multiplierSeparator;
    }
    
    /**
     * This method adds new measure units for this record.
     *
     * @param name The name of the measure unit in this record to be added.
     * @param multiplier The multiplier of the measure unit in this record to be added.
     * @return true if measure unit was added. If this unit already exists, this method returns false.
     */
    public boolean addUnitPair(String name, String multiplier) {
        // The first pair is added without any duplicate check.
        if (units == null) {
            units = new UnitPair[1];
            units[0] = new UnitPair(name, multiplier);
            return true;
        } else {
            // The array grows by one on every add, so units keep their insertion order.
            UnitPair[] uList = new UnitPair[units.length+1];
            for (int i=0; i<units.length; i++) {
                // A pair is refused when either new value equals either the name or the multiplier
                // of an existing pair, ignoring case. So after ("a","1000"), adding ("b","1000")
                // returns false as well.
                if (units[i].equals(name, multiplier)) {
                    // name of the unit or signature must be unique within a record
                    return false;
                } else {
                    uList[i] = units[i];
                }
            }
            uList[uList.length-1] = new UnitPair(name, multiplier);
            units = uList;
            return true;
        }
    }
    
    /**
     * This method removes a measure unit and its multiplier pair from this record.
     *
     * @param name The name of the measure unit in this record to be removed.
     */
    public void removeUnitPair(String name) {
        if (units != null) {
            int m = 0;
            // Pairs matching by name or by multiplier are left out and the array is cut to the m
            // kept, so a name not in the record changes nothing. Removing the only pair leaves an
            // empty array, not null.
            UnitPair[] uList = new UnitPair[units.length];
            for (int i=0; i<units.length; i++) {
                if (!units[i].equals(name)) {
                    uList[m]=units[i];
                    m++;
                }
            }
            units = new UnitPair[m];
            System.arraycopy(uList, 0, units, 0, m);
        }
    }
    
    /**
     * To retrieve the name of the measure area.
     *
     * @return the name of this record.
     */
    public String getName() {
        return areaName;
    }
    
    /**
     * To rename a measure area.
     *
     * @param name The new name of this record.
     */
    public void rename(String name) {
        this.areaName = name;
    }
    
    /**
     * To retrieve the list of measure unit names in an array.
     *
     * @return the measureUnitNames in an array.
     */
    public String[] getUnitNames() {
        if (units != null) {
            String[] list = new String[units.length];
            for (int i=0; i<units.length; i++) {
                list[i] = units[i].getName();
            }
            return list;
        } else {
            return null;
        }
    }
    
    /**
     * To retrieve the measure units of this record as well as its multiplier value
     * in the form of a string array.
     *
     * @return The name and its multiplier value as a String array.
     */
    public String[] getIntegrityList() {
        if (units != null) {
            String[] list = new String[units.length];
            for (int i=0; i<units.length; i++) {
                list[i] = units[i].getName() + " with multiplier " + units[i].getMultiplier() + ".";
            }
            return list;
        } else {
            return null;
        }
    }
    
    /**
     * To retrieve this measure area record as a long string.
     *
     * @return The String containing the measure area and all measure units and multipliers.
     */
    public String toString() {
        // Format: name, AP, then name NP multiplier MP for each unit. With the default separators
        // that is "Weight@kilogram%1$tonne%0.001$". AP follows the name even with no units,
        // because parseToRecord looks for it.
        String result = areaName + this.AP;
        if (units != null) {
            for (int i=0; i<units.length; i++) {
                result += units[i].toString();
            }
            return result;
        } else {
            return result;
        }
    }
    
    /**
     * To check if the measure area name is the same as the name of a record.
     *
     * @param name The name of the measure area in this record.
     * @return true if names are equal or false if not
     */
    public boolean equals (String name) {
        // Area names compare ignoring case. This overload takes a String and does not replace
        // Object.equals.
        if (areaName.toLowerCase().equals(name.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * To retrieve the base unit of this area.
     * The base unit will have multiplier of value 1, e.g. kilograms in the weight area.
     *
     * @return The name of the base unit.
     */
    public String getBaseUnit() {
        if (units != null) {
            for (int i=0; i<units.length; i++) {
                // Only the exact string "1" marks the base unit, so "1.0" does not. The first such
                // unit is returned.
                if (units[i].getMultiplier().equals("1")) {
                    return units[i].getName();
                }
            }
        } else {
            return null;
        }
        return null;
    }
    
    /**
     * To retrieve the multiplier value of measure unit.
     *
     * @param name The name of the measure unit that is needed.
     * @return The String presentation of the measure unit.
     */
    public String getUnitMultiplier(String name) {
        if (units != null) {
            for (int i=0; i<units.length; i++) {
                // Unit names match case-sensitively here, unlike UnitPair.equals.
                if (units[i].getName().equals(name)) {
                    return units[i].getMultiplier();
                }
            }
        } else {
            return null;
        }
        return null;
    }
    
    /**
     * This class is used to create measure unit and its multiplier pairs.
     * Because the name of the measure unit is used as unique factor and as the primary key,
     * it should not be renamed.
     */
    public class UnitPair {
        
        private String name;
        private String multiplier;
        
        /**
         * Creates a new instance of UnitPair.
         *
         * @param name The name of the measure unit.
         * @param multiplier The multiplier of the measure unit.
         */
        public UnitPair(String name, String multiplier) {
            this.name = name;
            this.multiplier = multiplier;
        }
        
        /**
         * To retrieve the name of the measure unit.
         *
         * @return The name of this measure unit.
         */
        public String getName(){
            return this.name;
        }
        
        /**
         * To retrieve the multiplier value of this measure unit.
         *
         * @return The multiplier value of this measure unit as a String.
         */
        public String getMultiplier(){
            return this.multiplier;
        }
        
        /**
         * To rename the measure units name and its multiplier.
         *
         * @param name The new name of this measure unit.
         * @param multiplier The new multiplier of this measure unit.
         */
        public void rename(String name, String multiplier) {
            this.name = name;
            this.multiplier = multiplier;
        }
        
        /**
         * Creates the String presentation of this UnitPair.
         *
         * @return The String containing names and values of the UnitPair.
         */
        public String toString() {
            // Reads NP and MP of the enclosing Record, which is why UnitPair is an inner, not
            // static, class.
            return name + NP + multiplier + MP;
        }
        
        /**
         * To check if the name or its multiplier is same as in existing UnitPair
         * in this measure area.
         *
         * @param name The name of the measure unit in this record.
         * @param multiplier the multiplier in the measure unit in this record.
         * @return true if values are equal or false if not
         */
        public boolean equals(String name, String multiplier) {
            // Each call checks against both name and multiplier, so a clash in any field counts as
            // a duplicate.
            if ( this.equals(name) | this.equals(multiplier) ) {
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * To check if either the name or the multiplier is same as in existing UnitPair
         * in this measure area.
         *
         * @param value The String to be checked.
         * @return true if names are equal or false if not
         */
        public boolean equals(String value) {
            // Matches when value equals the multiplier or the name, ignoring case. removeUnitPair
            // uses this, so a multiplier string can also match.
            if ( this.multiplier.toLowerCase().equals(value.toLowerCase()) | this.name.toLowerCase().equals(value.toLowerCase()) ) {
                return true;
            } else {
                return false;
            }
        }
    }
}
