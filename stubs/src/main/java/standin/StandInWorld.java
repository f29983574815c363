// Stand-in for a Spigot game server's world: no blocks, only end crystals that it shows to every online player.
package standin;

import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;

public final class StandInWorld implements World {
    private final StandInServer server;
    private final Map<Integer, Crystal> crystals = new LinkedHashMap<>();
    private int nextEntityId = 1;

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    int nextEntityId() {
        return nextEntityId++;
    }

    /** A crystal placed on the base block x y z stands at the block's top centre. */
    public Crystal spawnCrystal(int x, int y, int z) {
        Crystal crystal = new Crystal(nextEntityId(), x + 0.5, y + 1.0, z + 0.5);
        crystals.put(crystal.id, crystal);
        server.players.values().forEach(p -> p.sendPacket(crystal.spawnPacket()));
        return crystal;
    }

    public boolean remove(int entityId) {
        Crystal crystal = crystals.remove(entityId);
        if (crystal == null) {
            return false;
        }
        crystal.dead = true;
        server.players.values().forEach(p -> p.sendPacket(new WrapperPlayServerDestroyEntities(entityId)));
        return true;
    }

    Collection<Crystal> crystals() {
        return crystals.values();
    }

    /**
     * Only this world's crystals are searched, so players and any other entity are never returned,
     * unlike Bukkit, which checks every entity in the world whose box overlaps the search box.
     */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        BoundingBox box = BoundingBox.of(location, x, y, z);
        Collection<Entity> found = new ArrayList<>();
        crystals.values().stream().filter(c -> c.getBoundingBox().overlaps(box)).forEach(found::add);
        return found;
    }

    public final class Crystal implements EnderCrystal {
        private final int id;
        private final UUID uuid = UUID.randomUUID();
        private final double x;
        private final double y;
        private final double z;
        private boolean dead;

        private Crystal(int id, double x, double y, double z) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        WrapperPlayServerSpawnEntity spawnPacket() {
            return new WrapperPlayServerSpawnEntity(id, Optional.of(uuid), EntityTypes.END_CRYSTAL,
                    new Vector3d(x, y, z), 0f, 0f, 0f, 0, Optional.empty());
        }

        @Override
        public int getEntityId() {
            return id;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public Location getLocation() {
            return new Location(StandInWorld.this, x, y, z);
        }

        /** Two blocks wide and high, from the crystal's feet. */
        @Override
        public BoundingBox getBoundingBox() {
            return new BoundingBox(x - 1, y, z - 1, x + 1, y + 2, z + 1);
        }

        @Override
        public boolean isDead() {
            return dead;
        }

        /**
         * Only removal through remove makes a crystal invalid here, whereas Bukkit also reports an
         * entity invalid when it is no longer loaded in its world.
         */
        @Override
        public boolean isValid() {
            return !dead;
        }
    }
}
