/**
 * This class is used for seeking for valid names and numbers and for parsing numbers.
 *
 */
public class Parser {
    /**
     * Separators that no name or multiplier may contain, since they delimit fields in the stored
     * area string.
     */
    private char ap;
    private char np;
    private char mp;
    
    /**
     * Creates a new instance of Parser class.
     *
     * @param areaSeparator char value set as the areas separator.
     * @param nameSeparator char value set as the names separator.
     * @param multiplierSeparator char value set as the multipliers separator.
     */
    public Parser(char areaSeparator, char nameSeparator, char multiplierSeparator) {
        this.ap = areaSeparator;
        this.np = nameSeparator;
        this.mp = multiplierSeparator;
    }
    
    /**
     * Determines whether the String is allowed to be used as a unit or area name.
     * String is not allowed to contain any of the separator characters.
     *
     * @param name The name to be examined.
     * @return true if allowed or false if not allowed.
     */
    public boolean isValidName (String name) {
        // An empty name passes; callers test its length separately.
        for (int i=0; i < name.length(); i++) {
            if ((name.charAt(i) == this.ap) | (name.charAt(i) == this.np) | (name.charAt(i) == this.mp)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Determines if the String is allowed to be used as a multiplier value.
     * String is not allowed to contain any of the separator characters or any letters.
     * Only one dot is allowed.
     *
     * @param value The value of the multiplier or unknown char sequence.
     * @return true for OK values false for all others.
     */
    public boolean isValidNumber (String value) {
        boolean dot = false;
        // Each character is parsed alone, so digits pass and signs, letters and separators fail.
        // The first dot is allowed and a second returns false. "12.5" passes, "1.2.5" fails, and
        // an empty string returns true.
        for (int i=0; i < value.length(); i++) {
            try {
                Long.parseLong(value.substring(i ,i+1));
            } catch (Exception e) {
                if (value.charAt(i) == '.' && dot == false) {
                    dot = true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Parses a String to be converted.
     *
     * @param value String to be converted to a multiplier.
     * @return The value of the multiplier or null.
     */
    public static Float parse(String value) {
        // Returns null for a second dot or for digits Integer.parseInt rejects, such as an empty
        // string or a value above 2147483647.
        Float result = new Float();
        int dot = -1;
        int length = value.length();
        boolean ok = true;
        
        for (int i=0; i < length; i++) {
            if ((value.charAt(i) == '.' || value.charAt(i) == '.') && dot == -1) {
                dot = i;
            } else if ((value.charAt(i) == '.' || value.charAt(i) == '.') && dot != -1) {
                ok = false;
            }
        }
        if (ok) {
            try {
                if (dot != -1) {
                    // decimals counts the digits after the dot. For "35.27", digits is "3527" and decimals
                    // is 2, giving Float(3527, -2). "5." gives Float(5, 0).
                    int decimals = value.substring(dot+1, length).length();
                    String digits = value.substring(0, dot) + value.substring(dot+1,length);
                    result = new Float(Integer.parseInt(digits), -decimals);
                } else {
                    result = new Float(Integer.parseInt(value));
                }
            } catch (Exception e) {
                return null;
            }
            return result;
        }
        return null;
    }
}
