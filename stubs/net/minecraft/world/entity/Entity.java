// Stand-in for the game's entity, not the game: a named, typed thing at a position in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class Entity {
    private final EntityType type;
    private final String name;
    private final UUID uuid;
    public final double x, y, z;
    /** The level it is in, null once removed. */
    public ClientLevel level;

    public Entity(EntityType type, String name, UUID uuid, double x, double y, double z) {
        this.type = type;
        this.name = name;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID m_20148_() { return uuid; }

    public float m_20270_(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public void m_142687_(RemovalReason reason) {
        if (level != null) level.removeEntity(this);
        level = null;
    }

    public Component m_7755_() { return Component.m_237113_(name); }
    public EntityType m_6095_() { return type; }

    public enum RemovalReason { DISCARDED }
}
