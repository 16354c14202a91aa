/**
 * The project's own number class.
 * The phone's VM has no floating point, so a value is a decimal mantissa and exponent in longs:
 * Float(3527, -2) is 35.27. Only the members Parser and EndUnitMenu call.
 */
public class Float {
    private long m;
    private long e;

    /**
     * Creates a new Float of value 0.
     */
    public Float() {
        this(0, 0);
    }

    /**
     * Creates a new Float of a whole number.
     *
     * @param value The whole number.
     */
    public Float(long value) {
        this(value, 0);
    }

    /**
     * Creates a new Float of value mantissa * 10^exponent.
     *
     * @param mantissa The decimal digits of the value.
     * @param exponent The power of ten the digits are multiplied with.
     */
    public Float(long mantissa, long exponent) {
        this.m = mantissa;
        this.e = exponent;
        // trailing zeros of the mantissa go to the exponent, so the digits stay few
        while (m != 0 && m % 10 == 0) {
            m /= 10;
            e++;
        }
    }

    /**
     * Multiplies this value with another one.
     *
     * @param f The other factor.
     * @return The product as a new Float.
     */
    public Float Mul(Float f) {
        return new Float(this.m * f.m, this.e + f.e);
    }

    /**
     * Divides this value by another one.
     *
     * @param f The divisor.
     * @return The quotient as a new Float, cut off after the digits a long holds.
     */
    public Float Div(Float f) {
        long a = this.m, x = this.e - f.e;
        // the dividend takes as many digits as a long holds, which are the digits of the quotient
        while (a != 0 && Math.abs(a) <= Long.MAX_VALUE / 10) {
            a *= 10;
            x--;
        }
        return new Float(a / f.m, x);
    }

    /**
     * Gives the value in plain decimal notation, e.g. "11.025", "1550000000" or "0.0006214".
     *
     * @return The value as a String.
     */
    public String toString() {
        String digits = String.valueOf(Math.abs(m));
        String sign = (m < 0) ? "-" : "";
        if (m == 0) {
            return "0";
        } else if (e >= 0) {
            for (long i = 0; i < e; i++) {
                digits += "0";
            }
            return sign + digits;
        } else {
            while (digits.length() <= -e) {
                digits = "0" + digits;
            }
            int dot = digits.length() + (int) e;
            return sign + digits.substring(0, dot) + "." + digits.substring(dot);
        }
    }
}
