package net.pelvenex.caseapi.models;

/**
 * Exposes only getters, so callers get read-only access; the price is a whole number of gems.
 */
public interface Case {

    /**
     * Returns the case ID
     */
    String getCaseId();

    /**
     * Gets the display name
     */
    String getDisplayName();

    /**
     * Returns the base64 of the item being used
     */
    String getItemStackBase64();

    /**
     * Returns the price in gems
     */
    int getPrice();

    /**
     * Whether the item has a glowing effect or not
     */
    boolean isWithGlowing();

    /**
     * Returns the permission
     */
    String getPermission();

}
