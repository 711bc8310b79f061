package com.zallara.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the completed operations in a queue's history to tell where a disabled mod came from and
 * which files were installed, disabled or enabled together with it.
 */
public final class ActivationOrigins {
    private ActivationOrigins() {
    }

    /** A disabled file as it is now, and the active path it was disabled from. */
    public record Member(Path disabledCurrent, Path activeOrigin) {
    }

    /** Where a tracked file is now: its group and, while it is disabled, its active origin. */
    private record Place(Object group, Path origin) {
    }

    /**
     * The members of the disabled group that holds this file, or none when no completed DISABLE
     * recorded it (for example a mod disabled by hand).
     */
    public static List<Member> resolve(PlanStore store, Path file) throws IOException {
        Map<Path, Place> places = replay(store);
        Place place = places.get(SafeFiles.absolute(file));
        List<Member> members = new ArrayList<>();
        if (place == null || place.origin() == null) return members;
        for (Map.Entry<Path, Place> entry : places.entrySet())
            if (entry.getValue().group() == place.group() && entry.getValue().origin() != null
                    && Files.exists(entry.getKey(), LinkOption.NOFOLLOW_LINKS))
                members.add(new Member(entry.getKey(), entry.getValue().origin()));
        return members;
    }

    /**
     * The file itself, then every other existing file inside the active roots that completed
     * operations installed, updated or enabled together with it.
     */
    public static List<Path> activeGroup(PlanStore store, Path file, List<Path> activeRoots) throws IOException {
        Path self = SafeFiles.absolute(file);
        Map<Path, Place> places = replay(store);
        List<Path> group = new ArrayList<>(List.of(self));
        Place place = places.get(self);
        if (place == null) return group;
        for (Map.Entry<Path, Place> entry : places.entrySet()) {
            Path member = entry.getKey();
            if (entry.getValue().group() == place.group() && !member.equals(self)
                    && activeRoots.stream().anyMatch(root -> member.startsWith(root) && !member.equals(root))
                    && Files.exists(member, LinkOption.NOFOLLOW_LINKS))
                group.add(member);
        }
        return group;
    }

    /**
     * Replays the COMPLETE journals in creation order, then completion order. Files moved by one
     * operation join one group, together with the groups they were in. A DISABLE records each
     * file's origin; the origin is dropped once a later operation moves the file back into that
     * origin's folder or removes it.
     */
    private static Map<Path, Place> replay(PlanStore store) throws IOException {
        Map<UpdatePlan, FileTime> completed = new HashMap<>();
        for (String id : new UpdateApplier(store).rollbackTransactions()) {
            Path journal = store.history().resolve(id).resolve("journal.properties");
            // The journal is last written when the operation completes, which orders plans
            // created within the same millisecond.
            completed.put(PlanStore.decode(SafeFiles.properties(journal)).getFirst(), Files.getLastModifiedTime(journal));
        }
        List<UpdatePlan> order = new ArrayList<>(completed.keySet());
        order.sort(Comparator.comparingLong(UpdatePlan::createdAt).thenComparing(completed::get).thenComparing(UpdatePlan::id));
        Map<Path, Place> places = new HashMap<>();
        for (UpdatePlan plan : order) {
            Object group = new Object();
            List<Object> joined = new ArrayList<>();
            for (UpdatePlan.Artifact artifact : plan.artifacts()) {
                Place prior = artifact.oldFile() == null ? null : places.remove(artifact.oldFile());
                if (prior != null) joined.add(prior.group());
                if (artifact.removeOnly()) continue;
                Path target = artifact.targetFile();
                Path origin = plan.action().equals("DISABLE") ? artifact.oldFile() : prior == null ? null : prior.origin();
                if (origin != null && !plan.action().equals("DISABLE") && target.getParent().equals(origin.getParent())) origin = null;
                places.put(target, new Place(group, origin));
            }
            places.replaceAll((path, place) -> joined.contains(place.group()) ? new Place(group, place.origin()) : place);
        }
        return places;
    }
}
