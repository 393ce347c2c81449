// Stand-in for the game's client main, not the game: it does the host's part and no more. It makes the
// client in the working directory (the game directory) with a level holding the player, loads the mod
// from the classes folder or jar given to it as Forge does, posts the client tick events at 20 ticks a
// second for the number of ticks asked, and exits as the game does.
// Usage: Main <mod classes folder or jar> <ticks> [other loaded mod ids...]
package net.minecraft.client.main;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

public class Main {
    private static final List<Method> listeners = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Minecraft mc = start(new File(args[0]), Arrays.copyOfRange(args, 2, args.length));
        int ticks = Integer.parseInt(args[1]);
        long second = System.nanoTime();
        int frames = 0;
        for (int i = 0; i < ticks; i++) {
            long tickStart = System.nanoTime();
            tick();
            frames++;
            if (System.nanoTime() - second >= 1_000_000_000L) {
                mc.fps = frames;
                frames = 0;
                second = System.nanoTime();
            }
            long left = 50_000_000L - (System.nanoTime() - tickStart);
            if (left > 0) Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
        }
        System.exit(0);
    }

    /** Makes the client with its level and player, then loads the mod; further mod ids count as loaded. */
    public static Minecraft start(File mod, String... otherModIds) throws Exception {
        File gameDirectory = new File(System.getProperty("user.dir"));
        new File(gameDirectory, "config").mkdirs();
        Minecraft mc = new Minecraft(gameDirectory);
        Entity player = new Entity(new EntityType("minecraft:player"), "Player", UUID.randomUUID(), 0, 64, 0);
        mc.f_91073_ = new ClientLevel();
        mc.f_91073_.addEntity(player);
        mc.f_91074_ = player;
        for (String id : otherModIds) ModList.get().add(id);

        ClassLoader loader = new URLClassLoader(new URL[] { mod.toURI().toURL() }, Main.class.getClassLoader());
        for (String name : classNames(mod)) {
            Class<?> type = Class.forName(name, false, loader);
            Mod modAnnotation = type.getAnnotation(Mod.class);
            if (modAnnotation != null) {
                ModList.get().add(modAnnotation.value());
                type.getConstructor().newInstance();
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                    listeners.add(method);
                }
            }
        }
        return mc;
    }

    /** One client tick: the tasks queued for the game thread, then the START and the END event to every listener that takes it. */
    public static void tick() throws Exception {
        Minecraft.m_91087_().runAllTasks();
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void post(Object event) throws Exception {
        for (Method listener : listeners) {
            if (listener.getParameterTypes()[0].isInstance(event)) listener.invoke(null, event);
        }
    }

    private static List<String> classNames(File mod) throws Exception {
        Path root = mod.isDirectory() ? mod.toPath() : FileSystems.newFileSystem(mod.toPath()).getPath("/");
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.map(file -> root.relativize(file).toString())
                    .filter(file -> file.endsWith(".class") && !file.endsWith("-info.class"))
                    .sorted()
                    .forEach(file -> names.add(file.substring(0, file.length() - 6).replace('/', '.')));
        }
        return names;
    }
}
