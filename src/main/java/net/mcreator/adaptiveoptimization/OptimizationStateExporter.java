/*
 * Writes a pretty-printed JSON snapshot of all active, archived and retrying flags, plus a
 * millisecond timestamp, to config/adaptive_state_dump.json. It runs every 2400 ticks from its own
 * subscriber and is also called directly from AdaptiveOptimization's tick loop. Each flag becomes
 * an ordered map of its fields and its derived score, and the result of each write is reported
 * through receiveLog.
 */
package net.mcreator.adaptiveoptimization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "adaptive_optimization", value = Dist.CLIENT)
public class OptimizationStateExporter {

    private static final File exportFile = new File("config/adaptive_state_dump.json");
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Counts only START phases and is kept apart from the other modules' counters.
     */
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        tickCounter++;
        if (tickCounter % 2400 == 0) {
            exportStateToJson();
        }
    }

    public static void exportStateToJson() {
        // LinkedHashMap keeps insertion order, so the file lists active, archived, retrying and
        // timestamp in that order.
        Map<String, Object> dump = new LinkedHashMap<>();
        List<Map<String, Object>> active = new ArrayList<>();
        // Reads AdaptiveOptimization's live map values directly, without copying.
        for (AdaptiveOptimization.OptimizationFlag flag : AdaptiveOptimization.getActiveFlags()) {
            active.add(serializeFlag(flag));
        }

        List<Map<String, Object>> archived = new ArrayList<>();
        for (AdaptiveOptimization.OptimizationFlag flag : AdaptiveOptimization.archive.values()) {
            archived.add(serializeFlag(flag));
        }

        List<Map<String, Object>> retrying = new ArrayList<>();
        for (AdaptiveOptimization.OptimizationFlag flag : OptimizationRepairModule.getRetryQueueSnapshot()) {
            retrying.add(serializeFlag(flag));
        }

        dump.put("active_flags", active);
        dump.put("archived_flags", archived);
        dump.put("retrying_flags", retrying);
        dump.put("timestamp", System.currentTimeMillis());

        // Overwrites the file on each call, and any exception, not just IOException, is turned
        // into a log message.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(exportFile))) {
            gson.toJson(dump, writer);
            // Neither message contains a phrase the tick loop reacts to, so both are dropped on
            // the next processed tick.
            AdaptiveOptimization.receiveLog("\ud83e\udde0 Estado exportado a adaptive_state_dump.json");
        } catch (Exception e) {
            AdaptiveOptimization.receiveLog("\u274c Error al exportar estado: " + e.getMessage());
        }
    }

    /**
     * Score is recomputed from priority, generation and executions at export time; the action is
     * not written.
     */
    private static Map<String, Object> serializeFlag(AdaptiveOptimization.OptimizationFlag flag) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", flag.getName());
        data.put("baseName", flag.getBaseName());
        data.put("category", flag.getCategory());
        data.put("priority", flag.getPriority());
        data.put("generation", flag.generation);
        data.put("executions", flag.executions);
        data.put("score", flag.getScore());
        return data;
    }
}
