/*
 * Converts an amount in a DurationUnit into a java.time Duration.
 */
package net.pelvenex.caseapi.utils;

import java.time.Duration;

import net.pelvenex.caseapi.models.DurationUnit;

public class DurationUtil {

    /**
     * Translates a given amount and duration unit into the corresponding {@link Duration}.
     */
    public static Duration getDuration(long amount, DurationUnit unit) {
        // A null unit gives a zero duration instead of an exception.
        if (unit == null) {
            return Duration.ZERO;
        }

        return switch (unit) {
            case SECONDS -> Duration.ofSeconds(amount);
            case MINUTES -> Duration.ofMinutes(amount);
            case HOURS -> Duration.ofHours(amount);
            case DAYS -> Duration.ofDays(amount);
            // Weeks, months and years are fixed day counts with no calendar logic: 2 MONTHS gives
            // 60 days and 1 YEARS gives 365 days.
            case WEEKS -> Duration.ofDays(amount * 7L);
            case MONTHS -> Duration.ofDays(amount * 30L);
            case YEARS -> Duration.ofDays(amount * 365L);
            default -> Duration.ZERO;
        };
    }

}
