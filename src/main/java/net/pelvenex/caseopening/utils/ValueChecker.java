package net.pelvenex.caseopening.utils;

public class ValueChecker {

    /**
     * Checks if string is a non-negative integer
     *
     * @param withZeroCheck If true, it also returns false, if the integer is 0
     * @return Returns true, if the integer is valid
     */
    public static boolean isValidInt(String s, boolean withZeroCheck) {
        // Null or non-numeric text fails parsing and returns false. A leading "+" is accepted.
        try {
            int i = Integer.parseInt(s);
            return withZeroCheck ? i > 0 : i >= 0;
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    /**
     * Checks if string is a non-negative double
     *
     * @param withZeroCheck If true, it also returns false, if the double is 0
     * @return Returns true, if the double is valid
     */
    public static boolean isValidDouble(String s, boolean withZeroCheck) {
        try {
            // "NaN" parses but fails both comparisons, so it is rejected.
            double d = Double.parseDouble(s);
            return withZeroCheck ? d > 0 : d >= 0;
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    /**
     * Checks if string is a boolean
     *
     * @return Returns true if the boolean is invalid
     */
    public static boolean isInvalidBoolean(String s) {
        // Case-insensitive: "TRUE" is valid, while "yes" or "1" is invalid.
        return !s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false");
    }

}
