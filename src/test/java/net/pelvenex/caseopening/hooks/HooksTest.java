/*
 * Integration tests for the plugin's hooks into PlaceholderAPI, Vault, LuckPerms, floodgate and
 * the proxy broadcast. They boot one shared server through ServerHarness, drive it with scripted
 * command lines and assert on the console and chat text that comes back. start edits the config
 * files before ServerHarness.start, so the boot reads the changed values. It then joins the
 * players, two of them as Bedrock players, binds three cases to blocks, and hands out cases and
 * gems. Each case handed out there is opened by only one test, so the tests do not consume each
 * other's cases.
 */
package net.pelvenex.caseopening.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pelvenex.caseapi.CaseAPI;
import net.pelvenex.caseopening.ServerHarness;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J19 MONEY and PERMISSION, J20 proxy-wide broadcast, J26 placeholders, J27 Bedrock forms, with
 * all stand-in plugins. Case blocks: money at x=1, example at x=2, forever at x=3, all at x=4.
 */
class HooksTest {

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.reset();
        // A spin length of zero makes each opening finish within the short waits that follow every
        // interact.
        ServerHarness.edit("menus/case-spin-menu.yml", "min-ticks: 100\n  max-ticks: 200", "min-ticks: 0\n  max-ticks: 0");
        // Switched on so that winBroadcastLeavesAsBungeeCordMessage can see the win leave as a
        // plugin message.
        ServerHarness.edit("settings.yml", "proxy-wide-reward-broadcast:\n  enabled: false", "proxy-wide-reward-broadcast:\n  enabled: true");
        // Direct buying has to be on for the Bedrock confirm form to appear when a player clicks a
        // case they do not own.
        ServerHarness.edit("settings.yml", "directly-buy-case:\n  enabled: false", "directly-buy-case:\n  enabled: true");
        // A shorter cache lets the placeholder test see a cached gems value go stale and then
        // refresh within its waits.
        ServerHarness.edit("settings.yml", "cache-duration: 10000", "cache-duration: 1000");
        ServerHarness.edit("addons/bedrock-addon.yml", "\nenabled: false", "\nenabled: true");
        // The plugin names passed here are the ones loaded next to CaseOpening. floodgate is what
        // lets Ceb and Hal count as Bedrock players.
        ServerHarness.start("PlaceholderAPI", "Vault", "LuckPerms", "floodgate");
        ServerHarness.run("join Alex", "join Bo", "join Ceb bedrock", "join Dan", "join Eve", "join Gus", "join Hal bedrock", "wait 5", "op Alex", "hold Alex DIAMOND");
        // The 250.5 in this reward line is the balance that moneyRewardIsDepositedThroughVault
        // later reads for Bo.
        ServerHarness.caseWithBlock("money", "Money", "MONEY 100 250.5 false 1 true", 1);
        // The 5s in this reward line is the expiry that the permission test reads back from
        // LuckPerms as "in 1s" to "in 5s".
        ServerHarness.caseWithBlock("example", "&6Example Case", "PERMISSION 100 vip.kit 5s false 1 true", 2);
        // "infinite" grants vip.forever with no expiry, so LuckPerms lists it without an
        // "(expires" suffix.
        ServerHarness.caseWithBlock("forever", "Forever", "PERMISSION 100 vip.forever infinite false 1 false", 3);
        // The chest at x=4 is answered "all", so it opens the main menu or form with every case,
        // which the Bedrock tests use.
        ServerHarness.run("setblock world 4 64 1 CHEST", "look Alex 4 64 1", "Alex: /case add-block false FLAME false All", "wait 5", "Alex: all", "wait 10",
                // one change to a player's stored data at a time: each loads and saves the whole record
                "Alex: /case give-cases Bo money 1", "Alex: /case give-cases Dan example 2", "Alex: /case give-cases Eve money 1", "Alex: /case give-cases Gus money 1",
                "Alex: /case give-cases Ceb money 1", "wait 10", "Alex: /case give-cases Bo forever 1", "Alex: /case give-cases Dan forever 1",
                "Alex: /gems set Gus 40", "Alex: /gems set Ceb 150", "wait 10");
    }

    @AfterAll
    static void stop() {
        ServerHarness.stop();
    }

    @Test
    void moneyRewardIsDepositedThroughVault() {
        // A left click on a case block opens the case. /balance is answered through Vault, so the
        // balance shows that the deposit really reached the economy.
        String out = ServerHarness.run("interact Bo left 1 64 1", "wait 10", "/balance Bo");
        assertTrue(out.contains("[Bo] [CaseOpening] You have won"), out);
        assertTrue(out.contains("[Console] Balance of Bo: 250.5"), out);
    }

    @Test
    void permissionRewardHasItsExpiryThenTheAlternativeIsGiven() {
        String first = ServerHarness.run("interact Dan left 2 64 1", "wait 10", "/lp user Dan permission info");
        assertTrue(first.contains("[Dan] [CaseOpening] You have won"), first);
        // (?s) lets .* run across line breaks, so the pattern can match anywhere in the multi-line
        // output. The [1-5] range allows for the 5s grant having already ticked down.
        assertTrue(first.matches("(?s).*> vip\\.kit \\(expires .*, in [1-5]s\\).*"), first);
        assertTrue(Bukkit.getPlayerExact("Dan").hasPermission("vip.kit"));

        // Dan opens his second example case while he still holds vip.kit, which should give the
        // gem alternative and no win. He then opens forever at x=3.
        String again = ServerHarness.run("interact Dan left 2 64 1", "wait 10", "interact Dan left 3 64 1", "wait 10", "/statistics Dan", "wait 5");
        assertTrue(again.contains("[Dan] You already have this permission, so you get 100 gems instead."), again);
        // Splitting with limit -1 keeps the trailing piece, so the piece count minus one is the
        // number of matches. Text with one "You have won" splits into 2 pieces, which gives 1.
        assertEquals(1, again.split("You have won", -1).length - 1, again);
        assertTrue(again.contains("Gems: 100 gems"), again);

        // 110 ticks is longer than the 5s expiry, so vip.kit must be gone while vip.forever stays.
        String later = ServerHarness.run("wait 110", "/lp user Dan permission info");
        assertTrue(later.contains("[Console] > vip.forever") && !later.contains("vip.forever (expires"), later);
        assertFalse(later.contains("vip.kit"), later);
        assertFalse(Bukkit.getPlayerExact("Dan").hasPermission("vip.kit"));
        assertTrue(Bukkit.getPlayerExact("Dan").hasPermission("vip.forever"));
    }

    @Test
    void winBroadcastLeavesAsBungeeCordMessage() {
        String out = ServerHarness.run("interact Eve left 1 64 1", "wait 10");
        // The broadcast leaves through Eve's connection as a BungeeCord MessageRaw to ALL,
        // carrying a JSON text component.
        assertTrue(out.contains("[Eve] plugin message BungeeCord: MessageRaw ALL {"), out);
        assertTrue(out.contains("{\"color\":\"yellow\",\"text\":\"Eve\"}") && out.contains("has won"), out);
        // The win must not also be broadcast to local chat, where Alex would see it.
        assertFalse(out.contains("[Alex] [CaseOpening] Eve has won"), out);
    }

    @Test
    void placeholdersComeFromStorageThroughTheCache() {
        // Gus opens his only money case first, so the next parse should read 1 case opened and 0
        // money cases left.
        ServerHarness.run("interact Gus left 1 64 1", "wait 15", "/papi parse Gus %caseopening_total-cases-opened%", "wait 5");
        String out = ServerHarness.run("/papi parse Gus %caseopening_gems% %caseopening_cases-opened% %caseopening_cases_money% %caseopening_total-cases-opened%",
                "Alex: /gems set Gus 55", "wait 5", "/papi parse Gus %caseopening_gems%", "wait 25", "/papi parse Gus %caseopening_gems%",
                "wait 5", "/papi parse Gus %caseopening_gems%");
        // The expected total is read from the CaseAPI service after the parse, because other tests
        // may have opened cases as well.
        int total = Bukkit.getServicesManager().getRegistration(CaseAPI.class).getProvider().getTotalCasesOpened().join();
        assertTrue(out.contains("[Console] 40 1 0 " + total + "\n"), out);
        // After /gems set 55, two reads still return the cached 40 and only the third returns 55.
        assertTrue(out.endsWith("[Console] 40\n[Console] 40\n[Console] 55"), out);
    }

    @Test
    void bedrockPlayersGetFormsJavaPlayersChestMenus() {
        // Bo is a Java player, so the same chest opens a chest menu instead of a form.
        assertTrue(ServerHarness.run("interact Bo right 4 64 1", "wait 5").contains("[Bo] opens \"CaseOpening\""));
        String main = ServerHarness.run("interact Ceb right 4 64 1", "wait 5");
        assertTrue(main.contains("[Ceb] form \"CaseOpening\""), main);
        // The "&6" colour code is stripped from the button text. Forever's button ends the line,
        // so it is checked as having no image.
        assertTrue(main.contains(": Example Case (image path textures/blocks/chest_front.png)") && main.contains(": Forever\n"), main);
        assertTrue(main.contains(": View contents (image path textures/items/spyglass.png)") && main.contains(": Buy cases (image path textures/items/gold_ingot.png)"), main);

        // owned: opened; the spin menu's main-menu button leads back to the form
        String spin = ServerHarness.run("form Ceb " + button(main, "Money"), "wait 10", "click Ceb 26", "wait 5");
        assertTrue(spin.contains("[Ceb] opens \"Money\"") && spin.contains("[Ceb] [CaseOpening] You have won"), spin);
        // The spin menu's slot 26 must lead back to the form and never to the chest menu.
        assertTrue(spin.contains("[Ceb] form \"CaseOpening\"") && !spin.contains("[Ceb] opens \"CaseOpening\""), spin);

        // not owned: the confirm form; decline goes back, confirm buys
        String decline = ServerHarness.run("form Ceb " + button(main, "Example Case"), "wait 5", "form Ceb 1", "wait 5");
        assertTrue(decline.contains("[Ceb] form \"Buy Example Case\"\n[Ceb]   Do you want to buy the Example Case for 100 gems?"), decline);
        // The main form must appear again after the "1: No" button was chosen.
        assertTrue(decline.lastIndexOf("[Ceb] form \"CaseOpening\"") > decline.indexOf("1: No"), decline);
        // Ceb starts with 150 gems, so buying at 100 leaves 50.
        String confirm = ServerHarness.run("form Ceb " + button(main, "Example Case"), "wait 5", "form Ceb 0", "wait 10", "/papi parse Ceb %caseopening_cases_example%");
        assertTrue(confirm.contains("[Ceb] [CaseOpening] You have bought 1x Example Case"), confirm);
        assertTrue(confirm.contains("[Console] 1"), confirm);

        String preview = ServerHarness.run("form Ceb " + button(main, "View contents"), "wait 5");
        assertTrue(preview.contains("[Ceb] form \"CaseOpening » View contents\"") && preview.contains(": Back"), preview);
        String chest = ServerHarness.run("form Ceb " + button(preview, "Money"), "wait 5", "inv Ceb");
        assertTrue(chest.contains("[Ceb] opens \"Money\"") && chest.contains("Chance: 100.0%"), chest);

        String buy = ServerHarness.run("interact Ceb right 4 64 1", "wait 5", "form Ceb " + button(main, "Buy cases"), "wait 5");
        // Adding 50 to Ceb's remaining 50 gives 100, exactly the price of one Example case.
        String bought = ServerHarness.run("Alex: /gems add Ceb 50", "wait 5", "form Ceb " + button(buy, "1x Example case \\(100 gems\\)"), "wait 10");
        assertTrue(bought.contains("[Ceb] [CaseOpening] You have bought 1x Example Case"), bought);
    }

    @Test
    void refusesHarmlessMistakes() {
        // The negative money amount and the "5x" duration are both rejected, so no reward is
        // added.
        String adds = ServerHarness.run("Alex: /case add-reward money MONEY 100 -5 false 1 true", "Alex: /case add-reward example PERMISSION 100 vip.kit 5x false 1 true", "wait 10");
        assertTrue(adds.contains("-5 is not a valid number."), adds);
        assertTrue(adds.contains("5x is not a valid duration."), adds);
        assertFalse(adds.contains("The reward has been added."), adds);

        String quiet = ServerHarness.run("interact Bo left 3 64 1", "wait 10");
        // The forever reward line ends in false where money's ends in true, and this win must send
        // no plugin message.
        assertTrue(quiet.contains("[Bo] [CaseOpening] You have won") && !quiet.contains("plugin message"), quiet);

        // Unknown placeholders, including a case name with an extra underscore part, resolve to
        // empty text, so the brackets come back empty.
        assertTrue(ServerHarness.run("/papi parse Bo [%caseopening_nonsense%] [%caseopening_cases_a_b%]", "wait 2").contains("[Console] [] []"));

        // Hal is a Bedrock player who was given no gems, so the purchase must be refused.
        String main = ServerHarness.run("interact Hal right 4 64 1", "wait 5");
        String buy = ServerHarness.run("form Hal " + button(main, "Buy cases"), "wait 5");
        String poor = ServerHarness.run("form Hal " + button(buy, "1x Example case \\(100 gems\\)"), "wait 10");
        assertTrue(poor.contains("[Hal] [CaseOpening] You do not have enough gems."), poor);
    }

    /** The index of the form button with that text (a regex). */
    private static String button(String form, String text) {
        // Form lines look like "[Ceb]   2: Money (image path …)". The text must be followed by a
        // line end, the end of the text or " (image", which gives "2" here. Callers escape
        // parentheses in text because it is part of the regex.
        Matcher matcher = Pattern.compile("\\]   (\\d+): " + text + "(\\n|$| \\(image)").matcher(form);
        assertTrue(matcher.find(), text + " in " + form);
        return matcher.group(1);
    }
}
