// Stand-in for Floodgate's FloodgatePlayer: an online Bedrock player.
package org.geysermc.floodgate.api.player;

import org.geysermc.cumulus.form.Form;

public interface FloodgatePlayer {

    boolean sendForm(Form form);
}
