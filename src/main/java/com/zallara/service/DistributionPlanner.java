/*
 * Builds update plans that install or replace mod artifacts. Each artifact's manifest.json gives a
 * Group:Name identity, which is used to find any installed file with that identity across the mod,
 * disabled and early-plugin roots. Archives with a root manifest become one replacement, plus
 * matching copies in a disabled group or in the early roots. Archives without one are treated as
 * bundles under mods/ and earlyplugins/, extracted into the store's artifacts directory and
 * planned unit by unit. dependencyChecks then models the post-update manifest set, checks declared
 * dependency ranges and attaches digest and inventory prerequisites to the plan.
 */
package com.zallara.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.common.semver.Semver;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.zallara.config.PluginConfig;
import com.zallara.model.InstalledMod;
import com.zallara.updater.ActivationOrigins;
import com.zallara.updater.ArtifactValidator;
import com.zallara.updater.GeneratedPacks;
import com.zallara.updater.PlanStore;
import com.zallara.updater.SafeFiles;
import com.zallara.updater.UpdatePlan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Roots are fixed at construction. compatibilityWarnings lives as long as the instance, so a
 * repeated identity/reason pair is logged once per planner.
 */
public final class DistributionPlanner {
  private final PlanStore store;
  private final List<Path> modRoots;
  private final List<Path> earlyRoots;
  private final Path distributions;
  private final PluginConfig config;
  private final Set<String> compatibilityWarnings = new HashSet<>();

  public DistributionPlanner(PlanStore store, List<Path> modRoots, List<Path> earlyRoots,
        Path distributions, PluginConfig config) {
    this.store = store;
    // Defensive copies, so later changes to the caller's lists do not change the roots searched
    // here.
    this.modRoots = List.copyOf(modRoots);
    this.earlyRoots = List.copyOf(earlyRoots);
    this.distributions = distributions;
    this.config = config;
  }

  /**
   * identity is "Group:Name". plugin is true when Main is non-blank. dependencies maps a required
   * identity to its version range string.
   */
  public record Manifest(String identity, String version,
        String serverVersion, boolean plugin,
        Map<String, String> dependencies) {}

  /**
   * Directories are read as unpacked packs; anything else is opened as a zip whose root must hold
   * manifest.json. Both forms are capped at 1048576 bytes.
   */
  public static Manifest manifest(Path artifact) throws IOException {
    SafeFiles.rejectLinks(artifact);
    if (Files.isDirectory(artifact, LinkOption.NOFOLLOW_LINKS)) {
      Path file = artifact.resolve("manifest.json");
      if (!Files.isRegularFile(file) || Files.size(file) > 1048576L) {
        throw new IOException("Pack directory requires a bounded manifest.json");
      }
      try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
        return parse(reader);
      }
    }
    try (ZipFile zip = new ZipFile(artifact.toFile())) {
      ZipEntry entry = zip.getEntry("manifest.json");
      // ZipEntry.getSize can report -1 when the size is unknown, so this check alone does not
      // bound the read; the readNBytes limit below does.
      if (entry == null || entry.getSize() > 1048576L) {
        throw new IOException("Mod archive requires root manifest.json");
      }
      try (InputStream input = zip.getInputStream(entry)) {
        // Read one byte past the limit to detect oversized manifests
        byte[] data = input.readNBytes(1048577);
        if (data.length > 1048576) {
          throw new IOException("Manifest too large");
        }
        return parse(new StringReader(new String(data, StandardCharsets.UTF_8)));
      }
    }
  }

  /**
   * Any Gson runtime failure is converted to IOException so callers handle one exception type.
   * This covers malformed JSON, a non-object root, or a non-string dependency value. For example,
   * {"Group":"acme","Name":"tools","Version":"1.2.0"} yields identity "acme:tools" with plugin
   * false and no dependencies.
   */
  private static Manifest parse(Reader reader) throws IOException {
    try {
      JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
      String group = string(object, "Group");
      String name = string(object, "Name");
      String version = string(object, "Version");
      if (group.isBlank() || name.isBlank() || version.isBlank()) {
        throw new IOException("Manifest lacks Group, Name or Version");
      }
      Map<String, String> dependencies = new LinkedHashMap<>();
      if (object.has("Dependencies")) {
        for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("Dependencies").entrySet()) {
          dependencies.put(entry.getKey(), entry.getValue().getAsString());
        }
      }
      return new Manifest(group + ":" + name, version, string(object, "ServerVersion"),
            !string(object, "Main").isBlank(), Map.copyOf(dependencies));
    } catch (RuntimeException e) {
      throw new IOException("Invalid manifest.json", e);
    }
  }

  /**
   * A missing key and an explicit JSON null both become "", so the blank checks treat them alike.
   */
  private static String string(JsonObject object, String key) {
    JsonElement value = object.get(key);
    return value == null || value.isJsonNull() ? "" : value.getAsString();
  }

  /**
   * Only ever warns. A rejected ServerVersion range, or a plugin manifest with no ServerVersion,
   * is logged but never stops the operation. A pack with neither Main nor ServerVersion gets no
   * warning.
   */
  private void validateManifest(Manifest manifest, boolean providerApproved) throws IOException {
    if (!manifest.serverVersion().isBlank()) {
      GameCompatibilityPolicy.Result result = GameCompatibilityPolicy.evaluateServerRange(
            manifest.serverVersion(), GameCompatibilityPolicy.currentServerVersion());
      if (!result.accepted()) {
        warnCompatibility(manifest.identity(), result.reason());
      }
    } else if (manifest.plugin()) {
      warnCompatibility(manifest.identity(), "ServerVersion declaration unavailable");
    }
  }

  private void warnCompatibility(String identity, String reason) {
    // Set.add returns false for a pair already seen, which suppresses duplicate log lines.
    if (compatibilityWarnings.add(identity + ":" + reason)) {
      HytaleLogger.get("ZallaRa").at(Level.WARNING)
            .log("Compatibility warning for %s: %s; operation allowed", identity, reason);
    }
  }

  /**
   * Validates the requested name and archive, then branches on whether the archive has a root
   * manifest. It collects replacement artifacts and finally attaches dependency prerequisites
   * computed from them. Updates are keyed by the existing file's absolute path, and new installs
   * by "project:" plus projectId.
   */
  public UpdatePlan plan(Path archive, String requestedName, InstalledMod existing,
        String projectId, String name, String version, String action, boolean providerApproved)
        throws IOException {
    // Validates requestedName before it is later resolved against root directories.
    SafeFiles.basename(requestedName);
    // Full-string, case-insensitive match: "Tools.JAR" passes, while "tools.jar.bak" is rejected.
    if (!requestedName.toLowerCase(Locale.ROOT).matches(".*\\.(?:jar|zip)")) {
      throw new IOException("Mod files must be .jar or .zip files");
    }
    if (existing != null && existing.isReadOnly()) {
      throw new IOException("Read-only pack cannot be updated");
    }
    // Enforces the configured entry-count and expanded-size limits before the archive is opened as
    // a zip.
    ArtifactValidator.archive(archive, config.getMaxArchiveEntries(), config.getMaxExpandedArchiveBytes());
    List<UpdatePlan.Artifact> artifacts = new ArrayList<>();
    try (ZipFile zip = new ZipFile(archive.toFile())) {
      // A root manifest.json marks a single mod or pack; its absence sends the archive down the
      // bundle path.
      if (zip.getEntry("manifest.json") != null) {
        Manifest manifest = manifest(archive);
        validateManifest(manifest, providerApproved);
        // An update must keep the identity of the file it replaces.
        if (existing != null && !manifest.identity().equals(manifest(existing.getFile().toPath()).identity())) {
          throw new IOException("Downloaded manifest belongs to a different mod");
        }
        // A fresh install searches mod and disabled roots, and any hit aborts below. An update
        // uses the selected file directly.
        Path old = existing == null ? findExisting(manifest.identity(), modAndDisabledRoots())
              : SafeFiles.absolute(existing.getFile().toPath());
        if (existing == null && old != null) {
          throw new IOException("Mod already installed by manifest identity");
        }
        // New installs go to the first mod root; List.getFirst throws if no mod root is
        // configured.
        Path parent = old == null ? modRoots.getFirst() : old.getParent();
        // The .disabled suffix is kept only for a disabled update whose current file carries it.
        // For example, old "tools-1.2.jar.disabled" with requestedName "tools-1.3.jar" gives
        // "tools-1.3.jar.disabled". old is non-null here because existing is non-null.
        String targetName = requestedName + (existing != null && existing.isDisabled()
              && old.getFileName().toString().endsWith(".disabled") ? ".disabled" : "");
        Path target = parent.resolve(targetName);
        artifacts.add(replacement(old, target, archive));
        if (existing != null && existing.isDisabled()) {
          // Other members of the recorded disabled group are replaced with the
          // same archive; they must all carry the same identity.
          for (ActivationOrigins.Member member : ActivationOrigins.resolve(store, old)) {
            // The selected file was already added above.
            if (member.disabledCurrent().equals(old)) {
              continue;
            }
            if (!manifest(member.disabledCurrent()).identity().equals(manifest.identity())) {
              throw new IOException("Disabled bundle contains different identities; use its complete distribution to update");
            }
            // Sibling members are retargeted to requestedName in their own directory, with no
            // suffix appended.
            artifacts.add(replacement(member.disabledCurrent(),
                  member.disabledCurrent().resolveSibling(requestedName), archive));
          }
        }
        // An active update also refreshes any copy with the same identity found in each early
        // root.
        if (existing != null && !existing.isDisabled()) {
          for (Path root : earlyRoots) {
            Path early = findExisting(manifest.identity(), List.of(root));
            if (early != null) {
              artifacts.add(replacement(early, root.resolve(requestedName), archive));
            }
          }
        }
      } else {
        planBundle(zip, archive, existing, providerApproved, artifacts);
      }
    }
    String key = existing != null ? SafeFiles.absolute(existing.getFile().toPath()).toString()
          : "project:" + projectId;
    return UpdatePlan.create(key, name, version, action, artifacts)
          .withPrerequisites(dependencyChecks(artifacts));
  }

  /**
   * Mod roots plus every store root that is neither an early root nor the distributions directory.
   * A store IOException becomes IllegalStateException, so callers see an unchecked failure.
   */
  private List<Path> modAndDisabledRoots() {
    List<Path> roots = new ArrayList<>(modRoots);
    try {
      for (Path root : store.roots()) {
        if (!earlyRoots.contains(root) && !root.equals(distributions) && !roots.contains(root)) {
          roots.add(root);
        }
      }
      return roots;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Recomputes prerequisites for a plan that already holds its artifacts.
   */
  public UpdatePlan withDependencyChecks(UpdatePlan plan) throws IOException {
    return plan.withPrerequisites(dependencyChecks(plan.artifacts()));
  }

  /**
   * Resolves the jar or directory that loaded PluginManager. A missing code source surfaces as a
   * runtime exception and is rethrown as IOException.
   */
  public static Path serverArtifact() throws IOException {
    try {
      return SafeFiles.absolute(Path.of(PluginManager.class.getProtectionDomain()
            .getCodeSource().getLocation().toURI()));
    } catch (URISyntaxException | RuntimeException e) {
      throw new IOException("Unable to identify server dependency witness", e);
    }
  }

  /**
   * A destination counts as active when it lacks the .disabled suffix and lies strictly inside a
   * mod or early root. Path.startsWith compares whole components, and the root itself is excluded.
   */
  private boolean activeDestination(Path path) {
    return !path.getFileName().toString().endsWith(".disabled") && Stream.concat(
          modRoots.stream(), earlyRoots.stream()).anyMatch(root ->
          path.startsWith(root) && !path.equals(root));
  }

  /**
   * Works in phases. First it gathers the replaced paths, the changed identities and the future
   * manifests of staged files bound for active destinations. It then inventories the installed
   * manifests in the roots, overlays enabled Java plugins, validates the future manifests and
   * every installed dependent of a changed identity, and returns digests of every file relied on
   * plus per-root inventories.
   */
  private List<UpdatePlan.Prerequisite> dependencyChecks(List<UpdatePlan.Artifact> artifacts)
        throws IOException {
    Map<String, Manifest> future = new LinkedHashMap<>();
    Set<Path> replaced = new HashSet<>();
    Set<String> changed = new HashSet<>();
    for (UpdatePlan.Artifact artifact : artifacts) {
      if (artifact.oldFile() != null) {
        replaced.add(artifact.oldFile());
        try {
          changed.add(manifest(artifact.oldFile()).identity());
        } catch (IOException invalid) {
          // An unreadable old manifest is tolerated only for files under distributions; elsewhere
          // it aborts planning.
          if (!artifact.oldFile().startsWith(distributions)) {
            throw invalid;
          }
        }
      }
      // Removal-only artifacts and disabled destinations do not join the future state.
      if (!artifact.removeOnly() && activeDestination(artifact.targetFile())) {
        Manifest candidate = manifest(artifact.stagedFile());
        validateManifest(candidate, true);
        changed.add(candidate.identity());
        // The same identity may be staged twice only with equal versions, for example a mods copy
        // and an early copy both at 1.2.0.
        Manifest prior = future.putIfAbsent(candidate.identity(), candidate);
        if (prior != null && !prior.version().equals(candidate.version())) {
          throw new IOException("Bundle has inconsistent versions of the same identity");
        }
      }
    }
    Map<String, Manifest> installed = new LinkedHashMap<>();
    Map<String, Path> paths = new LinkedHashMap<>();
    Map<String, Integer> priorities = new HashMap<>();
    Set<String> ambiguous = new HashSet<>();
    List<Path> roots = new ArrayList<>(modRoots);
    roots.addAll(earlyRoots);
    GeneratedPacks generated = store.generatedPacks();
    for (Path root : roots) {
      if (!Files.isDirectory(root)) {
        continue;
      }
      try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
        for (Path path : entries) {
          // Hidden, disabled, about-to-be-replaced and generated entries are left out of the
          // installed view.
          if (path.getFileName().toString().startsWith(".") || path.getFileName().toString().endsWith(".disabled")
                || replaced.contains(path) || generated.excludes(root, path)) {
            continue;
          }
          final Manifest m;
          try {
            m = manifest(path);
          } catch (IOException invalid) {
            continue;
          }
          // Mod roots rank 0 and early roots rank 1, and lower wins. Because mod roots are scanned
          // first, a mods copy at 1.0 shadows an early copy at 2.0 without ambiguity. Two mod-root
          // copies at 1.0 and 1.1 mark the identity ambiguous.
          int priority = modRoots.contains(root) ? 0 : 1;
          Integer priorPriority = priorities.get(m.identity());
          Manifest prior = installed.get(m.identity());
          if (priorPriority != null && priority >= priorPriority) {
            if (priority == priorPriority && !prior.version().equals(m.version())) {
              ambiguous.add(m.identity());
            }
            continue;
          }
          installed.put(m.identity(), m);
          paths.put(m.identity(), path);
          priorities.put(m.identity(), priority);
          // A better-ranked entry replaces the earlier one and clears any ambiguity recorded for
          // it.
          ambiguous.remove(m.identity());
        }
      }
    }
    try {
      // Enabled Java plugins override the root inventory unconditionally. A classpath plugin
      // without a file is pinned to the server artifact.
      PluginManager manager = PluginManager.get();
      if (manager != null) {
        for (PluginBase plugin : manager.getPlugins()) {
          if (plugin.isEnabled() && plugin instanceof JavaPlugin javaPlugin) {
            // Plugins without a file but on the server classpath are witnessed
            // by the server jar itself.
            Path source = javaPlugin.getFile() != null ? SafeFiles.absolute(javaPlugin.getFile())
                  : javaPlugin.getClassLoader().isInServerClassPath() ? serverArtifact() : null;
            // A plugin whose file is being replaced is skipped so its old version does not mask
            // the staged one.
            if (source != null && !replaced.contains(source)) {
              PluginManifest m = plugin.getManifest();
              Map<String, String> deps = new LinkedHashMap<>();
              m.getDependencies().forEach((key, value) -> deps.put(key.toString(), value.toString()));
              Manifest core = new Manifest(m.getGroup() + ":" + m.getName(),
                    m.getVersion().toString(), "", true, Map.copyOf(deps));
              installed.put(core.identity(), core);
              paths.put(core.identity(), source);
              ambiguous.remove(core.identity());
            }
          }
        }
      }
    } catch (LinkageError | RuntimeException ignored) {
      // Loaded plugins are unavailable; the root inventory checks still apply.
    }
    Map<Path, UpdatePlan.Prerequisite> witnesses = new LinkedHashMap<>();
    // state is the installed view overlaid with the staged manifests, so each dependency lookup
    // sees the post-update version.
    Map<String, Manifest> state = new LinkedHashMap<>(installed);
    state.putAll(future);
    List<Manifest> toValidate = new ArrayList<>(future.values());
    // Installed mods that depend on a changed identity must still be satisfied afterwards, and
    // their own manifests are pinned by digest.
    for (Manifest dependent : installed.values()) {
      if (dependent.dependencies().keySet().stream().anyMatch(changed::contains)) {
        toValidate.add(dependent);
        Path path = paths.get(dependent.identity());
        if (path != null) {
          witnesses.put(path, new UpdatePlan.Prerequisite(path.toString(),
                SafeFiles.manifestDigest(path), "MANIFEST"));
        }
      }
    }
    for (Manifest candidate : toValidate) {
      for (Map.Entry<String, String> requirement : candidate.dependencies().entrySet()) {
        // An ambiguous installed identity is an error only when the plan does not supply that
        // identity itself.
        if (ambiguous.contains(requirement.getKey()) && !future.containsKey(requirement.getKey())) {
          throw new IOException("Required dependency has conflicting installed versions: "
                + requirement.getKey() + " for " + candidate.identity());
        }
        Manifest dependency = state.get(requirement.getKey());
        if (dependency == null) {
          throw new IOException("Missing required dependency " + requirement.getKey()
                + " for " + candidate.identity());
        }
        try {
          // A malformed version or range raises IllegalArgumentException, reported below as
          // IOException; a well-formed but unsatisfied range is rejected directly.
          if (!SemverRange.fromString(requirement.getValue()).satisfies(Semver.fromString(dependency.version()))) {
            throw new IOException("Required dependency version rejected: " + requirement.getKey());
          }
        } catch (IllegalArgumentException malformed) {
          throw new IOException("Invalid required dependency version/range", malformed);
        }
        // Only dependencies not supplied by this plan are pinned, since staged files already carry
        // their digests in the artifacts.
        if (!future.containsKey(requirement.getKey())) {
          Path path = paths.get(requirement.getKey());
          if (path != null) {
            witnesses.put(path, new UpdatePlan.Prerequisite(path.toString(),
                  SafeFiles.manifestDigest(path), "MANIFEST"));
          }
        }
      }
    }
    // The server artifact is always pinned with a full digest, not a manifest digest.
    Path server = serverArtifact();
    witnesses.put(server, new UpdatePlan.Prerequisite(server.toString(), SafeFiles.digest(server)));
    // witnesses is keyed by path, so a file reached both as a dependent and as a dependency is
    // recorded once.
    List<UpdatePlan.Prerequisite> checks = new ArrayList<>(witnesses.values());
    // Dependencies can change outside this plugin, so each root's inventory
    // is checked as well.
    for (Path root : roots) {
      checks.add(UpdatePlan.Prerequisite.inventory(root, generated));
    }
    return checks;
  }

  /**
   * Runs in three passes. The first finds the common prefix in front of mods/ or earlyplugins/.
   * The second extracts every file into a fresh UUID directory under store.artifacts(). The third
   * plans one replacement per top-level unit and finally keeps a copy of the archive. Any failure
   * deletes the extraction directory.
   */
  private void planBundle(ZipFile zip, Path archive, InstalledMod existing,
        boolean approved, List<UpdatePlan.Artifact> artifacts) throws IOException {
    String prefix = null;
    List<String> entries = new ArrayList<>();
    Enumeration<? extends ZipEntry> enumeration = zip.entries();
    while (enumeration.hasMoreElements()) {
      ZipEntry entry = enumeration.nextElement();
      if (entry.isDirectory()) {
        continue;
      }
      String path = entry.getName();
      entries.add(path);
      int mods = path.indexOf("mods/");
      int early = path.indexOf("earlyplugins/");
      // The marker must start the path or follow a '/', and mods/ is tried before earlyplugins/.
      // "Pack/mods/tools.jar" gives prefix "Pack/", while "earlyplugins/x.jar" gives "".
      // "A/mods/x" next to "B/mods/y" is rejected.
      int marker = mods >= 0 && (mods == 0 || path.charAt(mods - 1) == '/') ? mods
            : early >= 0 && (early == 0 || path.charAt(early - 1) == '/') ? early : -1;
      if (marker >= 0) {
        String candidate = path.substring(0, marker);
        if (prefix == null) {
          prefix = candidate;
        } else if (!prefix.equals(candidate)) {
          throw new IOException("Ambiguous bundle roots");
        }
      }
    }
    // Reached when no entry lies under mods/ or earlyplugins/ at all.
    if (prefix == null) {
      throw new IOException("Distribution has no root manifest or supported bundle layout");
    }
    Path extracted = store.artifacts().resolve(UUID.randomUUID().toString());
    Files.createDirectories(extracted);
    try {
    Set<String> units = new LinkedHashSet<>();
    for (String entryName : entries) {
      // Entries without a marker, such as a readme, still had to share the prefix.
      if (!entryName.startsWith(prefix)) {
        throw new IOException("Bundle contains an unsupported external root");
      }
      String relative = entryName.substring(prefix.length());
      boolean mods = relative.startsWith("mods/");
      boolean early = relative.startsWith("earlyplugins/");
      if (!mods && !early) {
        // Only top-level readme, license, changelog or notice files are allowed, optionally with a
        // suffix after '.', '_' or '-'. For example "LICENSE.txt" passes, but "config.json" or
        // "docs/readme" aborts.
        if (!relative.toLowerCase(Locale.ROOT).matches(
              "(?:readme|license|changelog|notice)(?:[._-].*)?")) {
          throw new IOException("Bundle contains unclassified content; refusing partial installation: " + relative);
        }
        continue;
      }
      // A unit is the first component under mods/ or earlyplugins/. "mods/tools/manifest.json"
      // gives the directory unit "mods/tools"; "mods/tools.jar" gives the file unit
      // "mods/tools.jar".
      String remaining = relative.substring(relative.indexOf('/') + 1);
      int slash = remaining.indexOf('/');
      String unit = (mods ? "mods/" : "earlyplugins/")
            + (slash < 0 ? remaining : remaining.substring(0, slash));
      String basename = unit.substring(unit.indexOf('/') + 1);
      SafeFiles.basename(basename);
      if (basename.startsWith(".")) {
        throw new IOException("Hidden bundle artifact is not supported");
      }
      units.add(unit);
      // Normalized and confined to the extraction directory before anything is written.
      Path destination = extracted.resolve(relative).normalize();
      SafeFiles.confined(destination, List.of(extracted));
      Files.createDirectories(destination.getParent());
      // CREATE_NEW makes a repeated entry name fail instead of overwriting.
      try (InputStream input = zip.getInputStream(zip.getEntry(entryName));
           OutputStream output = Files.newOutputStream(destination,
                 StandardOpenOption.CREATE_NEW)) {
        input.transferTo(output);
      }
    }
    Set<String> identities = new HashSet<>();
    // A fresh install needs no selected identity. An update succeeds only if some mods/ unit
    // carries the selected file's identity.
    boolean selectedFound = existing == null;
    String selectedIdentity = existing == null ? ""
          : manifest(existing.getFile().toPath()).identity();
    // A disabled selection is updated in place within its recorded disabled group.
    List<ActivationOrigins.Member> disabledGroup = existing != null && existing.isDisabled()
          ? ActivationOrigins.resolve(store, existing.getFile().toPath()) : List.of();
    Set<Path> disabledMembersSeen = new HashSet<>();
    List<Path> activeRoots = new ArrayList<>(modRoots);
    activeRoots.addAll(earlyRoots);
    // Files recorded as belonging to the selected file's active distribution group; only these may
    // be replaced as siblings.
    List<Path> owned = existing != null && !existing.isDisabled()
          ? ActivationOrigins.activeGroup(store, existing.getFile().toPath(), activeRoots)
          : List.of();
    for (String unit : units) {
      Path staged = extracted.resolve(unit);
      // Archive units are checked against the same limits as the outer archive; directory units
      // skip this.
      if (Files.isRegularFile(staged)) {
        ArtifactValidator.archive(staged, config.getMaxArchiveEntries(), config.getMaxExpandedArchiveBytes());
      }
      Manifest manifest = manifest(staged);
      validateManifest(manifest, approved);
      boolean early = unit.startsWith("earlyplugins/");
      // Identities must be unique per kind, so one identity may appear once under mods/ and once
      // under earlyplugins/.
      if (!identities.add((early ? "early:" : "mod:") + manifest.identity())) {
        throw new IOException("Duplicate manifest identity in bundle");
      }
      List<Path> roots = early ? earlyRoots : modRoots;
      // An empty root list for the unit's kind aborts planning.
      if (roots.isEmpty()) {
        throw new IOException("Bundle requires explicitly configured early plugin roots");
      }
      // Early units search only early roots, while mods units also search disabled roots. Inside a
      // disabled group the search is replaced by member matching.
      Path old = disabledGroup.isEmpty() ? findExisting(manifest.identity(),
            early ? roots : modAndDisabledRoots()) : null;
      if (!disabledGroup.isEmpty()) {
        old = null;
        // The first member whose active origin lies under this unit's roots and whose current file
        // has the same identity is chosen.
        for (ActivationOrigins.Member member : disabledGroup) {
          if (roots.stream().anyMatch(root -> member.activeOrigin().startsWith(root))
                && manifest(member.disabledCurrent()).identity().equals(manifest.identity())) {
            old = member.disabledCurrent();
            disabledMembersSeen.add(old);
            break;
          }
        }
        if (old == null) {
          throw new IOException("Disabled bundle adds a new group member; enable the group before changing its membership");
        }
      }
      // The selected identity under mods/ always maps to the existing file, whatever the search
      // found.
      if (!early && existing != null && manifest.identity().equals(selectedIdentity)) {
        old = SafeFiles.absolute(existing.getFile().toPath());
        selectedFound = true;
      }
      if (existing == null && old != null) {
        throw new IOException("Part of this bundle is already installed: " + manifest.identity());
      }
      // A sibling found by manifest identity may only be replaced when the
      // recorded distribution group owns it.
      if (existing != null && !existing.isDisabled() && old != null
            && !old.equals(existing.getFile().toPath()) && !owned.contains(old)
            && !manifest.identity().equals(selectedIdentity)) {
        throw new IOException("Bundle would replace a different installed mod; no prior distribution ownership was recorded");
      }
      // Units with no previous file go to the first root of their kind.
      Path parent = old == null ? roots.getFirst() : old.getParent();
      String basename = unit.substring(unit.indexOf('/') + 1);
      if (!early && existing != null && existing.isDisabled()) {
        // For a disabled update without a recorded group, mods units land beside the selected file
        // unless their old file already sits there.
        if (disabledGroup.isEmpty() && (old == null || !old.getParent().equals(existing.getFile().toPath().getParent()))) {
          parent = existing.getFile().toPath().getParent();
        }
        if (existing.getFileName().endsWith(".disabled")) {
          basename = basename + ".disabled";
        }
      }
      // Early units of a disabled selection can only be updated through a recorded disabled group.
      if (early && existing != null && existing.isDisabled() && disabledGroup.isEmpty()) {
        throw new IOException("Updating a legacy disabled bundle requires a recorded disabled group; enable explicitly first");
      }
      artifacts.add(replacement(old, parent.resolve(basename), staged));
    }
    if (!selectedFound) {
      throw new IOException("Bundle does not contain the installed mod's manifest identity");
    }
    // Each recorded disabled member must have been matched exactly once, or the update would be
    // partial.
    if (!disabledGroup.isEmpty() && disabledMembersSeen.size() != disabledGroup.size()) {
      throw new IOException("Bundle omits a member of the recorded disabled group; refusing partial update");
    }
    // Keep a copy of the whole archive in the distributions directory.
    artifacts.add(replacement(null, distributions.resolve(UUID.randomUUID() + ".zip"), archive));
    } catch (IOException | RuntimeException e) {
      // Cleanup errors are attached as suppressed exceptions, so the original failure is still the
      // one thrown.
      try {
        SafeFiles.delete(extracted);
      } catch (IOException cleanup) {
        e.addSuppressed(cleanup);
      }
      throw e;
    }
  }

  /**
   * Both paths are confined to the store roots. The target may already exist only when it is the
   * old file itself, which allows a same-name update. A new install records "" as the old digest.
   */
  private UpdatePlan.Artifact replacement(Path old, Path target, Path staged) throws IOException {
    Path safeTarget = SafeFiles.confined(target, store.roots());
    Path safeOld = old == null ? null : SafeFiles.confined(old, store.roots());
    if (Files.exists(safeTarget, LinkOption.NOFOLLOW_LINKS)
          && !safeTarget.equals(safeOld)) {
      throw new IOException("Destination filename collision");
    }
    return UpdatePlan.Artifact.replacement(safeOld, safeTarget, SafeFiles.absolute(staged),
          safeOld == null ? "" : SafeFiles.digest(safeOld),
          SafeFiles.digest(staged));
  }

  private Path findExisting(String identity, List<Path> roots) throws IOException {
    Path result = null;
    List<Path> search = new ArrayList<>(roots);
    // The disabled directory sits beside distributions. When it is searched, each subdirectory of
    // its early folder is searched too.
    Path disabled = distributions.getParent().resolve("disabled");
    Path earlyDisabled = disabled.resolve("early");
    if (roots.contains(disabled) && Files.isDirectory(earlyDisabled)) {
      try (DirectoryStream<Path> directories = Files.newDirectoryStream(earlyDisabled)) {
        for (Path directory : directories) {
          if (Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            search.add(directory);
          }
        }
      }
    }
    GeneratedPacks generated = store.generatedPacks();
    for (Path root : search) {
      if (!Files.isDirectory(root)) {
        continue;
      }
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
        for (Path path : stream) {
          // Hidden and generated entries are never matched by identity.
          if (path.getFileName().toString().startsWith(".") || generated.excludes(root, path)) {
            continue;
          }
          try {
            if (manifest(path).identity().equals(identity)) {
              // Two different files with the same identity make the lookup ambiguous.
              if (result != null && !result.equals(path)) {
                throw new IOException("Multiple installed mods have the same identity");
              }
              result = SafeFiles.absolute(path);
            }
          } catch (ZipException ignoredInvalidArchive) {
          } catch (IOException invalid) {
            // Unreadable files are skipped, but the duplicate-identity error raised above is
            // caught by this handler and must be rethrown.
            if (invalid.getMessage() != null && invalid.getMessage().startsWith("Multiple installed")) {
              throw invalid;
            }
          }
        }
      }
    }
    return result;
  }

}
