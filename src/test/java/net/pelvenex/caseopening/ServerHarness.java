package net.pelvenex.caseopening;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * Drives the stand-in server with console lines. In-process, it runs in this JVM's working
 * directory (the test server folder, see plugin/pom.xml), one enabled plugin per JVM as the plugin
 * keeps static state; {@link #runProcess} starts a server of its own in another folder, for
 * restarts.
 */
public final class ServerHarness {

    private static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());
    private static StandInServer server;

    private ServerHarness() {
    }

    /**
     * Empties the server folder; configs edited with {@link #edit} afterwards are kept by the start.
     */
    public static void reset() throws IOException {
        deleteTree(Path.of("plugins"));
        Files.deleteIfExists(Path.of("standin-players.txt"));
    }

    /**
     * Replaces text in a config of ./plugins/CaseOpening/configs/ (path such as
     * "menus/case-spin-menu.yml"), copying the shipped config there first.
     */
    public static void edit(String path, String from, String to) throws IOException {
        edit(Path.of("."), path, from, to);
    }

    public static void edit(Path serverFolder, String path, String from, String to) throws IOException {
        Path file = serverFolder.resolve("plugins/CaseOpening/configs").resolve(path);
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            try (InputStream in = ServerHarness.class.getClassLoader().getResourceAsStream("configs/" + file.getFileName())) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String text = Files.readString(file);
        if (!text.contains(from)) {
            throw new IllegalArgumentException(path + " has no '" + from + "'");
        }
        Files.writeString(file, text.replace(from, to));
    }

    /**
     * Starts the server with the stand-in plugins named and returns what the start printed.
     */
    public static String start(String... with) {
        server = new StandInServer(Set.of(with), OUTPUT::add);
        return collect(server::start);
    }

    /**
     * Runs the console lines one after another and returns what was printed meanwhile.
     */
    public static String run(String... lines) {
        return collect(() -> {
            for (String line : lines) {
                server.run(line);
            }
        });
    }

    /**
     * Alex (an operator who holds an item) creates the case with one reward and binds the chest
     * at x 64 1 to it.
     */
    public static void caseWithBlock(String id, String name, String reward, int x) {
        String out = run("Alex: /case create " + id + " 100 false " + name, "wait 5", "Alex: none", "wait 10",
                "Alex: /case add-reward " + id + " " + reward, "wait 10", "setblock world " + x + " 64 1 CHEST", "look Alex " + x + " 64 1",
                "Alex: /case add-block false FLAME false " + id, "wait 5", "Alex: " + id, "wait 10");
        assertTrue(out.contains("The reward has been added.") && out.contains("The case block has been added."), out);
    }

    public static String stop() {
        return collect(server::stop);
    }

    /**
     * Runs a whole server in another JVM in the given folder, fed the lines on standard input.
     */
    public static String runProcess(Path folder, List<String> lines, String... with) throws IOException, InterruptedException {
        return runProcess(folder, System.getProperty("java.class.path"), lines, with);
    }

    public static String runProcess(Path folder, String classPath, List<String> lines, String... with) throws IOException, InterruptedException {
        Files.createDirectories(folder);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, StandInServer.class.getName()));
        if (with.length > 0) {
            command.add("--with");
            command.add(String.join(",", with));
        }
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    public static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    private static String collect(Runnable action) {
        int from = OUTPUT.size();
        action.run();
        synchronized (OUTPUT) {
            return String.join("\n", OUTPUT.subList(from, OUTPUT.size()));
        }
    }
}
