/*
 * Starts the game from twelve saved flags and slows ticking below 10 ticks per second, to check
 * that the slowest tier cuts the active list to 10 by archiving the flags with the lowest
 * priorities.
 */
package net.mcreator.adaptiveoptimization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class TieringTest {

    @Test
    void aSlowClientCapsTheActiveFlagsAndArchivesTheLowestScores() throws Exception {
        StringBuilder saved = new StringBuilder();
        // The flags are named f1 to f12, and each one's priority equals its index, from 1 to 12.
        for (int i = 1; i <= 12; i++) {
            saved.append(i == 1 ? "[" : ",").append("{\"name\":\"f").append(i).append("_v1\",\"baseName\":\"f").append(i)
                    .append("\",\"category\":\"test\",\"priority\":").append(i).append(",\"generation\":1,\"executions\":0}");
        }
        Game.write("config/adaptive_optimizations.json", saved.append("]").toString());
        Game.start();
        Game.tick(19);
        // 13 means the twelve saved flags plus one that the mod itself added during the 19 ticks.
        assertEquals(13, AdaptiveOptimization.getActiveFlags().size());
        // 20 ticks in over 2 seconds is below 10 TPS: the lowest tier, with room for 10 flags.
        Thread.sleep(2100);
        Game.tick(1);
        // Going from 13 to 10 archives three flags, and they must be exactly f1, f2 and f3, the
        // three lowest priorities.
        assertEquals(10, AdaptiveOptimization.getActiveFlags().size());
        assertEquals(Set.of("f1", "f2", "f3"), AdaptiveOptimization.archive.keySet());
    }
}
