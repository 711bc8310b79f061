package com.zallara.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Records which queue folders belong to an installation, in .zallara-queues.properties inside the
 * installation, so the early plugin and the early-copy installer find them from another process.
 */
public final class PlanRegistry {
    private PlanRegistry() {
    }

    private static Path file(Path installation) throws IOException {
        return SafeFiles.absolute(installation).resolve(".zallara-queues.properties");
    }

    /** Adds the queue once; queues registered before stay listed. */
    public static synchronized void register(Path installation, Path queueRoot) throws IOException {
        Path queue = SafeFiles.absolute(queueRoot);
        List<Path> queues = recorded(installation);
        if (queues.contains(queue)) return;
        queues.add(queue);
        Properties values = new Properties();
        values.setProperty("schema", "1");
        values.setProperty("count", Integer.toString(queues.size()));
        for (int i = 0; i < queues.size(); i++) values.setProperty("queue." + i, queues.get(i).toString());
        SafeFiles.atomicProperties(file(installation), values);
    }

    /**
     * Registered queues that still hold a roots.properties, in registration order; none when
     * nothing was registered.
     */
    public static List<Path> read(Path installation) throws IOException {
        List<Path> queues = new ArrayList<>();
        for (Path queue : recorded(installation))
            if (Files.isRegularFile(queue.resolve("roots.properties"), LinkOption.NOFOLLOW_LINKS)) queues.add(queue);
        return queues;
    }

    private static List<Path> recorded(Path installation) throws IOException {
        List<Path> queues = new ArrayList<>();
        Path file = file(installation);
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return queues;
        Properties values = SafeFiles.properties(file);
        PlanStore.requireSchema(values);
        int count = PlanStore.count(values, "count", 1000);
        for (int i = 0; i < count; i++) queues.add(SafeFiles.absolute(Path.of(PlanStore.required(values, "queue." + i))));
        return queues;
    }
}
