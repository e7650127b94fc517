package net.pelvenex.caseopening.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.commands.CaseCommand;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * Completes a pending case creation: the player's next chat message is read as the case
 * permission.
 */
public class CaseSetupChatListener implements Listener {

    private final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();

    // Pending case setups, keyed by the player who is expected to answer in chat
    public static final Map<Player, CaseSetupSession> setupSessions = new ConcurrentHashMap<>();

    @EventHandler
    public void onPlayerChatMessage(AsyncChatEvent asyncChatEvent) {
        Player player = asyncChatEvent.getPlayer();

        // If there's no current setup session for the player, return
        CaseSetupSession setupSession = setupSessions.remove(player);
        if (setupSession == null) {
            return;
        }

        // Cancelled so the permission text is not broadcast to other players.
        asyncChatEvent.setCancelled(true);

        // Get data from CaseSetupSession and chat message
        String permission = ((TextComponent) asyncChatEvent.message()).content().trim();

        String caseId = setupSession.caseId();
        String displayName = setupSession.displayName();
        ItemStack itemStack = setupSession.itemStack();
        int price = setupSession.price();

        // If the player entered none, meaning he does not want a permission, set permission to null
        permission = (!permission.equalsIgnoreCase("none")) ? permission : null;

        Component prefix = MessagesUtil.getComponent("prefix");
        // Rejects 255 characters or more. The session was already removed above, so the player
        // must start the whole setup again.
        if (permission != null && permission.length() >= 255) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.create.permission-too-long")));
            return;
        }

        // Add the newly created crate into the database asynchronously
        plugin.getStorage().saveCase(new CaseImpl(caseId,
                MiniMessage.miniMessage().serialize(CaseOpeningPlugin.getInstance().getLegacyComponentSerializer().deserialize(displayName)), // Serialize the adventure component from the command argument
                itemStack,
                price,
                setupSession.withGlowing(),
                permission,
                new ArrayList<>())).thenAccept(unused -> {

            // Runs on whichever thread completes the save, since thenAccept is given no executor.
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.create.success",
                    "{case_id}", caseId, "{price}", String.valueOf(price), "{display_name}", displayName)));

            // Reload cases ids so it can be properly autocompleted in the command
            plugin.getStorage().loadAllCaseIds().thenAccept(caseIds -> CaseCommand.caseIds = caseIds);
        });
    }

    /**
     * Values gathered by the create command before the player is asked for the permission.
     */
    public record CaseSetupSession(String caseId, String displayName, ItemStack itemStack, boolean withGlowing, int price) {}
}
