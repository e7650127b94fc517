/*
 * Boots a server with four hook plugins present and checks one full lifecycle: the start log
 * reports each hook, the default config and template files are written, the case API is registered
 * as a service, help answers both the console and an operator, and the stop log shows no errors.
 */
package net.pelvenex.caseopening;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.pelvenex.caseapi.CaseAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/**
 * J1 start and stop, J5 help.
 */
class StartTest {

    @Test
    void startsWithHooksAnswersHelpAndStops() throws Exception {
        ServerHarness.reset();
        String start = ServerHarness.start("PlaceholderAPI", "Vault", "LuckPerms", "floodgate");

        assertTrue(start.contains("(100%) Done!"), start);
        assertTrue(start.contains("PlaceholderAPI is enabled and placeholders have been registered"), start);
        assertTrue(start.contains("Vault is enabled and money rewards can be used"), start);
        assertTrue(start.contains("LuckPerms is enabled and permission rewards can be used"), start);
        // Floodgate is among the started plugins, yet the start log must still report the Bedrock
        // addon as disabled.
        assertTrue(start.contains("The Bedrock Addon is not enabled"), start);
        for (String file : new String[]{"configs/settings.yml", "configs/storage.yml", "configs/messages.yml",
                "configs/menus/main-menu.yml", "configs/menus/case-spin-menu.yml", "configs/addons/bedrock-addon.yml",
                "templates/messages_de", "templates/bedrock-addon_de"}) {
            assertTrue(Files.exists(Path.of("plugins/CaseOpening", file)), file);
        }
        // Other plugins reach the API through the services manager, so a missing registration
        // fails here.
        assertNotNull(Bukkit.getServicesManager().getRegistration(CaseAPI.class));

        String consoleHelp = ServerHarness.run("/caseopening help");
        // Help is checked only for the sender tag and a link, so wording changes in messages.yml
        // do not break it.
        assertTrue(consoleHelp.contains("[Console]") && consoleHelp.contains("http"), consoleHelp);
        String playerHelp = ServerHarness.run("join Alex", "wait 5", "op Alex", "Alex: /caseopening help");
        assertTrue(playerHelp.contains("[Alex]") && playerHelp.contains("http"), playerHelp);

        // Stop output is scanned for SEVERE and Exception so that errors during shutdown fail the
        // test.
        String stop = ServerHarness.stop();
        assertFalse(stop.contains("SEVERE"), stop);
        assertFalse(stop.contains("Exception"), stop);
    }
}
