/*
 * Tests the CaseAPI from the outside against one server started once for the whole class. Before
 * any test runs, it writes a plugin jar holding ExampleApiUser, starts the server, fetches the API
 * from the services manager and registers a recording listener. It then sets up two cases with one
 * reward each. Each test calls the API and lets the server run ticks before reading results, since
 * the work happens on the server's own schedule. The tests share the server, the players and the
 * case counts, so each test sets the amounts it checks and resets the recorder first.
 */
package net.pelvenex.caseapi;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.pelvenex.caseapi.events.CaseOpenCompleteEvent;
import net.pelvenex.caseapi.events.CaseOpenEvent;
import net.pelvenex.caseapi.events.CaseOpeningEventListener;
import net.pelvenex.caseapi.events.CaseRewardAnnounceEvent;
import net.pelvenex.caseapi.events.FailedCaseOpenEvent;
import net.pelvenex.caseapi.models.CaseReward;
import net.pelvenex.caseapi.models.CaseRewardType;
import net.pelvenex.caseapi.example.ExampleApiUser;
import net.pelvenex.caseopening.ServerHarness;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J28 the CaseAPI and its events, J29 CaseReward.apply, used the way another plugin uses them; the
 * README's ExampleApiUser is enabled from a jar in plugins/, in-process and, beside a CaseOpening
 * jar, on a server of its own. Spins are shortened.
 */
class CaseApiTest {

    private static final UUID ALEX = uuid("Alex");
    private static final UUID BEA = uuid("Bea");
    private static final UUID CARL = uuid("Carl");
    /**
     * Static so the single registration made in start serves every test; clear resets it between
     * tests.
     */
    private static final Recorder RECORDER = new Recorder();
    private static CaseAPI api;

    @BeforeAll
    static void start() throws Exception {
        ServerHarness.reset();
        // Both bounds are lowered to the same small value so every spin ends well inside the wait
        // that await allows.
        ServerHarness.edit("menus/case-spin-menu.yml", "min-ticks: 100", "min-ticks: 4");
        ServerHarness.edit("menus/case-spin-menu.yml", "max-ticks: 200", "max-ticks: 4");
        // The jar has a plugin.yml and one class file. depend: [CaseOpening] makes Bukkit enable
        // it after CaseOpening, so its onEnable finds the CaseAPI registration.
        try (OutputStream out = Files.newOutputStream(Path.of("plugins/ExampleApiUser.jar"));
             JarOutputStream jar = new JarOutputStream(out);
             InputStream classFile = ExampleApiUser.class.getResourceAsStream("ExampleApiUser.class")) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: ExampleApiUser\nversion: 1.0.0\nmain: " + ExampleApiUser.class.getName()
                    + "\ndepend: [CaseOpening]\n").getBytes(StandardCharsets.UTF_8));
            // The entry name is the class's binary name with dots turned into slashes, the path a
            // class loader looks up. Only this one class is copied, so ExampleApiUser must not
            // need any other test class.
            jar.putNextEntry(new JarEntry(ExampleApiUser.class.getName().replace('.', '/') + ".class"));
            classFile.transferTo(jar);
        }
        // The server has to be started before the lookup, because the CaseAPI provider is
        // registered while the plugins are enabled.
        ServerHarness.start();
        api = Bukkit.getServicesManager().getRegistration(CaseAPI.class).getProvider();
        api.registerListener(RECORDER);
        // Carl joins and quits so that he is known but offline, which the tests that expect false
        // rely on. Each case gets a single reward, so every spin of it draws that reward.
        ServerHarness.run("join Alex", "join Bea", "join Carl", "wait 5", "quit Carl", "op Alex",
                "hold Alex DIAMOND", "Alex: /case create gold 10 false Gold Case", "wait 5", "Alex: none", "wait 10",
                "Alex: /case add-reward gold ITEM 100 false 1 true", "wait 10",
                "hold Alex EMERALD", "Alex: /case create cash 10 false Cash", "wait 5", "Alex: none", "wait 10",
                "Alex: /case add-reward cash MONEY 100 50 false 1 false", "wait 10");
    }

    @AfterAll
    static void stop() {
        ServerHarness.stop();
    }

    @BeforeEach
    void clear() {
        // JUnit fixes no order for the tests, so events and cancel or message settings from one
        // test would otherwise leak into the next.
        RECORDER.events.clear();
        RECORDER.cancelOpen = false;
        RECORDER.cancelAnnouncement = false;
        RECORDER.announcement = null;
    }

    @Test
    void changesAndReadsGemsAndCases() throws Exception {
        assertTrue(api.caseExists("gold").get(5, SECONDS));
        // The setters return nothing and take effect later, so each one is followed by a wait;
        // reading too soon could give the old amount.
        api.setJewelry(ALEX, 100);
        ServerHarness.run("wait 5");
        api.addJewelry(ALEX, 20);
        ServerHarness.run("wait 5");
        api.removeJewelry(ALEX, 5);
        ServerHarness.run("wait 5");
        api.setCases(ALEX, "gold", 5);
        ServerHarness.run("wait 5");
        api.addCases(ALEX, "gold", 3);
        ServerHarness.run("wait 5");
        api.removeCases(ALEX, "gold", 2);
        ServerHarness.run("wait 5");

        // The gems are 100 + 20 - 5 = 115 and the gold cases are 5 + 3 - 2 = 6.
        assertEquals(115, api.getJewelry(ALEX).get(5, SECONDS));
        assertEquals(6, api.getPlayerCases(ALEX, "gold").get(5, SECONDS));
        String statistics = ServerHarness.run("/statistics Alex", "wait 5");
        assertTrue(statistics.contains("Gems: 115") && statistics.contains("gold"), statistics);
    }

    @Test
    void opensCasesAndTellsListeners() throws Exception {
        // Starts from 2 so both kinds of open can be told apart: the count stays 2 after
        // openCaseWithoutRemove and drops to 1 after openCaseWithRemove.
        api.setCases(ALEX, "gold", 2);
        ServerHarness.run("wait 5");
        // Other tests open cases too, so the totals are read first and only the difference is
        // checked.
        int total = api.getTotalCasesOpened().get(5, SECONDS);
        int byAlex = api.getTotalCasesOpenedByPlayer(ALEX).get(5, SECONDS);

        String spin = await(api.openCaseWithoutRemove(ALEX, "gold"), true);
        assertTrue(spin.contains("[Alex] opens \"Gold Case\"") && spin.contains("[Alex] [CaseOpening] You have won"), spin);
        // The announcement also reaches Bea, another online player, not just the winner.
        assertTrue(spin.contains("[Bea] [CaseOpening] Alex has won"), spin);
        // The events must arrive in this order: open, then announce, then complete.
        assertEquals("CaseOpenEvent CaseRewardAnnounceEvent CaseOpenCompleteEvent", RECORDER.names());
        CaseOpenCompleteEvent complete = (CaseOpenCompleteEvent) RECORDER.events.get(2);
        assertEquals(ALEX, complete.getPlayerUuid());
        assertEquals("gold", complete.getCase().getCaseId());
        assertEquals(CaseRewardType.ITEM, complete.getCaseReward().getType());
        assertEquals(2, api.getPlayerCases(ALEX, "gold").get(5, SECONDS));

        assertTrue(await(api.openCaseWithRemove(ALEX, "gold"), true).contains("[Alex] [CaseOpening] You have won"));
        assertEquals(1, api.getPlayerCases(ALEX, "gold").get(5, SECONDS));
        // Each of the two opens adds 1 to both totals, whether or not a case was taken.
        assertEquals(total + 2, api.getTotalCasesOpened().get(5, SECONDS));
        assertEquals(byAlex + 2, api.getTotalCasesOpenedByPlayer(ALEX).get(5, SECONDS));
    }

    @Test
    void opensThePreview() {
        api.openCasePreview(ALEX, "gold");
        String preview = ServerHarness.run("wait 5", "inv Alex");
        assertTrue(preview.contains("[Alex] opens \"Gold Case\""), preview);
        assertTrue(preview.contains("0: DIAMOND x1 |  | Chance: 100.0%"), preview);
    }

    @Test
    void refusesAndReportsFailedOrCancelledOpens() throws Exception {
        assertFalse(api.caseExists("nope").get(5, SECONDS));
        // An unknown case ID and an offline player (Carl) both give false.
        assertFalse(api.openCaseWithoutRemove(ALEX, "nope").get(5, SECONDS));
        assertFalse(api.openCaseWithRemove(ALEX, "nope").get(5, SECONDS));
        assertFalse(api.openCaseWithoutRemove(CARL, "gold").get(5, SECONDS));
        assertFalse(api.openCaseWithRemove(CARL, "gold").get(5, SECONDS));
        api.setCases(ALEX, "gold", 0);
        ServerHarness.run("wait 5");
        // With zero cases the open is refused with a message, and the result is false.
        assertTrue(await(api.openCaseWithRemove(ALEX, "gold"), false).contains("[Alex] [CaseOpening] You do not have any case of this kind."));
        // Once direct buying is enabled and the plugin reloaded, the same call opens the buy menu
        // instead; the result stays false, as no case was opened.
        ServerHarness.edit("settings.yml", "directly-buy-case:\n  enabled: false", "directly-buy-case:\n  enabled: true");
        ServerHarness.run("/caseopening reload", "wait 5");
        assertTrue(await(api.openCaseWithRemove(ALEX, "gold"), false).contains("[Alex] opens \"Buy Gold Case\""));

        // no Vault: the money reward fails
        String failed = await(api.openCaseWithoutRemove(ALEX, "cash"), true);
        assertFalse(failed.contains("You have won"), failed);
        // The spin still starts, but FailedCaseOpenEvent takes the place of the announce and
        // complete events, while the future itself gives true.
        assertEquals("CaseOpenEvent FailedCaseOpenEvent", RECORDER.names());

        RECORDER.events.clear();
        // Cancelling CaseOpenEvent stops the spin before anything is shown, so ExampleApiUser logs
        // nothing either; the future still gives true.
        RECORDER.cancelOpen = true;
        String cancelled = await(api.openCaseWithoutRemove(ALEX, "gold"), true);
        assertFalse(cancelled.contains("opens") || cancelled.contains("ExampleApiUser"), cancelled);
        assertEquals("CaseOpenEvent", RECORDER.names());

        RECORDER.events.clear();
        // While unregistered, RECORDER receives nothing, but ExampleApiUser still logs the
        // opening. Re-registering comes before the assertion so that later tests still get events
        // even if it fails.
        api.unregisterListener(RECORDER);
        assertTrue(await(api.openCaseWithoutRemove(ALEX, "gold"), true).contains("[ExampleApiUser] Alex opened gold"));
        api.registerListener(RECORDER);
        assertEquals("", RECORDER.names());
    }

    @Test
    void announcementCanBeChangedOrCancelled() throws Exception {
        // The placeholders must be filled in and the tags must not show in the line Bea receives,
        // and the default text must be gone.
        RECORDER.announcement = "<gold>{player} got lucky with {name}</gold>";
        String changed = await(api.openCaseWithoutRemove(ALEX, "gold"), true);
        assertTrue(changed.contains("[Bea] Alex got lucky with"), changed);
        assertFalse(changed.contains("has won"), changed);

        // Cancelling only the announcement still leaves the winner his own message, but Bea gets
        // nothing.
        RECORDER.cancelAnnouncement = true;
        String cancelled = await(api.openCaseWithoutRemove(ALEX, "gold"), true);
        assertTrue(cancelled.contains("[Alex] [CaseOpening] You have won"), cancelled);
        assertFalse(cancelled.contains("[Bea]"), cancelled);
    }

    @Test
    void appliesARewardFromAnEvent() throws Exception {
        await(api.openCaseWithoutRemove(ALEX, "gold"), true);
        CaseReward reward = RECORDER.events.stream().filter(CaseOpenCompleteEvent.class::isInstance)
                .map(event -> ((CaseOpenCompleteEvent) event).getCaseReward()).findFirst().orElseThrow();

        // Applying the reward outside a spin gives Bea the diamond; Carl is offline, so apply
        // gives false and he gets nothing.
        assertTrue(reward.apply(BEA).get(5, SECONDS));
        assertTrue(ServerHarness.run("items Bea").contains(": DIAMOND x1"));
        assertFalse(reward.apply(CARL).get(5, SECONDS));
    }

    @Test
    void anotherPluginJarUsesTheApiOnAServerOfItsOwn() throws Exception {
        Path folder = Path.of("api-user");
        ServerHarness.deleteTree(folder);
        ServerHarness.edit(folder, "menus/case-spin-menu.yml", "min-ticks: 100", "min-ticks: 4");
        ServerHarness.edit(folder, "menus/case-spin-menu.yml", "max-ticks: 200", "max-ticks: 4");
        // These are the folders the main and test classes were loaded from. They are left off the
        // child's class path so that CaseOpening and ExampleApiUser load only from their jars in
        // plugins/, as real plugins do.
        Path classes = Path.of(CaseAPI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path testClasses = Path.of(ExampleApiUser.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (OutputStream out = Files.newOutputStream(folder.resolve("plugins/CaseOpening-1.0.0.jar"));
             JarOutputStream jar = new JarOutputStream(out); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
            }
        }
        Files.copy(Path.of("plugins/ExampleApiUser.jar"), folder.resolve("plugins/ExampleApiUser.jar"));
        String serverClassPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !Path.of(entry).toAbsolutePath().equals(classes) && !Path.of(entry).toAbsolutePath().equals(testClasses))
                .collect(Collectors.joining(File.pathSeparator));

        // The chest is bound to the gold case and Alex left-clicks it, so the opening goes through
        // a case block rather than through the API.
        String output = ServerHarness.runProcess(folder, serverClassPath, List.of("join Alex", "op Alex", "hold Alex DIAMOND",
                "Alex: /case create gold 10 false Gold Case", "wait 5", "Alex: none", "wait 10",
                "Alex: /case add-reward gold ITEM 100 false 1 false", "wait 10", "Alex: /case give-cases Alex gold 1", "wait 10",
                "setblock world 1 64 1 CHEST", "look Alex 1 64 1", "Alex: /case add-block false FLAME false gold", "wait 5",
                "Alex: gold", "wait 10", "interact Alex left 1 64 1", "wait 60"));
        assertTrue(output.contains("[ExampleApiUser] Alex opened gold and won a ITEM reward"), output);
    }

    /**
     * Lets the server run two seconds, so what the call prints is returned, then checks its result.
     */
    private static String await(CompletableFuture<Boolean> result, boolean expected) throws Exception {
        // The future completes on the server during this wait, so it is only read afterwards; read
        // too early, get would time out after 5 seconds.
        String printed = ServerHarness.run("wait 40");
        assertEquals(expected, result.get(5, SECONDS));
        return printed;
    }

    /**
     * Builds a name-based UUID from "OfflinePlayer:" plus the name, the way Bukkit derives
     * offline-mode player UUIDs. The tests rely on these matching the players joined by name.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Another plugin's listener: keeps the events and cancels or changes what the test asks for.
     */
    private static final class Recorder implements CaseOpeningEventListener {

        /**
         * The listener writes these and the test methods read and reset them, so a thread-safe
         * list and volatile fields keep each side seeing the other's changes if they run on
         * different threads.
         */
        private final List<Object> events = new CopyOnWriteArrayList<>();
        private volatile boolean cancelOpen;
        private volatile boolean cancelAnnouncement;
        private volatile String announcement;

        @Override
        public void onCaseOpen(CaseOpenEvent event) {
            events.add(event);
            // Set on every event, so false also clears a cancel made earlier.
            event.setCancelled(cancelOpen);
        }

        @Override
        public void onCaseOpenComplete(CaseOpenCompleteEvent event) {
            events.add(event);
        }

        @Override
        public void onFailedCaseOpen(FailedCaseOpenEvent event) {
            events.add(event);
        }

        @Override
        public void onCaseRewardAnnounce(CaseRewardAnnounceEvent event) {
            events.add(event);
            // Null means the default announcement is kept.
            if (announcement != null) {
                event.setAnnounceMessage(announcement);
            }
            event.setCancelled(cancelAnnouncement);
        }

        private String names() {
            // Joins the simple class names with spaces, so a test can compare the whole order in
            // one string; with no events it gives "".
            return events.stream().map(event -> event.getClass().getSimpleName()).collect(Collectors.joining(" "));
        }
    }
}
