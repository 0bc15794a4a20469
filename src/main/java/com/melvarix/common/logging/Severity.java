package com.melvarix.common.logging;

/**
 * Values rise with verbosity, from NONE at 0 to DEBUG at 6. The identifier is the letter printed
 * by Entry.writeToStream.
 */
public enum Severity {
    NONE(0, 'N'),
    FATAL(1, 'F'),
    ERROR(2, 'E'),
    WARNING(3, 'W'),
    INFO(4, 'I'),
    VERBOSE(5, 'V'),
    DEBUG(6, 'D');

    private final int value;
    private final char identifier;

    private Severity(int value, char identifier) {
        this.value = value;
        this.identifier = identifier;
    }

    /**
     * s must not be null. Parsing tries the name first, then a number, then a one-letter
     * identifier, and anything unmatched gives NONE.
     */
    public static Severity parseFromString(String s) {
        // Try with the name
        String sUpper = s.trim().toUpperCase();

        try {
            return Severity.valueOf(sUpper.trim());
        } catch (IllegalArgumentException e) {
            // Try as a number
        }

        try {
            // An exact value match wins. Numbers above 6 clamp to DEBUG and negative ones give
            // NONE, so "9" gives DEBUG and "-1" gives NONE.
            int value = Integer.parseInt(sUpper);

            for (Severity severity : Severity.values()) {
                if (value == severity.getValue()) {
                    return severity;
                }
            }

            // If it's higher than the greatest we have, return the greatest
            if (value > Severity.DEBUG.getValue()) {
                return DEBUG;
            }

            // Anything below the known values maps to NONE
            return NONE;
        } catch (NumberFormatException e) {
            // Not an int, continue
        }

        // Try as an identifier
        if (sUpper.length() == 1) {
            // Input is already uppercased, so "w" matches WARNING.
            for (Severity severity : Severity.values()) {
                if (sUpper.charAt(0) == severity.getIdentifier()) {
                    return severity;
                }
            }
        }

        return NONE;
    }

    public char getIdentifier() {
        return identifier;
    }

    public int getValue() {
        return value;
    }
}
