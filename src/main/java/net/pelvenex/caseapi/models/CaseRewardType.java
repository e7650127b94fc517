package net.pelvenex.caseapi.models;

/**
 * Represents the types of rewards available
 */
public enum CaseRewardType {
    /**
     * The player receives the item
     */
    ITEM,

    /**
     * The player receives gems
     */
    GEMS,

    /**
     * The player receives money via Vault
     */
    MONEY,

    /**
     * A command is executed as console
     */
    COMMAND,

    /**
     * The player receives a temporary or permanent permission
     */
    PERMISSION;

    /**
     * Upper-cases the input, so "money" matches MONEY. Unknown names return null instead of
     * throwing, but a null argument still throws NullPointerException.
     */
    public static CaseRewardType fromString(String string) {
        try {
            return valueOf(string.toUpperCase());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

}
