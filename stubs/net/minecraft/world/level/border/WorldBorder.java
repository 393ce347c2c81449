// Stand-in for the game's world border, not the game: a square around the centre, unbounded in height.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
    public double centerX = 0, centerZ = 0, size = 5.9999968E7;

    public VoxelShape m_61946_() {
        double half = size / 2;
        return new VoxelShape(new AABB(centerX - half, Double.NEGATIVE_INFINITY, centerZ - half,
                centerX + half, Double.POSITIVE_INFINITY, centerZ + half));
    }
}
