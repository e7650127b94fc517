/*
 * Routes Bedrock Edition players, detected through Floodgate, to Cumulus forms in place of the
 * chest menus that Java players get, and turns each form click back into plugin actions. A menu ID
 * picks one of four form layouts. The two case-list forms are filled only after storage has loaded
 * all cases. Each click handler maps the clicked button's text back to either a configured button
 * action or a case looked up by its raw display name. The confirm form stores the pending purchase
 * in a per-player session map when it is sent, and its click handler reads and then removes that
 * session. init must run before the form methods, since they use the static fields it sets.
 */
package net.pelvenex.caseopening.hooks;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.cases.CaseImpl;
import net.pelvenex.caseopening.configs.objects.BedrockFormButton;
import net.pelvenex.caseopening.configs.values.BedrockAddonConfigValues;
import net.pelvenex.caseopening.configs.values.SettingsConfigValues;
import net.pelvenex.caseopening.debug.Debug;
import net.pelvenex.caseopening.inventories.GUIManager;
import net.pelvenex.caseopening.manager.CasePurchaseManager;
import net.pelvenex.caseopening.utils.PlayerInventoryUtil;
import net.pelvenex.caseopening.utils.messages.MessagesUtil;
import net.pelvenex.caseopening.utils.messages.TextFormatUtil;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.component.ButtonComponent;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.util.FormImage;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/**
 * A manager for handling Bedrock forms.
 */
public class BedrockManager {

    /**
     * Set by init and null until then.
     */
    private static CaseOpeningPlugin plugin;
    private static FloodgateApi floodgateApi;

    /**
     * Pending confirm-case-buy purchases, one per player. An entry is written when the confirm
     * form is sent and removed after any click on it, so opening the confirm form again replaces
     * the earlier entry.
     */
    private static Map<Player, DirectCaseBuySession> directCaseBuySessions;

    /**
     * Matches any tag in angle brackets, so display names lose their formatting before being used
     * as plain form text; for example "<red>Gold Case</red>" becomes "Gold Case".
     */
    private static Pattern STRIP_COLOR_TAGS;

    /**
     * Initializes the manager.
     */
    public static void init() {
        plugin = CaseOpeningPlugin.getInstance();
        floodgateApi = FloodgateApi.getInstance();
        // The null check keeps pending sessions if init runs again, while the other fields are
        // reassigned each time.
        if (directCaseBuySessions == null) directCaseBuySessions = new ConcurrentHashMap<>();
        STRIP_COLOR_TAGS = Pattern.compile("<[^>]+>");
    }

    /**
     * Opens a Bedrock form if the specified player uses Bedrock Edition client.
     *
     * @param player the player
     * @param menuId the menu ID
     * @param confirmCaseBuyMenuCrate the case, used exclusively in the confirm-case-buy-menu menu type
     * @param openDirectly whether the case should be opened directly
     */
    public static void openBedrockFormIfPresent(final Player player, final String menuId, final CaseImpl confirmCaseBuyMenuCrate, final boolean openDirectly) {
        // Floodgate returns null for players not connected through Geyser, so the Optional chooses
        // between sending a form and falling back to the Java inventory GUIs. The fallback handles
        // only main-menu and confirm-case-buy-menu; for any other ID a Java player gets nothing.
        Optional.ofNullable(floodgateApi.getPlayer(player.getUniqueId())).ifPresentOrElse(floodgatePlayer -> sendForm(player, floodgatePlayer, menuId, confirmCaseBuyMenuCrate, openDirectly), () -> {
            if (menuId.equalsIgnoreCase("main-menu")) GUIManager.openMainMenu(player);
            else if (menuId.equalsIgnoreCase("confirm-case-buy-menu")) GUIManager.openConfirmCaseBuyMenu(player, confirmCaseBuyMenuCrate, openDirectly);
        });
    }

    /**
     * Builds the form for the given menu and sends it to the player.
     *
     * @param player the player
     * @param floodgatePlayer the same player as {@code player}
     * @param menuId the menu ID
     * @param confirmCaseBuyMenuCrate the case, used exclusively in the confirm-case-buy-menu menu type
     * @param openDirectly whether the case should be opened directly
     */
    private static void sendForm(final Player player, final FloodgatePlayer floodgatePlayer, final String menuId, final CaseImpl confirmCaseBuyMenuCrate, final boolean openDirectly) {
        player.closeInventory();
        // Menu IDs are matched ignoring case; an unknown ID only logs an error and sends nothing.
        switch (menuId.toLowerCase()) {
            // The main and preview menus share one layout, with case buttons followed by config
            // buttons; the last argument picks which click handler is attached.
            case "main-menu" -> buildAndSendCaseListForm(player, floodgatePlayer,
                    BedrockAddonConfigValues.MAIN_MENU_TITLE,
                    BedrockAddonConfigValues.MAIN_MENU_CASE_IMAGES,
                    BedrockAddonConfigValues.MAIN_MENU_BUTTONS, true);

            case "case-preview-menu" -> buildAndSendCaseListForm(player, floodgatePlayer,
                    BedrockAddonConfigValues.CASE_PREVIEW_MENU_TITLE,
                    BedrockAddonConfigValues.CASE_PREVIEW_MENU_CASE_IMAGES,
                    BedrockAddonConfigValues.CASE_PREVIEW_MENU_BUTTONS, false);

            case "case-buy-menu" -> {
                final SimpleForm.Builder formBuilder = SimpleForm.builder();
                formBuilder.title(BedrockAddonConfigValues.CASE_BUY_MENU_TITLE);
                // Buttons are sorted by descending priority, so priority 10 is listed above
                // priority 5. Equal priorities keep config order, because sorting an ordered
                // stream is stable.
                BedrockAddonConfigValues.CASE_BUY_MENU_BUTTONS.stream().sorted(Comparator.comparingInt(BedrockFormButton::getPriority).reversed())
                        .forEach(button -> {
                            // Buttons whose permission the player lacks are left out of the form
                            // entirely.
                            if (!button.hasRequiredPermission(player)) return;

                            if (button.isWithoutImage()) formBuilder.button(button.getName());
                            else {
                                formBuilder.button(button.getName(),
                                        FormImage.of(getFormImageTypeFromString(button.getImageTypeName()), button.getImageValue())
                                );
                            }
                        });
                // Only valid responses reach the handler; closing the form calls nothing.
                formBuilder.validResultHandler((simpleForm, simpleFormResponse) ->
                        handleCaseBuyMenuFormClick(player, floodgatePlayer, simpleFormResponse.clickedButton())
                );
                floodgatePlayer.sendForm(formBuilder.build());
            }

            case "confirm-case-buy-menu" -> {
                // Without a case there is nothing to confirm, so no session is stored and no form
                // is sent.
                if (confirmCaseBuyMenuCrate == null) {
                    Debug.error("(Bedrock-Addon) The specified case is null - can't open the confirm-case-buy-menu");
                    return;
                }
                final ModalForm.Builder formBuilder = ModalForm.builder();
                // The title and content get the tag-stripped display name, because the form shows
                // plain text.
                formBuilder.title(BedrockAddonConfigValues.CONFIRM_CASE_BUY_MENU_TITLE.replace("{case_name}",
                                STRIP_COLOR_TAGS.matcher(confirmCaseBuyMenuCrate.getDisplayName()).replaceAll("")
                        )
                );
                formBuilder.content(BedrockAddonConfigValues.CONFIRM_CASE_BUY_MENU_CONTENT
                        .replace("{case_name}", STRIP_COLOR_TAGS.matcher(confirmCaseBuyMenuCrate.getDisplayName()).replaceAll(""))
                        .replace("{price_amount}", TextFormatUtil.getFormattedCases(confirmCaseBuyMenuCrate.getPrice()))
                        .replace("{price_currency}", TextFormatUtil.getGemsUnit(confirmCaseBuyMenuCrate.getPrice()))
                );
                // A modal form reports button1 as ID 0 and button2 as ID 1;
                // handleConfirmCaseBuyMenuFormClick relies on that mapping to tell confirm from
                // decline.
                formBuilder.button1(BedrockAddonConfigValues.CONFIRM_CASE_BUY_MENU_CONFIRM_BUTTON_NAME);
                formBuilder.button2(BedrockAddonConfigValues.CONFIRM_CASE_BUY_MENU_DECLINE_BUTTON_NAME);
                formBuilder.validResultHandler((modalForm, modalFormResponse) -> {
                    handleConfirmCaseBuyMenuFormClick(player, floodgatePlayer, modalFormResponse.clickedButtonId());
                });
                // The session is stored before the form is sent so the click handler can recover
                // the case ID, price and openDirectly flag that the form itself does not carry.
                directCaseBuySessions.put(player, new DirectCaseBuySession(confirmCaseBuyMenuCrate.getCaseId(), confirmCaseBuyMenuCrate.getPrice(), openDirectly));

                // The builder is built and sent by a task one server tick later; by then the
                // session above is already in the map.
                Bukkit.getScheduler().runTaskLater(CaseOpeningPlugin.getInstance(), () -> floodgatePlayer.sendForm(formBuilder.build()), 1L);
            }

            default -> Debug.error("(Bedrock-Addon) Unknown menu type: " + menuId);
        }
    }

    /**
     * @param player the player
     * @param floodgatePlayer the same player as {@code player}
     * @param title the menu title
     * @param imageMap the image map where keys are case IDs and values are {@link BedrockAddonConfigValues.CaseImage}s
     * @param configButtons the buttons specified in the config
     * @param mainMenu indicates whether the {@code main-menu} is being opened
     */
    private static void buildAndSendCaseListForm(final Player player, final FloodgatePlayer floodgatePlayer, final String title, final Map<String, BedrockAddonConfigValues.CaseImage> imageMap, final List<BedrockFormButton> configButtons, final boolean mainMenu) {
        // The builder is filled and sent inside the storage callback, so the form goes out only
        // after all cases have loaded. If the load fails, the callback does not run and no form is
        // sent.
        final SimpleForm.Builder formBuilder = SimpleForm.builder();
        formBuilder.title(title);

        // The callback runs on the main server thread through the scheduler's executor, so Bukkit
        // calls such as hasPermission happen there.
        plugin.getStorage().loadAllCases().thenAcceptAsync(loadedCases -> {
            final List<CaseImpl> cases = loadedCases.stream()
                    .filter(loadedCase -> loadedCase.getPermission() == null || player.hasPermission(loadedCase.getPermission()))
                    .toList();
            // Case buttons come first, in the order storage returns them, each labelled with the
            // stripped display name. The main and preview click handlers look the case up again by
            // exactly this text.
            cases.forEach(crate -> {
                final BedrockAddonConfigValues.CaseImage caseImage = imageMap.get(crate.getCaseId());
                // A case without an entry in imageMap gets a text-only button.
                if (caseImage == null) formBuilder.button(STRIP_COLOR_TAGS.matcher(crate.getDisplayName()).replaceAll(""));
                else {
                    formBuilder.button(STRIP_COLOR_TAGS.matcher(crate.getDisplayName()).replaceAll(""),
                            FormImage.of(
                                    caseImage.imageType(), caseImage.imageValue()
                            ));
                }
            });
            // Config buttons follow all case buttons, sorted by descending priority. Unlike the
            // buy menu, these buttons are not filtered by permission.
            configButtons.stream().sorted(Comparator.comparingInt(BedrockFormButton::getPriority).reversed())
                    .forEach(configButton -> {
                        if (configButton.isWithoutImage()) formBuilder.button(configButton.getName());
                        else {
                            formBuilder.button(configButton.getName(),
                                    FormImage.of(getFormImageTypeFromString(configButton.getImageTypeName()), configButton.getImageValue())
                            );
                        }
                    });

            if (mainMenu) {
                formBuilder.validResultHandler((simpleForm, simpleFormResponse) ->
                        handleMainMenuFormClick(player, floodgatePlayer, simpleFormResponse.clickedButton())
                );
            } else {
                formBuilder.validResultHandler((simpleForm, simpleFormResponse) ->
                        handleCasePreviewMenuFormClick(player, floodgatePlayer, simpleFormResponse.clickedButton())
                );
            }

            floodgatePlayer.sendForm(formBuilder.build());
        }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    /**
     * Handles a click on a {@link SimpleForm} button.
     * <ul>
     *     <li>Case name - opens the case/opens the confirm-case-buy-menu/buys the case</li>
     *     <li>If {@code action} is specified - opens the {@code action} menu</li>
     * </ul>
     *
     * @param player the player
     * @param floodgatePlayer the same player as {@code player}
     * @param button the clicked button
     */
    private static void handleMainMenuFormClick(final Player player, final FloodgatePlayer floodgatePlayer, final ButtonComponent button) {
        final Component prefix = MessagesUtil.getComponent("prefix");

        final String buttonText = button.text();

        // A click is first matched against configured button names, ignoring case, and the first
        // match's action wins. A case whose stripped name equals a config button name is therefore
        // treated as that button.
        final Optional<String> optionalAction = BedrockAddonConfigValues.MAIN_MENU_BUTTONS.stream()
                .filter(btn -> btn.getName().equalsIgnoreCase(buttonText))
                .map(BedrockFormButton::getAction)
                .findFirst();
        if (optionalAction.isPresent()) {
            // Only the two sub-menu actions open anything; any other action ends the click with no
            // effect.
            switch (optionalAction.get().toLowerCase()) {
                case "case-preview-menu" -> BedrockManager.sendForm(player, floodgatePlayer, "case-preview-menu", null, false);
                case "case-buy-menu" -> BedrockManager.sendForm(player, floodgatePlayer, "case-buy-menu", null, false);
            }
            return;
        }

        // Otherwise the text is treated as a case's raw display name; an unknown name only logs a
        // warning.
        plugin.getStorage().loadCaseByRawDisplayName(buttonText).thenAcceptAsync(crate -> {
            if (crate == null) {
                Debug.warn("(Bedrock-Addon) No case found with raw display name: '" + buttonText + "'");
                return;
            }

            // Free space is checked before player data is loaded, so a full inventory blocks both
            // opening and buying.
            if (PlayerInventoryUtil.hasTooFewFreeSlots(player, SettingsConfigValues.CASE_OPENING_NEEDED_FREE_SLOTS)) {
                player.sendMessage(prefix.append(MessagesUtil.getComponent("open-case.not-enough-space",
                        "{needed_free_slots}", String.valueOf(SettingsConfigValues.CASE_OPENING_NEEDED_FREE_SLOTS)
                )));
                return;
            }

            plugin.getStorage().loadPlayerData(player.getUniqueId())
                    .thenAcceptAsync(playerData -> {
                        // Owning at least one case of this type opens it at once. Otherwise, if
                        // direct buying is enabled, the purchase goes through either the confirm
                        // form or straight to CasePurchaseManager, with openDirectly false in both
                        // cases. If direct buying is disabled, the player is told they have no
                        // cases.
                        if (playerData.getCases(crate.getCaseId()) >= 1) crate.open(player, playerData, false);
                        else if (SettingsConfigValues.DIRECTLY_BUY_CASE_ENABLED) {
                            if (SettingsConfigValues.DIRECTLY_BUY_CASE_WITH_CONFIRM_MENU)
                                sendForm(player, floodgatePlayer, "confirm-case-buy-menu", crate, false);
                            else CasePurchaseManager.handleDirectCasePurchase(player, crate.getCaseId(), crate.getPrice(), false, prefix	);
                        }
                        else player.sendMessage(prefix.append(MessagesUtil.getComponent("open-case.no-cases")));
                    }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
        }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    /**
     * @param player the player
     * @param floodgatePlayer the same player as {@code player}
     * @param button the clicked button
     */
    private static void handleCasePreviewMenuFormClick(final Player player, final FloodgatePlayer floodgatePlayer, final ButtonComponent button) {
        final String buttonText = button.text();
        // Config buttons are matched first; only a main-menu action does anything, and any other
        // action is ignored.
        final Optional<String> optionalAction = BedrockAddonConfigValues.CASE_PREVIEW_MENU_BUTTONS.stream()
                .filter(btn -> btn.getName().equalsIgnoreCase(buttonText))
                .map(BedrockFormButton::getAction)
                .findFirst();
        if (optionalAction.isPresent()) {
            if (optionalAction.get().equalsIgnoreCase("main-menu")) BedrockManager.sendForm(player, floodgatePlayer, "main-menu", null, false);
            return;
        }

        plugin.getStorage().loadCaseByRawDisplayName(buttonText).thenAcceptAsync(crate -> {
            if (crate == null) {
                Debug.warn("(Bedrock-Addon) No case found with raw display name: '" + buttonText + "'");
                return;
            }
            // A max page below zero is treated as a case with no rewards, so a message is sent
            // instead of the preview. Otherwise the preview opens at page 0.
            if (GUIManager.getMaxPage(crate) < 0) {
                player.sendMessage(MessagesUtil.getComponent("prefix").append(MessagesUtil.getComponent("case-preview.no-rewards")));
                return;
            }
            GUIManager.openCasePreviewMenu(player, crate, 0, true);
        }, Bukkit.getScheduler().getMainThreadExecutor(plugin));
    }

    /**
     * @param player the player
     * @param floodgatePlayer the same player as {@code player}
     * @param button the clicked button
     */
    private static void handleCaseBuyMenuFormClick(final Player player, final FloodgatePlayer floodgatePlayer, final ButtonComponent button) {
        // The button text is matched against config names, and a click with no match does nothing.
        // Any action other than main-menu is passed as the purchase argument to
        // handleCasesPurchase, with no case given.
        final Optional<String> optionalAction = BedrockAddonConfigValues.CASE_BUY_MENU_BUTTONS.stream()
                .filter(bedrockFormButton -> bedrockFormButton.getName().equalsIgnoreCase(button.text()))
                .map(BedrockFormButton::getAction)
                .findFirst();
        optionalAction.ifPresent(action -> {
            if (action.equalsIgnoreCase("main-menu")) {
                BedrockManager.sendForm(player, floodgatePlayer, "main-menu", null, false);
                return;
            }

            CasePurchaseManager.handleCasesPurchase(player, null, action, MessagesUtil.getComponent("prefix"));
        });
    }

    /**
     * @param player the player
     * @param floodgatePlayer the same player as {@code player}
     * @param buttonId the clicked button ID
     */
    private static void handleConfirmCaseBuyMenuFormClick(final Player player, final FloodgatePlayer floodgatePlayer, final int buttonId) {
        // ID 0 is the confirm button (button1); ID 1 is the decline button (button2), which
        // returns the player to the main menu.
        if (buttonId == 0) {
            final DirectCaseBuySession directCaseBuySession = directCaseBuySessions.get(player);
            // Without a stored session the case and price are unknown, so no purchase is made.
            if (directCaseBuySession == null) {
                Debug.error("(Bedrock-Addon) (confirm-case-buy-menu) No direct-case-buy session saved for the player '" + player.getName() + "'");
                return;
            }

            CasePurchaseManager.handleDirectCasePurchase(player, directCaseBuySession.caseId(), directCaseBuySession.price(), directCaseBuySession.openDirectly(), MessagesUtil.getComponent("prefix"));
        } else if (buttonId == 1) BedrockManager.sendForm(player, floodgatePlayer, "main-menu", null, false);
        else Debug.warn("(Bedrock-Addon) (confirm-case-buy-menu) Unrecognized button ID: '" + buttonId + "'");
        // Runs after confirm, decline or an unrecognized ID, so every click ends the session.
        directCaseBuySessions.remove(player);
    }

    /**
     * Maps a config image type name to FormImage.Type. "file" is rewritten to "path" before
     * upper-casing, so "file" and "path" both give PATH and "url" gives URL. The rewrite is
     * case-sensitive, so "FILE" fails valueOf and falls back to PATH with a warning, as any other
     * unknown name does.
     */
    private static FormImage.Type getFormImageTypeFromString(final String s) {
        try {
            return FormImage.Type.valueOf(s.replace("file", "path").toUpperCase());
        } catch (IllegalArgumentException exc) {
            Debug.warn("(Bedrock-Addon) '" + s + "' is not a valid type of an image");
            return FormImage.Type.PATH;
        }
    }

    /**
     * @param caseId the case ID
     * @param price the case price
     * @param openDirectly whether the case should be opened directly
     */
    public record DirectCaseBuySession(String caseId, int price, boolean openDirectly) {}
}
