/*
 * Integration tests for case blocks: adding and removing them, holograms and particles, mobile
 * blocks placed by players, blocks bound to one case, and protection against breaking, pistons and
 * explosions. start creates gold, with no permission, and vip, which needs case.vip, each with one
 * GEMS reward. Each test then builds its blocks at its own coordinates, so the tests' blocks do
 * not overlap. addBlock sends the add-block command and then the chat answer naming the case.
 * isCaseBlock checks the plugin's registry directly. The restart test runs a separate server
 * process twice in its own folder, so it does not disturb the shared server.
 */
package net.pelvenex.caseopening.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.ServerHarness;
import net.pelvenex.caseopening.manager.CaseBlocksManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J9 case blocks, J11 mobile case blocks, J22 blocks bound to a case, J23 holograms and particles,
 * J24 protection.
 */
class CaseBlockTest {

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.reset();
        ServerHarness.start();
        String setup = ServerHarness.run("join Alex", "join Bob", "wait 10", "op Alex", "hold Alex DIAMOND",
                "Alex: /case create gold 10 false Gold Case", "wait 10", "Alex: none", "wait 10",
                "Alex: /case create vip 10 false VIP Case", "wait 10", "Alex: case.vip", "wait 10",
                "Alex: /case add-reward gold GEMS 100 50 false 1 false", "Alex: /case add-reward vip GEMS 100 50 false 1 false", "wait 10");
        // Both add-reward commands must have succeeded, counted as two occurrences of the
        // confirmation.
        assertEquals(2, setup.split("The reward has been added", -1).length - 1, setup);
    }

    @AfterAll
    static void stop() {
        ServerHarness.stop();
    }

    /** Alex makes the block at x 64 z (in world) a case block: add-block with args, then the answer in chat. */
    private static String addBlock(int x, int z, String material, String args, String answer) {
        // The short wait lets the add-block prompt appear before the chat answer is sent.
        return ServerHarness.run("setblock world " + x + " 64 " + z + " " + material, "look Alex " + x + " 64 " + z,
                "Alex: /case add-block " + args, "wait 2", "Alex: " + answer, "wait 10");
    }

    private static boolean isCaseBlock(int x, int z) {
        return CaseBlocksManager.getCaseBlock(new Location(Bukkit.getWorld("world"), x, 64, z)).isPresent();
    }

    @Test
    void addsAndRemovesCaseBlock() {
        // The "\\n" in the Java string is a literal backslash-n typed in chat, which splits the
        // hologram into two lines. The lines are spawned at y 65.5 and 65.25, 1.5 and 1.25 above
        // the block, and stored with <gold> and <gray> tags.
        String added = addBlock(10, 10, "CHEST", "true FLAME true &6Gold\\n&7Click me", "gold");
        assertTrue(added.contains("The case block has been added."), added);
        assertTrue(added.contains("[world] spawned ARMOR_STAND \"Gold\" at 10.5 65.5 10.5"), added);
        assertTrue(added.contains("[world] spawned ARMOR_STAND \"Click me\" at 10.5 65.25 10.5"), added);
        assertEquals(List.of("<gold>Gold", "<gray>Click me"), CaseBlocksManager.getCaseBlock(
                new Location(Bukkit.getWorld("world"), 10, 64, 10)).orElseThrow().getHologramContent());

        // remove-block acts on the block Alex is still looking at.
        String removed = ServerHarness.run("Alex: /case remove-block", "wait 10");
        assertTrue(removed.contains("The case block has been removed."), removed);
        assertTrue(removed.contains("[world] removed ARMOR_STAND \"Gold\"") && removed.contains("removed ARMOR_STAND \"Click me\""), removed);
        assertFalse(isCaseBlock(10, 10));
    }

    @Test
    void mobileCaseBlockPlacedOpenedAndBroken() throws Exception {
        // Mobile blocks are disabled by default, so placing one is cancelled and the glowing item
        // stays in Cara's inventory.
        String disabled = ServerHarness.run("join Cara", "wait 10", "Alex: /case give-mobile Cara", "place Cara 20 64 20", "items Cara");
        assertTrue(disabled.contains("Cara has been given a mobile case block."), disabled);
        assertTrue(disabled.contains("[Cara] place at 20 64 20 cancelled"), disabled);
        assertTrue(disabled.contains("0: CHEST x1 \"Mobile CaseOpening\" | Place it to open your cases anywhere (glowing)"), disabled);

        ServerHarness.edit("settings.yml", "mobile:\n    enabled: false", "mobile:\n    enabled: true");
        String placed = ServerHarness.run("/caseopening reload", "place Cara 20 64 20", "wait 10");
        assertTrue(placed.contains("[Cara] placed CHEST at 20 64 20"), placed);
        assertTrue(placed.contains("spawned ARMOR_STAND \"placed by Cara\" at 20.5 65.25 20.5"), placed);

        // Any player can open the mobile block, not only the one who placed it.
        String opened = ServerHarness.run("interact Bob right 20 64 20", "wait 10");
        assertTrue(opened.contains("[Bob] opens \"CaseOpening\""), opened);

        // Breaking it drops the mobile item again, removes its hologram and unregisters it.
        String broken = ServerHarness.run("break Bob 20 64 20", "wait 10");
        assertTrue(broken.contains("[Bob] broke CHEST at 20 64 20"), broken);
        assertTrue(broken.contains("[world] dropped ITEM CHEST x1 \"Mobile CaseOpening\""), broken);
        assertTrue(broken.contains("removed ARMOR_STAND \"placed by Cara\""), broken);
        assertFalse(isCaseBlock(20, 20));
    }

    @Test
    void blockBoundToCaseOpensBuysAndPreviews() throws Exception {
        // "-" as the hologram text and false flags give a block with no hologram, bound to the
        // gold case.
        addBlock(30, 30, "CHEST", "false FLAME false -", "gold");
        String none = ServerHarness.run("join Finn", "wait 10", "interact Finn left 30 64 30", "wait 10");
        assertTrue(none.contains("[Finn] [CaseOpening] You do not have any case of this kind."), none);

        ServerHarness.edit("settings.yml", "directly-buy-case:\n  enabled: false", "directly-buy-case:\n  enabled: true");
        // With direct buying on after the reload, a left click without a case opens the buy menu.
        String buy = ServerHarness.run("/caseopening reload", "interact Finn left 30 64 30", "wait 10");
        assertTrue(buy.contains("[Finn] opens \"Buy Gold Case\""), buy);

        String open = ServerHarness.run("Alex: /case give-cases Finn gold 1", "wait 10", "interact Finn left 30 64 30", "wait 10", "inv Finn");
        assertTrue(open.contains("[Finn] opens \"Gold Case\""), open);
        // This class keeps the default spin length, so the spin is still running when the
        // inventory is read and shows "Skip animation" at slot 26.
        assertTrue(open.contains("26: FEATHER x1 \"Skip animation\""), open);

        String preview = ServerHarness.run("interact Finn right 30 64 30", "wait 10", "inv Finn");
        assertTrue(preview.contains("0: DIAMOND x1 |  | Chance: 100.0%"), preview);
    }

    @Test
    void caseBlockIsProtected() {
        addBlock(60, 60, "CHEST", "false FLAME false -", "all");
        // Breaking, pushing and blowing up the case block are each cancelled.
        String output = ServerHarness.run("break Bob 60 64 60", "piston world 60 64 60", "explode world 60 64 60");
        assertTrue(output.contains("[Bob] break at 60 64 60 cancelled"), output);
        assertTrue(output.contains("[world] piston below 60 64 60 cancelled"), output);
        assertTrue(output.contains("[world] explosion at 60 64 60 cancelled"), output);

        // Protection cancels events at x 70, where there is no case block, and the output must
        // still report both events as cancelled.
        Bukkit.getPluginManager().registerEvents(new Protection(), CaseOpeningPlugin.getInstance());
        String guarded = ServerHarness.run("setblock world 70 64 70 STONE", "piston world 70 64 70", "explode world 70 64 70");
        assertTrue(guarded.contains("[world] piston below 70 64 70 cancelled"), guarded);
        assertTrue(guarded.contains("[world] explosion at 70 64 70 cancelled"), guarded);
    }

    /** Another plugin's protection at x 70: it cancels pistons and explosions before CaseOpening sees them. */
    public static class Protection implements Listener {

        /**
         * LOWEST priority runs before listeners of higher priority, so the event arrives already
         * cancelled.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onPiston(BlockPistonExtendEvent event) {
            // Only the first block the piston pushes is checked, by its x coordinate.
            if (event.getBlocks().get(0).getLocation().getBlockX() == 70) event.setCancelled(true);
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onExplosion(EntityExplodeEvent event) {
            if (event.blockList().get(0).getLocation().getBlockX() == 70) event.setCancelled(true);
        }
    }

    @Test
    void hologramsAndParticlesLoadPerWorldAndSurviveRestart() throws Exception {
        // A separate folder, wiped first, keeps the restart test's saved data away from the shared
        // server.
        Path folder = Path.of("case-block-restart");
        ServerHarness.deleteTree(folder);
        List<String> first = new ArrayList<>(List.of("join Alex", "wait 10", "op Alex"));
        // Each pair is x and add-block arguments. Block 5's first flag is false, and the test
        // later expects its Plain hologram but no particle at 5.5 65 3.5.
        for (String[] block : new String[][]{{"3", "true FLAME true Gold"}, {"5", "false FLAME true Plain"}, {"7", "true FLAME true Gone"}}) {
            first.addAll(List.of("setblock world " + block[0] + " 64 3 CHEST", "look Alex " + block[0] + " 64 3",
                    "Alex: /case add-block " + block[1], "wait 2", "Alex: all", "wait 10"));
        }
        // remove-block takes the block at x 7 that Alex last looked at, so "Gone" must not come
        // back after the restart.
        first.addAll(List.of("Alex: /case remove-block", "wait 10", "goto Alex world_nether", "wait 10",
                "setblock world_nether 1 70 1 STONE", "look Alex 1 70 1", "Alex: /case add-block true HEART true Nether",
                "wait 2", "Alex: all", "wait 10", "stop"));
        String before = ServerHarness.runProcess(folder, first);
        assertTrue(before.contains("[world] removed ARMOR_STAND \"Gone\""), before);
        assertTrue(before.contains("[world] removed ARMOR_STAND \"Gold\"") && before.contains("[world_nether] removed ARMOR_STAND \"Nether\""), before);

        // The longer interval spaces out the particle reads in the second run.
        ServerHarness.edit(folder, "settings.yml", "particle-tick-interval: 10", "particle-tick-interval: 100");
        // The world has no entities before Bob joins, and the nether has none before he goes
        // there, so holograms are checked to load only when players arrive.
        String after = ServerHarness.runProcess(folder, List.of("entities world", "join Bob", "wait 10", "entities world",
                "entities world_nether", "goto Bob world_nether", "wait 20", "entities world_nether", "particles",
                "wait 40", "particles", "wait 70", "particles", "stop"));
        // Each split marker must occur exactly once for 4 pieces, so exactly one of the three
        // particle reads comes back empty.
        String[] parts = after.split("Bob joined the game|\\[world_nether] no entities|no particles");
        assertEquals(4, parts.length, after);
        assertTrue(parts[0].contains("[world] no entities"), after);
        assertTrue(parts[1].contains("[world] ARMOR_STAND \"Gold\" at 3.5 65.5 3.5") && parts[1].contains("\"Plain\""), after);
        assertFalse(parts[1].contains("Gone"), after);
        assertTrue(parts[2].contains("[world_nether] ARMOR_STAND \"Nether\" at 1.5 71.5 1.5"), after);
        assertTrue(parts[2].contains("[world] particle FLAME at 3.5 65 3.5") && parts[2].contains("[world_nether] particle HEART at 1.5 71 1.5"), after);
        assertFalse(parts[2].contains("5.5 65 3.5"), after);
        // The last read must hold only one FLAME line for block 3, and stop removes the nether
        // hologram.
        assertTrue(parts[3].contains("particle FLAME at 3.5 65 3.5\n") && parts[3].contains("removed ARMOR_STAND \"Nether\""), after);
    }

    @Test
    void refusesEachMistake() {
        String noTarget = ServerHarness.run("join Dan", "wait 10", "op Dan", "Dan: /case add-block true FLAME true x", "Dan: /case remove-block");
        // The two occurrences come one from add-block and one from remove-block, because Dan looks
        // at no block.
        assertEquals(2, noTarget.split("You have to look at a block.", -1).length - 1, noTarget);

        addBlock(40, 40, "STONE", "false FLAME false -", "all");
        // A repeated add-block at 40 40 is refused. The new block at 41 then shows the refusals
        // for a bad boolean, a bad particle and removing a block that is not a case block.
        String mistakes = ServerHarness.run("Alex: /case add-block true FLAME true x", "setblock world 41 64 40 STONE", "look Alex 41 64 40",
                "Alex: /case add-block maybe FLAME true x", "Alex: /case add-block true NOPE true x", "Alex: /case remove-block");
        assertTrue(mistakes.contains("This block is already a case block."), mistakes);
        assertTrue(mistakes.contains("maybe is neither true nor false."), mistakes);
        assertTrue(mistakes.contains("NOPE is not a particle."), mistakes);
        assertTrue(mistakes.contains("This block is not a case block."), mistakes);

        // Nobody is not online. Gus then gets 36 full stacks, filling all main slots, so the
        // mobile block cannot be given.
        List<String> fill = new ArrayList<>(List.of("Alex: /case give-mobile Nobody", "join Gus", "wait 10"));
        for (int i = 0; i < 36; i++) {
            fill.add("give Gus STONE 64");
        }
        fill.add("Alex: /case give-mobile Gus");
        String mobile = ServerHarness.run(fill.toArray(String[]::new));
        assertTrue(mobile.contains("The player Nobody is not online."), mobile);
        assertTrue(mobile.contains("Gus has no free slot."), mobile);

        addBlock(42, 40, "CHEST", "false FLAME false -", "vip");
        // Bob lacks case.vip, so both opening and previewing are refused.
        String permission = ServerHarness.run("interact Bob left 42 64 40", "wait 10", "interact Bob right 42 64 40", "wait 10");
        assertTrue(permission.contains("[Bob] [CaseOpening] You are not allowed to open this case."), permission);
        assertTrue(permission.contains("[Bob] [CaseOpening] You are not allowed to view this case."), permission);

        // Blocks that are not case blocks break, move and explode as usual.
        String ordinary = ServerHarness.run("setblock world 80 64 80 STONE", "break Bob 80 64 80", "setblock world 80 64 80 STONE",
                "piston world 80 64 80", "explode world 80 64 81");
        assertTrue(ordinary.contains("[Bob] broke STONE at 80 64 80"), ordinary);
        assertTrue(ordinary.contains("[world] piston pushed STONE from 80 64 80 up"), ordinary);
        assertTrue(ordinary.contains("[world] explosion at 80 64 81 destroyed"), ordinary);
    }
}
