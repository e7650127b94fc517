/*
 * Checks that player data survives a restart for each storage type by running two server processes
 * in one folder. The first run creates case box with a DIAMOND reward, gives Alex three cases and
 * 42 gems, places a case block at 1 64 1 and opens one case there. The second run only reads these
 * back, and the assertions search its output. For mysql and postgresql the test first drops the
 * six tables on the local database and puts the password, and for postgresql the port, into
 * storage.yml. A second test writes an unknown type and expects startup to be refused.
 */
package net.pelvenex.caseopening.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import net.pelvenex.caseopening.ServerHarness;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * J30: each storage type keeps cases with rewards, gems, cases, statistics and case blocks across
 * a restart; an unknown type is refused at start.
 */
class StorageTest {

    @ParameterizedTest
    @ValueSource(strings = {"h2", "sqlite", "mysql", "postgresql"})
    void keepsEverythingAcrossARestart(String type) throws Exception {
        Path folder = Path.of("storage-" + type);
        // Deleting the folder first means anything the second run reports was written by the first
        // run of this same test.
        ServerHarness.deleteTree(folder);
        ServerHarness.edit(folder, "storage.yml", "type: h2", "type: " + type);
        if (type.equals("mysql") || type.equals("postgresql")) {
            String url = type.equals("mysql") ? "jdbc:mysql://127.0.0.1:3306/caseopening" : "jdbc:postgresql://127.0.0.1:5432/caseopening";
            try (Connection con = DriverManager.getConnection(url, "caseopening", "caseopening"); Statement statement = con.createStatement()) {
                // The database lives outside the folder, so without this drop, rows left from an
                // earlier run could make the second run's checks pass even if nothing was saved.
                statement.execute("DROP TABLE IF EXISTS case_rewards, cases, player_gems, player_cases, player_case_statistics, case_blocks");
            }
            ServerHarness.edit(folder, "storage.yml", "password: ''\n  use-ssl", "password: caseopening\n  use-ssl");
            if (type.equals("postgresql")) {
                ServerHarness.edit(folder, "storage.yml", "port: 3306", "port: 5432");
            }
        }

        String first = ServerHarness.runProcess(folder, List.of("join Alex", "wait 10", "op Alex", "hold Alex DIAMOND",
                "Alex: /case create box 10 true Box", "wait 10", "Alex: none", "wait 10",
                "Alex: /case add-reward box ITEM 100 false 1 false", "wait 10",
                "Alex: /case give-cases Alex box 3", "wait 10", "/gems set Alex 42", "wait 10",
                "setblock world 1 64 1 CHEST", "look Alex 1 64 1", "Alex: /case add-block false FLAME true Box",
                "wait 5", "Alex: box", "wait 20",
                "interact Alex left 1 64 1", "wait 10", "click Alex 26", "wait 60", "/statistics Alex", "wait 10"));
        // Guards the rest: unless the first run won a reward and counted one opening, the second
        // run's checks prove nothing about saving.
        assertTrue(first.contains("You have won") && first.contains("Opened: 1 case"), first);

        String second = ServerHarness.runProcess(folder, List.of("join Alex", "wait 10", "op Alex",
                "/statistics Alex", "Alex: /gems", "wait 10", "entities world",
                "interact Alex right 1 64 1", "wait 10", "inv Alex"));
        // Worked values: 3 cases given minus 1 opened leaves "2x box"; gems stay 42; the block at
        // 1 64 1 shows its armor stand centred one block up at 1.5 65.5 1.5; the single reward
        // keeps its 100% chance.
        for (String expected : new String[]{"[Console] Gems: 42 gems", "[Console] Opened: 1 case", "[Console] Cases: 2x box;",
                "You have 42 gems.", "ARMOR_STAND \"Box\" at 1.5 65.5 1.5", "0: DIAMOND x1 |  | Chance: 100.0%"}) {
            assertTrue(second.contains(expected), expected + " in\n" + second);
        }
        // Both outputs are checked, because a storage error could be logged while the expected
        // messages still appear.
        assertFalse((first + second).contains("Exception"), first + second);
    }

    @Test
    void refusesAnUnknownType() throws Exception {
        Path folder = Path.of("storage-unknown");
        ServerHarness.deleteTree(folder);
        ServerHarness.edit(folder, "storage.yml", "type: h2", "type: mongodb");

        String output = ServerHarness.runProcess(folder, List.of("/gems"));
        assertTrue(output.contains("There is no storage method with the type: mongodb"), output);
        // The missing "(100%) Done!" line and the unknown /gems command together show that loading
        // stopped rather than only warning.
        assertFalse(output.contains("(100%) Done!"), output);
        assertTrue(output.contains("Unknown command \"gems\""), output);
    }
}
