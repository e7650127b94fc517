package net.pelvenex.caseapi.models;

/**
 * Represents the units of a permission duration. The names are stored as they are and read back
 * with valueOf, so renaming a constant breaks stored rewards.
 */
public enum DurationUnit {
    SECONDS,
    MINUTES,
    HOURS,
    DAYS,
    WEEKS,
    MONTHS,
    YEARS,

    /**
     * The permission never expires
     */
    INFINITE
}
