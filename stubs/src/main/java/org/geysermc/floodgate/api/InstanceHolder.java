// Stand-in for Floodgate's InstanceHolder: holds the FloodgateApi of the enabled floodgate plugin.
package org.geysermc.floodgate.api;

public final class InstanceHolder {

    private static volatile FloodgateApi api;

    private InstanceHolder() {
    }

    public static FloodgateApi getApi() {
        return api;
    }

    public static void set(final FloodgateApi floodgateApi) {
        api = floodgateApi;
    }
}
