/*
 * Starts one single-player session after writing seven stored flags, seeded impact statistics, a
 * log holding an error line and a small texture, with the auth URL pointed at a local HTTP server.
 * It then checks, in order, the stabilizer's HEAD requests, the effects of the replayed actions,
 * which flags get replayed and how each measurement changes the statistics, which combos become
 * actions, and, in a separate JVM, the flags saved at client start and shutdown. The tests share
 * heads, entityReads, mc and the mod's static state, and they time everything against started, so
 * their order matters.
 */
package net.mcreator.adaptiveoptimization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One single-player session with an auth server of its own on 127.0.0.1 that notes when HEAD requests arrive. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FlagPersistenceManagerTest {
    /**
     * The impact statistics path, seeded during setup and read by the third and fourth tests.
     */
    static final String impactFile = "config/adaptive_optimization/impactStats.json";
    /**
     * Arrival times in milliseconds of each HEAD request. The list is copy-on-write because the
     * server's handler thread appends while the test thread reads.
     */
    static final List<Long> heads = new CopyOnWriteArrayList<>();
    /** The thread of each pass over the level's entities. */
    static final List<Thread> entityReads = new CopyOnWriteArrayList<>();
    static Minecraft mc;
    /**
     * Taken just before Game.start, so the times in heads count from mod load.
     */
    static long started;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes any free port, which is read back for the property; the property must be
        // set before Game.start so the mod sees it once its classes load.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only HEAD requests are noted. Every request gets a 200 response with length -1,
            // meaning no body.
            if (exchange.getRequestMethod().equals("HEAD")) heads.add(System.currentTimeMillis());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("adaptive_optimization.auth_url", "http://127.0.0.1:" + server.getAddress().getPort());
        // Only "remote" is a multiplayer flag. In file order, the single-player flags are combo,
        // opt, collect, unknown, idle and late, so "late" is sixth.
        Game.write("config/adaptive_optimization/flags.json", "{" + stored("remote", "boost_fps", true)
                + "," + stored("combo", "scan_logs+network_recover", false) + "," + stored("opt", "normal_opt", false)
                + "," + stored("collect", "gc", false) + "," + stored("unknown", "no_such_action", false)
                + "," + stored("idle", "noop", false) + "," + stored("late", "boost_fps", false) + "}");
        // noop starts at score 10.0 over 2 counts. gc+noop and noop+gc share a score of 9.0 but
        // differ in count (3 against 2), while boost_fps+gc has the highest count, 5, and a lower
        // score, 8.0; the fourth test relies on these differences.
        Game.write(impactFile, "{\"noop\":{\"impactScore\":10.0,\"count\":2},\"gc+noop\":{\"impactScore\":9.0,\"count\":3},"
                + "\"noop+gc\":{\"impactScore\":9.0,\"count\":2},\"boost_fps+gc\":{\"impactScore\":8.0,\"count\":5}}");
        // The single ERROR line, which scan_logs passes to the mod.
        Game.write("logs/latest.log", "[12:00:01] [Render thread/INFO]: Loading\n[12:00:02] [Render thread/ERROR]: Chunk loading took 812ms\n");
        Files.createDirectories(Game.dir.resolve("assets"));
        // A 4x4 PNG that normal_opt later copies as JPEG.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", Game.dir.resolve("assets/stone.png").toFile());
        started = System.currentTimeMillis();
        mc = Game.start();
        // The level is swapped after start for a subclass that records the calling thread of each
        // m_104735_ call and forwards to the parent class. The player and a cow 100 blocks from
        // the origin then go into it.
        mc.f_91073_ = new ClientLevel() {
            @Override
            public Iterable<Entity> m_104735_() {
                entityReads.add(Thread.currentThread());
                return super.m_104735_();
            }
        };
        mc.f_91073_.addEntity(mc.f_91074_);
        mc.f_91073_.addEntity(new Entity(new EntityType("minecraft:cow"), "Cow", UUID.randomUUID(), 100, 64, 0));
        // Ticking to 20 lets the mod begin its startup work before the first test.
        Game.tickTo(20);
    }

    /**
     * Builds one flags.json entry keyed by its name: priority 50, timestamp 1 and successScore 0
     * are fixed, and only the action and the multiplayer mode vary.
     */
    static String stored(String name, String action, boolean multiplayer) {
        return "\"" + name + "\":{\"name\":\"" + name + "\",\"category\":\"test\",\"priority\":50,\"action\":\"" + action
                + "\",\"timestamp\":1,\"successScore\":0,\"isMultiplayer\":" + multiplayer + "}";
    }

    @Test
    @Order(1)
    void theStabilizerSendsAHeadRequestFromClassLoad() throws Exception {
        // Waits for the first HEAD request, which must arrive within 2 seconds of start.
        Game.tickUntil(() -> !heads.isEmpty());
        // Before any network_recover, which waits 2 seconds after the replay.
        assertTrue(heads.get(0) - started < 2000);
    }

    @Test
    @Order(2)
    void replayedActionsTakeEffect() throws Exception {
        // The combo's scan_logs hands the log's error line to the mod, which makes a flag of it.
        Game.tickUntil(() -> Game.active("chunkloadfix") != null);
        // Its network_recover, run by the replay and by the measurement, adds two requests before
        // the stabilizer's second one, 10 seconds after its first.
        Game.tickUntil(() -> heads.size() >= 3);
        // All three requests must fall within 10 seconds of start.
        assertTrue(heads.get(2) - started < 10_000);
        // normal_opt turns shadows off for an entity beyond 64 blocks, and after 20 seconds writes
        // JPEG copies of the textures.
        Game.tickUntil(() -> !mc.m_91290_().shouldRenderShadow);
        // The copy keeps a .png name, but its content is checked as JPEG. File.length gives 0
        // while the file does not exist, so the wait covers its creation.
        File copy = Game.dir.resolve("assets/compressed_stone.png").toFile();
        Game.tickUntil(() -> copy.length() > 0);
        // The format is taken from the file's bytes through the first matching ImageIO reader, not
        // from its name.
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(copy)).next().getFormatName());
        // The entities were read on the game thread alone, by the passes of one schedule (pooling at
        // 0 and 10 seconds, culling at 0, 5, 10 and 15, each maybe at 20), and the pool holds each
        // loaded entity once.
        assertTrue(entityReads.stream().allMatch(thread -> thread == Thread.currentThread()));
        assertTrue(entityReads.size() <= 8);
        // The private static entityPool is read through reflection. A total of 2 queued entities
        // means the player and the cow, each pooled once.
        Field field = NormalOptimizations.class.getDeclaredField("entityPool");
        field.setAccessible(true);
        assertEquals(2, ((Map<?, Queue<?>>) field.get(null)).values().stream().mapToInt(Queue::size).sum());
    }

    @Test
    @Order(3)
    void atMostFiveFlagsOfThisModeAreReplayedAndEachMeasurementIsCounted() throws Exception {
        // The five single-player flags that come before "late". The wait lasts until each of their
        // action codes appears as a key in the impact file.
        List<String> replayed = List.of("scan_logs+network_recover", "normal_opt", "gc", "no_such_action", "noop");
        Game.tickUntil(() -> replayed.stream().allMatch(code -> Game.read(impactFile).contains("\"" + code + "\"")));
        JsonObject impact = JsonParser.parseString(Game.read(impactFile)).getAsJsonObject();
        // "remote" is a multiplayer flag, and "late" comes after the first five.
        assertFalse(impact.has("boost_fps"));
        JsonObject noop = impact.getAsJsonObject("noop");
        // noop began at count 2, so 3 means exactly one new measurement was counted.
        assertEquals(3, noop.get("count").getAsInt());
        // Halfway from 10.0 towards a measurement of about 0.
        assertEquals(5.0, noop.get("impactScore").getAsDouble(), 1.0);
    }

    @Test
    @Order(4)
    void combosMeasuredOftenWithAHighScoreBecomeActions() throws Exception {
        // Ticking to 900 gives the mod time to promote combos; the private static actionMap is
        // then read through reflection.
        Game.tickTo(900);
        Field field = FlagPersistenceManager.class.getDeclaredField("actionMap");
        field.setAccessible(true);
        Map<?, ?> actions = (Map<?, ?>) field.get(null);
        // Only gc+noop, the combo with both the higher count and the higher score, must have
        // become an action.
        assertTrue(actions.containsKey("gc+noop"));
        assertFalse(actions.containsKey("noop+gc"));
        assertFalse(actions.containsKey("boost_fps+gc"));
    }

    @Test
    @Order(5)
    void theClientStartSavesTheStartupAndShutdownFlags() throws Exception {
        // A fresh temporary folder beside the game folder lets the second client start with no
        // config. Its class path is the mod's classes plus the folder or jar that holds Gson.
        Path dir = Files.createTempDirectory(Game.dir.getParent(), "client");
        String classPath = Game.modClasses() + File.pathSeparator
                + new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Main runs in its own JVM for 25 ticks with the same auth URL and exits through
        // System.exit(0), which is why the exit code 0 is asserted.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dadaptive_optimization.auth_url=" + System.getProperty("adaptive_optimization.auth_url"), "-cp", classPath,
                "net.minecraft.client.main.Main", Game.modClasses().toString(), "25")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor so that a full pipe cannot block the child process;
        // the error stream is merged into it.
        String printed = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, client.waitFor());
        // Gui prints "[overlay] " once per message, so exactly one overlay message was shown. In
        // the regex only the opening bracket needs escaping.
        assertEquals(1, printed.split("\\[overlay]", -1).length - 1);
        JsonObject flags = JsonParser.parseString(Files.readString(dir.resolve("config/adaptive_optimization/flags.json"))).getAsJsonObject();
        // Among the saved flags must be one named with the startup_flag_ prefix and a
        // network_stabilizer_shutdown entry whose action is network_recover.
        assertTrue(flags.keySet().stream().anyMatch(name -> name.startsWith("startup_flag_")));
        assertEquals("network_recover", flags.getAsJsonObject("network_stabilizer_shutdown").get("action").getAsString());
    }
}
