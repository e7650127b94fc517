/*
 * Checks that /caseopening reload picks up edited message, settings and menu files while storage
 * keeps working as it started, and that the debug command then uploads a log to a local paste
 * service. The files are edited on disk between server start and reload, so the debug setting
 * switched on by the edit only takes effect through the reload. The uploaded log and the config
 * dump it links to are fetched over HTTP and searched.
 */
package net.pelvenex.caseopening.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvenex.caseopening.ServerHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PasteService;

/**
 * J2 reload and J3 debug paste: debug starts off, a reload switches it on and points it at the
 * paste service stand-in.
 */
class ReloadDebugTest {

    private static PasteService pastes;

    @BeforeAll
    static void start() throws Exception {
        // The service's port is read back through port(), so the paste URL written into
        // settings.yml matches the running service.
        pastes = new PasteService(0);
        pastes.start();
        ServerHarness.reset();
        ServerHarness.start();
        ServerHarness.run("join Alex", "wait 10", "op Alex", "setblock world 2 64 2 CHEST", "look Alex 2 64 2",
                "Alex: /case add-block false FLAME false Menu", "wait 5", "Alex: all", "wait 20");
    }

    @AfterAll
    static void stop() {
        ServerHarness.stop();
        pastes.stop();
    }

    @Test
    void reloadTakesEditedMessageSettingAndMenuTitleButNotStorage() throws Exception {
        assertTrue(ServerHarness.run("/caseopening debug").contains("The debug service is disabled"));

        ServerHarness.edit("messages.yml", "The plugin has been reloaded.", "Reloaded from the edited file & its tags.");
        // The old text is matched with its indentation; the new block turns on debug with configs
        // and points the paste URL at the local service.
        ServerHarness.edit("settings.yml", "enabled: false\n  level: 1\n  with-configs: false\n  paste-url: https://api.pastes.dev/post",
                "enabled: true\n  level: 1\n  with-configs: true\n  paste-url: http://127.0.0.1:" + pastes.port() + "/post");
        ServerHarness.edit("menus/main-menu.yml", "title: <yellow>CaseOpening</yellow>", "title: Edited Menu");
        // The storage type is changed as well, yet gems still persist after the reload, showing
        // the running storage is kept.
        ServerHarness.edit("storage.yml", "type: h2", "type: mongodb");

        String reload = ServerHarness.run("/caseopening reload", "interact Alex right 2 64 2", "wait 5",
                "/gems set Alex 7", "wait 10", "/statistics Alex", "wait 10");
        assertTrue(reload.contains("[Console] [CaseOpening] Reloaded from the edited file & its tags."), reload);
        assertTrue(reload.contains("[Alex] opens \"Edited Menu\""), reload);
        assertTrue(reload.contains("[Console] Gems: 7 gems"), reload);

        // The wait gives the upload time to finish before the output is read.
        String debug = ServerHarness.run("/caseopening debug", "wait 40");
        Matcher link = Pattern.compile("The debug has been uploaded: (http://127\\.0\\.0\\.1:" + pastes.port() + "/\\w+)").matcher(debug);
        assertTrue(link.find(), debug);
        String log = fetch(link.group(1));
        // Level 1 leaves some details out, and the log marks them as below the debug level.
        assertTrue(log.contains("Server Worlds: world") && log.contains("Java Version: debug level too low"), log);
        assertTrue(log.contains("[INFO] The plugin has been reloaded"), log);

        // The config dump is uploaded on its own, and the log only links to it.
        Matcher configsLink = Pattern.compile("Configs » (http://127\\.0\\.0\\.1:\\d+/\\w+)").matcher(log);
        assertTrue(configsLink.find(), log);
        String configs = fetch(configsLink.group(1));
        assertTrue(configs.contains("=== settings.yml ===") && configs.contains("title: Edited Menu"), configs);
    }

    private static String fetch(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
