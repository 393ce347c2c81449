/*
 * Pulls lag sources from spark through reflection and passes them, tagged by kind, to
 * AdaptiveOptimization as log lines. Each activate call does the reflective lookup only when its
 * call count is a multiple of 200, queues the sources that match a keyword, then hands on at most
 * three queued entries.
 */
package net.mcreator.adaptiveoptimization;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.minecraftforge.fml.ModList;

public class SparkProfilerBridge {

    private static boolean activated = false;
    private static final Queue<String> lagQueue = new LinkedList<>();
    private static int activateCallCount = 0;

    public static void activate() {
        if (!ModList.get().isLoaded("spark")) return;

        if (!activated) {
            // Only controls the one-time console notice.
            activated = true;
            System.out.println("[AdaptiveOptimization] Spark detected. Activating perceptual profiling...");
        }

        // The count starts at 0, so the first call queries spark and after that every 200th call
        // does; with AdaptiveOptimization calling every 200 ticks, that is once per 40,000 ticks.
        if (activateCallCount % 200 == 0) {
            try {
                Class<?> sparkClass = Class.forName("me.lucko.spark.profiler.Profiler");
                Method getLagSources = sparkClass.getMethod("getLagSources");

                Object profilerInstance = sparkClass.getMethod("getInstance").invoke(null);
                List<String> lagSources = (List<String>) getLagSources.invoke(profilerInstance);

                for (String source : lagSources) {
                    // The first matching keyword in this fixed order wins, so a source containing
                    // both "block" and "entity" is tagged block; a source with none of the
                    // keywords is dropped.
                    if (source.contains("block")) lagQueue.add("block:" + source);
                    else if (source.contains("particle")) lagQueue.add("particle:" + source);
                    else if (source.contains("shader")) lagQueue.add("shader:" + source);
                    else if (source.contains("entity")) lagQueue.add("entity:" + source);
                    else if (source.contains("tile")) lagQueue.add("tile:" + source);
                    else if (source.contains("render")) lagQueue.add("render:" + source);
                    else if (source.contains("biome")) lagQueue.add("biome:" + source);
                    else if (source.contains("structure")) lagQueue.add("structure:" + source);
                }

            } catch (Exception e) {
                // Any reflection failure, such as a missing class or method, is printed, and the
                // entries already queued are still drained below.
                System.err.println("Spark integration failed: " + e.getMessage());
            }
        }

        int batchSize = 3;
        // At three entries per call, ten queued sources take four calls to empty.
        for (int i = 0; i < batchSize && !lagQueue.isEmpty(); i++) {
            String lag = lagQueue.poll();
            if (lag != null) {
                AdaptiveOptimization.receiveLog("Lag detected: " + lag);
            }
        }

        // Incremented after the check, so the first call sees 0.
        activateCallCount++;
    }
}
