package net.mcreator.adaptiveoptimization;

import static org.junit.jupiter.api.Assertions.*;

import me.lucko.spark.profiler.Profiler;
import org.junit.jupiter.api.Test;

class SparkProfilerBridgeTest {

    @Test
    void lagSourcesAreClassifiedAndForwardedThreeACall() throws Exception {
        Game.start("spark");
        // The first has no known keyword and is dropped; the last is forwarded by the second call.
        for (String source : new String[] { "Chunk loading took 9ms", "block updates", "particle storm",
                "tile entity ticking", "block Chunk loading took 31ms" }) {
            Profiler.getInstance().record(source);
        }
        Game.tickTo(200);
        assertNull(Game.active("chunkloadfix"));
        SparkProfilerBridge.activate();
        Game.tick(1);
        assertNotNull(Game.active("chunkloadfix"));
    }
}
