/*
 * Integration tests for the chest menus: main menu, buy menu, confirm menu and preview pages. They
 * run on one shared server whose config is edited before boot. The spins are made short, and the
 * preview layout is blocked down to two reward slots a page with its arrows always shown. start
 * builds three cases through chat prompts, then makes a stone block at 5 64 5 open the main menu.
 * The tests use separate players where gems or case counts matter, but Alex's menus appear in
 * several tests.
 */
package net.pelvenex.caseopening.inventories;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pelvenex.caseopening.ServerHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * J15 main menu, J16 case buy menu, J17 direct buy, J21 preview. The case block at 5 64 5 opens
 * the main menu; case "example" (slot 10) has a DIAMOND reward, "gallery" (slot 11, never opened)
 * DIAMOND, EMERALD and a limited GOLD_INGOT, "secret" (slot 12, permission secret.see) none.
 * Previews show two rewards a page.
 */
class MenuTest {

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.reset();
        ServerHarness.edit("settings.yml", "directly-buy-case:\n  enabled: false", "directly-buy-case:\n  enabled: true");
        // A spin of 8 to 12 ticks ends well within the "wait 40" that follows each opening.
        ServerHarness.edit("menus/case-spin-menu.yml", "min-ticks: 100\n  max-ticks: 200", "min-ticks: 8\n  max-ticks: 12");
        List<String> blocked = new ArrayList<>();
        // The loop collects slots 2 to 53, leaving only slots 0 and 1 free for rewards. Gallery's
        // three rewards therefore split into DIAMOND and EMERALD on page one and GOLD_INGOT on
        // page two.
        for (int slot = 2; slot < 54; slot++) {
            blocked.add(String.valueOf(slot));
        }
        ServerHarness.edit("menus/case-preview-menu.yml", "[45, 46, 47, 48, 49, 50, 51, 52, 53]", "[" + String.join(", ", blocked) + "]");
        // The arrows stay visible without a further page, so clicking them can show the "no next
        // page" and "no previous page" refusals.
        ServerHarness.edit("menus/case-preview-menu.yml", "only-appear-if-page-exists: true", "only-appear-if-page-exists: false");
        ServerHarness.start();
        // Each create is followed by a chat answer: "none" or a permission such as secret.see.
        // Each add-reward takes the item Alex holds, which is why the held item changes between
        // them. The number after the case name matches the gem price the tests read back: 100 for
        // example.
        ServerHarness.run("join Alex", "join Bob", "join Cid", "join Dan", "wait 5", "op Alex",
                "hold Alex DIAMOND", "Alex: /case create example 100 false &eExample", "wait 10", "Alex: none", "wait 10",
                "Alex: /case add-reward example ITEM 100 false 1 false", "wait 10",
                "Alex: /case create gallery 10 false &eGallery", "wait 10", "Alex: none", "wait 10",
                "Alex: /case add-reward gallery ITEM 40 false 1 false", "wait 10", "hold Alex EMERALD",
                "Alex: /case add-reward gallery ITEM 30 false 1 false", "wait 10", "hold Alex GOLD_INGOT",
                "Alex: /case add-reward gallery ITEM 30 true 1 false", "wait 10",
                "Alex: /case create secret 10 false &7Secret", "wait 10", "Alex: secret.see", "wait 10",
                "hold Alex AIR", "setblock world 5 64 5 STONE", "look Alex 5 64 5",
                "Alex: /case add-block false FLAME false none", "wait 5", "Alex: all", "wait 10");
    }

    @AfterAll
    static void stop() {
        ServerHarness.stop();
    }

    @Test
    void mainMenuShowsPermittedCasesWithCountsOpensAndPreviews() {
        // Bob gets one example case, and right-clicking the case block opens the main menu.
        String menu = ServerHarness.run("Alex: /case give-cases Bob example 1", "wait 10",
                "interact Bob right 5 64 5", "wait 10", "inv Bob");
        assertTrue(menu.contains("[Bob] menu \"CaseOpening\""), menu);
        assertTrue(menu.contains("10: DIAMOND x1 \"Example\" | You have 1 case"), menu);
        // Bob lacks secret.see, so the Secret case is hidden.
        assertFalse(menu.contains("Secret"), menu);

        // Slot 10 holds the Example case, which Bob owns, so a click opens it. The spin menu then
        // offers "Open again" at slot 18.
        String open = ServerHarness.run("click Bob 10", "wait 40", "inv Bob");
        assertTrue(open.contains("[Bob] opens \"Example\"") && open.contains("18: CHEST x1 \"Open again\""), open);

        // Slot 26 in the spin menu returns to the main menu, where the count has fallen to 0.
        String back = ServerHarness.run("click Bob 26", "wait 10", "inv Bob");
        assertTrue(back.contains("[Bob] opens \"CaseOpening\"") && back.contains("You have 0 cases"), back);

        // A right click on a case in the main menu opens its preview instead of opening it.
        String preview = ServerHarness.run("click Bob 10 right", "wait 10", "inv Bob");
        assertTrue(preview.contains("[Bob] opens \"Example\"") && preview.contains("0: DIAMOND x1 |  | Chance: 100.0%"), preview);
    }

    @Test
    void buyMenuTradesGemsForCasesOnce() {
        String menu = ServerHarness.run("/gems set Alex 500", "wait 10", "interact Alex right 5 64 5", "wait 10",
                "click Alex 50", "wait 10", "inv Alex");
        // Slot 50 of the main menu opens the buy menu.
        assertTrue(menu.contains("[Alex] opens \"CaseOpening » Buy cases\"") && menu.contains("You have 500 gems"), menu);

        // Both clicks in one main-thread task, so the first purchase is still running at the second.
        StandInServer.get().addLineHandler("clicks", words -> {
            StandInServer.get().run("click Alex 20");
            StandInServer.get().run("click Alex 20");
        });
        String bought = ServerHarness.run("clicks", "wait 10", "inv Alex", "/statistics Alex", "wait 10");
        assertTrue(bought.contains("[Alex] [CaseOpening] You have bought 1x Example"), bought);
        // Only one purchase may go through: the second click arrives while the first is still
        // running.
        assertTrue(bought.indexOf("You have bought") == bought.lastIndexOf("You have bought"), bought);
        // 500 gems minus one Example at 100 leaves 400.
        assertTrue(bought.contains("49: EMERALD x1 \"Your gems\" | You have 400 gems"), bought);
        assertTrue(bought.contains("Gems: 400 gems") && bought.contains("1x example"), bought);
    }

    @Test
    void directBuyWithAndWithoutConfirmMenu() throws Exception {
        // Cid owns no Example case, so with direct buying on, clicking it opens the confirm menu.
        String confirm = ServerHarness.run("/gems set Cid 300", "wait 10", "interact Cid right 5 64 5", "wait 10",
                "click Cid 10", "wait 10", "inv Cid");
        assertTrue(confirm.contains("[Cid] menu \"Buy Example\"") && confirm.contains("Buy Example for 100 gems"), confirm);

        // Slot 24 of the confirm menu declines and returns to the main menu.
        String decline = ServerHarness.run("click Cid 24", "wait 10");
        assertTrue(decline.contains("[Cid] opens \"CaseOpening\""), decline);

        // Slot 20 confirms: 300 minus 100 leaves Cid 200 gems and one case.
        String keep = ServerHarness.run("click Cid 10", "wait 10", "click Cid 20", "wait 10", "inv Cid");
        assertTrue(keep.contains("You have bought 1x Example") && keep.contains("[Cid] opens \"CaseOpening\""), keep);
        assertTrue(keep.contains("You have 1 case"), keep);

        // Cid opens the case he owns. "Open again" at slot 18 finds none left, so it leads to the
        // confirm menu, and slot 20 buys and opens. That makes 2 opened and 100 gems left.
        String openDirectly = ServerHarness.run("click Cid 10", "wait 40", "click Cid 18", "wait 10",
                "click Cid 20", "wait 40", "/statistics Cid", "wait 10");
        assertTrue(openDirectly.contains("You have bought 1x Example") && openDirectly.contains("You have won"), openDirectly);
        assertTrue(openDirectly.contains("Opened: 2 cases") && openDirectly.contains("0x example"), openDirectly);

        // With the confirm menu off, slot 26 leaves the spin menu and a click on slot 10 buys at
        // once, spending Cid's last 100 gems.
        ServerHarness.edit("settings.yml", "with-confirm-menu: true", "with-confirm-menu: false");
        String direct = ServerHarness.run("/caseopening reload", "click Cid 26", "wait 10", "click Cid 10", "wait 10", "inv Cid");
        // The original text is put back and reloaded, because the other tests expect the confirm
        // menu.
        ServerHarness.edit("settings.yml", "with-confirm-menu: false", "with-confirm-menu: true");
        ServerHarness.run("/caseopening reload");
        assertTrue(direct.contains("You have bought 1x Example") && direct.contains("You have 1 case"), direct);
        assertFalse(direct.contains("Buy Example"), direct);
    }

    @Test
    void previewPagesWithDrawLore() {
        // Gallery sits at slot 11, and a right click opens its preview.
        String first = ServerHarness.run("interact Alex right 5 64 5", "wait 10", "click Alex 11 right", "wait 10", "inv Alex");
        assertTrue(first.contains("0: DIAMOND x1 |  | Chance: 40.0%") && first.contains("1: EMERALD x1 |  | Chance: 30.0%"), first);

        // Slot 53 is the next-page arrow.
        String second = ServerHarness.run("click Alex 53", "wait 10", "inv Alex");
        assertTrue(second.contains("0: GOLD_INGOT x1 |  | Chance: 30.0% | Available: 1/1"), second);
        assertFalse(second.contains("DIAMOND"), second);

        // Next from the last page is refused. The first back goes to page one and the second is
        // refused there, so page one is shown at the end.
        String ends = ServerHarness.run("click Alex 53", "wait 10", "click Alex 45", "wait 10", "click Alex 45", "wait 10", "inv Alex");
        assertTrue(ends.contains("There is no next page.") && ends.contains("There is no previous page."), ends);
        assertTrue(ends.contains("0: DIAMOND x1"), ends);
    }

    @Test
    void refusals() {
        // Dan never got gems, so confirming in the confirm menu is refused.
        String noGemsConfirm = ServerHarness.run("interact Dan right 5 64 5", "wait 10", "click Dan 10", "wait 10",
                "click Dan 20", "wait 10");
        assertTrue(noGemsConfirm.contains("[Dan] [CaseOpening] You do not have enough gems."), noGemsConfirm);

        // Slot 24 declines, slot 50 opens the buy menu and slot 20 tries to buy there.
        String noGemsBuy = ServerHarness.run("click Dan 24", "wait 10", "click Dan 50", "wait 10", "click Dan 20", "wait 10");
        assertTrue(noGemsBuy.contains("[Dan] [CaseOpening] You do not have enough gems."), noGemsBuy);

        // 34 full stacks fill 34 of a player's 36 main slots, leaving 2 free, one short of the 3
        // required to open.
        List<String> fill = new ArrayList<>(Collections.nCopies(34, "give Dan STONE 64"));
        fill.addAll(List.of("Alex: /case give-cases Dan example 1", "wait 10", "click Dan 45", "wait 10", "click Dan 10", "wait 10"));
        String full = ServerHarness.run(fill.toArray(String[]::new));
        assertTrue(full.contains("[Dan] [CaseOpening] You need at least 3 free slots in your inventory."), full);
        assertFalse(full.contains("[Dan] opens \"Example\""), full);

        // Alex is op, so he sees Secret at slot 12, and its preview is refused because it has no
        // rewards.
        String empty = ServerHarness.run("interact Alex right 5 64 5", "wait 10", "click Alex 12 right", "wait 10");
        assertTrue(empty.contains("[Alex] [CaseOpening] This case has no rewards."), empty);
    }
}
