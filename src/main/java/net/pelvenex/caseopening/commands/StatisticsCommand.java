/*
 * Shows case-opening statistics: either the server's total cases opened or one player's gems,
 * total cases opened and per-case counts. execute checks the configured permission, then with no
 * argument loads the server total, and with a name loads that player's data if they have ever
 * joined. Both lookups go through storage futures, and the replies are sent from their callbacks
 * after execute has returned. tabComplete suggests online player names for the first argument
 * only.
 */
package net.pelvenex.caseopening.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class StatisticsCommand extends Command {

    /**
     * Only the plugin is kept; storage is fetched through getStorage on each call instead of once
     * at construction.
     */
    private final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();
    private final String PERMISSION;

    public StatisticsCommand() {

        super(SettingsConfigValues.COMMAND_STATISTICS_NAMES.get(0));

        // The first configured name is the command name; the copy minus that entry becomes the
        // aliases, leaving the settings list intact.
        List<String> aliases = new ArrayList<>(SettingsConfigValues.COMMAND_STATISTICS_NAMES);

        aliases.remove(0);

        this.setAliases(aliases);

        this.setDescription(SettingsConfigValues.COMMAND_STATISTICS_DESCRIPTION);
        this.setUsage(SettingsConfigValues.COMMAND_STATISTICS_USAGE);

        this.PERMISSION = SettingsConfigValues.COMMAND_STATISTICS_PERMISSION;

    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String @NotNull [] args) {

        Component prefix = MessagesUtil.getComponent("prefix");

        if (!sender.hasPermission(PERMISSION)) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("no-permission", "{perm}", PERMISSION)));

            return true;

        }

        if (args.length == 0) {

            // The unit placeholder is chosen from the loaded total, so singular and plural wording
            // can follow the count.
            plugin.getStorage().loadTotalCasesOpened().thenAccept(totalCasesOpened -> sender.sendMessage(prefix.append(MessagesUtil.getComponent("statistics-command.see-statistics-of-server",
                    "{total_cases_opened}", TextFormatUtil.getFormattedCases(totalCasesOpened), "{cases_unit}", TextFormatUtil.getCasesUnit(totalCasesOpened)))));

            return true;

        }

        // Only args[0] is used; extra arguments are ignored. Bukkit returns a profile for any
        // name, so the check below rejects names that never joined before storage is touched.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[0]);

        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {

            sender.sendMessage(prefix.append(MessagesUtil.getComponent("statistics-command.player-was-never-online", "{player}", args[0])));

            return true;

        }

        plugin.getStorage().loadPlayerData(offlinePlayer.getUniqueId()).thenAccept(playerData -> {

            StringBuilder casesList = new StringBuilder();

            // Each map entry becomes "<yellow>COUNTx NAME<gray>; ", so an entry "gold"=3 gives
            // "<yellow>3x gold<gray>; "; entries follow the map's iteration order, and an empty
            // map leaves the placeholder empty.
            for (Map.Entry<String, Integer> casesOpened : playerData.getCasesMap().entrySet())
                casesList.append("<yellow>").append(casesOpened.getValue()).append("x ").append(casesOpened.getKey()).append("<gray>; ");

            // This reply is sent without the "prefix" component, unlike every other message in
            // this command.
            sender.sendMessage(MessagesUtil.getComponent("statistics-command.see-statistics-of-player",
                    "{player}", offlinePlayer.getName(),
                    "{gems_amount}", TextFormatUtil.getFormattedGems(playerData.getGems()), "{gems_currency}", TextFormatUtil.getGemsUnit(playerData.getGems()),
                    "{cases_opened}", TextFormatUtil.getFormattedCases(playerData.getCasesOpened()), "{cases_unit}", TextFormatUtil.getCasesUnit(playerData.getCasesOpened()),
                    "{cases_list}", casesList.toString()));

        });

        // Returns true at once; the player's statistics arrive later from the load callback.
        return true;

    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String @NotNull [] args) {

        if (!sender.hasPermission(PERMISSION)) return List.of();

        return args.length == 1 ?

                Bukkit.getOnlinePlayers().stream()
                        .map(OfflinePlayer::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                        .toList() :

                List.of();

    }

}
