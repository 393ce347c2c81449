// Stand-in for the game's world border, not the game: a square of the given size around the origin, unbounded in height.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
    public double size = 5.9999968E7;

    public VoxelShape m_61946_() {
        double half = size / 2;
        return new VoxelShape(new AABB(-half, Double.NEGATIVE_INFINITY, -half, half, Double.POSITIVE_INFINITY, half));
    }
}
