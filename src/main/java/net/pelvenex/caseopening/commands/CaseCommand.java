/*
 * Registers one Bukkit command, named and aliased from the settings, that lets a permitted player
 * create and delete cases, attach or detach case blocks, add and remove rewards, change players'
 * stored case counts and hand out a mobile case-block item. execute checks the sender type and
 * permission, then dispatches on the first argument to one handler, and each handler validates its
 * positional arguments in order and replies with a message-keyed component appended to the shared
 * prefix. Handlers that read stored cases or player data chain their remaining checks, changes and
 * replies onto the storage futures, so those steps run only once the load completes. Create and
 * add-block store a setup session in a static map on a chat listener class, which a timer clears
 * after 30 seconds if it is still the current one. The static caseIds cache feeds tab completion
 * and is reloaded at construction and after each delete.
 */
package net.pelvenex.caseopening.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseBlock;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.cases.rewards.types.CommandCaseReward;
import net.pelvenex.caseopening.cases.rewards.types.GemsCaseReward;
import net.pelvenex.caseopening.cases.rewards.types.ItemCaseReward;
import net.pelvenex.caseopening.cases.rewards.types.MoneyCaseReward;
import net.pelvenex.caseopening.cases.rewards.types.PermissionCaseReward;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.listeners.CaseBlockSetupChatListener;
import net.pelvenex.caseopening.listeners.CaseBlockSetupChatListener.CaseBlockSetupSession;
import net.pelvenex.caseopening.listeners.CaseSetupChatListener;
import net.pelvenex.caseopening.listeners.CaseSetupChatListener.CaseSetupSession;
import net.pelvenex.caseopening.manager.CaseBlocksManager;
import net.pelvenex.caseopening.utils.DurationParser;
import net.pelvenex.caseopening.utils.DurationParser.ParsedDuration;
import net.pelvenex.caseopening.utils.PlayerInventoryUtil;
import net.pelvenex.caseopening.utils.ValueChecker;
import net.pelvenex.caseopening.utils.itemstack.ItemBuilder;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class CaseCommand extends Command {
    /**
     * Taken from the plugin singleton when the command object is built, so the plugin instance
     * must already exist before this command is constructed.
     */
    private final CaseOpeningPlugin plugin = CaseOpeningPlugin.getInstance();
    /**
     * Read once from the settings in the constructor; both execute and tabComplete check it, so a
     * later settings change does not reach an already built command.
     */
    private final String PERMISSION;

    /**
     * Filled asynchronously by the constructor and again after a delete. It is empty until the
     * first load completes, and tab completion for case ids reads it directly.
     */
    public static List<String> caseIds = List.of();

    public CaseCommand() {
        // The first configured name becomes the command's primary name and the rest become
        // aliases, so COMMAND_CASE_NAMES must hold at least one entry or get(0) throws.
        super(SettingsConfigValues.COMMAND_CASE_NAMES.get(0));
        // Copied into a new ArrayList so that removing the primary name leaves the configured list
        // itself unchanged.
        List<String> aliases = new ArrayList<>(SettingsConfigValues.COMMAND_CASE_NAMES);
        aliases.remove(0);
        setAliases(aliases);
        setDescription(SettingsConfigValues.COMMAND_CASE_DESCRIPTION);
        setUsage(SettingsConfigValues.COMMAND_CASE_USAGE);
        PERMISSION = SettingsConfigValues.COMMAND_CASE_PERMISSION;

        // Runs asynchronously and replaces the static list when the storage future completes;
        // until then tab completion for case ids offers nothing.
        plugin.getStorage().loadAllCaseIds().thenAccept(c -> caseIds = c);
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String @NotNull [] args) {
        // Built once per invocation and passed to every handler so each reply starts with the same
        // configured prefix.
        Component prefix = MessagesUtil.getComponent("prefix");

        // Console and other non-player senders are refused here, even though some handlers only
        // need a CommandSender.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("no-player")));
            return true;
        }

        // check permission
        if (!player.hasPermission(PERMISSION)) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("no-permission", "{perm}", PERMISSION)));
            return true;
        }

        // A bare command with no subcommand gets the usage message instead of falling into the
        // switch, which would fail on args[0].
        if (args.length == 0) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", getUsage())));
            return true;
        }

        // The subcommand is matched case-insensitively; each branch handles its own replies, and
        // an unknown word falls to the usage message.
        switch (args[0].toLowerCase()) {
            case "create" -> handleCreateCase(player, args, prefix);
            case "delete" -> handleDeleteCase(player, args, prefix);
            case "add-block" -> handleAddCaseBlock(player, args, prefix);
            // remove-block takes no further arguments because it acts on the block the player is
            // looking at.
            case "remove-block" -> handleRemoveCaseBlock(player, prefix);
            case "add-reward" -> handleAddCaseReward(player, args, prefix);
            case "remove-reward" -> handleRemoveCaseReward(player, args, prefix);
            case "give-cases" -> handleGiveCases(player, args, prefix);
            case "remove-cases" -> handleRemoveCases(player, args, prefix);
            case "give-mobile" -> handleGiveMobileCaseBlock(player, args, prefix);

            default -> player.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", getUsage())));
        }

        // Always true, because every path has already sent its own reply and Bukkit should not
        // print the usage text again.
        return true;
    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String @NotNull [] args) {
        // Senders without the command permission get no suggestions at all, matching the refusal
        // in execute.
        if (!sender.hasPermission(PERMISSION)) return List.of();
        // While the first word is being typed, subcommand names are filtered by prefix; the input
        // is lowercased because every name in the list is lowercase.
        if (args.length == 1) {
            return Stream.of("create", "delete", "add-reward", "remove-reward", "add-block", "remove-block", "give-cases", "remove-cases", "give-mobile").filter(sub -> sub.startsWith(args[0].toLowerCase())).toList();
        }

        // check arguments
        final String subCommand = args[0].toLowerCase();
        // args.length is the position being typed, so length 2 means args[1] is in progress; words
        // in capitals such as ID or PRICE are hints naming the expected value rather than values
        // to insert.
        return switch (args.length) {
            case 2 -> switch (subCommand) {
                case "create" -> List.of("ID");
                // Case ids come from the static cache and are matched case-insensitively by
                // prefix, so ids created after the last reload are not offered.
                case "delete", "add-reward", "remove-reward" -> caseIds.stream().filter(c -> c.toLowerCase().startsWith(args[1].toLowerCase())).toList();
                case "add-block" -> List.of("WITH-PARTICLES");
                // Player names are drawn only from online players, although give-cases and
                // remove-cases also accept players who are offline but have played before.
                case "give-cases", "remove-cases", "give-mobile" -> Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase())).toList();
                default -> List.of();
            };
            case 3 -> switch (subCommand) {
                case "create" -> List.of("PRICE");
                // Reward types are compared against the uppercased input because the type names
                // are uppercase.
                case "add-reward" -> Stream.of("ITEM", "GEMS", "MONEY", "COMMAND", "PERMISSION").filter(type -> type.startsWith(args[2].toUpperCase())).toList();
                case "remove-reward" -> List.of("INDEX");
                // Every constant of Bukkit's Particle enum is offered, filtered by the uppercased
                // prefix that Particle.valueOf in handleAddCaseBlock must later match.
                case "add-block" -> Arrays.stream(Particle.values()).map(Enum::name).filter(p -> p.startsWith(args[2].toUpperCase())).toList();
                case "give-cases", "remove-cases" -> caseIds.stream().filter(c -> c.toLowerCase().startsWith(args[2].toLowerCase())).toList();
                default -> List.of();
            };
            case 4 -> switch (subCommand) {
                case "create" -> List.of("GLOWING");
                case "add-block" -> List.of("WITH-HOLOGRAM");
                case "add-reward" -> List.of("CHANCE");
                case "give-cases", "remove-cases" -> List.of("AMOUNT");
                default -> List.of();
            };
            // From position 5 on, add-reward hints depend on the reward type typed at args[2]; for
            // ITEM the layout is chance, is-limited, max-available and broadcast at args[3] to
            // args[6], while PERMISSION puts the permission at args[4] and the duration at
            // args[5].
            case 5 -> {
                if (subCommand.equals("add-reward")) {
                    yield switch (args[2].toUpperCase()) {
                        case "ITEM", "COMMAND" -> List.of("IS-LIMITED");
                        case "GEMS" -> List.of("AMOUNT-OF-GEMS");
                        case "MONEY" -> List.of("AMOUNT-OF-MONEY");
                        case "PERMISSION" -> List.of("PERMISSION");
                        default -> List.of();
                    };
                } else {
                    yield switch (subCommand) {
                        case "create" -> List.of("DISPLAY-NAME");
                        case "add-block" -> List.of("HOLOGRAM-CONTENT");
                        default -> List.of();
                    };
                }
            }
            case 6 -> {
                if (subCommand.equals("add-reward")) {
                    yield switch (args[2].toUpperCase()) {
                        case "ITEM", "COMMAND" -> List.of("MAX-AVAILABLE");
                        case "PERMISSION" -> List.of("DURATION");
                        // Reached for GEMS and MONEY, whose args[5] is the is-limited flag after
                        // the amount at args[4].
                        default -> List.of("IS-LIMITED");
                    };
                } else yield List.of();
            }
            case 7 -> {
                if (subCommand.equals("add-reward")) {
                    yield switch (args[2].toUpperCase()) {
                        case "ITEM", "COMMAND" -> List.of("WITH-BROADCAST-MESSAGE");
                        case "PERMISSION" -> List.of("IS-LIMITED");
                        default -> List.of("MAX-AVAILABLE");
                    };
                } else yield List.of();
            }
            case 8 -> {
                if (subCommand.equals("add-reward")) {
                    yield switch (args[2].toUpperCase()) {
                        // At position 8 a COMMAND reward expects the command text, which
                        // handleAddCommandReward joins from args[7] to the end.
                        case "COMMAND" -> List.of("COMMAND");
                        case "PERMISSION" -> List.of("MAX-AVAILABLE");
                        default -> List.of();
                    };
                } else yield List.of();
            }
            case 9 -> {
                // Only PERMISSION rewards reach a ninth argument, the broadcast flag read from
                // args[8].
                if (subCommand.equals("add-reward") && args[2].equalsIgnoreCase("PERMISSION")) {
                    yield List.of("WITH-BROADCAST-MESSAGE");
                }
                yield List.of();
            }
            default -> List.of();
        };
    }

    /**
     * Expected layout is create, id, price, glowing and a display name that may span several
     * words, hence the minimum of 5 arguments.
     */
    private void handleCreateCase(Player player, String[] args, Component prefix) {
        // check if there are enough arguments
        if (args.length < 5) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", getUsage())));
            return;
        }

        // check if id already exists and if id is too long
        String id = args[1];
        // Ids longer than 16 characters are rejected before any storage lookup is made.
        if (id.length() > 16) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.create.case-id-too-long")));
            return;
        }
        // A case loaded for this id means the id is taken; every later check runs inside this
        // callback, after the lookup finishes.
        plugin.getStorage().loadCase(id).thenAccept(crate -> {
            if (crate != null) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.create.already-case-with-id", "{case_id}", id)));
                return;
            }

            // check if price is valid
            if (!ValueChecker.isValidInt(args[2], true)) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.create.invalid-price", "{input}", args[2])));
                return;
            }

            // check item in mainhand
            ItemStack item = player.getInventory().getItemInMainHand();
            if (item.getType().equals(Material.AIR)) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.create.no-item-in-mainhand")));
                return;
            }

            // check if glowing value is valid
            if (ValueChecker.isInvalidBoolean(args[3])) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.create.invalid-glowing-boolean", "{input}", args[3])));
                return;
            }

            // custom display name after arguments
            String customDisplayName = combineArgsFromIndex(args, 4);
            if (customDisplayName.length() > 128) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.create.display-name-too-long")));
                return;
            }

            // save in session
            CaseSetupSession session = new CaseSetupSession(id, customDisplayName, item, Boolean.parseBoolean(args[3]), Integer.parseInt(args[2]));
            // Keyed by player, so a second create from the same player replaces the earlier
            // session in the map.
            CaseSetupChatListener.setupSessions.put(player, session);

            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.create.permission-message")));

            // after 30 seconds
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                CaseSetupSession currentSession = CaseSetupChatListener.setupSessions.get(player);
                if (currentSession != null && currentSession == session) {
                    CaseSetupChatListener.setupSessions.remove(player);
                }
            }, 20 * 30);
        });
    }

    /**
     * Takes a CommandSender and only needs args[1]; any further arguments are ignored.
     */
    private void handleDeleteCase(CommandSender sender, String[] args, Component prefix) {
        // check if there are enough arguments
        if (args.length < 2) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", getUsage())));
            return;
        }

        String id = args[1];

        // The case is loaded first only to tell whether it exists, so a missing id gets its own
        // message instead of a silent delete.
        plugin.getStorage().loadCase(id).thenAccept(crate -> {
            if (crate == null) {
                sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.delete.no-case-with-id", "{case_id}", id)));
                return;
            }

            plugin.getStorage().deleteCase(id).thenAccept(ignored -> {
                sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.delete.success", "{case_id}", id)));

                // The id cache is reloaded after the delete completes so tab completion stops
                // offering the removed case.
                plugin.getStorage().loadAllCaseIds().thenAccept(c -> caseIds = c);
            });
        });
    }

    /**
     * Expected layout is add-block, particles flag, particle name, hologram flag and hologram text
     * from args[4] on, so hologram text must be given even when the hologram is disabled.
     */
    private void handleAddCaseBlock(Player player, String[] args, Component prefix) {
        // check if there are enough arguments
        if (args.length < 5) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", getUsage())));
            return;
        }

        // check if player looks at block
        Block block = player.getTargetBlockExact(5);
        if (block == null) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-block.no-target-block")));
            return;
        }

        // check if block is already a case block
        if (CaseBlocksManager.getCaseBlock(block.getLocation()).isPresent()) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-block.already-case-block")));
            return;
        }

        // check if particle is enabled and valid type
        if (ValueChecker.isInvalidBoolean(args[1])) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-block.invalid-boolean", "{input}", args[1])));
            return;
        }
        boolean particleEnabled = Boolean.parseBoolean(args[1]);

        try {
            // The particle name is parsed even when particles are disabled, so a valid name is
            // always required; an unknown name makes valueOf throw IllegalArgumentException, which
            // the catch below turns into the invalid-particle reply.
            Particle particle = Particle.valueOf(args[2].toUpperCase());

            // check if hologram is enabled and valid type
            if (ValueChecker.isInvalidBoolean(args[3])) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-block.invalid-boolean", "{input}", args[3])));
                return;
            }

            // check hologram content if there is any
            String holoInput = combineArgsFromIndex(args, 4);
            // Chat cannot carry real line breaks, so the two typed characters backslash and n are
            // turned into a newline; for example &aWelcome\nClick to open becomes two hologram
            // lines, and only the first is converted to MiniMessage.
            holoInput = holoInput.replace("\\n", "\n");

            List<String> hologramContent = Arrays.stream(holoInput.split("\n")).map(line -> {
                // Lines containing & codes are converted from legacy colour codes into MiniMessage
                // tags. Other lines are kept as typed.
                if (TextFormatUtil.containsLegacyCodes(line))
                    return MiniMessage.miniMessage().serialize(CaseOpeningPlugin.getInstance().getLegacyComponentSerializer().deserialize(line));
                else return line;
            }).toList();

            // The session holds the target block itself, so the block chosen now is the one that
            // stays in the session even if the player later looks elsewhere.
            CaseBlockSetupSession session = new CaseBlockSetupSession(block, Boolean.parseBoolean(args[3]), hologramContent, particleEnabled, particle);
            CaseBlockSetupChatListener.setupSessions.put(player, session);

            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-block.type-message")));

            // after 30 seconds
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                CaseBlockSetupSession currentSession = CaseBlockSetupChatListener.setupSessions.get(player);
                if (currentSession != null && currentSession == session) {
                    CaseBlockSetupChatListener.setupSessions.remove(player);
                }
            }, 20 * 30);

        } catch (IllegalArgumentException e) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-block.invalid-particle", "{input}", args[2])));
        }
    }

    /**
     * Runs synchronously against CaseBlocksManager, with no storage future involved in this
     * command.
     */
    private void handleRemoveCaseBlock(Player player, Component prefix) {
        // check if player looks at block
        Block block = player.getTargetBlockExact(5);
        if (block == null) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-block.no-target-block")));
            return;
        }

        // check if block is a case block
        final Optional<CaseBlock> optCaseBlock = CaseBlocksManager.getCaseBlock(block.getLocation());
        optCaseBlock.ifPresentOrElse(cb -> {
            CaseBlocksManager.removeCaseBlock(cb);

            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-block.success")));
        }, () -> {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-block.no-case-block")));
        });
    }

    /**
     * Exactly three arguments are required: remove-reward, the case id and a reward index.
     */
    private void handleRemoveCaseReward(Player player, String[] args, Component prefix) {
        // check if there are enough arguments
        if (args.length != 3) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", getUsage())));
            return;
        }

        // check if case exists
        String id = args[1];
        plugin.getStorage().loadCase(id).thenAccept(crate -> {
            if (crate == null) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-reward.case-does-not-exist", "{input}", id)));
                return;
            }

            // check if index is valid
            if (!ValueChecker.isValidInt(args[2], true)) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-reward.invalid-index", "{input}", args[2])));
                return;
            }
            // Users count rewards from 1, so an input of 2 removes list entry 1, and an input of 0
            // becomes -1 and is rejected by the range check below.
            int index = Integer.parseInt(args[2]) - 1; // -1 because the user can see the index starting from 1

            // check if reward exists
            if (index < 0 || index >= crate.getRewards().size()) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-reward.reward-does-not-exist", "{input}", args[2])));
                return;
            }

            // remove reward
            crate.removeCaseReward(index);

            // save crate
            plugin.getStorage().saveCase(crate).thenAccept(ignored -> {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-reward.success")));
            });
        });
    }

    /**
     * Expected layout is give-cases, player name, case id and amount, with no extra words allowed.
     */
    private void handleGiveCases(CommandSender sender, String[] args, Component prefix) {
        // check if there are enough arguments
        if (args.length != 4) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", getUsage())));
            return;
        }

        // check if amount is a valid integer
        if (!ValueChecker.isValidInt(args[3], true)) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.give-cases.invalid-amount", "{input}", args[3])));
            return;
        }

        // Looked up by name so players who are offline can still receive cases, as long as they
        // have joined before or are online now.
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        if (!player.hasPlayedBefore() && !player.isOnline()) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.give-cases.player-never-online", "{player}", args[1])));
            return;
        }

        plugin.getStorage().loadPlayerData(player.getUniqueId()).thenAccept(pd -> {
            int amount = Integer.parseInt(args[3]);
            // An int sum that passes Integer.MAX_VALUE wraps to a negative number, which is what
            // this test catches; for example a stored 2147483600 plus 100 wraps below zero and is
            // refused.
            if (pd.getCases(args[2]) + amount < 0) {
                sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.give-cases.would-reach-over-maximum", "{player}", player.getName())));
                return;
            }
            // Changes the loaded player data in memory; the success message is sent only after
            // savePlayerData completes.
            pd.addCases(args[2], amount);

            plugin.getStorage().savePlayerData(pd).thenAccept(ignored -> {
                sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.give-cases.success", "{player}", player.getName(), "{amount}", args[3], "{case_id}", args[2])));
            });

        });
    }

    private void handleRemoveCases(CommandSender sender, String[] args, Component prefix) {
        // check if there are enough arguments
        if (args.length != 4) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", getUsage())));
            return;
        }

        // check if amount is a valid integer
        if (!ValueChecker.isValidInt(args[3], true)) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-cases.invalid-amount", "{input}", args[3])));
            return;
        }

        OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        if (!player.hasPlayedBefore() && !player.isOnline()) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-cases.player-never-online", "{player}", args[1])));
            return;
        }

        plugin.getStorage().loadPlayerData(player.getUniqueId()).thenAccept(pd -> {
            int amount = Integer.parseInt(args[3]);
            // Refuses to take more cases than the player holds; with 3 stored, removing 5 would
            // leave -2, so nothing is changed.
            if (pd.getCases(args[2]) - amount < 0) {
                sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-cases.would-drop-into-negative", "{player}", player.getName())));
                return;
            }
            pd.removeCases(args[2], amount);

            plugin.getStorage().savePlayerData(pd).thenAccept(ignored -> {
                sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.remove-cases.success", "{player}", player.getName(), "{amount}", args[3], "{case_id}", args[2])));
            });

        });
    }

    /**
     * Only an online player found by exact name can receive the item, since it goes straight into
     * their inventory.
     */
    private void handleGiveMobileCaseBlock(CommandSender sender, String[] args, Component prefix) {
        // check if there are enough arguments
        if (args.length != 2) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("wrong-usage", "{usage}", getUsage())));
            return;
        }

        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null || !player.isOnline()) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.give-mobile.player-not-online", "{input}", args[1])));
            return;
        }

        // One free slot is required so that addItem below has room for the single item.
        if (PlayerInventoryUtil.hasTooFewFreeSlots(player, 1)) {
            sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.give-mobile.player-has-not-enough-space", "{player}", args[1])));
            return;
        }

        // The configured material name is uppercased to match Material names, and an unknown name
        // falls back to BARRIER instead of failing.
        Material material = Material.getMaterial(SettingsConfigValues.CASE_BLOCKS_MOBILE_ITEM_MATERIAL.toUpperCase());
        if (material == null) material = Material.BARRIER;
        ItemBuilder builder = new ItemBuilder(material, 1);
        // Minecraft renders custom item names and lore in italics by default, so italics are
        // switched off explicitly on each component.
        builder.setDisplayName(MiniMessage.miniMessage().deserialize(SettingsConfigValues.CASE_BLOCKS_MOBILE_ITEM_DISPLAY_NAME).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        builder.setLore(SettingsConfigValues.CASE_BLOCKS_MOBILE_ITEM_LORE.stream().map(line -> MiniMessage.miniMessage().deserialize(line).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE)).toList());
        builder.setSecret("mobile-case-block").build();
        if (SettingsConfigValues.CASE_BLOCKS_MOBILE_ITEM_GLOWING) builder.setGlowing();
        // build is called again here so the item handed out includes the glowing effect applied
        // just above.
        player.getInventory().addItem(builder.build());

        sender.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.give-mobile.success", "{player}", args[1])));
    }

    /**
     * The reward type at args[2] decides how many arguments are required: ITEM needs 7, GEMS,
     * MONEY and COMMAND need 8, and PERMISSION needs 9.
     */
    private void handleAddCaseReward(Player player, String[] args, Component prefix) {
        // check if there are enough arguments
        String type = (args.length >= 3) ? args[2].toUpperCase() : "ITEM";
        int requiredArguments = switch (type) {
            case "ITEM" -> 7;
            case "GEMS", "MONEY", "COMMAND" -> 8;
            case "PERMISSION" -> 9;
            // An unknown type also requires 7 arguments here and is only rejected in the switch
            // below, after the case has been loaded and the chance checked.
            default -> 7;
        };
        if (args.length < requiredArguments) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.too-few-arguments", "{required_arguments}", String.valueOf(requiredArguments))));
            return;
        }

        // check if case exists
        String id = args[1];
        plugin.getStorage().loadCase(id).thenAccept(crate -> {
            if (crate == null) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.case-does-not-exist", "{input}", id)));
                return;
            }

            // The main-hand item is passed to whichever reward is built, including gems, money,
            // command and permission rewards.
            ItemStack item = player.getInventory().getItemInMainHand();
            if (item.getType() == Material.AIR) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.no-item-in-mainhand")));
                return;
            }


            // check chance
            if (!ValueChecker.isValidDouble(args[3], true)) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-chance", "{input}", args[3])));
                return;
            }
            // Parsed after the ValueChecker check, so a malformed chance never reaches
            // Double.parseDouble.
            double chance = Double.parseDouble(args[3]);

            // Each type handler sends its own error reply and returns false, or adds the reward to
            // the loaded case and returns true; only true leads to a save.
            boolean shouldSaveCaseReward = switch (type) {
                case "ITEM" -> handleAddItemReward(crate, player, args, chance, item, prefix);
                case "GEMS", "MONEY" -> handleAddGemsOrMoneyReward(crate, player, args, chance, item, type, prefix);
                case "COMMAND" -> handleAddCommandReward(crate, player, args, chance, item, prefix);
                case "PERMISSION" -> handleAddPermissionReward(crate, player, args, chance, item, prefix);
                default -> {
                    player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-reward-type", "{input}", type)));
                    yield false;
                }
            };

            if (!shouldSaveCaseReward) return;
            // save case reward
            plugin.getStorage().saveCase(crate).thenAccept(ignored -> {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.success")));
            });

        });
    }

    /**
     * Reads is-limited at args[4], max-available at args[5] and broadcast at args[6].
     */
    private boolean handleAddItemReward(CaseImpl crate, Player player, String[] args, double chance, ItemStack item, Component prefix) {
        // check if isLimited is a valid boolean
        if (ValueChecker.isInvalidBoolean(args[4])) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-boolean", "{input}", args[4])));
            return false;
        }

        // check if max available is a valid integer
        if (!ValueChecker.isValidInt(args[5], true)) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-number", "{input}", args[5])));
            return false;
        }

        // check if broadcast is a valid boolean
        if (ValueChecker.isInvalidBoolean(args[6])) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-boolean", "{input}", args[6])));
            return false;
        }

        // add case reward
        boolean isLimited = Boolean.parseBoolean(args[4]);
        // An unlimited item reward stores -1 for its counts, while the gems, money, command and
        // permission handlers store 0 in the same case.
        int maxAvailable = isLimited ? Integer.parseInt(args[5]) : -1;
        boolean withBroadcast = Boolean.parseBoolean(args[6]);
        crate.addCaseReward(new ItemCaseReward(chance, item, withBroadcast, isLimited, maxAvailable, maxAvailable));
        return true;
    }

    /**
     * Reads the amount at args[4], then is-limited, max-available and broadcast at args[5] to
     * args[7]; GEMS takes a whole-number amount and MONEY accepts a decimal.
     */
    private boolean handleAddGemsOrMoneyReward(CaseImpl crate, Player player, String[] args, double chance, ItemStack item, String type, Component prefix) {
        // check if amount is a valid number
        boolean isGems = type.equals("GEMS");
        boolean isCorrectNumber = isGems ? ValueChecker.isValidInt(args[4], true) : ValueChecker.isValidDouble(args[4], true);
        if (!isCorrectNumber) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-number", "{input}", args[4])));
            return false;
        }

        // check if isLimited is a valid boolean
        if (ValueChecker.isInvalidBoolean(args[5])) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-boolean", "{input}", args[5])));
            return false;
        }

        // check if max available is a valid integer
        if (!ValueChecker.isValidInt(args[6], true)) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-number", "{input}", args[6])));
            return false;
        }

        // check if broadcast is a valid boolean
        if (ValueChecker.isInvalidBoolean(args[7])) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-boolean", "{input}", args[7])));
            return false;
        }

        // add case reward
        boolean isLimited = Boolean.parseBoolean(args[5]);
        // When not limited the count is 0 and args[6] is only format-checked.
        int maxAvailable = isLimited ? Integer.parseInt(args[6]) : 0;
        boolean withBroadcast = Boolean.parseBoolean(args[7]);
        // The amount is parsed with the parser that matches the check above: Integer.parseInt for
        // gems and Double.parseDouble for money.
        if (isGems) crate.addCaseReward(new GemsCaseReward(chance, item, withBroadcast, isLimited, maxAvailable, maxAvailable, Integer.parseInt(args[4])));
        else crate.addCaseReward(new MoneyCaseReward(chance, item, withBroadcast, isLimited, maxAvailable, maxAvailable, Double.parseDouble(args[4])));

        return true;
    }

    /**
     * Uses the same flag positions as an item reward, args[4] to args[6], followed by the command
     * text.
     */
    private boolean handleAddCommandReward(CaseImpl crate, Player player, String[] args, double chance, ItemStack item, Component prefix) {
        // check if isLimited is a valid boolean
        if (ValueChecker.isInvalidBoolean(args[4])) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-boolean", "{input}", args[4])));
            return false;
        }

        // check if max available is a valid integer
        if (!ValueChecker.isValidInt(args[5], true)) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-number", "{input}", args[5])));
            return false;
        }

        // check if broadcast is a valid boolean
        if (ValueChecker.isInvalidBoolean(args[6])) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-boolean", "{input}", args[6])));
            return false;
        }

        // check command argument(s)
        String command = combineArgsFromIndex(args, 7);
        // Commands longer than 255 characters are refused before the reward is built.
        if (command.length() > 255) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.command-too-long")));
            return false;
        }

        // add case reward
        boolean isLimited = Boolean.parseBoolean(args[4]);
        int maxAvailable = isLimited ? Integer.parseInt(args[5]) : 0;
        boolean withBroadcast = Boolean.parseBoolean(args[6]);
        crate.addCaseReward(new CommandCaseReward(chance, item, withBroadcast, isLimited, maxAvailable, maxAvailable, command));
        return true;
    }

    /**
     * Layout is permission at args[4], duration at args[5], is-limited at args[6], max-available
     * at args[7] and broadcast at args[8].
     */
    private boolean handleAddPermissionReward(CaseImpl crate, Player player, String[] args, double chance, ItemStack item, Component prefix) {
        // permission too long?
        String perm = args[4];
        // The permission string is limited to 255 characters, the same cap as command text.
        if (perm.length() > 255) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.permission-too-long")));
            return false;
        }

        // check if isLimited is a valid boolean
        if (ValueChecker.isInvalidBoolean(args[6])) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-boolean", "{input}", args[6])));
            return false;
        }

        // check if max available is a valid integer
        if (!ValueChecker.isValidInt(args[7], true)) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-number", "{input}", args[7])));
            return false;
        }

        // check if broadcast is a valid boolean
        if (ValueChecker.isInvalidBoolean(args[8])) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-boolean", "{input}", args[8])));
            return false;
        }

        // check if duration is valid
        final ParsedDuration duration = DurationParser.parse(args[5]);
        if (duration == null) {
            player.sendMessage(prefix.append(MessagesUtil.getComponent("case-command.add-reward.invalid-permission-duration", "{input}", args[5])));
            return false;
        }

        // add case reward
        boolean isLimited = Boolean.parseBoolean(args[6]);
        int maxAvailable = isLimited ? Integer.parseInt(args[7]) : 0;
        boolean withBroadcast = Boolean.parseBoolean(args[8]);
        // The parsed duration is split into its amount and unit for the permission reward.
        crate.addCaseReward(new PermissionCaseReward(chance, item, withBroadcast, isLimited, maxAvailable, maxAvailable, perm, duration.amount(), duration.unit()));
        return true;
    }

    /**
     * Combine all arguments from a starting index into a single string separated by spaces.
     *
     * @param args The array of arguments.
     * @param startIndex The index to start combining arguments from.
     * @return The combined string of arguments.
     */
    private String combineArgsFromIndex(String[] args, int startIndex) {
        // Returns an empty string when startIndex is at or beyond the end of args, so callers
        // never get an out-of-range subList.
        if (args.length <= startIndex) return "";
        // Joins with one space between words; for args create, gold, 100, true, Golden, Case and
        // startIndex 4 the result is Golden Case.
        return String.join(" ", Arrays.asList(args).subList(startIndex, args.length));
    }
}
