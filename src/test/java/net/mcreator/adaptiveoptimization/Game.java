package net.mcreator.adaptiveoptimization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * Runs the game's client stand-in with the mod inside the test JVM (one per test class), in the
 * working directory target/game, as the game does: the mod is loaded from its classes folder and
 * each tick posts the START and END client tick events to its subscribers.
 */
final class Game {
    static final Path dir = Path.of("").toAbsolutePath();
    static int ticks = 0;

    static {
        // Test classes share the game directory: each JVM starts from an empty one.
        for (String name : new String[] { "config", "logs", "assets" }) delete(dir.resolve(name).toFile());
    }

    static File modClasses() throws Exception {
        return new File(AdaptiveOptimization.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    static Minecraft start(String... otherModIds) throws Exception {
        return Main.start(modClasses(), otherModIds);
    }

    static void write(String path, String text) throws IOException {
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), text);
    }

    /** The file's text, or "" while it is missing. */
    static String read(String path) {
        try {
            return Files.readString(dir.resolve(path));
        } catch (IOException e) {
            return "";
        }
    }

    static void tick(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Main.tick();
            ticks++;
        }
    }

    static void tickTo(int tick) throws Exception {
        tick(tick - ticks);
    }

    /** Ticks 10 ms apart until done holds, for at most 30 seconds. */
    static void tickUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            tick(1);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static AdaptiveOptimization.OptimizationFlag active(String baseName) {
        return AdaptiveOptimization.getActiveFlags().stream()
                .filter(flag -> flag.getBaseName().equals(baseName)).findFirst().orElse(null);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
