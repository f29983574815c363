/*
 * Boots a StandInServer in a given folder, with FastCrystals found through the test class loader
 * and PacketEvents on or off, and drives it through console lines. Every printed line lands in one
 * growing list; run slices off what each batch of commands printed, and menu, dataFile and data
 * read back the open menu and the plugin's files for assertions.
 */
package com.meltavia.fastcrystals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.Console;
import standin.StandInServer;

/**
 * Starts the stand-in server with FastCrystals loaded through its plugin.yml from the test class
 * path, and runs console lines against it.
 */
final class Harness {
    final StandInServer server;
    private final Console console;
    /** Every line printed since the start. */
    final List<String> lines = new ArrayList<>();
    private final Path folder;

    Harness(Path folder, boolean packetEvents) throws IOException {
        this.folder = folder;
        // All server output is appended here, so lines grows for the harness's whole life and run
        // works by index into it.
        server = new StandInServer(folder.toFile(), lines::add);
        // Passing the test class loader is what lets the server find FastCrystals' plugin.yml on
        // the test class path.
        server.start(List.of(Harness.class.getClassLoader()), packetEvents);
        console = new Console(server);
    }

    /** Runs the console lines and returns what was printed meanwhile. */
    List<String> run(String... commands) {
        int from = lines.size();
        for (String command : commands) {
            console.run(command);
        }
        // Copied because a subList is a live view of lines; once more output is added, reading
        // that view would throw ConcurrentModificationException.
        return List.copyOf(lines.subList(from, lines.size()));
    }

    /** The lines printed for the player's open menu, starting with its title. */
    String menu(String player) {
        return String.join("\n", run("inv " + player));
    }

    Path dataFile(String name) {
        return folder.resolve("plugins/FastCrystals/" + name);
    }

    String data() throws IOException {
        // Gives an empty string before the plugin has written data.yml, so contains checks simply
        // fail instead of throwing.
        return Files.exists(dataFile("data.yml")) ? Files.readString(dataFile("data.yml")) : "";
    }

    /**
     * Substring match on any line, so callers may pass just a fragment such as "already enabled".
     */
    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }
}
