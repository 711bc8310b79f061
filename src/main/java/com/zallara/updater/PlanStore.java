/*
 * Keeps the queue of pending update plans and the installation settings under one root directory,
 * in two properties files: updates.plan for the plans, and roots.properties for the installation
 * path, artifact roots, early-apply flag with a configuration digest, generated-pack patterns and
 * witness files. Most mutating methods wrap their read-modify-write in locked, which first
 * serializes threads in this process through a per-root ReentrantLock and then other processes
 * through a file lock. encode and decode flatten plans into indexed keys such as
 * plan.0.artifact.1.target and reject missing fields, out-of-range counts, unknown schemas and
 * duplicate ids or keys. queue validates a plan, refuses action changes and path overlaps with
 * other pending plans, and checks eligibility again just before writing.
 */
package com.zallara.updater;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

public final class PlanStore {
   public PlanStore(Path root)
      throws IOException {
      // The absolute root is also the key into the static LOCKS map, so stores whose roots resolve
      // to equal paths share one in-process lock. The directory is created up front so plan.lock
      // and the property files can be opened later.
      this.root = SafeFiles.absolute(root);
      Files.createDirectories(this.root);
   }

   public Path root() {
      return this.root;
   }

   public Path planFile() {
      return this.root.resolve("updates.plan");
   }

   public Path history() {
      return this.root.resolve("history");
   }

   public Path artifacts() {
      return this.root.resolve("artifacts");
   }

   public Path rootsFile() {
      return this.root.resolve("roots.properties");
   }

   public <T> T locked(PlanStore.IOAction<T> action)
      throws IOException {
      // Re-entrant within a thread; otherwise serialize in-process first, then across processes via a file lock.
      ReentrantLock local = LOCKS.computeIfAbsent(this.root, key -> new ReentrantLock());
      // A nested call on the same thread skips the file lock. FileChannel.lock throws
      // OverlappingFileLockException when this JVM already holds an overlapping lock on the file,
      // and that is also why threads must queue on the ReentrantLock before reaching the channel.
      if (local.isHeldByCurrentThread()) {
         return action.run();
      } else {
         local.lock();

         try {
            // The lock path is passed to SafeFiles.rejectLinks before FileChannel.open, because
            // opening with CREATE and WRITE follows whatever the path currently names.
            SafeFiles.rejectLinks(this.root.resolve("plan.lock"));

            Object result;
            // try-with-resources releases the file lock and then closes the channel even when the
            // action throws. The action's exception still propagates, and the finally block below
            // releases the in-process lock last.
            try (
               FileChannel channel = FileChannel.open(
                  this.root.resolve("plan.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE
               );
               FileLock ignored = channel.lock();
            ) {
               result = action.run();
            }

            // Unchecked cast. Actions used as void, which return null, come back as null.
            return (T)result;
         } finally {
            local.unlock();
         }
      }
   }

   public void configure(Path installation, Collection<Path> roots)
      throws IOException {
      // The roots file is rebuilt from a fresh Properties. Calling this drops any earlyApply,
      // configuration, generated.* and witness.* keys written earlier.
      this.locked(
         () -> {
            Properties values = new Properties();
            values.setProperty("schema", "1");
            values.setProperty("installation", SafeFiles.absolute(installation).toString());
            // A list rather than a set keeps the caller's order while dropping repeats. For
            // example, /a, /b, /a becomes count=2, root.0=/a, root.1=/b.
            List<Path> unique = new ArrayList();

            for (Path path : roots) {
               Path safe = SafeFiles.absolute(path);
               if (!unique.contains(safe)) {
                  unique.add(safe);
               }
            }

            if (unique.isEmpty()) {
               // Thrown before anything is written, so the existing roots file stays as it was.
               throw new IOException("No registered artifact roots");
            } else {
               values.setProperty("count", Integer.toString(unique.size()));
               int i = 0;

               for (int n = unique.size(); i < n; i++) {
                  values.setProperty("root." + i, unique.get(i).toString());
               }

               SafeFiles.atomicProperties(this.rootsFile(), values);
               return null;
            }
         }
      );
   }

   public Path installation()
      throws IOException {
      // Read without taking the lock. A missing installation key surfaces as the IOException
      // thrown by required.
      return Path.of(required(SafeFiles.properties(this.rootsFile()), "installation"));
   }

   public List<Path> roots()
      throws IOException {
      Properties p = SafeFiles.properties(this.rootsFile());
      requireSchema(p);
      List<Path> roots = new ArrayList();
      // Accepts at most 1000 roots, and every root.i below the count must be present. The result
      // keeps the order stored by configure.
      int count = count(p, "count", 1000);

      for (int i = 0; i < count; i++) {
         roots.add(SafeFiles.absolute(Path.of(required(p, "root." + i))));
      }

      return roots;
   }

   public void setEarlyApplicationEnabled(boolean enabled)
      throws IOException {
      // Only the flag changes. The stored configuration path and hash stay as they were, so
      // enabling before any configuration was recorded still reads as disabled.
      this.locked(() -> {
         Properties p = SafeFiles.properties(this.rootsFile());
         requireSchema(p);
         p.setProperty("earlyApplyEnabled", Boolean.toString(enabled));
         SafeFiles.atomicProperties(this.rootsFile(), p);
         return null;
      });
   }

   public void setEarlyApplicationEnabled(boolean enabled, Path configuration)
      throws IOException {
      this.locked(() -> {
         Properties p = SafeFiles.properties(this.rootsFile());
         requireSchema(p);
         p.setProperty("earlyApplyEnabled", Boolean.toString(enabled));
         p.setProperty("configuration", SafeFiles.absolute(configuration).toString());
         // The digest is taken now. Any later change to the configuration file makes
         // isEarlyApplicationEnabled return false until this is called again.
         p.setProperty("configurationHash", SafeFiles.digest(configuration));
         SafeFiles.atomicProperties(this.rootsFile(), p);
         return null;
      });
   }

   public boolean isEarlyApplicationEnabled()
      throws IOException {
      Properties p = SafeFiles.properties(this.rootsFile());
      // Only the exact string "true" enables the feature. A missing key defaults to "false".
      if (!"true".equals(p.getProperty("earlyApplyEnabled", "false"))) {
         return false;
      } else {
         String config = p.getProperty("configuration");
         String hash = p.getProperty("configurationHash");
         // Also requires that the configuration file's current digest still equals the stored
         // hash. If the file was edited after the hash was recorded, the result is false even
         // though the flag is true.
         return config != null && hash != null && hash.equals(SafeFiles.digest(Path.of(config)));
      }
   }

   public void synchronizePolicy(boolean earlyEnabled, Path configuration, Collection<String> generatedPatterns)
      throws IOException {
      GeneratedPacks generated;
      // Patterns are validated before the lock is taken. An invalid pattern becomes an IOException
      // and leaves the roots file untouched.
      try {
         generated = GeneratedPacks.of(generatedPatterns);
      } catch (IllegalArgumentException invalid) {
         throw new IOException(invalid.getMessage(), invalid);
      }

      this.locked(
         () -> {
            Properties p = SafeFiles.properties(this.rootsFile());
            requireSchema(p);
            p.setProperty("earlyApplyEnabled", Boolean.toString(earlyEnabled));
            p.setProperty("configuration", SafeFiles.absolute(configuration).toString());
            p.setProperty("configurationHash", SafeFiles.digest(configuration));
            writeGenerated(p, generated);
            SafeFiles.atomicProperties(this.rootsFile(), p);
            return null;
         }
      );
   }

   public void configureGeneratedPacks(Collection<String> patterns)
      throws IOException {
      GeneratedPacks generated;
      try {
         generated = GeneratedPacks.of(patterns);
      } catch (IllegalArgumentException invalid) {
         throw new IOException(invalid.getMessage(), invalid);
      }

      this.locked(() -> {
         Properties p = SafeFiles.properties(this.rootsFile());
         requireSchema(p);
         writeGenerated(p, generated);
         SafeFiles.atomicProperties(this.rootsFile(), p);
         return null;
      });
   }

   /**
    * Every existing generated.* key is removed first, so a shorter list leaves no stale entries.
    * Going from three patterns to one, for example, drops generated.1 and generated.2.
    * stringPropertyNames returns a separate set, so removing keys inside the loop is allowed.
    */
   private static void writeGenerated(Properties p, GeneratedPacks generated) {
      for (String key : p.stringPropertyNames()) {
         if (key.startsWith("generated.")) {
            p.remove(key);
         }
      }

      p.setProperty("generated.count", Integer.toString(generated.patterns().size()));

      for (int i = 0; i < generated.patterns().size(); i++) {
         p.setProperty("generated." + i, generated.patterns().get(i));
      }
   }

   public GeneratedPacks generatedPacks() throws IOException {
      // An absent file, checked without following links, or a missing generated.count both mean
      // BUILT_IN. An explicitly stored count of 0 instead yields GeneratedPacks.of on an empty
      // list.
      if (!Files.exists(this.rootsFile(), LinkOption.NOFOLLOW_LINKS)) {
         return GeneratedPacks.BUILT_IN;
      } else {
         Properties p = SafeFiles.properties(this.rootsFile());
         if (!p.containsKey("generated.count")) {
            return GeneratedPacks.BUILT_IN;
         } else {
            int n = count(p, "generated.count", GeneratedPacks.MAX_PATTERNS);
            List<String> patterns = new ArrayList();

            for (int i = 0; i < n; i++) {
               patterns.add(required(p, "generated." + i));
            }

            try {
               // Stored patterns are validated again on every read, so a hand-edited bad pattern
               // fails here as an IOException.
               return GeneratedPacks.of(patterns);
            } catch (IllegalArgumentException invalid) {
               throw new IOException("Invalid generated pack policy: " + invalid.getMessage(), invalid);
            }
         }
      }
   }

   public void configureWitnessFiles(Collection<Path> files) throws IOException {
      // Overwrites witness.0 to witness.(n-1) and sets witness.count. Any higher-numbered entries
      // left from a longer earlier list stay in the file, but readers never reach them because
      // they stop at the count.
      this.locked(() -> {
         Properties p = SafeFiles.properties(this.rootsFile());
         p.setProperty("witness.count", Integer.toString(files.size()));
         int i = 0;

         for (Path f : files) {
            p.setProperty("witness." + i++, SafeFiles.absolute(f).toString());
         }

         SafeFiles.atomicProperties(this.rootsFile(), p);
         return null;
      });
   }

   public boolean isWitnessFile(Path file) {
      try {
         // Compared by toAbsolutePath().normalize() rather than SafeFiles.absolute.
         Path safe = file.toAbsolutePath().normalize();
         Properties p = SafeFiles.properties(this.rootsFile());
         int n = p.containsKey("witness.count") ? count(p, "witness.count", 1000) : 0;

         for (int i = 0; i < n; i++) {
            if (safe.equals(Path.of(required(p, "witness." + i)).toAbsolutePath().normalize())) {
               return true;
            }
         }

         return false;
      } catch (RuntimeException | IOException e) {
         return false;
      }
   }

   public Path witnessFile(Path file) throws IOException {
      Path safe = SafeFiles.absolute(file);
      Properties p = SafeFiles.properties(this.rootsFile());
      int n = p.containsKey("witness.count") ? count(p, "witness.count", 1000) : 0;

      for (int i = 0; i < n; i++) {
         if (safe.equals(SafeFiles.absolute(Path.of(required(p, "witness." + i))))) {
            return safe;
         }
      }

      // A registered witness is returned as is. Any other path goes to SafeFiles.confined against
      // the configured roots, which rereads the roots file.
      return SafeFiles.confined(safe, this.roots());
   }

   public List<UpdatePlan> read()
      throws IOException {
      // A missing plan file means an empty, mutable queue. Decode errors propagate and leave the
      // file in place. This takes no lock of its own; callers in this class invoke it inside
      // locked.
      return !Files.exists(this.planFile()) ? new ArrayList<>() : decode(SafeFiles.properties(this.planFile()));
   }

   public void write(List<UpdatePlan> plans)
      throws IOException {
      // Also takes no lock. Every caller in this class holds locked around its read and this
      // write.
      SafeFiles.atomicProperties(this.planFile(), encode(plans));
   }

   public void recordCatalogueAddition(Path artifact) throws IOException {
      this.locked(
         () -> {
            Path file = SafeFiles.absolute(artifact);
            Path parent = file.getParent();
            // Only artifacts placed directly in a registered root that SafeFiles.catalogueArtifact
            // accepts are considered. Anything else, or a file the generated patterns exclude,
            // leaves the queue untouched.
            if (this.roots().contains(parent) && SafeFiles.catalogueArtifact(file)) {
               GeneratedPacks generated = this.generatedPacks();
               if (generated.excludes(parent, file)) {
                  return null;
               } else {
                  List<UpdatePlan> plans = this.read();
                  List<UpdatePlan> updated = new ArrayList();
                  boolean changed = false;
                  Map<String, UpdatePlan.Prerequisite> replacements = new HashMap();
                  Map<String, String> previousHashes = new HashMap();

                  for (UpdatePlan plan : plans) {
                     List<UpdatePlan.Prerequisite> checks = new ArrayList();

                     for (UpdatePlan.Prerequisite check : plan.prerequisites()) {
                        if (check.isCatalogue() && Path.of(check.path()).equals(parent)) {
                           // Snapshots without entries get their own cache key. A kind LIB, for
                           // example, caches LIB and LIB:legacy separately.
                           String kind = check.kind() + (check.entries() == null ? ":legacy" : "");
                           if (!replacements.containsKey(kind)) {
                              // Computed once per key. The replacement is built before the new
                              // file's name is removed, so it includes the addition. The remaining
                              // entries give the digest of the catalogue as it stood before.
                              SortedMap<String, String> entries = check.currentEntries(generated);
                              replacements.put(kind, check.withEntries(entries));
                              entries.remove(file.getFileName().toString());
                              previousHashes.put(kind, SafeFiles.catalogueDigest(entries));
                           }

                           // Only refresh snapshots that matched the catalogue as it was before this addition.
                           if (check.expectedHash(generated).equals(previousHashes.get(kind))) {
                              check = replacements.get(kind);
                              changed = true;
                           }
                        }

                        checks.add(check);
                     }

                     updated.add(plan.withPrerequisites(checks));
                  }

                  // The plan file is rewritten only when at least one snapshot was refreshed.
                  if (changed) {
                     this.write(updated);
                  }

                  return null;
               }
            } else {
               return null;
            }
         }
      );
   }

   public void queue(UpdatePlan plan) throws IOException {
      this.queue(plan, () -> true);
   }

   public void queue(UpdatePlan plan, BooleanSupplier eligible) throws IOException {
      this.queueReplacing(plan, eligible, Set.of());
   }

   public void queueReplacing(UpdatePlan plan, BooleanSupplier eligible, Collection<String> supersededIds) throws IOException {
      // The superseded ids are copied before locking. Set.copyOf throws NullPointerException if
      // the collection or any element is null.
      Set<String> retired = Set.copyOf(supersededIds);
      this.locked(() -> {
         // Eligibility is checked both on entry and just before writing. A cancellation that
         // arrives during validation or the conflict scan still prevents the commit.
         if (!eligible.getAsBoolean()) {
            throw new IOException("Operation cancelled before queue commit");
         } else {
            new UpdateApplier(this).validate(plan);
            List<UpdatePlan> all = this.read();
            // Superseded plans are dropped first, so they can neither conflict with the new plan
            // nor survive the write.
            all.removeIf(candidate -> retired.contains(candidate.id()));

            for (UpdatePlan other : all) {
               // The same key with the same action is allowed and is replaced below. The same key
               // with a different action must be cancelled first.
               if (other.key().equals(plan.key()) && !other.action().equals(plan.action())) {
                  throw new IOException("Cancel the pending " + other.action() + " operation before changing its action");
               }

               if (!other.key().equals(plan.key())) {
                  for (UpdatePlan.Artifact a : other.artifacts()) {
                     for (UpdatePlan.Artifact b : plan.artifacts()) {
                        // All four pairings of target and old paths are tested, so any path of one
                        // plan that equals or contains a path of the other counts as a conflict.
                        if (overlap(a.targetFile(), b.targetFile())
                           || overlap(a.oldFile(), b.oldFile())
                           || overlap(a.targetFile(), b.oldFile())
                           || overlap(a.oldFile(), b.targetFile())) {
                           throw new IOException("Conflicting pending operation: " + other.name());
                        }
                     }
                  }
               }
            }

            all.removeIf(x -> x.key().equals(plan.key()));
            all.add(plan);
            if (!eligible.getAsBoolean()) {
               throw new IOException("Operation cancelled before queue commit");
            } else {
               this.write(all);
               return null;
            }
         }
      });
   }

   /**
    * True when either normalized absolute path equals or lies under the other. Path.startsWith
    * compares whole name elements, so /opt/app overlaps /opt/app/lib/x.jar but not /opt/app2. A
    * null path never overlaps anything.
    */
   static boolean overlap(Path a, Path b) {
      return a != null
         && b != null
         && (a.toAbsolutePath().normalize().startsWith(b.toAbsolutePath().normalize()) || b.toAbsolutePath().normalize().startsWith(a.toAbsolutePath().normalize()));
   }

   public boolean cancel(String idOrKey) throws IOException {
      return this.locked(() -> {
         List<UpdatePlan> all = this.read();
         // The argument may be either an id or a key. Every matching plan is removed, and the file
         // is written only if something was removed.
         boolean changed = all.removeIf(p -> p.id().equals(idOrKey) || p.key().equals(idOrKey));
         if (changed) {
            this.write(all);
         }

         return changed;
      });
   }

   public static Properties encode(List<UpdatePlan> plans) {
      Properties p = new Properties();
      p.setProperty("schema", "1");
      // Plans are stored at positions 0 to count-1. Each plan's fields sit under plan.i., its
      // prerequisites under plan.i.check.j., and its artifacts under plan.i.artifact.j.
      p.setProperty("count", Integer.toString(plans.size()));

      for (int i = 0; i < plans.size(); i++) {
         UpdatePlan plan = plans.get(i);
         String planPrefix = "plan." + i + ".";
         p.setProperty(planPrefix + "id", plan.id());
         p.setProperty(planPrefix + "key", plan.key());
         // A null name or version is written as "", so after decode it comes back as an empty
         // string rather than null.
         p.setProperty(planPrefix + "name", Objects.toString(plan.name(), ""));
         p.setProperty(planPrefix + "version", Objects.toString(plan.version(), ""));
         p.setProperty(planPrefix + "action", plan.action());
         p.setProperty(planPrefix + "created", Long.toString(plan.createdAt()));
         p.setProperty(planPrefix + "count", Integer.toString(plan.artifacts().size()));
         p.setProperty(planPrefix + "prerequisites", Integer.toString(plan.prerequisites().size()));
         for (int j = 0; j < plan.prerequisites().size(); j++) {
            UpdatePlan.Prerequisite check = plan.prerequisites().get(j);
            String prefix = planPrefix + "check." + j + ".";
            p.setProperty(prefix + "path", check.path());
            p.setProperty(prefix + "hash", check.hash());
            p.setProperty(prefix + "kind", check.kind());
            // The entries count is written only for non-null maps. That lets decode tell a legacy
            // snapshot (null) apart from an empty catalogue (entries=0).
            if (check.entries() != null) {
               p.setProperty(prefix + "entries", Integer.toString(check.entries().size()));
               int index = 0;
               for (Map.Entry<String, String> entry : check.entries().entrySet()) {
                  p.setProperty(prefix + "entry." + index + ".name", entry.getKey());
                  p.setProperty(prefix + "entry." + index + ".hash", entry.getValue());
                  index++;
               }
            }
         }
         for (int j = 0; j < plan.artifacts().size(); j++) {
            UpdatePlan.Artifact a = plan.artifacts().get(j);
            String artifactPrefix = planPrefix + "artifact." + j + ".";
            p.setProperty(artifactPrefix + "old", a.oldPath());
            p.setProperty(artifactPrefix + "target", a.targetPath());
            p.setProperty(artifactPrefix + "stage", a.stagedPath());
            p.setProperty(artifactPrefix + "oldHash", a.oldHash());
            p.setProperty(artifactPrefix + "newHash", a.newHash());
            p.setProperty(artifactPrefix + "removeOnly", Boolean.toString(a.removeOnly()));
         }
      }

      return p;
   }

   public static List<UpdatePlan> decode(Properties p) throws IOException {
      requireSchema(p);
      // Limits here are 10000 plans, and 20000 artifacts, prerequisites or snapshot entries each.
      // A larger count fails as an invalid count.
      int count = count(p, "count", 10000);
      List<UpdatePlan> plans = new ArrayList();
      Set<String> ids = new HashSet();

      try {
         for (int i = 0; i < count; i++) {
            String planPrefix = "plan." + i + ".";
            int artifactCount = count(p, planPrefix + "count", 20000);
            List<UpdatePlan.Artifact> items = new ArrayList();

            for (int j = 0; j < artifactCount; j++) {
               String artifactPrefix = planPrefix + "artifact." + j + ".";
               items.add(
                  new UpdatePlan.Artifact(
                     required(p, artifactPrefix + "old"), required(p, artifactPrefix + "target"), required(p, artifactPrefix + "stage"), required(p, artifactPrefix + "oldHash"), required(p, artifactPrefix + "newHash"), strictBoolean(p, artifactPrefix + "removeOnly")
                  )
               );
            }

            // The plan is built without prerequisites and then replaced through withPrerequisites
            // when a prerequisites count is present.
            UpdatePlan plan = new UpdatePlan(
               required(p, planPrefix + "id"),
               required(p, planPrefix + "key"),
               required(p, planPrefix + "name"),
               required(p, planPrefix + "version"),
               required(p, planPrefix + "action"),
               Long.parseLong(required(p, planPrefix + "created")),
               items
            );
            // Files without the prerequisites key decode with no checks added. A missing kind
            // defaults to FILE.
            if (p.containsKey(planPrefix + "prerequisites")) {
               List<UpdatePlan.Prerequisite> checks = new ArrayList();
               int n = count(p, planPrefix + "prerequisites", 20000);

               for (int j = 0; j < n; j++) {
                  String prefix = planPrefix + "check." + j + ".";
                  Map<String, String> entries = null;
                  if (p.containsKey(prefix + "entries")) {
                     entries = new TreeMap<>();
                     int size = count(p, prefix + "entries", 20000);
                     for (int index = 0; index < size; index++) {
                        if (entries.put(required(p, prefix + "entry." + index + ".name"),
                           required(p, prefix + "entry." + index + ".hash")) != null) {
                           // The TreeMap sorts names. A name repeated at two indexes is rejected
                           // rather than letting the later hash win.
                           throw new IOException("Duplicate catalogue snapshot entry");
                        }
                     }
                  }
                  checks.add(new UpdatePlan.Prerequisite(
                     required(p, prefix + "path"), required(p, prefix + "hash"),
                     p.getProperty(prefix + "kind", "FILE"), entries));
               }
               plan = plan.withPrerequisites(checks);
            }

            // Both ids and keys must be unique across the whole file. The first repeat fails the
            // entire decode.
            if (!ids.add(plan.id())) {
               throw new IOException("Duplicate transaction ID");
            }

            for (UpdatePlan x : plans) {
               if (x.key().equals(plan.key())) {
                  throw new IOException("Duplicate transaction key");
               }
            }

            plans.add(plan);
         }

         return plans;
      } catch (IllegalArgumentException e) {
         throw new IOException("Invalid plan; retained for recovery", e);
      }
   }

   /**
    * Only an absent key fails. An empty string is returned as a valid value.
    */
   static String required(Properties p, String key) throws IOException {
      String value = p.getProperty(key);
      if (value == null) {
         throw new IOException("Missing plan field: " + key);
      } else {
         return value;
      }
   }

   /**
    * Unlike Boolean.parseBoolean, which treats any text other than a case-insensitive "true" as
    * false, only the exact lowercase "true" or "false" is accepted. "TRUE" or "yes" throws.
    */
   private static boolean strictBoolean(Properties p, String key) throws IOException {
      String value = required(p, key);
      if (!value.equals("true") && !value.equals("false")) {
         throw new IOException("Invalid boolean in plan");
      } else {
         return Boolean.parseBoolean(value);
      }
   }

   /**
    * The value must parse and lie in 0..max. With max 1000, for example, "1000" passes, while
    * "1001", "-1" and "ten" all throw IOException.
    */
   static int count(Properties p, String key, int max) throws IOException {
      try {
         int n = Integer.parseInt(required(p, key));
         if (n >= 0 && n <= max) {
            return n;
         } else {
            throw new IOException("Invalid plan count");
         }
      } catch (NumberFormatException e) {
         throw new IOException("Invalid plan count", e);
      }
   }

   static void requireSchema(Properties p) throws IOException {
      // Both the plan file and the roots file use schema "1". Any other value, or no schema key at
      // all, stops the read with an IOException.
      if (!"1".equals(required(p, "schema"))) {
         throw new IOException("Unsupported plan schema; retained");
      }
   }

   /**
    * Static and shared by every instance. One lock per root path is created on first use and kept
    * for the life of the process.
    */
   private static final Map<Path, ReentrantLock> LOCKS = new ConcurrentHashMap();
   private final Path root;

   /**
    * Lets lambdas passed to locked throw IOException directly, without wrapping it.
    */
   @FunctionalInterface
   public interface IOAction<T> {
      T run() throws IOException;
   }
}
