/*
 * Runs one game session through Game and checks, in a fixed order, what AdaptiveOptimization does:
 * it restores flags from a saved file, clamps gamma, turns log lines into flags or brings archived
 * ones back, evaluates one flag every five ticks with a 500 ms limit per flag, exports its state,
 * saves every 1200 ticks and fuses flags every 2400 ticks. The tests share mc, printed, the mod's
 * static active list and archive, and Game.ticks. Each test therefore depends on the ones before
 * it, and the Order annotations fix that sequence. Tick targets such as 1199 or 2400 are absolute
 * counts since the session began, including the ten ticks run at start.
 */
package net.mcreator.adaptiveoptimization;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.mcreator.adaptiveoptimization.AdaptiveOptimization.OptimizationFlag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game session, its tests in the order the game goes through them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdaptiveOptimizationTest {
    /**
     * The client returned by Game.start, shared by every test in the session.
     */
    static Minecraft mc;
    /**
     * Standard output captured during mod load and the first ten ticks, checked by the first test.
     */
    static String printed;

    @BeforeAll
    static void startWithSavedFlags() throws Exception {
        // Two saved flags go in before the mod loads. The base name of entitydedupe_legacy_v1
        // starts with "entitydedupe", so it blocks a new entitydedupe flag until the third test
        // archives it.
        Game.write("config/adaptive_optimizations.json", "["
                + "{\"name\":\"saved_v1\",\"baseName\":\"saved\",\"category\":\"memory\",\"priority\":40,\"generation\":2,\"executions\":1},"
                + "{\"name\":\"entitydedupe_legacy_v1\",\"baseName\":\"entitydedupe_legacy\",\"category\":\"entity\",\"priority\":90,\"generation\":1,\"executions\":0}]");
        // System.out is swapped before Game.start so that whatever the mod prints while loading
        // and ticking lands in the buffer; the true argument makes each println flush.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            mc = Game.start();
            Game.tick(10);
        } finally {
            // Restoring in finally keeps later test output on the console even when start or tick
            // throws.
            System.setOut(out);
        }
        printed = buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    @Order(1)
    void startShowsTheMessageOnceAndBringsBackSavedFlags() {
        // With limit -1, split keeps trailing empty pieces, so pieces minus one counts the
        // occurrences even when the message ends the output: one message gives 2 pieces, hence 1.
        assertEquals(1, printed.split("Adaptive Optimization starting", -1).length - 1);
        // The name must still be saved_v1, which shows the saved flag itself was loaded rather
        // than a fresh flag made for that base name.
        assertEquals("saved_v1", Game.active("saved").getName());
    }

    @Test
    @Order(2)
    void gammaIsClampedIntoItsRange() throws Exception {
        // The gamma option held by the client's Options: m_231514_ sets its value and m_231551_
        // reads it.
        OptionInstance<Double> gamma = mc.f_91066_.m_231927_();
        // 1.6 is above the range, and tickUntil ticks until the mod has written 1.0 back. 0.1 is
        // below it and must come back as 0.3; either wait fails after 30 seconds.
        gamma.m_231514_(1.6);
        Game.tickUntil(() -> gamma.m_231551_() == 1.0);
        gamma.m_231514_(0.1);
        Game.tickUntil(() -> gamma.m_231551_() == 0.3);
    }

    @Test
    @Order(3)
    void logLinesMakeFlagsOrRestoreArchivedOnes() throws Exception {
        // The chunk line yields a chunkloadfix flag of priority 80. The entity line yields
        // nothing, because the legacy flag already counts as present.
        AdaptiveOptimization.receiveLog("Chunk loading took 740ms");
        AdaptiveOptimization.receiveLog("Entity deduplicated: Zombie");
        Game.tick(1);
        OptimizationFlag chunks = Game.active("chunkloadfix");
        assertEquals(80, chunks.getPriority());
        // A flag whose name starts with "entitydedupe" counts as one already present.
        assertNull(Game.active("entitydedupe"));
        // Once both flags are archived, the same entity line makes a new entitydedupe flag of
        // priority 95. The chunk line, even with a lower 90 ms time, brings back the archived
        // object itself and drops its archive entry.
        AdaptiveOptimization.archiveFlag(Game.active("entitydedupe_legacy"));
        AdaptiveOptimization.archiveFlag(chunks);
        AdaptiveOptimization.receiveLog("Entity deduplicated: Zombie");
        AdaptiveOptimization.receiveLog("Chunk loading took 90ms");
        Game.tick(1);
        assertEquals(95, Game.active("entitydedupe").getPriority());
        assertSame(chunks, Game.active("chunkloadfix"));
        assertFalse(AdaptiveOptimization.archive.containsKey("chunkloadfix"));
    }

    @Test
    @Order(4)
    void oneFlagIsEvaluatedEveryFiveTicksAndRunsAtMostOnceIn500Ms() throws Exception {
        // If one flag is evaluated every five ticks, then 5 * flags ticks give each active flag
        // one turn wherever the rotation stands; with 4 flags, for example, one round is 20 ticks.
        OptimizationFlag gamma = Game.active("gammaadjust");
        int flags = AdaptiveOptimization.getActiveFlags().size();
        // Sleeping first puts gammaadjust's last run at least 500 ms back, so the first round must
        // run it once. The round right after falls inside the 500 ms and must not run it. After a
        // second sleep, it runs again.
        Thread.sleep(500);
        int executions = gamma.executions;
        Game.tick(5 * flags);
        assertEquals(executions + 1, gamma.executions);
        Game.tick(5 * flags);
        assertEquals(executions + 1, gamma.executions);
        Thread.sleep(500);
        Game.tick(5 * flags);
        assertEquals(executions + 2, gamma.executions);
    }

    @Test
    @Order(5)
    void stateIsExportedAndAMissingConfigFolderIsNoError() throws Exception {
        // One tick lets the mod write the state dump before it is read.
        Game.tick(1);
        JsonObject dump = JsonParser.parseString(Game.read("config/adaptive_state_dump.json")).getAsJsonObject();
        assertEquals(AdaptiveOptimization.getActiveFlags().size(), dump.getAsJsonArray("active_flags").size());
        JsonArray archived = dump.getAsJsonArray("archived_flags");
        // entitydedupe_legacy_v1 is first in archived_flags because chunkloadfix left the archive
        // in the third test while the legacy flag stayed there.
        assertEquals("entitydedupe_legacy_v1", archived.get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(dump.has("retrying_flags") && dump.has("timestamp"));

        // Moving the config folder aside makes the export run with no folder at all. The test
        // asserts that the export neither throws nor creates the folder.
        Path config = Game.dir.resolve("config"), aside = Game.dir.resolve("config-aside");
        Files.move(config, aside);
        try {
            OptimizationStateExporter.exportStateToJson();
            assertFalse(Files.exists(config));
        } finally {
            // Putting the folder back in finally keeps the save file that the next test deletes
            // and expects to be rewritten.
            Files.move(aside, config);
        }
    }

    @Test
    @Order(6)
    void activeFlagsAreSavedEvery1200Ticks() throws Exception {
        // The save file is deleted at tick 1199, so its return after one more tick can only come
        // from the save at tick 1200, not from the file written at startup.
        Game.tickTo(1199);
        Files.delete(Game.dir.resolve("config/adaptive_optimizations.json"));
        Game.tick(1);
        // The save must hold exactly one entry per active flag, and each active flag's name is
        // looked up as text in the array.
        JsonArray saved = JsonParser.parseString(Game.read("config/adaptive_optimizations.json")).getAsJsonArray();
        assertEquals(AdaptiveOptimization.getActiveFlags().size(), saved.size());
        for (OptimizationFlag flag : AdaptiveOptimization.getActiveFlags()) {
            assertTrue(saved.toString().contains("\"name\":\"" + flag.getName() + "\""));
        }
    }

    @Test
    @Order(7)
    void everyFusionTickTwoFlagsOfDifferentBaseNamesMakeAHybrid() throws Exception {
        // Both random picks may land on one flag, so a few fusion ticks are tried.
        for (int fusionTick = 2400; fusionTick <= 5 * 2400; fusionTick += 2400) {
            // Base names and priorities are recorded just before the fusion tick; any base name
            // that is new after that tick must belong to a hybrid.
            Game.tickTo(fusionTick - 1);
            Map<String, Integer> priorities = new HashMap<>();
            AdaptiveOptimization.getActiveFlags().forEach(flag -> priorities.put(flag.getBaseName(), flag.getPriority()));
            Game.tick(1);
            for (OptimizationFlag flag : AdaptiveOptimization.getActiveFlags()) {
                if (priorities.containsKey(flag.getBaseName())) continue;
                assertEquals("hybrid", flag.getCategory());
                // Every ordered pair of distinct recorded base names is tried against the pattern
                // first_second_fusion.
                for (String first : priorities.keySet()) {
                    for (String second : priorities.keySet()) {
                        if (!first.equals(second) && flag.getBaseName().equals(first + "_" + second + "_fusion")) {
                            // The flag evaluated in a fusion tick mutates: up to 4 more, once it is a generation older.
                            int average = (priorities.get(first) + priorities.get(second)) / 2;
                            // The average uses integer division. Parents of 40 and 80 give 60, and
                            // a flag of generation 2 may then reach 64. At generation 1 the
                            // priority must equal the average.
                            assertTrue(average <= flag.getPriority() && flag.getPriority() <= average + 4 * (flag.generation - 1));
                            // The first hybrid that checks out ends the test.
                            return;
                        }
                    }
                }
                // A new flag whose base name matches no pair of earlier flags fails at once.
                fail("not a fusion of two active flags: " + flag.getName());
            }
        }
        // Reached only if none of the five fusion ticks, 2400 through 12000, added a new base
        // name.
        fail("no fusion in five tries");
    }
}
