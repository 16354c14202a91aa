/*
 * Checks, without a phone, how SMSHandling counts text length, how many parts a length needs, and
 * how text splits into parts with headers such as "1/2 ". It also checks which numbers
 * Phonebook.validNumber accepts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on that need no phone: SMS lengths and parts, and valid numbers. */
public class RulesTest {

    static String repeat(String s, int n) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    @Test
    public void escapedCharactersCountTwice() {
        // '~' counts twice, so "a~b" is 4.
        assertEquals(4, SMSHandling.getRTL("a~b"));
        // The euro sign, '\' and '~' count 2 each and 'x' counts 1, giving 7.
        assertEquals(7, SMSHandling.getRTL("\u20ac\\~x"));
        // One part holds 160. Once text needs more than one part, each part holds 156, since the
        // header takes 4, so 312 fits in two and 313 needs three.
        assertEquals(1, SMSHandling.getCount(160));
        assertEquals(2, SMSHandling.getCount(161));
        assertEquals(2, SMSHandling.getCount(312));
        assertEquals(3, SMSHandling.getCount(313));
        String euros = repeat("\u20ac", 80);
        assertArrayEquals(new String[] {euros}, SMSHandling.getSingleSMS(euros));
        // 100 euros count 200, so the text needs two parts: 78 euros (156) in the first and 22 in
        // the second.
        assertArrayEquals(new String[] {"1/2 " + repeat("\u20ac", 78), "2/2 " + repeat("\u20ac", 22)},
                SMSHandling.getSingleSMS(repeat("\u20ac", 100)));
    }

    @Test
    public void longTextSplitsAtWordBordersIntoHeadedParts() {
        String text = repeat("word ", 60);
        String[] parts = SMSHandling.getSingleSMS(text);
        assertEquals(2, parts.length);
        // The first part takes 30 words plus one more, 154 characters, and the space at the cut is
        // dropped; the remaining 29 words go to the second part.
        assertEquals("1/2 " + repeat("word ", 30) + "word", parts[0]);
        assertEquals("2/2 " + repeat("word ", 29), parts[1]);
        String x = repeat("x", 312);
        // With no space to split at, the cut comes at exactly 156 characters.
        assertArrayEquals(new String[] {"1/2 " + x.substring(156), "2/2 " + x.substring(156)},
                SMSHandling.getSingleSMS(x));
    }

    @Test
    public void numbersHoldOnlyDigitsAndPlus() {
        // '+' is accepted anywhere, while an empty number, a space, '*' and '#' are refused.
        assertTrue(Phonebook.validNumber("+49170+1"));
        assertFalse(Phonebook.validNumber(""));
        assertFalse(Phonebook.validNumber("0170 1"));
        assertFalse(Phonebook.validNumber("*100#"));
    }
}
