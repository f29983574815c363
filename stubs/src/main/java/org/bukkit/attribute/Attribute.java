// Stand-in for the Spigot server API: attributes, an interface of constants.
package org.bukkit.attribute;

public interface Attribute {
    Attribute ENTITY_INTERACTION_RANGE = () -> "ENTITY_INTERACTION_RANGE";

    String name();
}
