// Stand-in for the Spigot server API: an entity's value of one attribute.
package org.bukkit.attribute;

public interface AttributeInstance {

    double getValue();
}
