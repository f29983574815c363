// Stand-in for a Spigot game server's player and its client: what the client is sent is printed, one line each.
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public final class StandInPlayer implements Player {
    static final String SYNC_CHANNEL = "fastcrystals:sync";
    /** The client mod's packet types, by their type byte. */
    static final List<String> SYNC_TYPES = List.of("", "HELLO", "ACK", "HEARTBEAT", "HEARTBEAT_ACK",
            "PLACE_HINT", "PLACE_OK", "PLACE_FAIL", "BREAK_INTENT", "BREAK_OK", "BREAK_FAIL");

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final int entityId;
    private final boolean op;
    private final User user;
    final StandInInventory inventory = new StandInInventory(null, 41, "Inventory");
    int ping;
    GameMode gameMode = GameMode.SURVIVAL;
    boolean dead;
    boolean weakness;
    double x;
    double y = 64;
    double z;
    /** The token of the last ACK this client got, which its next sync packets carry. */
    long syncToken;
    private InventoryView openView;

    private record View(Inventory getTopInventory, HumanEntity getPlayer, String getTitle) implements InventoryView {
    }

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            see("chat: " + BaseComponent.toPlainText(components));
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            see((position == ChatMessageType.ACTION_BAR ? "action bar: " : "chat: ") + BaseComponent.toPlainText(components));
        }
    };

    /** An offline-mode server's UUID, so the same name always gets the same UUID. */
    StandInPlayer(StandInServer server, String name, int ping, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.entityId = server.world.nextEntityId();
        this.ping = ping;
        this.op = op;
        this.user = server.packetEvents() ? new User(uuid, this::receive) : null;
    }

    void see(String line) {
        server.out.accept(name + " " + plain(line));
    }

    /** The text as a client shows it, without colour and format codes. */
    static String plain(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    /** From the server: through PacketEvents' send listeners when it runs. */
    void sendPacket(PacketWrapper<?> packet) {
        if (user != null) {
            user.sendPacket(packet);
        } else {
            receive(packet);
        }
    }

    private void receive(PacketWrapper<?> packet) {
        String ids = packet instanceof WrapperPlayServerSpawnEntity spawn ? String.valueOf(spawn.getEntityId())
                : packet instanceof WrapperPlayServerDestroyEntities destroy ? Arrays.toString(destroy.getEntityIds()) : "";
        see("packet: " + packet.getPacketType().getName() + " " + ids);
    }

    /** From the client: an attack packet, which passes PacketEvents' receive listeners. */
    void sendAttack(int targetId) {
        if (user != null) {
            PacketEvents.getAPI().getEventManager().callEvent(new PacketReceiveEvent(user,
                    new WrapperPlayClientInteractEntity(targetId, WrapperPlayClientInteractEntity.InteractAction.ATTACK)));
        }
    }

    void click(int rawSlot) {
        if (openView == null) {
            see("has no menu open");
        } else {
            server.callEvent(new InventoryClickEvent(openView, rawSlot));
        }
    }

    InventoryView openView() {
        return openView;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Any registered channel goes through, unlike Spigot, which drops a message on a channel
        // the client has not registered; whether the sending plug-in registered the channel is not
        // checked either.
        server.checkOutgoing(channel);
        if (!channel.equals(SYNC_CHANNEL) || message.length != 49) {
            see("plugin message on " + channel + ": " + message.length + " bytes");
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(message);
        int type = in.get();
        int protocol = in.getInt();
        long token = in.getLong();
        if (type == 2) {
            syncToken = token;
        }
        see("sync: " + (type > 0 && type < SYNC_TYPES.size() ? SYNC_TYPES.get(type) : "type " + type)
                + " protocol=" + protocol + " token=" + token + " nonce=" + in.getLong() + " sequence=" + in.getInt()
                + " x=" + in.getInt() + " y=" + in.getInt() + " z=" + in.getInt() + " flags=" + in.getInt()
                + " timestamp=" + in.getLong());
    }

    @Override
    public void sendMessage(String message) {
        see("chat: " + message);
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        see("sound: " + sound.name());
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        String title = inventory instanceof StandInInventory own ? own.title : "";
        openView = new View(inventory, this, title);
        // Cancelling the event does not stop the menu from opening here, unlike Spigot.
        server.callEvent(new InventoryOpenEvent(openView));
        see("menu opened: " + title);
        return openView;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is called, unlike Spigot, which calls one when a menu closes.
        if (openView != null) {
            openView = null;
            see("menu closed");
        }
    }

    /** With no menu open, the view of the player's own inventory. */
    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new View(inventory, this, inventory.title);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(op, permission);
    }

    @Override
    public boolean isOnline() {
        return server.players.get(name) == this;
    }

    @Override
    public void attack(Entity target) {
        // Removes the target at once, with no damage, explosion or event, where Spigot's attack
        // makes the player hit it as in melee.
        server.world.remove(target.getEntityId());
    }

    /** The stand-in world has no blocks. */
    @Override
    public boolean hasLineOfSight(Entity other) {
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        // Only weakness is ever reported, and only from the flag the console sets.
        return type == PotionEffectType.WEAKNESS && weakness;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only the entity interaction range exists, fixed at its default of 3.0; any other
        // attribute gives null, where Spigot has an instance for each attribute a player carries.
        return attribute == Attribute.ENTITY_INTERACTION_RANGE ? () -> 3.0 : null;
    }

    @Override
    public Location getLocation() {
        return new Location(server.world, x, y, z);
    }

    @Override
    public Location getEyeLocation() {
        return new Location(server.world, x, y + 1.62, z);
    }

    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    @Override
    public World getWorld() {
        return server.world;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public int getPing() {
        return ping;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return isOnline() && !dead;
    }
}
