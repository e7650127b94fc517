/*
 * Tests the admin commands that build cases, sent by the operator Alex through harness lines on
 * one shared server with the money and permission plugins loaded. /case create opens a chat
 * session that asks for a permission, and the next chat line the player types finishes the case,
 * so helpers and tests always follow create with a chat answer. Results are checked in command
 * output, in tab completion, in the main menu each player sees and, for rewards, in storage read
 * through the plugin instance.
 */
package net.pelvenex.caseopening.commands;

import static net.pelvenex.caseopening.ServerHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.List;

import net.pelvenex.caseapi.models.CaseReward;
import net.pelvenex.caseapi.models.DurationUnit;
import net.pelvenex.caseopening.CaseOpeningPlugin;
import net.pelvenex.caseopening.ServerHarness;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J4 base64 of the held item, J6 create a case, J7 delete a case, J8 add and remove rewards.
 */
class CaseCommandTest {

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.reset();
        ServerHarness.start("Vault", "LuckPerms");
        // Alex is an operator; Bob has no permissions. The block at 2 64 0 opens the main menu.
        run("join Alex", "join Bob", "wait 10", "op Alex", "setblock world 2 64 0 STONE", "look Alex 2 64 0",
                "Alex: /case add-block false FLAME false x", "wait 5", "Alex: all", "wait 20");
    }

    @AfterAll
    static void stop() {
        ServerHarness.stop();
    }

    /** Lines that create a case with no permission, shown by the item held. */
    private static String create(String id, String material) {
        // none answers the permission prompt, so the case is visible to every player.
        return run("hold Alex " + material, "Alex: /case create " + id + " 10 false " + id, "wait 10", "Alex: none", "wait 20");
    }

    @Test
    void base64OfHeldItemDecodesBackToIt() {
        // The mobile case block has a name, lore, glow and persistent data; it lands in the empty main hand.
        String items = run("hold Alex AIR", "Alex: /case give-mobile Alex", "items Alex");
        assertTrue(items.contains("0: CHEST x1 \"Mobile CaseOpening\" | Place it to open your cases anywhere (glowing)"), items);
        String out = run("Alex: /caseopening base64");
        // 17 is the length of "(click to copy): ", so the substring starts right at the Base64
        // text, and trim drops the line end.
        String base64 = out.substring(out.indexOf("(click to copy): ") + 17).trim();

        // Decoding and deserializing must rebuild an item equal to the one in the main hand,
        // persistent data and enchantment included.
        ItemStack decoded = ItemStack.deserializeBytes(Base64.getDecoder().decode(base64));
        assertEquals(Bukkit.getPlayerExact("Alex").getInventory().getItemInMainHand(), decoded);
        assertEquals("mobile-case-block", decoded.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey("caseopening", "caseopening-items-management"), PersistentDataType.STRING));
        assertTrue(decoded.getItemMeta().hasEnchants());
    }

    @Test
    void createStoresCaseWithHeldItemAndPermission() {
        String out = run("hold Alex CHEST", "Alex: /case create red 100 true &cRed Case", "wait 10");
        assertTrue(out.contains("[Alex] [CaseOpening] Type the permission needed for this case in the chat, or none."), out);
        // The chat line is taken as the permission answer and not shown as chat, which the missing
        // <Alex> confirms.
        out = run("Alex: caseopening.case.red", "wait 20");
        assertTrue(out.contains("The case red has been created for 100 gems"), out);
        assertFalse(out.contains("<Alex>"), out);

        String menu = run("interact Alex right 2 64 0", "wait 5", "inv Alex");
        // Alex as operator passes the case permission check; Bob has no permissions and never sees
        // the case.
        assertTrue(menu.contains("CHEST x1 \"Red Case\" | You have 0 cases") && menu.contains("(glowing)"), menu);
        menu = run("interact Bob right 2 64 0", "wait 5", "inv Bob");
        assertFalse(menu.contains("Red Case"), menu);

        // After 30 seconds the session has ended: the answer is plain chat and no case is made.
        out = run("hold Alex DIAMOND", "Alex: /case create late 1 false Late", "wait 610", "Alex: none", "wait 20", "tab Alex /case delete la");
        // none came after the session ended, so it was sent as plain chat, and late is absent from
        // delete completions because no case was stored.
        assertTrue(out.contains("[Alex] <Alex> none") && out.contains("[Alex] no completions"), out);
    }

    @Test
    void deleteRemovesCaseAndRewards() {
        create("gone", "STONE");
        run("Alex: /case add-reward gone ITEM 50 false 1 false", "wait 10");
        // Tab completion lists stored case ids, so it shows whether a case exists.
        assertTrue(run("tab Alex /case delete go").contains("[Alex] completions: gone"));

        String out = run("Alex: /case delete gone", "wait 20", "tab Alex /case delete go");
        assertTrue(out.contains("The case gone has been deleted.") && out.contains("[Alex] no completions"), out);
        create("gone", "STONE");
        out = run("Alex: /case remove-reward gone 1", "wait 10");
        // The recreated case has no rewards, so index 1 is missing: rewards were deleted with the
        // old case and not kept under its id.
        assertTrue(out.contains("There is no reward with the index 1."), out);
    }

    @Test
    void rewardsAreAddedAndRenumberedAfterRemoval() {
        create("loot", "STONE");
        // Each reward takes the type and chance, then any type-specific values (amount, permission
        // node and duration, or the command after the flags), then the limited flag, draw count
        // and broadcast flag; the held stack becomes the reward's item, as GOLD_INGOT x4 in the
        // preview shows.
        String out = run("hold Alex GOLD_INGOT 4", "Alex: /case add-reward loot ITEM 40 true 5 false", "wait 10",
                "hold Alex EMERALD", "Alex: /case add-reward loot GEMS 30 250 false 1 true", "wait 10",
                "hold Alex GOLD_NUGGET", "Alex: /case add-reward loot MONEY 15.5 99.5 true 3 false", "wait 10",
                "hold Alex PAPER", "Alex: /case add-reward loot COMMAND 10 false 1 false give {player} diamond 1", "wait 10",
                "hold Alex NAME_TAG", "Alex: /case add-reward loot PERMISSION 4.5 vip.rank 7d true 2 true", "wait 10");
        // split with limit -1 keeps trailing empty strings, so n occurrences always give n+1 parts
        // even when the message ends the output; five adds give six parts.
        assertEquals(5, out.split("The reward has been added.", -1).length - 1, out);

        // join waits for the asynchronous load; the index checks below rely on the rewards coming
        // back in the order they were added.
        List<CaseReward> rewards = List.copyOf(CaseOpeningPlugin.getInstance().getStorage().loadCase("loot").join().getRewards());
        assertEquals(5, rewards.get(0).getMaxDraws());
        assertEquals(250, rewards.get(1).getGemsAmount());
        assertEquals(99.5, rewards.get(2).getMoneyAmount());
        assertEquals("give {player} diamond 1", rewards.get(3).getCommand());
        assertEquals("vip.rank", rewards.get(4).getPermission());
        assertEquals(DurationUnit.DAYS, rewards.get(4).getPermissionDurationUnit());

        // Binding the new block to loot instead of all makes a right click open the preview of
        // that one case.
        String preview = run("setblock world 3 64 0 STONE", "look Alex 3 64 0", "Alex: /case add-block false FLAME false x",
                "wait 5", "Alex: loot", "wait 20", "interact Alex right 3 64 0", "wait 5", "inv Alex");
        // Preview slots follow reward order, and rewards without a limit show no Available part.
        assertTrue(preview.contains("1: EMERALD x1 |  | Chance: 30.0%") && preview.contains("4: NAME_TAG x1 |  | Chance: 4.5% | Available: 2/2"), preview);

        // remove-reward indices start at 1 and count the list as it stands after each removal: 2
        // removes the GEMS reward, and 4 then removes PERMISSION from ITEM, MONEY, COMMAND,
        // PERMISSION.
        out = run("Alex: /case remove-reward loot 2", "wait 10", "Alex: /case remove-reward loot 4", "wait 10");
        assertEquals(2, out.split("The reward has been removed.", -1).length - 1, out);
        preview = run("interact Alex right 3 64 0", "wait 5", "inv Alex");
        // The three remaining rewards move up to slots 0 to 2, and no slot 3 line exists.
        assertTrue(preview.contains("0: GOLD_INGOT x4 |  | Chance: 40.0% | Available: 5/5")
                && preview.contains("1: GOLD_NUGGET x1 |  | Chance: 15.5% | Available: 3/3")
                && preview.contains("2: PAPER x1 |  | Chance: 10.0%") && !preview.contains("\n3: "), preview);
    }

    @Test
    void refusals() {
        create("ref", "STONE");
        // 255 characters are rejected as too long when typed as the permission answer.
        String longPermission = "p".repeat(255);
        String out = run(
                // J4
                "/caseopening base64", "hold Alex AIR", "Alex: /caseopening base64",
                // J6, then the chat listener
                "Alex: /case create abcdefghijklmnopq 1 true Name", "Alex: /case create ref 1 true Name", "wait 10",
                "Alex: /case create new x true Name", "wait 10", "Alex: /case create new 1 true Name", "wait 10",
                "hold Alex STONE", "Alex: /case create new 1 maybe Name", "wait 10",
                "Alex: /case create new 1 true " + "n".repeat(129), "wait 10",
                "Alex: /case create new 1 true Name", "wait 10", "Alex: " + longPermission, "wait 20",
                "Bob: /case create new 1 true Name",
                // J7
                "Alex: /case delete nothing", "wait 10",
                // J8
                "Alex: /case add-reward ref GEMS 1 1 false", "Alex: /case add-reward ref FOO 1 false 1 false", "wait 10",
                "Alex: /case add-reward ref ITEM x false 1 false", "wait 10",
                "Alex: /case add-reward ref PERMISSION 1 a.b 5m false 1 false", "wait 10",
                "Alex: /case add-reward ref COMMAND 1 false 1 false " + "c".repeat(256), "wait 10",
                "Alex: /case remove-reward ref 0", "wait 10");
        // abcdefghijklmnopq has 17 characters, one over the 16 limit; 129 n's exceed 128, and 256
        // c's exceed 255.
        for (String message : new String[]{"[Console] [CaseOpening] Only players can do this.",
                "[Alex] [CaseOpening] You have to hold an item in your main hand.",
                "The case id may have at most 16 characters.", "There is already a case with the id ref.",
                "x is not a valid price.", "Hold the item the case should show in your main hand.",
                "maybe is neither true nor false.", "The display name may have at most 128 characters.",
                "The permission is too long. Please start the setup again.",
                "[Bob] [CaseOpening] You are lacking the permission caseopening.admin.cases.",
                "There is no case with the id nothing.", "This reward type needs 8 arguments.",
                "FOO is not a reward type", "x is not a valid chance.", "5m is not a valid duration.",
                "The command may have at most 255 characters.", "0 is not a valid index."}) {
            assertTrue(out.contains(message), message + "\n" + out);
        }
        // None of the refused steps may create a case, leak a chat answer as chat or add a reward.
        assertFalse(out.contains("has been created") || out.contains("<Alex>") || out.contains("has been added"), out);
        // No case named new exists afterwards, not even from the setup ended by the too-long
        // permission.
        assertTrue(run("tab Alex /case delete ne").contains("no completions"));
    }
}
