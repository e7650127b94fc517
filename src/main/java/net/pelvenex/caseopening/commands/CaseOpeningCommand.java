/*
 * Handles the plugin's admin command and dispatches one subcommand word to a plugin reload, a
 * debug upload, Base64 encoding of the held item, or a help message. The command's name, aliases,
 * description, usage and permission all come from the settings values read once in the
 * constructor. execute checks the permission before anything else, then reads only args[0]; any
 * further arguments are ignored. Every reply is the "prefix" message component with a keyed
 * message appended, placeholders filled in.
 */
package net.pelvenex.caseopening.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.utils.itemstack.Base64ItemStackConverter;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class CaseOpeningCommand extends Command {

    private final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();
    private final String PERMISSION;

    public CaseOpeningCommand() {

        // The first configured name becomes the command name, so the names list must hold at least
        // one entry or get(0) throws.
        super(SettingsConfigValues.COMMAND_CASEOPENING_NAMES.get(0));

        // The list is copied so removing the first entry leaves the settings list intact; names
        // ["caseopening","co","cases"] give the aliases ["co","cases"].
        List<String> aliases = new ArrayList<>(SettingsConfigValues.COMMAND_CASEOPENING_NAMES);

        aliases.remove(0);

        this.setAliases(aliases);

        this.setDescription(SettingsConfigValues.COMMAND_CASEOPENING_DESCRIPTION);
        this.setUsage(SettingsConfigValues.COMMAND_CASEOPENING_USAGE);

        this.PERMISSION = SettingsConfigValues.COMMAND_CASEOPENING_PERMISSION;

    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String @NotNull [] args) {

        Component prefix = MessagesUtil.getComponent("prefix");

        if (!sender.hasPermission(PERMISSION)) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("no-permission", "{perm}", PERMISSION)));

            return true;
        }

        if (args.length == 0) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", this.getUsage())));

            return true;
        }

        // Lowercasing makes "RELOAD" and "reload" reach the same branch; an unknown word falls to
        // the usage message.
        switch (args[0].toLowerCase()) {

            case "reload":

                handleReload(sender, prefix);

                break;

            case "debug":

                handleDebug(sender, prefix);

                break;

            case "base64":

                handleBase64(sender, prefix);

                break;

            case "help":

                handleHelp(sender, prefix);

                break;

            default:

                sender.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", this.getUsage())));

                break;

        }

        // Returning true in every case stops Bukkit from printing the usage itself, since wrong
        // usage is already reported by message.
        return true;

    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String @NotNull [] args) {

        // Senders without the permission get no suggestions, matching the gate in execute.
        if (!sender.hasPermission(PERMISSION)) return List.of();

        // Only the first argument is completed, by prefix: typing "re" suggests ["reload"].
        return args.length == 1 ?

                Stream.of("reload", "debug", "base64", "help")
                        .filter(option -> option.startsWith(args[0].toLowerCase()))
                        .toList() :

                List.of();

    }

    private void handleReload(CommandSender sender, Component prefix) {

        plugin.reloadPlugin();

        sender.sendMessage(prefix.append(MessagesUtil.getComponent("caseopening-command.reloaded")));

    }

    private void handleDebug(CommandSender sender, Component prefix) {

        if (!SettingsConfigValues.DEBUG_ENABLED) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("caseopening-command.debug.disabled")));

            return;

        }

        // The success reply is sent only when the upload future completes with a URL, after
        // execute has already returned; if the future completes exceptionally, no reply is sent.
        plugin.getDebug().uploadDebug().thenAccept(url -> sender.sendMessage(prefix.append(MessagesUtil.getComponent("caseopening-command.debug.success", "{url}", url))));

    }

    private void handleBase64(CommandSender sender, Component prefix) {

        // Encoding needs a main hand, so only players can use it; console and other senders get
        // the "no-player" message.
        if (sender instanceof Player player) {

            ItemStack itemStackInMainHand = player.getInventory().getItemInMainHand();

            // An empty main hand is reported as AIR, which is rejected rather than encoded.
            if (itemStackInMainHand.getType().equals(Material.AIR)) {

                player.sendMessage(prefix.append(MessagesUtil.getComponent("caseopening-command.base64.no-item-in-mainhand")));

                return;

            }

            player.sendMessage(prefix.append(MessagesUtil.getComponent("caseopening-command.base64.converted-into-base64", "{base64}", Base64ItemStackConverter.encode(itemStackInMainHand))));

        }
        else sender.sendMessage(prefix.append(MessagesUtil.getComponent("no-player")));

    }

    private void handleHelp(CommandSender sender, Component prefix) {

        // The help message receives fixed documentation and community links as its two
        // placeholders.
        sender.sendMessage(prefix.append(MessagesUtil.getComponent("caseopening-command.help",
                "{documentation_url}", "https://docs.example/caseopening",
                "{discord_url}", "https://community.example/discord")));

    }

}
