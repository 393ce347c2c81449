/*
 * Runs client-side upkeep on its own tick counter. Every 200 ticks it discards entities whose UUID
 * already appeared earlier in the same scan and reports each one through receiveLog. Every 100
 * ticks it reruns flags queued by a failed evaluate. Every 600 ticks it archives active flags with
 * a negative score or priority.
 */
package net.mcreator.adaptiveoptimization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "adaptive_optimization", value = Dist.CLIENT)
public class OptimizationRepairModule {

    private static final Set<UUID> seenUUIDs = new HashSet<>();
    /**
     * Filled by scheduleRetry and read by the exporter through getRetryQueueSnapshot.
     */
    private static final Queue<AdaptiveOptimization.OptimizationFlag> retryQueue = new ConcurrentLinkedQueue<>();
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        tickCounter++;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // === DETECCIÓN DE ENTIDADES DUPLICADAS ===
        if (tickCounter % 200 == 0) {
            AABB worldBounds = level.m_6857_().m_61946_().m_83215_(); // get world bounds
            // Cada pasada solo compara las entidades entre sí
            seenUUIDs.clear();
            for (Entity entity : level.m_45976_(Entity.class, worldBounds)) {
                UUID uuid = entity.m_20148_();
                if (seenUUIDs.contains(uuid)) {
                    // The first entity with a given UUID is kept and later ones are discarded; the
                    // log line carries the "Entity deduplicated" phrase that makes
                    // AdaptiveOptimization create its entitydedupe flag.
                    entity.m_142687_(Entity.RemovalReason.DISCARDED);
                    AdaptiveOptimization.receiveLog("Entity deduplicated: " + entity.m_7755_().getString());
                } else {
                    seenUUIDs.add(uuid);
                }
            }
        }

        // === REPARACIÓN DE FLAGS CORRUPTOS O FALLIDOS ===
        if (tickCounter % 100 == 0) {
            while (!retryQueue.isEmpty()) {
                // Drains the whole queue each time; a flag whose action succeeds is logged and
                // stays wherever it already is.
                AdaptiveOptimization.OptimizationFlag flag = retryQueue.poll();
                try {
                    flag.execute();
                    AdaptiveOptimization.receiveLog("Flag recovered: " + flag.getName());
                } catch (Exception e) {
                    // Si aún falla, lo archiva
                    AdaptiveOptimization.receiveLog("Flag failed again: " + flag.getName());
                    // Archiving by base name also removes the flag from the active map.
                    AdaptiveOptimization.archiveFlag(flag);
                }
            }
        }

        // === VALIDACIÓN DE FLAGS ACTIVOS ===
        if (tickCounter % 600 == 0) {
            // Copies the live values first because archiveFlag removes entries from that map
            // during the loop.
            for (AdaptiveOptimization.OptimizationFlag flag : new ArrayList<>(AdaptiveOptimization.getActiveFlags())) {
                if (flag.getScore() < 0 || flag.getPriority() < 0) {
                    AdaptiveOptimization.receiveLog("Corrupt flag detected: " + flag.getName());
                    AdaptiveOptimization.archiveFlag(flag);
                }
            }
        }
    }

    public static void scheduleRetry(AdaptiveOptimization.OptimizationFlag flag) {
        retryQueue.add(flag);
    }

    /**
     * A copy for the state exporter, so reading it leaves the queue untouched.
     */
    public static List<AdaptiveOptimization.OptimizationFlag> getRetryQueueSnapshot() {
        return new ArrayList<>(retryQueue);
    }
}
