// Stand-in for the game's client level, not the game: a list of entities inside a world border.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;

public class ClientLevel {
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();

    public void addEntity(Entity entity) {
        entity.level = this;
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The entities to render. */
    public Iterable<Entity> m_104735_() { return entities; }

    /** A new list of the entities of that class inside the box. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && box.contains(entity.x, entity.y, entity.z)) found.add(type.cast(entity));
        }
        return found;
    }

    public WorldBorder m_6857_() { return worldBorder; }
}
