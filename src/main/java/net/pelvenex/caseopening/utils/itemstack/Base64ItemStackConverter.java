/*
 * Converts item stacks to and from Base64 text of their serialized bytes; a null stack encodes to
 * an empty string, and a null or empty string decodes to null.
 */
package net.pelvenex.caseopening.utils.itemstack;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

public class Base64ItemStackConverter {

    public static String encode(ItemStack itemStack) {
        if (itemStack == null) {
            return "";
        }
        return Base64.getEncoder().encodeToString(itemStack.serializeAsBytes());
    }

    public static ItemStack decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(base64));
    }
}
