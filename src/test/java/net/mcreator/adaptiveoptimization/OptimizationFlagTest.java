/*
 * Calls OptimizationFlag.evaluate directly with chosen tick numbers and no game running, to check
 * generation growth with the priority cap, and the retry-queue path taken by a throwing action.
 */
package net.mcreator.adaptiveoptimization;

import static org.junit.jupiter.api.Assertions.*;

import net.mcreator.adaptiveoptimization.AdaptiveOptimization.OptimizationFlag;
import org.junit.jupiter.api.Test;

class OptimizationFlagTest {

    @Test
    void everySixHundredTicksTheGenerationGrowsAndThePriorityStaysAtMost100() {
        OptimizationFlag flag = new OptimizationFlag("steady_v1", "steady", "test");
        flag.setPriority(98);
        // Twenty multiples of 600 raise the generation from 1 to 21, while the priority, starting
        // at 98, stops at 100.
        for (int tick = 600; tick <= 20 * 600; tick += 600) flag.evaluate(tick);
        // Tick 601 is not a multiple of 600 and must change nothing.
        flag.evaluate(601);
        assertEquals(21, flag.generation);
        assertEquals(100, flag.getPriority());
    }

    @Test
    void aThrowingActionQueuesTheFlagForRetryWithoutCountingIt() {
        OptimizationFlag flag = new OptimizationFlag("broken_v1", "broken", "test");
        flag.setAction(() -> { throw new IllegalStateException("broken"); });
        // When the action throws at tick 600, the execution count stays 0, the generation stays 1,
        // and the flag is put in the retry queue.
        flag.evaluate(600);
        assertEquals(0, flag.executions);
        assertEquals(1, flag.generation);
        assertTrue(OptimizationRepairModule.getRetryQueueSnapshot().contains(flag));
    }
}
