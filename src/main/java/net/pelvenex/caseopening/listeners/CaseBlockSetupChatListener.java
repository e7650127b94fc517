/*
 * A case block setup session stored in setupSessions for a player is completed by that player's
 * next chat message, which names the case the block will use. The session is removed before
 * anything else, so it answers exactly one message and later messages chat normally. The block's
 * location and the hologram and particle settings come from the session, and the chat text
 * supplies only the case.
 */
package net.pelvenex.caseopening.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelvenex.caseopening.cases.CaseBlock;
import net.pelvenex.caseopening.manager.CaseBlocksManager;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class CaseBlockSetupChatListener implements Listener {

    // Pending case block setups, keyed by the player who is expected to answer in chat
    public static final Map<Player, CaseBlockSetupSession> setupSessions = new ConcurrentHashMap<>();

    @EventHandler
    public void onPlayerChatMessage(AsyncChatEvent asyncChatEvent) {
        Player player = asyncChatEvent.getPlayer();

        // If there's no current setup session for the player, return
        CaseBlockSetupSession setupSession = setupSessions.remove(player);
        if (setupSession == null) {
            return;
        }

        // Cancelling keeps the answer out of public chat, since it is an input to the setup and
        // not a message to other players.
        asyncChatEvent.setCancelled(true);
        String chatContent = ((TextComponent) asyncChatEvent.message()).content().trim();

        // The word "all" in any casing gives a null case: "ALL" gives null, while " gold "
        // (trimmed on the line above) gives "gold".
        String usedCase = (!chatContent.equalsIgnoreCase("all")) ? chatContent : null;
        CaseBlocksManager.addCaseBlock(new CaseBlock(setupSession.block.getLocation(),
                usedCase,
                false,
                null,
                setupSession.withHologram(),
                setupSession.hologramContent(),
                setupSession.withParticles(),
                setupSession.particles()));

        // This is sent as soon as addCaseBlock returns, and that method only starts the save: the
        // cache entry and the hologram appear later, on the main thread.
        player.sendMessage(MessagesUtil.getComponent("prefix").append(MessagesUtil.getComponent("case-command.add-block.success")));
    }

    public record CaseBlockSetupSession(Block block,
                                        boolean withHologram,
                                        List<String> hologramContent,
                                        boolean withParticles,
                                        Particle particles) {
    }
}
