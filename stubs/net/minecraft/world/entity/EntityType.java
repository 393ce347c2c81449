// Stand-in for the game's entity type, not the game: its id.
package net.minecraft.world.entity;

public class EntityType {
    private final String id;

    public EntityType(String id) { this.id = id; }

    @Override
    public String toString() { return id; }
}
