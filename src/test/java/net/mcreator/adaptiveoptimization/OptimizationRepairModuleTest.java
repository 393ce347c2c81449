/*
 * Starts one game session from a save holding one sound flag and two with negative counters, then
 * checks that the repair module removes entities sharing a UUID, retries queued flags until each
 * recovers or is archived, and archives the corrupt flags while the tick goes on. All three tests
 * share the mod's static state and Game.ticks.
 */
package net.mcreator.adaptiveoptimization;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.mcreator.adaptiveoptimization.AdaptiveOptimization.OptimizationFlag;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OptimizationRepairModuleTest {
    static Minecraft mc;

    @BeforeAll
    static void startWithCorruptFlags() throws Exception {
        // broken_v1 carries generation -40 and worse_v1 carries executions -60; healthy_v1 is the
        // control, which must stay active.
        Game.write("config/adaptive_optimizations.json", "["
                + "{\"name\":\"healthy_v1\",\"baseName\":\"healthy\",\"category\":\"memory\",\"priority\":50,\"generation\":1,\"executions\":0},"
                + "{\"name\":\"broken_v1\",\"baseName\":\"broken\",\"category\":\"memory\",\"priority\":50,\"generation\":-40,\"executions\":0},"
                + "{\"name\":\"worse_v1\",\"baseName\":\"worse\",\"category\":\"entity\",\"priority\":20,\"generation\":1,\"executions\":-60}]");
        mc = Game.start();
    }

    @Test
    void entitiesSharingAUuidAreDiscardedAndLogged() throws Exception {
        // Two zombies share one UUID. Waiting for an entitydedupe flag shows the mod caught the
        // duplicate; the first zombie must keep its level, and the copy's level must become null.
        UUID uuid = UUID.randomUUID();
        Entity zombie = new Entity(new EntityType("minecraft:zombie"), "Zombie", uuid, 5, 64, 5);
        Entity copy = new Entity(new EntityType("minecraft:zombie"), "Zombie", uuid, 6, 64, 5);
        mc.f_91073_.addEntity(zombie);
        mc.f_91073_.addEntity(copy);
        Game.tickUntil(() -> Game.active("entitydedupe") != null);
        assertSame(mc.f_91073_, zombie.level);
        assertNull(copy.level);
    }

    @Test
    void retriedFlagsAreRecoveredOrArchived() throws Exception {
        // One queued flag has an action that succeeds and one has an action that always throws.
        // Once the queue drains, the first must have run once and not been archived, and the
        // second must be archived, as the same object, under its base name.
        OptimizationFlag recovering = new OptimizationFlag("recovering_v1", "recovering", "test");
        recovering.setAction(() -> {});
        OptimizationFlag failing = new OptimizationFlag("failing_v1", "failing", "test");
        failing.setAction(() -> { throw new IllegalStateException("still broken"); });
        OptimizationRepairModule.scheduleRetry(recovering);
        OptimizationRepairModule.scheduleRetry(failing);
        Game.tickUntil(() -> OptimizationRepairModule.getRetryQueueSnapshot().isEmpty());
        assertEquals(1, recovering.executions);
        assertFalse(AdaptiveOptimization.archive.containsKey("recovering"));
        assertSame(failing, AdaptiveOptimization.archive.get("failing"));
    }

    @Test
    void corruptFlagsAreArchivedWithoutBreakingTheTick() throws Exception {
        // The repair module is ticked twice a game tick, so its 600-tick check comes at tick 300.
        Game.tickTo(300);
        assertNotNull(AdaptiveOptimization.archive.get("broken"));
        assertNotNull(AdaptiveOptimization.archive.get("worse"));
        assertNotNull(Game.active("healthy"));
    }
}
