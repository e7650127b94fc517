// Stand-in for Cumulus' FormImage: a button image given by a resource pack path or a URL.
package org.geysermc.cumulus.util;

public record FormImage(Type type, String data) {

    public static FormImage of(final Type type, final String data) {
        return new FormImage(type, data);
    }

    public enum Type {
        PATH,
        URL
    }
}
