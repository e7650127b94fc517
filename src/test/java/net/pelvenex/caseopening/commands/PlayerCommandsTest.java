/*
 * Tests the player-data commands for cases, gems and statistics on one shared server, where each
 * test joins players of its own so counts never mix. The setup creates the case key, which the
 * case tests give and remove. Players are found by name even when offline, and one test runs
 * separate server processes to show that names survive a restart. Replies are checked with their
 * sender tag, [Console] or a player name, to tell who received each one.
 */
package net.pelvenex.caseopening.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.pelvenex.caseopening.ServerHarness;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J10 give and take cases, J12 gems, J13 statistics, J14 tab completion; offline players named in
 * commands. Each test uses players of its own, as all share one server.
 */
class PlayerCommandsTest {

    @BeforeAll
    static void startWithCase() throws Exception {
        ServerHarness.reset();
        ServerHarness.start();
        String created = ServerHarness.run("join Alex", "wait 5", "op Alex", "hold Alex DIAMOND",
                "Alex: /case create key 100 true Key Case", "wait 10", "Alex: none", "wait 10");
        // Asserted here because the tests that give, remove or complete cases depend on key
        // existing.
        assertTrue(created.contains("The case key has been created"), created);
    }

    @AfterAll
    static void stop() {
        ServerHarness.stop();
    }

    @Test
    void giveAndRemoveCasesAreStored() {
        String out = ServerHarness.run("join Bob", "wait 5", "Alex: /case give-cases Bob key 5", "wait 10",
                "Alex: /case remove-cases Bob key 2", "wait 10", "/statistics Bob", "wait 10");
        assertTrue(out.contains("[Alex] [CaseOpening] Gave 5x key to Bob."), out);
        assertTrue(out.contains("[Alex] [CaseOpening] Removed 2x key from Bob."), out);
        // 5 given minus 2 removed leaves 3, read back through statistics.
        assertTrue(out.contains("[Console] Cases: 3x key;"), out);
    }

    @Test
    void gemsAreSetAddedRemovedAndShownToTheirOwner() {
        // Cleo gets only the player gems permission, which is enough to see her own balance.
        String out = ServerHarness.run("join Cleo", "wait 5", "perm Cleo caseopening.player.gems",
                "/gems set Cleo 50", "wait 10", "Alex: /gems add Cleo 5", "wait 10", "Alex: /gems remove Cleo 20", "wait 10",
                "Cleo: /gems", "wait 10");
        assertTrue(out.contains("[Console] [CaseOpening] Cleo now has 50 gems."), out);
        // 50 set plus 5 gives 55, and removing 20 then leaves 35.
        assertTrue(out.contains("[Alex] [CaseOpening] Added 5 gems to Cleo, who now has 55 gems."), out);
        assertTrue(out.contains("[Alex] [CaseOpening] Removed 20 gems from Cleo, who now has 35 gems."), out);
        assertTrue(out.contains("[Cleo] [CaseOpening] You have 35 gems."), out);
    }

    @Test
    void statisticsOfServerAndPlayer() {
        String out = ServerHarness.run("join Dana", "wait 5", "/gems set Dana 7", "wait 10",
                "Alex: /case give-cases Dana key 2", "wait 10", "Alex: /statistics Dana", "wait 10", "/stats", "wait 10");
        // Statistics come one item per line in a fixed order: gems, opened count, then each case
        // kind with its count.
        assertTrue(out.contains("[Alex] Statistics of Dana\n[Alex] Gems: 7 gems\n[Alex] Opened: 0 cases\n[Alex] Cases: 2x key;"), out);
        assertTrue(out.contains("[Console] [CaseOpening] Cases opened on this server: 0 cases"), out);
    }

    @Test
    void tabCompletesEachCommand() {
        String out = ServerHarness.run("join Erin", "wait 5", "tab Alex /caseopening ", "tab Alex /case g",
                "tab Alex /case give-cases E", "tab Alex /case remove-cases Erin k", "tab Alex /case add-reward key ",
                "tab Alex /gems ", "tab Alex /gems add Er", "tab Alex /gems add Erin ", "tab Alex /statistics Er");
        // Only Alex's lines are kept, so the join output does not disturb the comparison; AMOUNT
        // is the hint offered where a number is expected.
        assertEquals(List.of("[Alex] completions: reload, debug, base64, help", "[Alex] completions: give-cases, give-mobile",
                "[Alex] completions: Erin", "[Alex] completions: key", "[Alex] completions: ITEM, GEMS, MONEY, COMMAND, PERMISSION",
                "[Alex] completions: set, add, remove", "[Alex] completions: Erin", "[Alex] completions: AMOUNT",
                "[Alex] completions: Erin"), out.lines().filter(line -> line.startsWith("[Alex]")).toList());
    }

    @Test
    void playersWhoLeftOrJoinedBeforeARestartCanBeNamed() throws Exception {
        // Finn quits before the commands, so gems and cases are stored for an offline player.
        String out = ServerHarness.run("join Finn", "wait 5", "quit Finn", "wait 5", "/gems set Finn 9", "wait 10",
                "Alex: /case give-cases Finn key 1", "wait 10", "/statistics Finn", "wait 10");
        assertTrue(out.contains("[Console] Statistics of Finn\n[Console] Gems: 9 gems\n[Console] Opened: 0 cases\n[Console] Cases: 1x key;"), out);

        Path folder = Path.of("restart");
        // The restart folder is cleared first, so an earlier run cannot have left Gwen behind.
        ServerHarness.deleteTree(folder);
        // The first process only makes Gwen join and quit; the second is a fresh start in the same
        // folder and must still know her name.
        ServerHarness.runProcess(folder, List.of("join Gwen", "wait 5", "quit Gwen", "wait 5", "stop"));
        String restarted = ServerHarness.runProcess(folder, List.of("/gems set Gwen 4", "wait 10", "/statistics Gwen", "wait 10", "stop"));
        assertTrue(restarted.contains("[Console] [CaseOpening] Gwen now has 4 gems."), restarted);
        assertTrue(restarted.contains("[Console] Gems: 4 gems"), restarted);
    }

    @Test
    void refusals() {
        String cases = ServerHarness.run("join Hugo", "wait 5", "Alex: /case give-cases Nobody key 5", "Alex: /case give-cases Hugo key abc",
                "Alex: /case remove-cases Hugo key -1", "Alex: /case give-cases Hugo key 2147483647", "wait 10",
                "Alex: /case give-cases Hugo key 1", "wait 10", "Alex: /case remove-cases Hugo key 1", "wait 10",
                "Alex: /case remove-cases Hugo key 2147483647", "wait 10", "/statistics Hugo", "wait 10");
        assertTrue(cases.contains("[Alex] [CaseOpening] The player Nobody has never been online."), cases);
        assertTrue(cases.contains("[Alex] [CaseOpening] abc is not a valid amount."), cases);
        assertTrue(cases.contains("[Alex] [CaseOpening] -1 is not a valid amount."), cases);
        // Trace: Hugo receives 2147483647 cases, the int maximum, so 1 more is refused; removing 1
        // leaves 2147483646, and removing 2147483647 is refused, as the final statistics line
        // confirms.
        assertTrue(cases.contains("[Alex] [CaseOpening] Hugo would have more cases than the maximum."), cases);
        assertTrue(cases.contains("[Alex] [CaseOpening] Hugo does not have that many cases."), cases);
        assertTrue(cases.contains("[Console] Cases: 2147483646x key;"), cases);

        String gems = ServerHarness.run("Hugo: /gems", "Hugo: /gems set Hugo 5", "/gems", "/gems add Hugo 0", "/gems set Nobody 5",
                "/gems set Hugo 2147483647", "wait 10", "/gems add Hugo 1", "wait 10", "/gems set Hugo 3", "wait 10",
                "/gems remove Hugo 4", "wait 10", "/statistics Hugo", "wait 10");
        assertTrue(gems.contains("[Hugo] [CaseOpening] You are lacking the permission caseopening.player.gems."), gems);
        assertTrue(gems.contains("[Hugo] [CaseOpening] You are lacking the permission caseopening.admin.gems."), gems);
        // /gems without arguments shows the sender's own gems, so the console is refused.
        assertTrue(gems.contains("[Console] [CaseOpening] Only players can do this."), gems);
        assertTrue(gems.contains("[Console] [CaseOpening] 0 is not a valid amount."), gems);
        assertTrue(gems.contains("[Console] [CaseOpening] The player Nobody has never been online."), gems);
        // Same pattern for gems: set to 2147483647, adding 1 is refused; set to 3, removing 4
        // would go below zero and is refused, leaving 3.
        assertTrue(gems.contains("[Console] [CaseOpening] Hugo would have more gems than the maximum."), gems);
        assertTrue(gems.contains("[Console] [CaseOpening] Hugo does not have that many gems."), gems);
        assertTrue(gems.contains("[Console] Gems: 3 gems"), gems);

        String rest = ServerHarness.run("/statistics Nobody", "Hugo: /statistics", "tab Hugo /gems ", "tab Hugo /case ");
        // Comparing the whole output also proves that a player without permissions gets no
        // completions for /gems and /case.
        assertEquals("[Console] [CaseOpening] The player Nobody has never been online.\n"
                + "[Hugo] [CaseOpening] You are lacking the permission caseopening.admin.statistics.\n"
                + "[Hugo] no completions\n[Hugo] no completions", rest);
    }
}
