// Stand-in for the spark profiler, not spark: its lag sources are those recorded into it, none by default.
package me.lucko.spark.profiler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Profiler {
    private static final Profiler instance = new Profiler();
    private final List<String> lagSources = new CopyOnWriteArrayList<>();

    public static Profiler getInstance() { return instance; }

    public void record(String lagSource) { lagSources.add(lagSource); }

    public List<String> getLagSources() { return new ArrayList<>(lagSources); }
}
