/*
 * Turns text such as "30min" or "2d" into an amount and a DurationUnit, and returns null for
 * anything it cannot read.
 */
package net.pelvenex.caseopening.utils;

import net.pelvenex.caseapi.models.DurationUnit;

public class DurationParser {

    public static ParsedDuration parse(String input) {
        if (input == null || input.isEmpty())
            return null;

        // "infinite", "0" and "-1" all mean no limit and give INFINITE with an amount of 0.
        if (input.equalsIgnoreCase("infinite") || input.equalsIgnoreCase("0") || input.equalsIgnoreCase("-1"))
            return new ParsedDuration(0, DurationUnit.INFINITE);

        input = input.toLowerCase();

        // Digits and other characters are separated wherever they occur. "1h30min" yields 130 and
        // "hmin", which matches no unit, so the result is null. "5 d" keeps the space in " d" and
        // also gives null.
        String numberPart = input.replaceAll("[^0-9]", "");
        String unitPart = input.replaceAll("[0-9]", "");

        if (numberPart.isEmpty() || unitPart.isEmpty())
            return null;

        long amount;
        try {
            // A run of digits too long for a long throws here and gives null.
            amount = Long.parseLong(numberPart);
        } catch (NumberFormatException e) {
            return null;
        }

        DurationUnit unit = switch (unitPart) {
            case "s", "second", "seconds" -> DurationUnit.SECONDS;
            case "min", "minute", "minutes" -> DurationUnit.MINUTES;
            case "h", "hour", "hours" -> DurationUnit.HOURS;
            case "d", "day", "days" -> DurationUnit.DAYS;
            case "w", "week", "weeks" -> DurationUnit.WEEKS;
            case "mon", "month", "months" -> DurationUnit.MONTHS;
            case "y", "year", "years" -> DurationUnit.YEARS;
            default -> null;
        };

        if (unit == null)
            return null;

        return new ParsedDuration(amount, unit);
    }

    public record ParsedDuration(long amount, DurationUnit unit) {
    }

}
