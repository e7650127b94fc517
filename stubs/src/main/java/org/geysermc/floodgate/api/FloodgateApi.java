// Stand-in for Floodgate's FloodgateApi: tells Bedrock players apart and sends them forms.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public interface FloodgateApi {

    static FloodgateApi getInstance() {
        return InstanceHolder.getApi();
    }

    boolean isFloodgatePlayer(UUID uuid);

    /** Null unless the player is an online Bedrock player. */
    FloodgatePlayer getPlayer(UUID uuid);

    boolean sendForm(UUID uuid, Form form);
}
