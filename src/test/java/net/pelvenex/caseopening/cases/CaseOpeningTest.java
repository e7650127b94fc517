/*
 * Drives whole case openings on one shared server through scripted harness lines. The setup
 * creates five single-reward cases through chat commands and places one stone block bound to the
 * main menu. open() then gives a player one case, clicks it in the menu and skips the spin, and
 * each test reads the server output that run() returns. All tests share players, cases and stored
 * statistics, so counts such as opened cases build up across the server's lifetime.
 */
package net.pelvenex.caseopening.cases;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.pelvenex.caseopening.ServerHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J18 opening, J19 ITEM/GEMS/COMMAND rewards, J20 local broadcast, J25 no pickup while spinning.
 * Cases in main-menu slot order, each with one reward of chance 100: cmd (10, COMMAND), gems (11,
 * 50 GEMS), items (12, DIAMOND with broadcast), lim (13, GOLD_INGOT, one draw), typo (14, an
 * unknown command). Spins keep the shipped durations and are skipped.
 */
class CaseOpeningTest {

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.reset();
        ServerHarness.start("PlaceholderAPI");
        // Alex runs the admin commands as operator; the other players open cases in their own
        // tests or receive broadcasts.
        ServerHarness.run("join Alex", "join Bob", "join Cid", "join Dan", "wait 5", "op Alex");
        // Reward arguments after the type are the chance, then the limited flag, draw count and
        // broadcast flag; GEMS puts its amount after the chance, and COMMAND takes the rest of the
        // line, so Cid winning here makes the console print won-by-Cid.
        createCase("cmd", "PAPER", "COMMAND 100 false 1 false papi parse {player} won-by-%player%");
        createCase("gems", "EMERALD", "GEMS 100 50 false 1 false");
        createCase("items", "DIAMOND", "ITEM 100 false 1 true");
        // lim is the only limited reward: one draw in total, after which the case has nothing left
        // to give.
        createCase("lim", "GOLD_INGOT", "ITEM 100 true 1 false");
        createCase("typo", "STICK", "COMMAND 100 false 1 false nosuchcommand {player}");
        // The chat answer all after add-block binds the block to the main menu, so a right click
        // on it shows every case.
        ServerHarness.run("hold Alex AIR", "setblock world 5 64 5 STONE", "look Alex 5 64 5",
                "Alex: /case add-block false FLAME false none", "wait 5", "Alex: all", "wait 10");
    }

    @AfterAll
    static void stop() {
        ServerHarness.stop();
    }

    /**
     * The chat answer none to the permission prompt leaves the case open to every player, shown by
     * the held material.
     */
    private static void createCase(String id, String material, String reward) {
        ServerHarness.run("hold Alex " + material, "Alex: /case create " + id + " 10 false &e" + id, "wait 10",
                "Alex: none", "wait 10", "Alex: /case add-reward " + id + " " + reward, "wait 10");
    }

    /** Lines giving the player one case, opening it from the main menu and skipping the spin after the lines given. */
    private static String open(String player, String id, int slot, String... duringSpin) {
        // The click on the case slot starts the spin, so any lines passed in duringSpin run while
        // it is still turning.
        List<String> lines = new ArrayList<>(List.of("Alex: /case give-cases " + player + " " + id + " 1", "wait 10",
                "interact " + player + " right 5 64 5", "wait 10", "click " + player + " " + slot, "wait 10"));
        lines.addAll(List.of(duringSpin));
        // Slot 26 holds the Skip animation feather during the spin; clicking it ends the spin at
        // once, so the shipped duration is never waited out.
        lines.addAll(List.of("click " + player + " 26", "wait 10"));
        return ServerHarness.run(lines.toArray(String[]::new));
    }

    @Test
    void openingSpinsSkipsOpensAgainAndCounts() {
        String spin = open("Alex", "items", 12, "inv Alex");
        assertTrue(spin.contains("[Alex] opens \"items\"") && spin.contains("26: FEATHER x1 \"Skip animation\""), spin);
        assertFalse(spin.contains("Open again"), spin);
        assertTrue(spin.contains("[Alex] sound entity.player.levelup"), spin);
        assertTrue(spin.contains("[Alex] [CaseOpening] You have won item.minecraft.diamond!"), spin);

        String end = ServerHarness.run("inv Alex");
        // After the spin, the won item sits at slot 13, Open again at 18, and the back arrow
        // replaces the feather at 26.
        assertTrue(end.contains("13: DIAMOND x1") && end.contains("18: CHEST x1 \"Open again\""), end);
        assertTrue(end.contains("26: ARROW x1 \"Back to the main menu\""), end);

        // Open again at slot 18 opens the same case kind from the end screen, so a fresh case is
        // given first.
        String again = ServerHarness.run("Alex: /case give-cases Alex items 1", "wait 10", "click Alex 18", "wait 10",
                "click Alex 26", "wait 10", "/statistics Alex", "wait 10");
        assertTrue(again.contains("[Alex] opens \"items\"") && again.contains("You have won"), again);
        // 0x items shows that both given cases were used up by the two openings.
        assertTrue(again.contains("Opened: 2 cases") && again.contains("0x items"), again);
    }

    @Test
    void limitedRewardDrawsDropAndAreStored() {
        // A right click on a case slot previews its rewards instead of opening the case.
        String before = ServerHarness.run("interact Bob right 5 64 5", "wait 10", "click Bob 13 right", "wait 10", "inv Bob");
        assertTrue(before.contains("0: GOLD_INGOT x1 |  | Chance: 100.0% | Available: 1/1"), before);

        String won = open("Bob", "lim", 13);
        assertTrue(won.contains("You have won item.minecraft.gold_ingot!"), won);

        String after = ServerHarness.run("Alex: /case give-cases Bob lim 1", "wait 10", "interact Bob right 5 64 5",
                "wait 10", "click Bob 13 right", "wait 10", "click Bob 13", "wait 10");
        // The refusal must appear twice, once for the right-click preview and once for the
        // left-click open; indexOf below lastIndexOf proves there are at least two.
        assertTrue(after.indexOf("[Bob] [CaseOpening] This case has no rewards.")
                < after.lastIndexOf("[Bob] [CaseOpening] This case has no rewards."), after);
        assertFalse(after.contains("[Bob] opens \"lim\""), after);
    }

    @Test
    void rewardTypesItemGemsAndCommand() {
        open("Cid", "items", 12);
        String inventory = ServerHarness.run("items Cid");
        assertTrue(inventory.contains("0: DIAMOND x1"), inventory);

        open("Cid", "gems", 11);
        String command = open("Cid", "cmd", 10);
        assertTrue(command.contains("[Console] won-by-Cid"), command);

        String stored = ServerHarness.run("/statistics Cid", "wait 10");
        // 50 gems and three openings come from the items, gems and cmd cases opened above, since
        // Cid opens nothing in any other test.
        assertTrue(stored.contains("Gems: 50 gems") && stored.contains("Opened: 3 cases"), stored);
    }

    @Test
    void broadcastReachesEveryOnlinePlayer() {
        String won = open("Alex", "items", 12);
        for (String player : new String[]{"Alex", "Bob", "Cid", "Dan"}) {
            // The items reward broadcasts, so each online player, the winner included, receives
            // the win line.
            assertTrue(won.contains("[" + player + "] [CaseOpening] Alex has won item.minecraft.diamond!"), won);
        }
    }

    @Test
    void noPickupWhileSpinning() {
        // The pickup runs between the menu click and the skip, so the spin is still active and the
        // pickup is cancelled.
        String spin = open("Dan", "items", 12, "pickup Dan");
        assertTrue(spin.contains("[Dan] pickup of STONE x1 cancelled"), spin);
        // Once the spin is over, pickups go through again.
        String after = ServerHarness.run("wait 10", "pickup Dan");
        assertTrue(after.contains("[Dan] picks up STONE x1"), after);
    }

    @Test
    void refusals() {
        open("Dan", "items", 12);
        // Dan's only items case went to the opening above, so Open again at slot 18 is refused.
        String noneLeft = ServerHarness.run("click Dan 18", "wait 10");
        assertTrue(noneLeft.contains("[Dan] [CaseOpening] You do not have any case of this kind."), noneLeft);

        String unknown = open("Dan", "typo", 14);
        // The unknown command fails only on the console; the player still gets the win message.
        assertTrue(unknown.contains("[Console] Unknown command \"nosuchcommand\""), unknown);
        assertTrue(unknown.contains("[Dan] [CaseOpening] You have won item.minecraft.stick!"), unknown);

        String quiet = open("Dan", "gems", 11);
        assertTrue(quiet.contains("[Dan] [CaseOpening] You have won"), quiet);
        // The gems reward has no broadcast, so no other player gets a line.
        assertFalse(quiet.contains("[Bob]"), quiet);
    }
}
