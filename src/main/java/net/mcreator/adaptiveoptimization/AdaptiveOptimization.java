/*
 * Runs a client-side loop that, at the start of every tick, grades heap use and measured ticks per
 * second into a tier and uses that tier to cap how many optimization flags stay active. Each tick
 * it creates, fuses, evaluates and prunes those flags. Flags live in two shared maps: active ones
 * keyed by full name, and archived ones keyed by base name, which generateFlag checks before
 * making a new flag. Log lines pushed in through receiveLog decide which extra flags appear.
 * Active flags are loaded from a JSON file when the mod instance is built and written back every
 * 1200 ticks.
 */
package net.mcreator.adaptiveoptimization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod("adaptive_optimization")
@Mod.EventBusSubscriber(modid = "adaptive_optimization", value = Dist.CLIENT)
public class AdaptiveOptimization {

    /**
     * Keyed by the full name (base name, then "_v", then creation millis); the repair module and
     * the exporter read the values live.
     */
    private static final Map<String, OptimizationFlag> activeFlags = new HashMap<>();
    /**
     * Keyed by base name, so archiving a second flag with the same base replaces the first;
     * generateFlag moves entries back out when that base is asked for again.
     */
    public static final Map<String, OptimizationFlag> archive = new HashMap<>();
    /**
     * Filled by any caller of receiveLog and emptied on each processed tick; the copy-on-write
     * list lets adds happen while the tick loop iterates over a snapshot.
     */
    private static final List<String> recentLogs = new CopyOnWriteArrayList<>();
    /**
     * Relative path, resolved against the process working directory.
     */
    private static final File saveFile = new File("config/adaptive_optimizations.json");
    private static final Gson gson = new GsonBuilder().create();

    private static final Random random = new Random();
    private static boolean messageShown = false;

    // Variables de control
    private static int tickCounter = 0;
    /**
     * Start of the current 20-tick window measured by the TPS monitor.
     */
    private static long lastTickTime = System.nanoTime();
    private static int currentTPS = 20;
    /**
     * Position of the next flag to evaluate in the rotation over the active flags.
     */
    private static int staggerIndex = 0;

    /**
     * Ordered from most to least constrained; each tier maps to a flag cap in onClientTick.
     */
    private enum Tier {
        VERY_LOW, LOW, LOW_MEDIUM, MEDIUM_LOW,
        MEDIUM, MEDIUM_HIGH, HIGH, ULTRA
    }

    private static Tier currentTier = Tier.MEDIUM;

    public AdaptiveOptimization() {
        // Loads the saved flags once, when the mod instance is built.
        loadFlagsFromDisk();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase is handled, so each tick is counted once.
        if (event.phase != TickEvent.Phase.START) return;

        tickCounter++;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing below runs until both f_91073_ and f_91074_ are set, but the counter still
        // advances while they are null.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // messageShown is static and never reset, so the chat line appears once per game process.
        if (!messageShown) {
            mc.f_91065_.m_93063_(Component.m_237113_("\ud83e\udde0 Adaptive Optimization starting..."), false);
            messageShown = true;
        }

        // --- TPS MONITOR ---
        if (tickCounter % 20 == 0) {
            long now = System.nanoTime();
            long delta = now - lastTickTime;
            lastTickTime = now;
            // Averages nanoseconds per tick over the last 20 ticks and caps the result at 20: if
            // 20 ticks took 1.25e9 ns, delta / 20 is 62,500,000, and 1e9 divided by that gives 16.
            currentTPS = (int) Math.min(20.0, 1E09 / (delta / 20));
        }

        // --- Spark Bridge---
        if (tickCounter % 200 == 0 && ModList.get().isLoaded("spark")) {
            // The bridge checks for spark again and adds its own pacing on top of this 200-tick
            // gate.
            SparkProfilerBridge.activate();
        }

        // --- Optimizador por nivel ---
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Used heap divided by max heap; this ratio and TPS together choose the tier.
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        double usageRatio = (double) usedMemory / maxMemory;

        // The first matching branch wins, so high memory use or low TPS alone is enough to drop
        // the tier. Usage 0.5 with TPS 20 fails every earlier test and lands on MEDIUM_HIGH. ULTRA
        // needs usage at or below 0.35 and TPS at its cap of 20.
        if (usageRatio > 0.95 || currentTPS < 10) currentTier = Tier.VERY_LOW;
        else if (usageRatio > 0.85 || currentTPS < 12) currentTier = Tier.LOW;
        else if (usageRatio > 0.75 || currentTPS < 14) currentTier = Tier.LOW_MEDIUM;
        else if (usageRatio > 0.65 || currentTPS < 16) currentTier = Tier.MEDIUM_LOW;
        else if (usageRatio > 0.55 || currentTPS < 18) currentTier = Tier.MEDIUM;
        else if (usageRatio > 0.45 || currentTPS < 19) currentTier = Tier.MEDIUM_HIGH;
        else if (usageRatio > 0.35 || currentTPS < 20) currentTier = Tier.HIGH;
        else currentTier = Tier.ULTRA;

        // Cap on active flags for this tick: MEDIUM_HIGH allows 80, and ULTRA never prunes.
        int maxFlags = switch (currentTier) {
            case VERY_LOW -> 10;
            case LOW -> 20;
            case LOW_MEDIUM -> 30;
            case MEDIUM_LOW -> 40;
            case MEDIUM -> 60;
            case MEDIUM_HIGH -> 80;
            case HIGH -> 100;
            case ULTRA -> Integer.MAX_VALUE;
        };

        // ----------------------
        // MUTACIÓN VISUAL BASE
        // ----------------------
        generateFlag("gammaadjust", "visual", flag -> {
            // This initializer runs only when generateFlag makes a brand-new flag, even though the
            // call repeats on every tick.
            flag.setPriority(100);
            flag.setAction(() -> {
                // Clamps the value read through m_231927_() into the range 0.3 to 1.0 and leaves
                // values already inside it untouched.
                double current = mc.f_91066_.m_231927_().m_231551_();
                if (current < 0.3) mc.f_91066_.m_231927_().m_231514_(0.3);
                else if (current > 1.0) mc.f_91066_.m_231927_().m_231514_(1.0);
            });
        });

        // Auto-generar flags según los logs recientes
        for (String log : recentLogs) {
            // Each log line is examined on one tick and then dropped by the clear below; a match
            // creates a flag only when no active flag has that base.
            if (log.contains("Chunk loading took")) {
                generateFlag("chunkloadfix", "memory", flag -> {
                    flag.setPriority(80);
                    // The action is empty, so evaluating this flag only counts executions and lets
                    // it mutate.
                    flag.setAction(() -> {});
                });
            } else if (log.contains("Entity deduplicated")) {
                generateFlag("entitydedupe", "entity", flag -> {
                    flag.setPriority(95);
                    flag.setAction(() -> {});
                });
            }
        }
        recentLogs.clear();

        // --- FUSIÓN DE FLAGS SIMBIÓTICAS ---
        if (tickCounter % 2400 == 0 && activeFlags.size() >= 2) {
            List<OptimizationFlag> flags = new ArrayList<>(activeFlags.values());
            // The two picks are independent, so the same flag can be drawn twice; the base-name
            // check then skips the fusion.
            OptimizationFlag first = flags.get(random.nextInt(flags.size()));
            OptimizationFlag second = flags.get(random.nextInt(flags.size()));
            if (!first.getBaseName().equals(second.getBaseName())) {
                // The fused name begins with the first flag's base name, so while it is active it
                // also satisfies generateFlag's prefix check for that base.
                String fusionName = first.getBaseName() + "_" + second.getBaseName() + "_fusion";
                generateFlag(fusionName, "hybrid", flag -> {
                    // Integer average: priorities 95 and 80 give 87.
                    flag.setPriority((first.getPriority() + second.getPriority()) / 2);
                    flag.setAction(() -> {});
                });
            }
        }

        // Evaluación escalonada
        if (tickCounter % 5 == 0 && staggerIndex < activeFlags.size()) {
            List<OptimizationFlag> flags = new ArrayList<>(activeFlags.values());
            // Evaluates one flag on every fifth tick. With three flags, ticks 5, 10 and 15 use
            // indices 0, 1 and 2, and on tick 16 the index equals the size and resets to 0. The
            // order follows the map's value order, which is rebuilt each time.
            OptimizationFlag flag = flags.get(staggerIndex++);
            flag.evaluate(tickCounter);
        } else if (staggerIndex >= activeFlags.size()) {
            staggerIndex = 0;
        }

        // Prune si se excede el límite
        if (activeFlags.size() > maxFlags) {
            List<OptimizationFlag> sorted = new ArrayList<>(activeFlags.values());
            // Sorted by ascending score, so the lowest-scoring flags are archived first until the
            // count meets the tier cap.
            sorted.sort(Comparator.comparingInt(OptimizationFlag::getScore));
            while (activeFlags.size() > maxFlags) {
                OptimizationFlag weakest = sorted.remove(0);
                archive.put(weakest.getBaseName(), weakest);
                activeFlags.remove(weakest.getName());
            }
        }

        // Módulos auxiliares
        OptimizationRepairModule.onClientTick(event);
        // Writes the state dump on every tick that gets this far, on top of the exporter's own
        // 2400-tick schedule.
        OptimizationStateExporter.exportStateToJson();

        // Guardado periódico
        if (tickCounter % 1200 == 0) {
            // Only active flags are saved; the archive lives in memory only.
            saveFlagsToDisk();
        }
    }

    /**
     * In the shown code a message has an effect only if it contains one of the two phrases checked
     * in onClientTick.
     */
    public static void receiveLog(String logMessage) {
        recentLogs.add(logMessage);
    }

    /**
     * Returns a live view of the map's values, not a copy; a caller that archives while iterating
     * must copy first, as the repair module does.
     */
    public static Collection<OptimizationFlag> getActiveFlags() {
        return activeFlags.values();
    }

    public static void archiveFlag(OptimizationFlag flag) {
        archive.put(flag.getBaseName(), flag);
        activeFlags.remove(flag.getName());
    }

    /**
     * Returns early when any active name starts with baseName, a prefix match that also counts
     * fused names. Otherwise it brings back an archived flag with that base, keeping its old name,
     * stats and action. If there is none, it makes a new flag named baseName plus "_v" plus the
     * current millis and lets the initializer set its priority and action before adding it.
     */
    private static void generateFlag(String baseName, String category, Consumer<OptimizationFlag> initializer) {
        // Evita duplicados por nombre base
        if (activeFlags.keySet().stream().anyMatch(existingName -> existingName.startsWith(baseName))) return;

        if (archive.containsKey(baseName)) {
            OptimizationFlag restored = archive.remove(baseName);
            activeFlags.put(restored.getName(), restored);
            return;
        }

        String name = baseName + "_v" + System.currentTimeMillis();
        OptimizationFlag flag = new OptimizationFlag(name, baseName, category);
        initializer.accept(flag);
        activeFlags.put(name, flag);
    }

    private static void saveFlagsToDisk() {
        // Rewrites the whole file each time. It stores name, base, category, priority, generation
        // and executions, but not the action or the last run time; an IOException is only printed
        // to stderr.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(saveFile))) {
            List<OptimizationFlag.Serialized> serialized = new ArrayList<>();
            for (OptimizationFlag flag : activeFlags.values()) {
                serialized.add(flag.serialize());
            }
            gson.toJson(serialized, writer);
        } catch (IOException e) {
            System.err.println("Error saving optimizations: " + e.getMessage());
        }
    }

    /**
     * Rebuilds flags from the saved fields with no action, so evaluate on them only advances
     * mutation; setPriority raises any stored priority below 1 to 1.
     */
    private static void loadFlagsFromDisk() {
        if (!saveFile.exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(saveFile))) {
            Type listType = new TypeToken<List<OptimizationFlag.Serialized>>() {}.getType();
            List<OptimizationFlag.Serialized> loaded = gson.fromJson(reader, listType);
            for (OptimizationFlag.Serialized data : loaded) {
                OptimizationFlag flag = new OptimizationFlag(data.name, data.baseName, data.category);
                flag.setPriority(data.priority);
                flag.generation = data.generation;
                flag.executions = data.executions;
                activeFlags.put(flag.getName(), flag);
            }
        } catch (IOException e) {
            System.err.println("Error loading optimizations: " + e.getMessage());
        }
    }

    /**
     * A named unit with an optional action, a score built from priority, generation and
     * executions, and a 500 ms throttle on evaluate.
     */
    public static class OptimizationFlag {
        private final String name;
        private final String baseName;
        private final String category;
        private int priority = 1;
        public int generation = 1;
        public int executions = 0;
        private Runnable action;
        private long lastExecutionTime = 0;

        public OptimizationFlag(String name, String baseName, String category) {
            this.name = name;
            this.baseName = baseName;
            this.category = category;
        }

        /**
         * Floors at 1, so a stored 0 or a negative value becomes 1.
         */
        public void setPriority(int value) { this.priority = Math.max(1, value); }
        public int getPriority() { return priority; }
        /**
         * Example: priority 90, generation 3 and 10 executions score 90 + 6 + 10 = 106.
         */
        public int getScore() { return priority + (generation * 2) + executions; }
        public String getName() { return name; }
        public String getBaseName() { return baseName; }
        public String getCategory() { return category; }
        public void setAction(Runnable action) { this.action = action; }

        public void evaluate(int tick) {
            long now = System.currentTimeMillis();
            // Si fue ejecutado hace menos de 500ms, lo ignora
            if (now - lastExecutionTime < 500) return;

            try {
                if (action != null) {
                    action.run();
                    executions++;
                    // Set only when an action ran, so a flag with no action is never throttled.
                    lastExecutionTime = now;
                }
                // Mutaciones cada X tiempo
                if (tick % 600 == 0) {
                    // Mutation depends on the caller's tick value. Because onClientTick evaluates
                    // only on multiples of 5, any multiple of 600 can be a mutation tick. Each
                    // mutation raises priority by 0 to 4, up to 100.
                    generation++;
                    priority += new Random().nextInt(5);
                    if (priority > 100) priority = 100;
                }
            } catch (Exception e) {
                // A throwing action skips both the executions increment and the mutation, and the
                // flag is queued for the repair module.
                OptimizationRepairModule.scheduleRetry(this);
            }
        }

        /**
         * Runs the action with no 500 ms throttle and no catch, so exceptions reach the caller;
         * the repair module relies on this to archive flags that fail again.
         */
        public void execute() {
            if (action != null) {
                action.run();
                executions++;
                lastExecutionTime = System.currentTimeMillis();
            }
        }

        public Serialized serialize() {
            return new Serialized(name, baseName, category, priority, generation, executions);
        }

        /**
         * Plain field holder that Gson reads and writes for the save file.
         */
        public static class Serialized {
            public String name;
            public String baseName;
            public String category;
            public int priority;
            public int generation;
            public int executions;

            public Serialized(String name, String baseName, String category, int priority, int generation, int executions) {
                this.name = name;
                this.baseName = baseName;
                this.category = category;
                this.priority = priority;
                this.generation = generation;
                this.executions = executions;
            }
        }
    }
}
