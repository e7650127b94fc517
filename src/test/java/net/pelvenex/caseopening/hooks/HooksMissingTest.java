/*
 * Runs case openings on a server without the money and permission plugins, checking that those
 * rewards fail without errors and that win broadcasts switch from local chat to a proxy message
 * after a reload. Spin durations are set to zero before start, so a left click on a case block
 * opens and finishes the case with no skip click. An API listener records the ids of failed
 * openings for the first test.
 */
package net.pelvenex.caseopening.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelvenex.caseapi.CaseAPI;
import net.pelvenex.caseapi.events.CaseOpenCompleteEvent;
import net.pelvenex.caseapi.events.CaseOpenEvent;
import net.pelvenex.caseapi.events.CaseOpeningEventListener;
import net.pelvenex.caseapi.events.CaseRewardAnnounceEvent;
import net.pelvenex.caseapi.events.FailedCaseOpenEvent;
import net.pelvenex.caseopening.ServerHarness;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J19 without Vault and LuckPerms (the failed-open path), J20 local broadcast and the proxy-wide
 * broadcast switched on by a reload. Case blocks: money at x=1, perm at x=2, item at x=3.
 */
class HooksMissingTest {

    /**
     * Concurrent list, written by the listener and read by the test.
     */
    private static final List<String> FAILED = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.reset();
        // Zero min and max ticks end each spin right away.
        ServerHarness.edit("menus/case-spin-menu.yml", "min-ticks: 100\n  max-ticks: 200", "min-ticks: 0\n  max-ticks: 0");
        String start = ServerHarness.start();
        assertTrue(start.contains("Vault is not enabled and money rewards cannot be used")
                && start.contains("LuckPerms is not enabled and permission rewards cannot be used"), start);
        ServerHarness.run("join Alex", "join Bo", "wait 5", "op Alex", "hold Alex DIAMOND");
        ServerHarness.caseWithBlock("money", "money", "MONEY 100 250 false 1 true", 1);
        ServerHarness.caseWithBlock("perm", "perm", "PERMISSION 100 vip.kit 1h false 1 true", 2);
        ServerHarness.caseWithBlock("item", "item", "ITEM 100 false 1 true", 3);
        // Bo gets two item cases because the broadcast test opens the item case twice.
        ServerHarness.run("Alex: /case give-cases Bo money 1", "Alex: /case give-cases Alex perm 1", "wait 10", "Alex: /case give-cases Bo item 2", "wait 10");
        // The listener is registered through the CaseAPI provider; only failed openings are
        // recorded, and the other callbacks stay empty.
        Bukkit.getServicesManager().getRegistration(CaseAPI.class).getProvider().registerListener(new CaseOpeningEventListener() {
            public void onCaseOpen(CaseOpenEvent event) {
            }

            public void onCaseOpenComplete(CaseOpenCompleteEvent event) {
            }

            public void onFailedCaseOpen(FailedCaseOpenEvent event) {
                FAILED.add(event.getCase().getCaseId());
            }

            public void onCaseRewardAnnounce(CaseRewardAnnounceEvent event) {
            }
        });
    }

    @AfterAll
    static void stop() {
        ServerHarness.stop();
    }

    @Test
    void moneyAndPermissionWithoutTheirPluginsFailOpen() {
        // /balance checks that no economy command exists on this server.
        String out = ServerHarness.run("interact Bo left 1 64 1", "wait 10", "interact Alex left 2 64 1", "wait 10", "/balance Bo");
        assertTrue(out.contains("[Bo] opens \"money\"") && out.contains("[Alex] opens \"perm\""), out);
        assertFalse(out.contains("You have won") || out.contains("has won"), out);
        assertFalse(out.contains("Exception"), out);
        assertTrue(out.contains("Unknown command \"balance\""), out);
        // Exactly money and perm failed, in that order; the item openings in the other test do not
        // fail.
        assertEquals(List.of("money", "perm"), FAILED);
    }

    @Test
    void winBroadcastIsLocalUntilTheProxySettingIsReloaded() throws Exception {
        String local = ServerHarness.run("interact Bo left 3 64 1", "wait 10");
        assertTrue(local.contains("[Alex] [CaseOpening] Bo has won") && local.contains("[Bo] [CaseOpening] Bo has won"), local);
        // Before the reload, no plugin message is sent.
        assertFalse(local.contains("plugin message"), local);

        ServerHarness.edit("settings.yml", "proxy-wide-reward-broadcast:\n  enabled: false", "proxy-wide-reward-broadcast:\n  enabled: true");
        String proxy = ServerHarness.run("/caseopening reload", "wait 5", "interact Bo left 3 64 1", "wait 10");
        // With the proxy setting on, the win goes out as a BungeeCord MessageRaw addressed to ALL
        // and is not shown in local chat.
        assertTrue(proxy.contains("[Bo] plugin message BungeeCord: MessageRaw ALL {"), proxy);
        assertFalse(proxy.contains("Bo has won"), proxy);
    }
}
