/*
 * Records named flags, each an action code with a priority, timestamp and success score, in
 * flags.json, and replays up to five that match the current single- or multiplayer mode once
 * twenty client ticks have been counted. Each replay runs its action twice on a shared four-thread
 * pool: once to adjust the flag's in-memory priority and score, and once through simulateImpact to
 * keep a running score per action code in impactStats.json. Every 900 counted ticks
 * synthesizeNewActions reads those scores and registers well-scoring "+"-joined codes as actions.
 * Every write to either file happens under the class lock. The static initializer fills the action
 * table, saves a startup flag and starts the repeating HEAD request, so all of this begins when
 * the class is first loaded.
 */
package net.mcreator.adaptiveoptimization;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "adaptive_optimization", value = Dist.CLIENT)
public class FlagPersistenceManager {
    private static final Gson gson = new Gson();
    /**
     * Names already replayed in this session; restoreFlags skips them.
     */
    private static final Set<String> restoredFlags = new HashSet<>();
    private static final Set<String> generatedFlags = new HashSet<>();
    /**
     * Action code to action; executeAction runs nothing for a code missing here, and
     * synthesizeNewActions adds combined codes at runtime.
     */
    private static final Map<String, Runnable> actionMap = new HashMap<>();
    /**
     * Per-flag counters kept in memory only, written by saveFlag and by replays under the class
     * lock; they never reach a file.
     */
    private static final Map<String, FlagStats> flagStats = new HashMap<>();
    private static final Random random = new Random();
    /**
     * Shared by timed actions, the HEAD loop, replays and impact measurements, so all of them run
     * off the thread that handles ticks.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    /**
     * Counts only START-phase ticks with both f_91073_ and f_91074_ present.
     */
    private static int tickCounter = 0;
    /**
     * Where the stabilizer and network_recover send their HEAD requests; the setting points it
     * elsewhere, such as this machine.
     */
    private static final String authUrl = System.getProperty("adaptive_optimization.auth_url", "https://authserver.mojang.com");

    static {
        // NormalOptimizations.run starts its schedules only on the first call, so replaying
        // normal_opt again adds nothing.
        actionMap.put("normal_opt", NormalOptimizations::run);
        // gc and boost_fps do the same thing: one System.gc one second later.
        actionMap.put("gc", () -> executor.schedule(System::gc, 1, TimeUnit.SECONDS));
        actionMap.put("boost_fps", () -> executor.schedule(System::gc, 1, TimeUnit.SECONDS));
        // One HEAD request two seconds later; the response code is read and discarded, and any
        // failure is ignored.
        actionMap.put("network_recover", () -> executor.schedule(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection)new URL(authUrl).openConnection();
                conn.setConnectTimeout(2000); conn.setReadTimeout(2000); conn.setRequestMethod("HEAD");
                conn.getResponseCode();
            } catch (Exception e) {}
        }, 2, TimeUnit.SECONDS));
        actionMap.put("scan_logs", FlagPersistenceManager::scanLogsForErrors);
        actionMap.put("noop", () -> {});
        // The name carries the launch time in milliseconds, so each launch adds a new entry
        // instead of replacing the last one.
        saveFlag("startup_flag_" + System.currentTimeMillis(), "startup", 100, "normal_opt");
        stabilizeNetwork();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase counts, so each client tick advances the counter once.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        tickCounter++;
        // An equality test, so the restore pass runs once per session.
        if (tickCounter == 20) restoreFlags();
        // The counter starts at 1, so the first synthesis happens at counted tick 900.
        if (tickCounter % 900 == 0) synthesizeNewActions();
    }

    /**
     * Reads all of flags.json, adds or replaces the entry under name, and writes the whole map
     * back; synchronized so two saves cannot each write a map missing the other's entry. Any
     * exception, including one from the game client, is swallowed and nothing is saved.
     */
    public static synchronized void saveFlag(String name, String category, int priority, String actionCode) {
        try {
            File file = getGlobalFlagFile();
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            Map<String, Map<String, Object>> flags = loadExisting(file);
            Map<String, Object> data = new HashMap<>();
            data.put("name", name); data.put("category", category); data.put("priority", priority);
            data.put("action", actionCode); data.put("timestamp", System.currentTimeMillis());
            // Saving an existing name again resets its score to 0.
            data.put("successScore", 0);
            // Stored so restoreFlags can use the same m_91403_ test to replay only flags saved in
            // the same mode.
            data.put("isMultiplayer", Minecraft.m_91087_().m_91403_() != null);
            flags.put(name, data);
            try (Writer writer = new FileWriter(file)) { gson.toJson(flags, writer); }
            flagStats.put(name, new FlagStats(name, priority, actionCode, 1));
        } catch (Exception e) {}
    }

    /**
     * Which five flags run depends on HashMap iteration order, not on priority or timestamp. An
     * exception anywhere silently ends the whole pass.
     */
    public static void restoreFlags() {
        File file = getGlobalFlagFile();
        if (!file.exists()) return;
        try (Reader reader = new FileReader(file)) {
            Type type = new TypeToken<Map<String, Map<String, Object>>>() {}.getType();
            Map<String, Map<String, Object>> flags = gson.fromJson(reader, type);
            boolean isMultiplayer = Minecraft.m_91087_().m_91403_() != null;
            int count = 0;
            for (Map.Entry<String, Map<String, Object>> entry : flags.entrySet()) {
                // count rises only for flags actually replayed, so skipped entries do not use up
                // the five.
                if (count >= 5) break;
                String name = entry.getKey(); Map<String, Object> data = entry.getValue();
                if (restoredFlags.contains(name)) continue;
                // Gson reads JSON true and false as Boolean, so this matches the boxed boolean;
                // entries without the field compare to null and are skipped.
                if (!Objects.equals(data.get("isMultiplayer"), isMultiplayer)) continue;
                String actionCode = (String) data.getOrDefault("action","noop");
                // Gson reads untyped JSON numbers as Double, so safeInt turns them back into int.
                int priority = safeInt(data.getOrDefault("priority",50));
                int oldScore = safeInt(data.getOrDefault("successScore",0));
                // Measures FPS and free memory around the action and rewards flags with a clear gain
                Runnable runnable = () -> {
                    long start = System.nanoTime();
                    int fpsBefore = Minecraft.m_91087_().m_260875_();
                    long ramBefore = Runtime.getRuntime().freeMemory();
                    executeAction(actionCode);
                    int fpsAfter = Minecraft.m_91087_().m_260875_();
                    long ramAfter = Runtime.getRuntime().freeMemory();
                    long end = System.nanoTime();
                    // Absolute FPS change plus megabytes freed, minus one point per 50 ms; e.g. 60
                    // to 62 fps, 4,000,000 bytes freed and 25 ms give 2 + 4 - 0.5 = 5.5, above
                    // 5.0, so priority rises by 5 and successScore is incremented.
                    double impactScore = (fpsAfter - fpsBefore) + ((ramAfter - ramBefore)/1e6d);
                    double durationPenalty = (end - start)/1e6d/50.0;
                    impactScore -= durationPenalty;
                    // One replayed flag at a time updates the shared maps and rewrites the file.
                    synchronized (FlagPersistenceManager.class) {
                    FlagStats stats = flagStats.getOrDefault(name, new FlagStats(name, priority, actionCode, 1));
                    // Running mean after increment: an average of 2.0 over one run followed by a
                    // score of 8 gives (2.0×1 + 8)/2 = 5.0.
                    stats.executions++; stats.avgImpact = (stats.avgImpact*(stats.executions-1)+impactScore)/stats.executions;
                    if(impactScore>5.0){stats.priority+=5;}
                    else stats.priority-=5;
                    flagStats.put(name, stats);
                    // Rewrites the whole file from the map read at the start of restoreFlags, with
                    // this flag's score raised by one.
                    if(impactScore>5.0){ data.put("successScore",oldScore+1); flags.put(name,data); try(Writer w=new FileWriter(file)){gson.toJson(flags,w);}catch(Exception e){} }
                    }
                };
                executor.execute(runnable);
                // A second, separate run of the same action, measured on its own.
                simulateImpact(actionCode);
                restoredFlags.add(name); count++;
            }
        } catch (Exception e) {}
    }

    /**
     * Scores the FPS change as a percentage of the starting value, e.g. 50 to 55 fps gives 10,
     * then adds megabytes freed and subtracts milliseconds/50.
     */
    private static void simulateImpact(String actionCode) {
        executor.execute(() -> {
            int fpsBefore = Minecraft.m_91087_().m_260875_();
            long ramBefore = Runtime.getRuntime().freeMemory();
            long start = System.nanoTime();
            executeAction(actionCode);
            long end = System.nanoTime();
            int fpsAfter = Minecraft.m_91087_().m_260875_();
            long ramAfter = Runtime.getRuntime().freeMemory();
            // A starting value of 0 yields 0 instead of dividing by zero.
            double fpsDelta = (fpsBefore > 0) ? ((double)(fpsAfter - fpsBefore)/fpsBefore)*100 : 0;
            double ramDelta = (ramAfter - ramBefore)/1e6d;
            double durationMs = (end - start)/1e6d;
            double durationPenalty = durationMs/50.0;
            double impactScore = fpsDelta + ramDelta - durationPenalty;
            // One measurement at a time reads and rewrites the file, so none is lost.
            synchronized (FlagPersistenceManager.class) {
            try {
                File file = new File(Minecraft.m_91087_().f_91069_,"config/adaptive_optimization/impactStats.json");
                Map<String, Map<String, Object>> stats;
                if (file.exists()) {
                    try (Reader reader = new FileReader(file)) {
                        stats = gson.fromJson(reader, new TypeToken<Map<String,Map<String,Object>>>(){}.getType());
                    }
                } else {
                    stats = new HashMap<>();
                }
                Map<String,Object> entry = stats.getOrDefault(actionCode,new HashMap<>());
                double prevScore = entry.containsKey("impactScore")? safeDouble(entry.get("impactScore")) : 0.0;
                // Halves the distance to the new score instead of averaging all runs: previous 4
                // and new 10 give 7, and a first run starts from 0, so it stores half its score.
                double newScore = (prevScore+impactScore)/2;
                entry.put("impactScore", newScore); entry.put("durationMs", durationMs);
                // A missing count starts at 0; stored counts come back as Double, hence safeInt.
                entry.put("count", safeInt(entry.getOrDefault("count", 0)) + 1);
                stats.put(actionCode, entry);
                try(Writer writer=new FileWriter(file)){gson.toJson(stats,writer);}
            } catch(Exception e){}
            }
        });
    }

    /**
     * Registers a "+" code as an action once it has been measured at least three times with a
     * stored score above 8.0 and is not registered yet; the new action runs each part in order,
     * and unknown parts do nothing.
     */
    private static void synthesizeNewActions() {
        File dataFile = new File(Minecraft.m_91087_().f_91069_, "config/adaptive_optimization/impactStats.json");
        if (!dataFile.exists()) return;
        try (Reader reader = new FileReader(dataFile)) {
            Map<String, Map<String, Object>> impactMap = gson.fromJson(reader, new TypeToken<Map<String, Map<String, Object>>>(){}.getType());
            Map<String, Integer> comboCount = new HashMap<>();
            // An entry without a count reads as 0 through safeInt's fallback.
            for (String key : impactMap.keySet()) if (key.contains("+")) comboCount.put(key, safeInt(impactMap.get(key).get("count")));
            for (Map.Entry<String,Integer> e : comboCount.entrySet()) {
                String combo = e.getKey(); int freq = e.getValue();
                double score = impactMap.get(combo)!=null ? safeDouble(impactMap.get(combo).get("impactScore")) : 0;
                if(freq>=3 && score>8.0 && !actionMap.containsKey(combo)) actionMap.put(combo,()->{for(String p:combo.split("\\+")) actionMap.getOrDefault(p,()->{}).run();});
            }
        } catch(Exception e){}
    }

    /**
     * Runs on the calling thread: "gc+scan_logs" runs gc, then scan_logs. Parts that schedule work
     * return at once.
     */
    private static void executeAction(String actionCode){
        if(actionCode.contains("+")){ for(String p:actionCode.split("\\+")) actionMap.getOrDefault(p,()->{}).run(); }
        else actionMap.getOrDefault(actionCode,()->{}).run();
    }

    /**
     * Numbers are truncated (7.9 gives 7), other values are parsed from their text, and null or
     * unparsable values give 0.
     */
    private static int safeInt(Object val){
        if(val instanceof Number) return ((Number)val).intValue();
        try{return Integer.parseInt(val.toString());}catch(Exception e){return 0;}
    }

    /**
     * Same fallbacks as safeInt, but keeps fractions.
     */
    private static double safeDouble(Object val){
        if(val instanceof Number) return ((Number)val).doubleValue();
        try{return Double.parseDouble(val.toString());}catch(Exception e){return 0;}
    }

    /**
     * Creates the config directory as a side effect, so callers can write without checking.
     */
    private static File getGlobalFlagFile(){
        File dir=new File(Minecraft.m_91087_().f_91069_,"config/adaptive_optimization");
        if(!dir.exists()) dir.mkdirs();
        return new File(dir,"flags.json");
    }

    private static Map<String, Map<String, Object>> loadExisting(File file) {
        if(!file.exists()) return new HashMap<>();
        try(Reader reader=new FileReader(file)){
            Type type=new TypeToken<Map<String, Map<String, Object>>>(){}.getType();
            Map<String, Map<String, Object>> existing=gson.fromJson(reader,type);
            // An empty file parses to null
            return existing!=null ? existing : new HashMap<>();
        }catch(Exception e){return new HashMap<>();}
    }

    /**
     * Passes the first five lines, in file order, that contain "Exception", "ERROR" or "crash"
     * (case-sensitive) to AdaptiveOptimization.receiveLog.
     */
    private static void scanLogsForErrors(){
        try{
            Path logPath=Paths.get(Minecraft.m_91087_().f_91069_.getAbsolutePath(),"logs","latest.log");
            if(!Files.exists(logPath)) return;
            try(Stream<String> lines=Files.lines(logPath)){
                lines.filter(l->l.contains("Exception")||l.contains("ERROR")||l.contains("crash")).limit(5)
                        .forEach(AdaptiveOptimization::receiveLog);
            }
        }catch(IOException e){}
    }

    /**
     * The HEAD request runs at once and then every 10 seconds until the pool stops. The shutdown
     * hook always saves the same flag name, so each exit replaces one entry that replays
     * network_recover.
     */
    private static void stabilizeNetwork(){
        try{
            executor.scheduleAtFixedRate(()->{try{HttpURLConnection conn=(HttpURLConnection)new URL(authUrl).openConnection();conn.setConnectTimeout(3000);conn.setReadTimeout(3000);conn.setRequestMethod("HEAD");conn.getResponseCode();}catch(Exception e){}},0,10,TimeUnit.SECONDS);
            Runtime.getRuntime().addShutdownHook(new Thread(()->saveFlag("network_stabilizer_shutdown","network",100,"network_recover")));
        }catch(Exception e){}
    }

    /**
     * Mutable counters per flag: each replay moves priority by 5 and feeds executions and
     * avgImpact into the running mean.
     */
    private static class FlagStats{
        public String name; public int priority; public String actionCode; public int generation; public int executions; public double avgImpact;
        public FlagStats(String name,int priority,String actionCode,int generation){this.name=name;this.priority=priority;this.actionCode=actionCode;this.generation=generation;executions=0;avgImpact=0;}
    }
}
