// Stand-in for the Spigot server API: sounds, an interface of constants; only the four that the code and config name.
package org.bukkit;

import java.util.List;

public interface Sound {
    Sound BLOCK_BEACON_DEACTIVATE = () -> "BLOCK_BEACON_DEACTIVATE";
    Sound ENTITY_PLAYER_LEVELUP = () -> "ENTITY_PLAYER_LEVELUP";
    Sound ENTITY_VILLAGER_NO = () -> "ENTITY_VILLAGER_NO";
    Sound UI_BUTTON_CLICK = () -> "UI_BUTTON_CLICK";

    String name();

    /**
     * @throws IllegalArgumentException for a name that is no sound here
     */
    static Sound valueOf(String name) {
        for (Sound sound : List.of(BLOCK_BEACON_DEACTIVATE, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO, UI_BUTTON_CLICK)) {
            if (sound.name().equals(name)) {
                return sound;
            }
        }
        throw new IllegalArgumentException("No sound named " + name);
    }
}
