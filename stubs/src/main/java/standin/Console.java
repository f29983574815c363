// Stand-in for a Spigot game server's console, the project's start: each line of standard input acts as the console or as a player.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private final StandInServer server;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out("console chat: " + StandInPlayer.plain(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Console(StandInServer server) {
        this.server = server;
    }

    /**
     * Arguments: plug-in jars (those in the folder's plugins/ are loaded too), {@code --folder DIR}
     * (default run), {@code --no-packetevents}. Ends at stop or at the end of input.
     */
    public static void main(String[] args) throws IOException {
        boolean packetEvents = true;
        File folder = new File("run");
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--no-packetevents" -> packetEvents = false;
                case "--folder" -> folder = new File(args[++i]);
                default -> jars.add(new File(args[i]));
            }
        }
        File[] installed = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (installed != null) {
            jars.addAll(List.of(installed));
        }
        List<ClassLoader> loaders = new ArrayList<>();
        for (File jar : jars) {
            loaders.add(StandInServer.jarLoader(jar));
        }
        StandInServer server = new StandInServer(folder, System.out::println);
        server.start(loaders, packetEvents);
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.run(line)) {
            // each line has run
        }
        server.stop();
    }

    private void out(String line) {
        server.out.accept(line);
    }

    /** Runs one line; false once it was stop. Blank lines and lines starting with # do nothing. */
    public boolean run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return true;
        }
        try {
            switch (w[0]) {
                case "join" -> join(w);
                case "quit" -> server.quit(player(w[1]));
                case "set" -> set(player(w[1]), w);
                case "cmd" -> server.dispatch(sender(w[1]), rest(line, 2));
                case "tab" -> out(w[1] + " tab: " + server.tabComplete(sender(w[1]), rest(line, 2)));
                case "click" -> player(w[1]).click(Integer.parseInt(w[2]));
                case "inv" -> inv(player(w[1]));
                case "crystal" -> out("crystal " + server.world.spawnCrystal(
                        Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])).getEntityId());
                case "remove" -> out((server.world.remove(Integer.parseInt(w[1])) ? "removed " : "no crystal ") + w[1]);
                // Does nothing when PacketEvents is left out, since the attack only travels
                // through its receive listeners.
                case "attack" -> player(w[1]).sendAttack(Integer.parseInt(w[2]));
                case "sync" -> sync(player(w[1]), w);
                // Ticks pass only when asked here, unlike a Spigot server, which ticks by itself
                // about twenty times a second.
                case "tick" -> {
                    for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) {
                        server.scheduler.tick();
                    }
                }
                case "stop" -> {
                    return false;
                }
                default -> out("unknown verb " + w[0] + "; verbs: join quit set cmd tab click inv crystal remove attack sync tick stop");
            }
        } catch (RuntimeException e) {
            out("cannot run '" + line.trim() + "': " + e.getMessage());
        }
        return true;
    }

    /** The line after its first n words, trailing spaces kept for tab completion. */
    private static String rest(String line, int n) {
        return line.replaceFirst("^\\s*(\\S+\\s+){" + n + "}", "");
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : player(name);
    }

    /** join NAME [ping MS] [op] [bedrock] */
    private void join(String[] w) {
        if (server.players.containsKey(w[1])) {
            throw new IllegalArgumentException(w[1] + " is online already");
        }
        List<String> options = List.of(w).subList(2, w.length);
        int ping = options.contains("ping") ? Integer.parseInt(options.get(options.indexOf("ping") + 1)) : 0;
        server.join(w[1], ping, options.contains("op"), options.contains("bedrock"));
    }

    /** set NAME gamemode|dead|weakness|hand|ping|pos VALUE… */
    private void set(StandInPlayer player, String[] w) {
        // Each setting changes the player directly and calls no event, where Spigot calls events
        // such as PlayerGameModeChangeEvent and PlayerDeathEvent for these changes.
        switch (w[2]) {
            case "gamemode" -> player.gameMode = GameMode.valueOf(w[3].toUpperCase());
            case "dead" -> player.dead = Boolean.parseBoolean(w[3]);
            case "weakness" -> player.weakness = Boolean.parseBoolean(w[3]);
            case "hand" -> player.inventory.setItem(0, new ItemStack(Material.valueOf(w[3].toUpperCase())));
            case "ping" -> player.ping = Integer.parseInt(w[3]);
            case "pos" -> {
                player.x = Double.parseDouble(w[3]);
                player.y = Double.parseDouble(w[4]);
                player.z = Double.parseDouble(w[5]);
            }
            default -> throw new IllegalArgumentException("no such setting " + w[2]);
        }
    }

    /** The open menu's title, then each filled slot: material, name and lore. */
    private void inv(StandInPlayer player) {
        if (player.openView() == null) {
            player.see("has no menu open");
            return;
        }
        player.see("menu: " + player.openView().getTitle());
        Inventory top = player.openView().getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                player.see("slot " + slot + ": " + item.getType() + (meta == null ? "" : " \"" + meta.getDisplayName() + "\" "
                        + (meta.getLore() == null ? "" : String.join(" / ", meta.getLore()))));
            }
        }
    }

    /**
     * sync NAME TYPE [field=value…]: the client mod's 49-byte packet, big-endian. Protocol defaults
     * to 3, token to the last one this player's ACK carried, every other field to 0.
     */
    private void sync(StandInPlayer player, String[] w) {
        int type = StandInPlayer.SYNC_TYPES.indexOf(w[2].toUpperCase());
        if (type < 1) {
            throw new IllegalArgumentException("no sync packet type " + w[2]);
        }
        Map<String, Long> fields = new HashMap<>(Map.of("protocol", 3L, "token", player.syncToken));
        for (int i = 3; i < w.length; i++) {
            String[] pair = w[i].split("=", 2);
            fields.put(pair[0], Long.parseLong(pair[1]));
        }
        ByteBuffer packet = ByteBuffer.allocate(49).put((byte) type)
                .putInt(field(fields, "protocol")).putLong(fields.get("token")).putLong(fields.getOrDefault("nonce", 0L))
                .putInt(field(fields, "sequence")).putInt(field(fields, "x")).putInt(field(fields, "y"))
                .putInt(field(fields, "z")).putInt(field(fields, "flags")).putLong(fields.getOrDefault("timestamp", 0L));
        server.receivePluginMessage(player, StandInPlayer.SYNC_CHANNEL, packet.array());
    }

    private static int field(Map<String, Long> fields, String name) {
        return fields.getOrDefault(name, 0L).intValue();
    }
}
