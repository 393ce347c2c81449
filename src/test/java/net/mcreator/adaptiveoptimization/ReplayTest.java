/*
 * Starts the game with two stored flags, a multiplayer "server" flag at successScore 2 and a
 * single-player "local" flag, then makes the session look joined to a server. It checks that only
 * the server flag is replayed: its score rises to 3, "local" stays at 0, and the impact file holds
 * only noop.
 */
package net.mcreator.adaptiveoptimization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import org.junit.jupiter.api.Test;

class ReplayTest {
    static final String flagsFile = "config/adaptive_optimization/flags.json";
    static final String impactFile = "config/adaptive_optimization/impactStats.json";

    @Test
    void storedFlagsOfTheCurrentModeAreReplayedAndAClearGainIsScored() throws Exception {
        Game.write(flagsFile, "{"
                + "\"server\":{\"name\":\"server\",\"category\":\"network\",\"priority\":60,\"action\":\"noop\",\"timestamp\":1,\"successScore\":2,\"isMultiplayer\":true},"
                + "\"local\":{\"name\":\"local\",\"category\":\"memory\",\"priority\":60,\"action\":\"gc\",\"timestamp\":1,\"successScore\":0,\"isMultiplayer\":false}}");
        // One tick runs on the client built by Game.start before it is replaced.
        Minecraft started = Game.start();
        Game.tick(1);
        // Joined to a server, with a frame rate that rises from 10 to 60 across every measurement.
        Minecraft mc = new Minecraft(started.f_91069_) {
            // Each thread keeps its own counter, so a thread's first frame-rate read gives 10, its
            // second gives 60, and so on; a before-and-after pair read on one thread always shows
            // a rise of 50.
            final ThreadLocal<int[]> reads = ThreadLocal.withInitial(() -> new int[1]);

            @Override
            public int m_260875_() {
                return reads.get()[0]++ % 2 == 0 ? 10 : 60;
            }
        };
        mc.f_91073_ = started.f_91073_;
        mc.f_91074_ = started.f_91074_;
        // A non-null connection makes m_91403_ return it, which is what puts the session in
        // multiplayer mode.
        mc.connection = new ClientPacketListener();
        Game.tickTo(20);
        // Waits until the server flag's score has moved from 2 to 3 and noop appears in the impact
        // file.
        Game.tickUntil(() -> Game.read(flagsFile).contains("\"successScore\":3") && Game.read(impactFile).contains("noop"));
        JsonObject flags = JsonParser.parseString(Game.read(flagsFile)).getAsJsonObject();
        assertEquals(0, flags.getAsJsonObject("local").get("successScore").getAsInt());
        assertEquals(Set.of("noop"), JsonParser.parseString(Game.read(impactFile)).getAsJsonObject().keySet());
    }
}
