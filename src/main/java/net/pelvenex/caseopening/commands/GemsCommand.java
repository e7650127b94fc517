/*
 * Lets players view their own gem balance and lets admins set, add or remove gems for any player
 * who has joined before. With no arguments execute shows the sender's balance under the player
 * permission; any arguments need the admin permission and exactly three of them: action, player
 * name, amount. Each change loads the target's data from storage asynchronously, edits it and
 * saves it, and the confirmation is sent only after the save future completes. Amounts are
 * validated with ValueChecker before Integer.parseInt, and the add and remove paths also refuse
 * totals past the int maximum or below zero.
 */
package net.pelvenex.caseopening.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.storage.Storage;
import net.pelvenex.caseopening.utils.ValueChecker;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class GemsCommand extends Command {

    /**
     * Storage is fetched once when the command is built, so the plugin instance must already hold
     * its storage at that point.
     */
    private final Storage storage = CaseOpeningPlugin.getInstance().getStorage();

    private final String ADMIN_PERMISSION;
    private final String PLAYER_PERMISSION;

    public GemsCommand() {

        super(SettingsConfigValues.COMMAND_GEMS_NAMES.get(0));

        // Copying keeps the settings list intact while the first name, used as the command name,
        // is dropped from the aliases.
        List<String> aliases = new ArrayList<>(SettingsConfigValues.COMMAND_GEMS_NAMES);

        aliases.remove(0);

        this.setAliases(aliases);

        this.setDescription(SettingsConfigValues.COMMAND_GEMS_DESCRIPTION);
        this.setUsage(SettingsConfigValues.COMMAND_GEMS_USAGE);

        ADMIN_PERMISSION = SettingsConfigValues.COMMAND_GEMS_ADMIN_PERMISSION;
        PLAYER_PERMISSION = SettingsConfigValues.COMMAND_GEMS_PLAYER_PERMISSION;

    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String @NotNull [] args) {

        Component prefix = MessagesUtil.getComponent("prefix");

        // The no-argument case is checked before the admin permission so ordinary players can
        // still see their own balance; they are checked against the player permission inside
        // handleSeeOwnGems.
        if (args.length == 0) {

            handleSeeOwnGems(sender, prefix);

            return true;

        }

        if (!sender.hasPermission(ADMIN_PERMISSION)) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("no-permission", "{perm}", ADMIN_PERMISSION)));

            return true;

        }

        // Any count other than three, such as "/gems add Steve", gets the usage message before the
        // action word is even looked at.
        if (args.length != 3) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", this.getUsage())));

            return true;

        }

        switch (args[0].toLowerCase()) {

            case "set":

                handleSetGems(sender, args, prefix);

                break;

            case "add":

                handleAddGems(sender, args, prefix);

                break;

            case "remove":

                handleRemoveGems(sender, args, prefix);

                break;

            default:

                sender.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", this.getUsage())));

                break;

        }

        return true;

    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String @NotNull [] args) {

        if (!sender.hasPermission(ADMIN_PERMISSION)) return List.of();

        if (args.length == 1) {

            return Stream.of("set", "add", "remove")
                    .filter(option -> option.startsWith(args[0].toLowerCase()))
                    .toList();

        }
        else if (args.length == 2) {

            // Suggests only online players' names, although the handlers accept any player who has
            // played before.
            return Bukkit.getOnlinePlayers().stream()
                    .map(OfflinePlayer::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();

        }
        else if (args.length == 3) return List.of("AMOUNT");

        return List.of();

    }

    private void handleSeeOwnGems(CommandSender sender, Component prefix) {

        if (sender instanceof Player player) {

            if (!player.hasPermission(PLAYER_PERMISSION)) {

                player.sendMessage(prefix.append(MessagesUtil.getComponent("no-permission", "{perm}", PLAYER_PERMISSION)));

                return;

            }

            // The balance message is sent from the load callback, which may run after execute has
            // returned.
            storage.loadPlayerData(player.getUniqueId()).thenAccept(playerData -> {

                int gems = playerData.getGems();

                player.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.see-gems",
                        "{amount}", TextFormatUtil.getFormattedGems(gems),
                        "{currency}", TextFormatUtil.getGemsUnit(gems))));

            });

        } else sender.sendMessage(prefix.append(MessagesUtil.getComponent("no-player")));

    }

    private void handleSetGems(CommandSender sender, String[] args, Component prefix) {

        // Set passes false to the validity check while add and remove pass true; the parseInt
        // below relies on the check having accepted the string.
        if (!ValueChecker.isValidInt(args[2], false)) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.set-gems.invalid-amount", "{input}", args[2])));

            return;

        }

        int amount = Integer.parseInt(args[2]);

        // Bukkit returns an OfflinePlayer for any name, so hasPlayedBefore and isOnline are what
        // reject a name that never joined, before any storage load.
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(args[1]);

        if (!targetPlayer.hasPlayedBefore() && !targetPlayer.isOnline()) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.set-gems.player-never-online", "{player}", args[1])));

            return;

        }

        storage.loadPlayerData(targetPlayer.getUniqueId()).thenAccept(playerData -> {

            // Set overwrites the stored balance whatever it was before.
            playerData.setGems(amount);

            storage.savePlayerData(playerData).thenAccept(v -> sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.set-gems.success", "{player}", targetPlayer.getName(),
                    "{amount}", TextFormatUtil.getFormattedGems(amount), "{currency}", TextFormatUtil.getGemsUnit(amount)))));

        });

    }

    private void handleAddGems(CommandSender sender, String[] args, Component prefix) {

        if (!ValueChecker.isValidInt(args[2], true)) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.add-gems.invalid-amount", "{input}", args[2])));

            return;

        }

        int amount = Integer.parseInt(args[2]);

        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(args[1]);

        if (!targetPlayer.hasPlayedBefore() && !targetPlayer.isOnline()) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.add-gems.player-never-online", "{player}", args[1])));

            return;

        }

        storage.loadPlayerData(targetPlayer.getUniqueId()).thenAccept(playerData -> {

            // The sum is computed before mutating so the same value can be checked and later
            // shown; 100 + 50 gives 150, while 2147483600 + 100 wraps to a negative number and is
            // refused.
            int newAmount = playerData.getGems() + amount;

            // A negative sum means the int addition overflowed past the maximum
            if (newAmount < 0) {

                sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.add-gems.would-reach-over-maximum", "{player}", targetPlayer.getName())));

                return;

            }

            // Data changes only after the check passes, so a refused add saves nothing and leaves
            // the stored balance as it was.
            playerData.addGems(amount);

            storage.savePlayerData(playerData).thenAccept(v -> sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.add-gems.success",
                    "{added_amount}", TextFormatUtil.getFormattedGems(amount), "{added_currency}", TextFormatUtil.getGemsUnit(amount),
                    "{player}", targetPlayer.getName(), "{amount}", TextFormatUtil.getFormattedGems(newAmount), "{currency}", TextFormatUtil.getGemsUnit(newAmount)))));

        });

    }

    private void handleRemoveGems(CommandSender sender, String[] args, Component prefix) {

        if (!ValueChecker.isValidInt(args[2], true)) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.remove-gems.invalid-amount", "{input}", args[2])));

            return;

        }

        // Here the target is looked up before parsing; the order does not change the outcome
        // because the string was already validated.
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(args[1]);

        if (!targetPlayer.hasPlayedBefore() && !targetPlayer.isOnline()) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.remove-gems.player-never-online", "{player}", args[1])));

            return;

        }

        int amount = Integer.parseInt(args[2]);

        storage.loadPlayerData(targetPlayer.getUniqueId()).thenAccept(playerData -> {

            // A balance of 30 minus 50 gives -20, so the would-drop-into-negative message is sent
            // and nothing is saved; removing exactly 30 leaves 0, which is allowed.
            int newAmount = playerData.getGems() - amount;

            if (newAmount >= 0) {

                playerData.removeGems(amount);

                // The success message reports both the removed amount and the new balance computed
                // before the save.
                storage.savePlayerData(playerData).thenAccept(v -> sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.remove-gems.success",
                        "{removed_amount}", TextFormatUtil.getFormattedGems(amount), "{removed_currency}", TextFormatUtil.getGemsUnit(amount),
                        "{player}", targetPlayer.getName(), "{amount}", TextFormatUtil.getFormattedGems(newAmount), "{currency}", TextFormatUtil.getGemsUnit(newAmount)))));

            }
            else sender.sendMessage(prefix.append(MessagesUtil.getComponent("gems-command.remove-gems.would-drop-into-negative", "{player}", targetPlayer.getName())));

        });

    }

}
