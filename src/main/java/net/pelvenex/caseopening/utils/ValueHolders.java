/*
 * Groups two values of any types into a single record.
 */
package net.pelvenex.caseopening.utils;

public class ValueHolders {

    public record Pair<A, B>(A first, B second) {
    }

}
