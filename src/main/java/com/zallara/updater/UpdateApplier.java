/*
 * Applies queued update plans to an installation as journaled transactions and rolls back any
 * transaction left unfinished. Each plan is revalidated against its recorded prerequisites and
 * file hashes. Its originals are then copied into a per-plan history directory, and its artifacts
 * are published through sibling temporary files and atomic moves. A journal in that directory
 * records the phase: PREPARED, COMMITTING, COMPLETE, ROLLING_BACK or ROLLED_BACK. Recovery
 * restores any plan whose phase is not final, and completed plans hand their post-install
 * catalogue checks to the other queued plans before leaving the queue. Separate static helpers
 * hold an OS file lock in the installation and can pass a held lock to a later caller in the same
 * process.
 */
package com.zallara.updater;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

/** Transactionally applies the normalized plan and recovers after an interrupted write. */
public final class UpdateApplier {
    /**
     * Supplies the queue, the catalogue roots, the history and artifacts directories, and the lock
     * that preflight, apply, recover and scheduleRollback run under.
     */
    private final PlanStore store;
    /**
     * Called by execute after each artifact is published. An IOException thrown here takes the
     * same restore path as a real publication failure.
     */
    private final FailurePoint failurePoint;

    /**
     * The default hook does nothing, so publication runs without an injected failure.
     */
    public UpdateApplier(PlanStore store) { this(store, index -> { }); }
    public UpdateApplier(PlanStore store, FailurePoint failurePoint) { this.store = store; this.failurePoint = failurePoint; }

    /**
     * Receives the index of the artifact just published, before the next one starts. Throwing
     * aborts the commit and triggers restore.
     */
    @FunctionalInterface
    public interface FailurePoint { void afterPublish(int index) throws IOException; }

    /**
     * One Result is produced for each selected plan that apply attempts. A false success flag
     * carries the plan name and the described error instead of "Applied".
     */
    public record Result(String id, boolean success, String message) { }

    /**
     * Validates every queued plan under the store lock without changing any file. A validation
     * failure becomes a "BLOCKED" line, and the loop carries on with the next plan. Only a failure
     * from the lock or from reading the queue escapes to the caller.
     */
    public List<String> preflight() throws IOException {
        return store.locked(() -> {
            List<String> findings = new ArrayList<>();
            for (UpdatePlan plan : store.read()) {
                try { validate(plan); findings.add(plan.id() + " READY " + plan.name()); }
                catch (IOException error) { findings.add(plan.id() + " BLOCKED " + plan.name() + ": " + SafeFiles.describe(error)); }
            }
            return findings;
        });
    }

    /**
     * The order matters. The selection is first checked against the queue, then interrupted
     * journals are recovered, then the selected plans run one at a time. An empty selection passes
     * the check and only performs recovery.
     */
    public List<Result> apply(Set<String> selected) throws IOException {
        return store.locked(() -> {
            // Any selected ID missing from the queue aborts before recovery or installation. For
            // example, selecting {a, b} while the queue holds only a throws.
            if (!new HashSet<>(store.read().stream().map(UpdatePlan::id).toList()).containsAll(selected))
                throw new IOException("Selected operation changed; reload the pending queue");
            recover();
            List<Result> results = new ArrayList<>();
            // IDs come from a fresh read, so queue order decides execution order, not the
            // iteration order of the Set.
            for (String id : store.read().stream().map(UpdatePlan::id).toList()) {
                if (!selected.contains(id)) continue;
                // The queue is re-read for every plan because refreshCatalogueChecks and
                // removeCompleted rewrite it. The current copy, with its updated catalogue checks,
                // is the one executed.
                UpdatePlan plan = store.read().stream().filter(value -> value.id().equals(id)).findFirst().orElse(null);
                // A plan no longer in the queue by the time its turn comes is skipped without a
                // Result.
                if (plan == null) continue;
                // On success, the plan's catalogue checks are passed on and the plan is dequeued,
                // in that order. A failure in any step gives a failed Result and the loop
                // continues. A COMPLETE journal left behind by a later failure is finished by
                // recoverLocked on the next run.
                try { execute(plan); refreshCatalogueChecks(plan); removeCompleted(plan.id()); results.add(new Result(plan.id(), true, "Applied " + plan.name())); }
                catch (IOException error) { results.add(new Result(plan.id(), false, plan.name() + ": " + SafeFiles.describe(error))); }
            }
            return results;
        });
    }

    /**
     * The queue is read here before the lock is taken. apply checks it again under the lock, so a
     * plan removed in between makes the whole call throw.
     */
    public List<Result> applyAll() throws IOException { return apply(new HashSet<>(store.read().stream().map(UpdatePlan::id).toList())); }

    /**
     * Stream and directory iteration inside validateChecked can throw unchecked wrappers.
     * Unwrapping their IOException causes means callers only ever handle IOException.
     */
    void validate(UpdatePlan plan) throws IOException {
        try { validateChecked(plan); }
        catch (UncheckedIOException walk) { throw walk.getCause(); }
        catch (DirectoryIteratorException listing) { throw listing.getCause(); }
    }

    private void validateChecked(UpdatePlan plan) throws IOException {
        List<Path> roots = store.roots();
        Set<Path> targets = new HashSet<>();
        GeneratedPacks generated = store.generatedPacks();
        for (UpdatePlan.Prerequisite check : plan.prerequisites()) {
            // A catalogue prerequisite must name a registered root exactly, after the path is made
            // absolute. Its current inventory must then match the inventory the plan was approved
            // against.
            if (check.isCatalogue()) {
                Path root = SafeFiles.absolute(Path.of(check.path()));
                if (!roots.contains(root)) throw new IOException("Unregistered catalogue root: " + root);
                verifiedCatalogue(check, generated, "since the operation was prepared");
            } else {
                // A witness prerequisite must still exist, checked without following links, and
                // must still hash to its recorded value. A read failure gets its own message,
                // separate from the drift message.
                Path file = store.witnessFile(Path.of(check.path()));
                if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException(witnessDrift(check, file, true));
                String observed;
                try { observed = check.currentHash(generated); } catch (IOException unreadable) {
                    throw new IOException("Required dependency cannot be read: " + file + " [" + check.kind() + "]: " + SafeFiles.describe(unreadable), unreadable);
                }
                if (!check.hash().equals(observed)) throw new IOException(witnessDrift(check, file, false));
            }
        }
        for (UpdatePlan.Artifact artifact : plan.artifacts()) {
            // Each target must lie under a registered root and may appear only once in the plan.
            Path target = SafeFiles.confined(artifact.targetFile(), roots);
            if (!targets.add(target)) throw new IOException("Duplicate destination in transaction");
            Path old = artifact.oldFile() == null ? null : SafeFiles.confined(artifact.oldFile(), roots);
            if (old != null) {
                // A replaced or removed original must still exist and hold the hash recorded when
                // the plan was prepared.
                if (!Files.exists(old, LinkOption.NOFOLLOW_LINKS)) throw new IOException("The installed file no longer exists: " + old + "; run /updates apply to prepare the update again");
                if (!artifact.oldHash().equals(SafeFiles.digest(old))) throw new IOException(old.getFileName() + " changed since the operation was prepared; run /updates apply to prepare it again");
            }
            if (!artifact.removeOnly()) {
                // Staged content may come only from the artifacts directory or the history
                // directory.
                Path staged = SafeFiles.confined(artifact.stagedFile(), List.of(store.artifacts(), store.history()));
                if (!Files.exists(staged, LinkOption.NOFOLLOW_LINKS)) throw new IOException("The prepared download is missing: " + staged + "; run /updates apply to prepare it again");
                // The pattern rejects an empty or malformed hash before the digest comparison, so
                // only 64 lowercase hex characters can match.
                if (!artifact.newHash().matches("[a-f0-9]{64}") || !artifact.newHash().equals(SafeFiles.digest(staged)))
                    throw new IOException("The prepared download is damaged: " + staged.getFileName() + "; run /updates apply to prepare it again");
                // A new path that is already occupied is refused. For example, if mods/x-2.jar
                // exists while the old file is mods/x-1.jar, the plan is rejected.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !target.equals(old)) throw new IOException(target.getFileName() + " already exists and belongs to another mod");
            } else if (old == null || !target.equals(old)) throw new IOException("Invalid removal operation");
        }
        // Every pair of distinct targets is compared by path elements. mods/pack and
        // mods/pack/a.jar overlap, but mods/pack2 does not overlap mods/pack.
        for (Path a : targets) for (Path b : targets) if (!a.equals(b) && (a.startsWith(b) || b.startsWith(a))) throw new IOException("Overlapping artifact destinations");
        // Each unordered pair of artifacts is also compared with PlanStore.overlap for old/old,
        // old/target and target/old. Target/target is already covered by the loop above.
        for (int a = 0; a < plan.artifacts().size(); a++) for (int b = a + 1; b < plan.artifacts().size(); b++) {
            UpdatePlan.Artifact one = plan.artifacts().get(a), two = plan.artifacts().get(b);
            if (PlanStore.overlap(one.oldFile(), two.oldFile()) || PlanStore.overlap(one.oldFile(), two.targetFile()) || PlanStore.overlap(one.targetFile(), two.oldFile()))
                throw new IOException("Overlapping artifact origins/destinations");
        }
    }

    // The expected inventory is what the operation was approved against; the observed one is what is installed now.
    private static SortedMap<String, String> verifiedCatalogue(UpdatePlan.Prerequisite check, GeneratedPacks generated, String phase) throws IOException {
        // Returns the observed entries so that expectedCatalogueChanges can edit them into the
        // post-install inventory.
        SortedMap<String, String> observed = check.currentEntries(generated);
        SortedMap<String, String> recorded = check.retainedEntries(generated);
        // Without retained entries, the check falls back to comparing the recorded digest with the
        // digest of what is installed now.
        String expected = recorded == null ? check.hash() : SafeFiles.catalogueDigest(recorded);
        String actual = SafeFiles.catalogueDigest(observed);
        if (!expected.equals(actual)) throw new IOException(inventoryChange(check, recorded, observed, actual, phase));
        return observed;
    }

    // When the recorded entries are available the message names what changed instead of printing two digests.
    private static String inventoryChange(UpdatePlan.Prerequisite check, Map<String, String> recorded,
            Map<String, String> observed, String hash, String phase) {
        // The phase text is placed after "changed", for example "changed before installation".
        StringBuilder message = new StringBuilder("Mods in ").append(check.path()).append(" changed ").append(phase);
        if (recorded != null) {
            List<String> changes = new ArrayList<>();
            // The names form a sorted union of both inventories. For example, recorded {a.jar:h1,
            // b.jar:h2} against observed {b.jar:h3, c.jar:h4} gives "removed a.jar, changed b.jar,
            // added c.jar".
            Set<String> names = new TreeSet<>(recorded.keySet());
            names.addAll(observed.keySet());
            for (String name : names) if (!Objects.equals(recorded.get(name), observed.get(name)))
                changes.add((!recorded.containsKey(name) ? "added " : !observed.containsKey(name) ? "removed " : "changed ") + name);
            message.append(": ").append(String.join(", ", changes.stream().limit(10).toList()));
            // Only ten names are listed. With 13 changes, the message shows ten names followed by
            // " (+3 more)".
            if (changes.size() > 10) message.append(" (+").append(changes.size() - 10).append(" more)");
        } else message.append(" (expected ").append(check.hash()).append(", observed ").append(hash).append(')');
        // The re-prepare advice is left out for the "during installation" phase, because that
        // failure leads to restore instead.
        if (!phase.equals("during installation")) message.append("; prepare the operation again. If a listed pack is created by another mod while the server runs, run /updates generated add <name> on the running server and restart; the queued operation then accepts it");
        return message.toString();
    }

    /**
     * Searches completed transactions for one that replaced this file, picking the newest by
     * createdAt, so the message can name that operation. Any error while reading history is
     * ignored, and the generic wording is used instead.
     */
    private String witnessDrift(UpdatePlan.Prerequisite check, Path file, boolean missing) {
        UpdatePlan replacedBy = null;
        try {
            for (String id : rollbackTransactions()) {
                UpdatePlan done = PlanStore.decode(SafeFiles.properties(store.history().resolve(id).resolve("journal.properties"))).getFirst();
                if (done.artifacts().stream().anyMatch(artifact -> file.equals(artifact.oldFile())) && (replacedBy == null || done.createdAt() > replacedBy.createdAt())) replacedBy = done;
            }
        } catch (IOException | RuntimeException ignored) { }
        boolean server = store.isWitnessFile(file);
        String subject = server ? "Server JAR" : "Required dependency";
        if (replacedBy != null) return subject + " " + file.getFileName() + " was " + (missing ? "replaced" : "changed") + " by " + replacedBy.name() + " " + replacedBy.version() +
                " (operation " + replacedBy.id() + ") after this operation was prepared; run /updates apply to prepare it again with the new version";
        return missing ? subject + " no longer exists: " + file + "; it was removed or renamed since the operation was prepared. Run /updates apply to prepare it again" :
                subject + " changed since the operation was prepared: " + file + "; run /updates apply to prepare it again" + (server ? " on the current server version" : "");
    }

    /**
     * The per-plan directory is checked with SafeFiles.confined against the history directory.
     */
    private Path transaction(UpdatePlan plan) throws IOException { return SafeFiles.confined(store.history().resolve(plan.id()), List.of(store.history())); }
    private Path journal(UpdatePlan plan) throws IOException { return transaction(plan).resolve("journal.properties"); }
    /**
     * Backups are named by artifact index, so restore and scheduleRollback find them by the same
     * index.
     */
    private Path backup(UpdatePlan plan, int index) throws IOException { return transaction(plan).resolve("original-" + index); }
    /**
     * Temporary files sit beside their target and are named .zallara-<kind>-<id>-<index>, so the
     * atomic move into the target stays within one directory.
     */
    private Path temporary(UpdatePlan plan, int index, String kind) throws IOException { return SafeFiles.confined(plan.artifacts().get(index).targetFile().resolveSibling(".zallara-" + kind + "-" + plan.id() + "-" + index), store.roots()); }

    private void execute(UpdatePlan plan) throws IOException {
        // Validation is repeated under the lock, because a preflight result may be out of date.
        validate(plan);
        GeneratedPacks generated = store.generatedPacks();
        // This also verifies each catalogue root "before installation", before any backup or
        // journal is written.
        List<UpdatePlan.Prerequisite> expectedAfter = expectedCatalogueChanges(plan, generated);
        Path directory = transaction(plan);
        // A COMPLETE journal means the files are already installed, so nothing is republished. A
        // ROLLED_BACK journal permits a retry. Any other phase means recovery has not yet run for
        // this plan.
        if (Files.exists(journal(plan))) {
            Properties previous = SafeFiles.properties(journal(plan));
            if ("COMPLETE".equals(previous.getProperty("phase"))) return;
            if (!"ROLLED_BACK".equals(previous.getProperty("phase"))) throw new IOException("Recovery required before retry");
        }
        Files.createDirectories(directory);
        for (int i = 0; i < plan.artifacts().size(); i++) {
            UpdatePlan.Artifact artifact = plan.artifacts().get(i);
            if (artifact.oldFile() != null) {
                Path backup = backup(plan, i);
                if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS) && !artifact.oldHash().equals(SafeFiles.digest(backup)) && !Files.exists(journal(plan), LinkOption.NOFOLLOW_LINKS)) SafeFiles.delete(backup);
                if (!Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) SafeFiles.copy(artifact.oldFile(), backup);
                if (!artifact.oldHash().equals(SafeFiles.digest(backup))) throw new IOException("Backup integrity mismatch; no files changed");
            }
        }
        // Both phases are written before any file changes, so an interruption from here on leaves
        // a non-final phase, which recovery restores.
        writeJournal(plan, "PREPARED");
        writeJournal(plan, "COMMITTING");
        try {
            // Artifacts are published in index order, and the hook runs after each one.
            for (int i = 0; i < plan.artifacts().size(); i++) { publish(plan, i); failurePoint.afterPublish(i); }
            // After all artifacts are published, every artifact is checked again. Removed
            // originals must stay gone, published files must hold the new hash, and moved-away
            // originals must not have reappeared.
            for (UpdatePlan.Artifact artifact : plan.artifacts()) {
                if (artifact.removeOnly()) { if (Files.exists(artifact.oldFile(), LinkOption.NOFOLLOW_LINKS)) throw new IOException("Removal destination changed during commit"); continue; }
                if (!artifact.newHash().equals(SafeFiles.digest(artifact.targetFile())) || (artifact.oldFile() != null && !artifact.oldFile().equals(artifact.targetFile()) && Files.exists(artifact.oldFile(), LinkOption.NOFOLLOW_LINKS))) throw new IOException("Published group changed externally during commit");
            }
            // Catalogue roots must now equal the computed post-install inventories, and witness
            // hashes must be unchanged.
            for (UpdatePlan.Prerequisite check : expectedAfter) {
                if (check.isCatalogue()) verifiedCatalogue(check, generated, "during installation");
                else if (!check.hash().equals(check.currentHash(generated))) throw new IOException("Required dependency changed during commit: " + check.path());
            }
            // The COMPLETE journal stores the post-install prerequisites, which
            // refreshCatalogueChecks and recoverLocked read back from it.
            writeJournal(plan.withPrerequisites(expectedAfter), "COMPLETE");
        } catch (IOException | UncheckedIOException | DirectoryIteratorException failure) {
            IOException e = failure instanceof UncheckedIOException unchecked ? unchecked.getCause() :
                    failure instanceof DirectoryIteratorException listing ? listing.getCause() : (IOException) failure;
            // Thread.interrupted clears the interrupt flag, so restore runs with the flag cleared.
            // The finally block sets it again.
            boolean interrupted = Thread.interrupted();
            // If restore fails, that failure is attached as suppressed, and the message says the
            // backups and the operation were kept. Otherwise the message says the originals were
            // restored.
            try { restore(plan); } catch (IOException recovery) {
                e.addSuppressed(recovery);
                throw new IOException("Installation failed (" + SafeFiles.describe(e) + ") and the original files could not be restored automatically; backups and the operation were kept: " + SafeFiles.describe(recovery), e);
            } finally { if (interrupted) Thread.currentThread().interrupt(); }
            throw new IOException("Installation failed; the original files were restored and the operation was kept: " + SafeFiles.describe(e), e);
        }
    }

    private void publish(UpdatePlan plan, int index) throws IOException {
        UpdatePlan.Artifact artifact = plan.artifacts().get(index);
        // The result of confined is discarded. The call only throws when the target lies outside
        // the roots.
        Path old = artifact.oldFile(); Path target = artifact.targetFile(); SafeFiles.confined(target, store.roots());
        // The original is hashed again just before it is touched, so a change made after
        // validation stops the commit.
        if (old != null && !artifact.oldHash().equals(SafeFiles.digest(old))) throw new IOException("Original changed before commit");
        if (artifact.removeOnly()) { SafeFiles.delete(old); return; }
        Path temp = temporary(plan, index, "prepared"); Path retired = temporary(plan, index, "retired");
        // A prepared temporary file left by an earlier attempt is deleted and recopied only if it
        // holds the new hash. Any other content is kept and aborts the commit.
        if (Files.exists(temp, LinkOption.NOFOLLOW_LINKS)) { if (!artifact.newHash().equals(SafeFiles.digest(temp))) throw new IOException("Unexpected temporary file; retained"); SafeFiles.delete(temp); }
        SafeFiles.copy(artifact.stagedFile(), temp);
        if (!artifact.newHash().equals(SafeFiles.digest(temp))) throw new IOException("Publication copy failed integrity check");
        // A target that exists and is not the original being replaced means something appeared
        // since validation.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !target.equals(old)) throw new IOException("Destination changed before commit");
        // A directory target is first moved aside to the "retired" name, because REPLACE_EXISTING
        // cannot replace a non-empty directory.
        if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) { if (Files.exists(retired, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unexpected retired artifact"); Files.move(target, retired, StandardCopyOption.ATOMIC_MOVE); }
        // Only an in-place replacement of a regular file uses REPLACE_EXISTING. Otherwise the
        // target must be absent, so a plain atomic move fails if something appeared there.
        if (target.equals(old) && !Files.isDirectory(old, LinkOption.NOFOLLOW_LINKS) && !Files.exists(retired, LinkOption.NOFOLLOW_LINKS)) Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        else Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        if (!artifact.newHash().equals(SafeFiles.digest(target))) throw new IOException("Published artifact failed integrity check");
        // When the artifact moves to a new path, the old file is deleted only after the new one is
        // verified and the old one still holds its recorded hash.
        if (old != null && !old.equals(target)) { if (!artifact.oldHash().equals(SafeFiles.digest(old))) throw new IOException("Original changed after publication"); SafeFiles.delete(old); }
        if (Files.exists(retired, LinkOption.NOFOLLOW_LINKS)) SafeFiles.delete(retired);
    }

    /**
     * Each call replaces the whole journal with the encoded plan plus its phase, so the plan and
     * its phase are always written together.
     */
    private void writeJournal(UpdatePlan plan, String phase) throws IOException { Properties properties = PlanStore.encode(List.of(plan)); properties.setProperty("phase", phase); SafeFiles.atomicProperties(journal(plan), properties); }

    // Computes the inventory each catalogue root should hold once the plan's artifacts are installed.
    private List<UpdatePlan.Prerequisite> expectedCatalogueChanges(UpdatePlan plan, GeneratedPacks generated) throws IOException {
        List<UpdatePlan.Prerequisite> expected = new ArrayList<>();
        // Witness prerequisites pass through unchanged. Only catalogue checks get a recomputed
        // inventory.
        for (UpdatePlan.Prerequisite check : plan.prerequisites()) {
            if (!check.isCatalogue()) { expected.add(check); continue; }
            Path root = Path.of(check.path());
            SortedMap<String, String> entries = verifiedCatalogue(check, generated, "before installation");
            for (UpdatePlan.Artifact artifact : plan.artifacts()) {
                // Changing a file two or more levels down inside an existing entry is refused. For
                // example, with root mods and entry pack, the path mods/pack/a.jar throws.
                for (Path path : Arrays.asList(artifact.oldFile(), artifact.targetFile()))
                    if (path != null && path.startsWith(root) && !path.equals(root) && !path.getParent().equals(root)
                            && entries.containsKey(root.relativize(path).getName(0).toString()))
                        throw new IOException("Nested edits inside an active pack require a complete pack transaction");
                Path old = artifact.oldFile(), target = artifact.targetFile();
                // An original directly under the root leaves the expected inventory.
                if (old != null && old.getParent().equals(root)) entries.remove(old.getFileName().toString());
                if (!artifact.removeOnly() && target.getParent().equals(root)) {
                    String name = target.getFileName().toString();
                    // Entries are added only for catalogue checks with recorded entries whose name
                    // the generated-pack policy does not exclude for this staged file.
                    boolean generatedPack = check.entries() != null && generated.excludesPlanned(name, artifact.stagedFile());
                    // Hidden names are skipped, and so is anything that is neither a .jar, a .zip
                    // nor a staged directory containing manifest.json. For example,
                    // mods/.cache.jar is not added, but mods/x.jar is.
                    if (!generatedPack && !name.startsWith(".") && (name.endsWith(".jar") || name.endsWith(".zip") ||
                            (Files.isDirectory(artifact.stagedFile(), LinkOption.NOFOLLOW_LINKS) &&
                            Files.isRegularFile(artifact.stagedFile().resolve("manifest.json"), LinkOption.NOFOLLOW_LINKS))))
                        entries.put(name, check.kind().equals("INVENTORY") ? SafeFiles.manifestDigest(artifact.stagedFile()) : artifact.newHash());
                }
            }
            expected.add(check.withEntries(entries));
        }
        return expected;
    }

    // Queued plans that were prepared against the same catalogue state take over the checks journaled after installation.
    private void refreshCatalogueChecks(UpdatePlan completed) throws IOException {
        GeneratedPacks generated;
        // An unreadable generated-pack policy falls back to the built-in one, so the queue is
        // still updated after the install succeeded.
        try { generated = store.generatedPacks(); } catch (IOException invalidPolicy) { generated = GeneratedPacks.BUILT_IN; }
        Map<String, UpdatePlan.Prerequisite> before = new HashMap<>(), after = new HashMap<>();
        // Checks are keyed by kind and path. "before" holds what the completed plan was approved
        // against, and "after" holds what its journal recorded after installation.
        for (UpdatePlan.Prerequisite check : completed.prerequisites()) if (check.isCatalogue()) before.put(check.kind() + ":" + check.path(), check);
        for (UpdatePlan.Prerequisite check : PlanStore.decode(SafeFiles.properties(journal(completed))).getFirst().prerequisites()) if (check.isCatalogue()) after.put(check.kind() + ":" + check.path(), check);
        // A plan with no catalogue checks leaves the queue untouched.
        if (before.isEmpty()) return;
        List<UpdatePlan> remaining = new ArrayList<>();
        for (UpdatePlan plan : store.read()) {
            List<UpdatePlan.Prerequisite> checks = new ArrayList<>();
            for (UpdatePlan.Prerequisite check : plan.prerequisites()) {
                String key = check.kind() + ":" + check.path();
                UpdatePlan.Prerequisite prior = before.get(key);
                // A queued check that matches the completed plan's pre-install check, by recorded
                // hash or by expected hash, is replaced by the post-install check. Any other check
                // is kept as it is.
                checks.add(check.isCatalogue() && prior != null && (prior.hash().equals(check.hash())
                        || prior.expectedHash(generated).equals(check.expectedHash(generated))) ? after.get(key) : check);
            }
            remaining.add(plan.withPrerequisites(checks));
        }
        // The whole queue is written back, including the completed plan, which the caller removes
        // next.
        store.write(remaining);
    }

    public void recover() throws IOException { store.locked(() -> { recoverLocked(); return null; }); }

    private void recoverLocked() throws IOException {
        // With no history directory, there is nothing to recover.
        if (!Files.exists(store.history(), LinkOption.NOFOLLOW_LINKS)) return;
        try (DirectoryStream<Path> directories = Files.newDirectoryStream(store.history())) { for (Path directory : directories) {
            // Only directories whose names are 36 lowercase hex characters or dashes are treated
            // as transactions. Those without a journal are skipped.
            if (!directory.getFileName().toString().matches("[a-f0-9-]{36}")) continue;
            SafeFiles.confined(directory, List.of(store.history())); Path file = directory.resolve("journal.properties"); if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) continue;
            Properties properties = SafeFiles.properties(file); UpdatePlan plan = PlanStore.decode(properties).getFirst();
            // A journal whose plan ID differs from its directory name stops the whole scan with an
            // exception.
            if (!directory.getFileName().toString().equals(plan.id())) throw new IOException("Journal identity mismatch");
            String phase = PlanStore.required(properties, "phase");
            // A COMPLETE journal only needs its queue bookkeeping finished. Any phase other than
            // COMPLETE or ROLLED_BACK, including ROLLING_BACK, is restored again.
            if ("COMPLETE".equals(phase)) { UpdatePlan pending = store.read().stream().filter(item -> item.id().equals(plan.id())).findFirst().orElse(null); if (pending != null) refreshCatalogueChecks(pending); removeCompleted(plan.id()); }
            else if (!"ROLLED_BACK".equals(phase)) restore(plan);
        } }
    }

    private void restore(UpdatePlan plan) throws IOException {
        // ROLLING_BACK is written first, so an interruption during restore leaves a phase that
        // recovery restores again.
        writeJournal(plan, "ROLLING_BACK");
        // Artifacts are undone in reverse index order, the opposite of publication.
        for (int i = plan.artifacts().size() - 1; i >= 0; i--) {
            UpdatePlan.Artifact artifact = plan.artifacts().get(i); Path old = artifact.oldFile(); Path target = SafeFiles.confined(artifact.targetFile(), store.roots());
            if (old != null) SafeFiles.confined(old, store.roots());
            // A target holding the new hash is deleted. An original still holding its old hash is
            // left alone. Any other content throws, naming whether the destination or the original
            // changed.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) { String current = SafeFiles.digest(target); if (!artifact.removeOnly() && current.equals(artifact.newHash())) SafeFiles.delete(target); else if (!target.equals(old) || !current.equals(artifact.oldHash())) { if (!target.equals(old)) throw new IOException("Destination changed externally during recovery: " + target); if (!current.equals(artifact.oldHash())) throw new IOException("Original changed externally during recovery: " + target); } }
            // A missing original is rebuilt from its verified backup, through a sibling recovery
            // file and an atomic move. A leftover recovery file is reused only by deleting it, and
            // only if it holds the old hash.
            if (old != null && !Files.exists(old, LinkOption.NOFOLLOW_LINKS)) { Path backup = backup(plan, i); if (!Files.exists(backup, LinkOption.NOFOLLOW_LINKS) || !artifact.oldHash().equals(SafeFiles.digest(backup))) throw new IOException("Backup unavailable for " + old.getFileName() + "; recovery retained"); Path recovery = old.resolveSibling(".zallara-recover-" + plan.id() + "-" + i); SafeFiles.confined(recovery, store.roots()); if (Files.exists(recovery, LinkOption.NOFOLLOW_LINKS)) { if (!artifact.oldHash().equals(SafeFiles.digest(recovery))) throw new IOException("Unexpected recovery file"); SafeFiles.delete(recovery); } SafeFiles.copy(backup, recovery); Files.move(recovery, old, StandardCopyOption.ATOMIC_MOVE); }
            else if (old != null && !artifact.oldHash().equals(SafeFiles.digest(old))) throw new IOException("Original changed during recovery");
            // Leftover prepared files must hold the new hash, and retired files the old hash,
            // before they are deleted. Unexpected content is kept and aborts recovery.
            for (String kind : List.of("prepared", "retired")) { Path debris = temporary(plan, i, kind); if (Files.exists(debris, LinkOption.NOFOLLOW_LINKS)) { String expected = kind.equals("prepared") ? artifact.newHash() : artifact.oldHash(); if (!expected.equals(SafeFiles.digest(debris))) throw new IOException("Unexpected transaction debris; retained"); SafeFiles.delete(debris); } }
        }
        // ROLLED_BACK lets a later execute retry the same plan.
        writeJournal(plan, "ROLLED_BACK");
    }

    /**
     * The queue is written only when an entry was actually removed.
     */
    private void removeCompleted(String id) throws IOException { List<UpdatePlan> plans = store.read(); if (plans.removeIf(plan -> plan.id().equals(id))) store.write(plans); }

    /** IDs of operations whose journal records a completed transaction. */
    public List<String> rollbackTransactions() throws IOException {
        List<String> ids = new ArrayList<>();
        // Runs without the store lock, and the IDs come back in directory stream order.
        if (!Files.exists(store.history())) return ids;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(store.history())) {
            for (Path dir : dirs) {
                if (!dir.getFileName().toString().matches("[a-f0-9-]{36}")) continue;
                Path file = dir.resolve("journal.properties");
                if (Files.exists(file) && "COMPLETE".equals(SafeFiles.properties(file).getProperty("phase"))) ids.add(dir.getFileName().toString());
            }
        }
        return ids;
    }

    /**
     * Queues a restore of the installation to the state before the completed operation <code>id</code>: every path is
     * rewritten to point back at its retained backup, so applying the queued operation removes the new versions and
     * re-installs the old ones. The current installation hashes are verified first; a rollback against files that
     * changed since the update is refused.
     */
    public void scheduleRollback(String id) throws IOException {
        // The ID is checked against the transaction-name pattern before it is resolved under
        // history.
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid operation ID");
        store.locked(() -> {
            Path directory = SafeFiles.confined(store.history().resolve(id), List.of(store.history()));
            Properties journal = SafeFiles.properties(directory.resolve("journal.properties"));
            if (!"COMPLETE".equals(journal.getProperty("phase"))) throw new IOException("Only completed operations can be rolled back");
            UpdatePlan previous = PlanStore.decode(journal).getFirst();
            List<UpdatePlan.Artifact> artifacts = new ArrayList<>();
            for (int i = 0; i < previous.artifacts().size(); i++) {
                UpdatePlan.Artifact artifact = previous.artifacts().get(i);
                Path current = SafeFiles.confined(artifact.targetFile(), store.roots());
                // A single removal in the completed operation makes the whole rollback refused.
                if (artifact.removeOnly()) throw new IOException("A removal cannot be rolled back again through this transaction");
                // Every installed file must still hold the hash that the operation published.
                if (!artifact.newHash().equals(SafeFiles.digest(current))) throw new IOException("The installed files changed after this operation; rollback refused");
                if (artifact.oldFile() == null) {
                    // An artifact that had no original is queued as a removal of the installed
                    // file.
                    artifacts.add(new UpdatePlan.Artifact(current.toString(), current.toString(), "", artifact.newHash(), "", true));
                } else {
                    Path original = SafeFiles.confined(artifact.oldFile(), store.roots());
                    Path backup = backup(previous, i);
                    // The backup is hashed again, because it becomes the content that gets
                    // reinstalled.
                    if (!artifact.oldHash().equals(SafeFiles.digest(backup))) throw new IOException("Rollback backup integrity mismatch");
                    artifacts.add(UpdatePlan.Artifact.replacement(current, original, backup, artifact.newHash(), artifact.oldHash()));
                }
            }
            // The rollback plan keeps the completed operation's key, name and prerequisites.
            UpdatePlan rollback = UpdatePlan.create(previous.key(), previous.name(), "rollback", "ROLLBACK", artifacts).withPrerequisites(previous.prerequisites());
            List<UpdatePlan> plans = store.read();
            // Only one queued plan per key is allowed.
            if (plans.stream().anyMatch(plan -> plan.key().equals(rollback.key()))) throw new IOException("Cancel pending operation before scheduling rollback");
            store.queue(rollback);
            return null;
        });
    }

    /* Holds an exclusive lock file in the installation so only one process installs updates at a time. */
    public static Lease acquireLease(Path installation) throws IOException {
        Path file = SafeFiles.absolute(installation).resolve(".zallara-server.lock");
        // The lock file path is passed to SafeFiles.rejectLinks before the file is opened.
        SafeFiles.rejectLinks(file);
        FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // tryLock returns null when another process holds the lock.
            // OverlappingFileLockException means this JVM already holds an overlapping lock.
            FileLock lock = channel.tryLock();
            if (lock == null) throw new IOException("The server or game is running; stop it before installing updates");
            return new Lease(channel, lock);
        } catch (IOException | OverlappingFileLockException busy) {
            channel.close();
            throw new IOException("The server, the game or another update script is running", busy);
        }
    }

    public record Lease(FileChannel channel, FileLock lock) implements AutoCloseable {
        /** Leaves the held lock in the system properties so acquireServerLease in this process can take it over. */
        public void handoff(Path installation) throws IOException {
            synchronized (System.getProperties()) {
                // The key includes the absolute installation path. Closing this Lease afterwards
                // releases the lock, which acquireServerLease detects through isValid.
                System.getProperties().put("zallara.early.lease:" + SafeFiles.absolute(installation), new Object[] { channel, lock });
            }
        }

        /**
         * The channel is closed even if releasing the lock throws.
         */
        @Override public void close() throws IOException { try { lock.release(); } finally { channel.close(); } }
    }

    public static Lease acquireServerLease(Path installation) throws IOException {
        synchronized (System.getProperties()) {
            // The entry is removed even when it turns out unusable. If it is missing, malformed or
            // holds an invalid lock, a fresh lock is acquired instead.
            Object shared = System.getProperties().remove("zallara.early.lease:" + SafeFiles.absolute(installation));
            if (shared instanceof Object[] handles && handles.length == 2 && handles[0] instanceof FileChannel channel
                    && handles[1] instanceof FileLock lock && lock.isValid()) return new Lease(channel, lock);
        }
        return acquireLease(installation);
    }
}
