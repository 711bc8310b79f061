/*
 * Builds an inventory of mods by listing the direct children of several roots: the mods folder,
 * any extra folders, launch roots from the live inventory and a "disabled" folder under the data
 * folder. Each .jar or .zip archive (with or without .disabled) and each directory holding
 * manifest.json becomes an InstalledMod. scanInstalledMods compares a snapshot of paths, content
 * digests and live states with the previous scan, and returns the stored result when nothing
 * changed. analyzeModFile keys extracted metadata by path plus SHA-256, reuses cached entries of
 * the current schema, and otherwise reads manifest.json, curseforge.json, pack.json or the JAR
 * manifest. It then persists the result to mod_cache.json.
 */
package com.zallara.service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;
import com.zallara.updater.GeneratedPacks;
import com.zallara.updater.SafeFiles;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds a reconciled runtime/mods/disabled inventory.
 *
 * Reading does not modify mod files. Direct enable and disable requests are ignored;
 * such changes are prepared as restart work instead of renaming files while the server may be running.
 */
public class ModScannerService {

	/**
	 * One shared Gson instance parses every metadata file and serializes the cache.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * Stored in every cache entry; an entry with a different number is dropped and the file is
	 * read again, so raising this forces one full re-extraction.
	 */
	private static final int DISCOVERY_METADATA_SCHEMA = 3;
	private final File modsFolder;
	private final File dataFolder;
	private final UpdateLogger logger;
	/**
	 * On-disk copy of cachedMetadata, rewritten after each cacheModMetadata and deleted by
	 * clearCache.
	 */
	private final File metadataCache;

	// Cache for mod metadata: cache key (path and content hash) -> extracted metadata
	private Map<String, JsonObject> cachedMetadata;
	/**
	 * Starts true so the first scan reads files even when an empty inventory's snapshot equals the
	 * initial empty lastSnapshot.
	 */
	private boolean needsRescan = true;
	/**
	 * Only copies of this list leave the class; invalidateCache empties it.
	 */
	private List<InstalledMod> lastScanResult = new ArrayList<>();
	/**
	 * Held absolute, normalized and without duplicates, as setAdditionalModsFolders builds it.
	 */
	private List<Path> additionalRoots = List.of();
	/**
	 * Snapshot taken by the last completed scan; the next scan reuses its result only if the new
	 * snapshot is equal as a whole.
	 */
	private Map<String, String> lastSnapshot = Map.of();
	private GeneratedPacks generatedPacks = GeneratedPacks.BUILT_IN;

	/**
	 * Invalidates even when the new roots equal the old ones, because the set of listed files may
	 * change. A null collection means no extra roots.
	 */
	public synchronized void setAdditionalModsFolders(Collection<Path> roots) {
		additionalRoots = roots == null
				? List.of()
				: roots.stream().map(p -> p.toAbsolutePath().normalize()).distinct().toList();
		invalidateCache();
	}

	/**
	 * A null policy falls back to the built-in one. Only a change in patterns invalidates the
	 * scan, so swapping in an equal policy keeps the cached result.
	 */
	public synchronized void setGeneratedPacks(GeneratedPacks policy) {
		var next = policy == null ? GeneratedPacks.BUILT_IN : policy;
		if (!next.patterns().equals(generatedPacks.patterns()))
			invalidateCache();
		generatedPacks = next;
	}

	/**
	 * Takes the deepest managed root that strictly contains the path. For example, with roots
	 * /srv/mods and /srv/mods/packs, /srv/mods/packs/a.zip resolves to /srv/mods/packs. That root
	 * is passed to the policy, or the path's parent is used when no root contains it.
	 */
	boolean isGenerated(Path path, LiveModInventory.State state, Set<Path> roots) {
		var root = roots.stream().filter(r -> path.startsWith(r) && !path.equals(r))
				.max(Comparator.comparingInt(Path::getNameCount)).orElse(null);
		if (generatedPacks.excludes(root == null ? path.getParent() : root, path))
			return true;
		// Asset-pack-only live entries count as generated when nested below the top level of their
		// root. For example, root /srv/mods and path /srv/mods/x/y.zip have parent /srv/mods/x,
		// which differs from the root.
		return state != null && state.assetPackOnly() && root != null && !root.equals(path.getParent());
	}

	/**
	 * The order is the mods folder, then extra roots, then launch roots, then dataFolder/disabled;
	 * the set drops roots that appear twice.
	 */
	private Set<Path> managedRoots() {
		var roots = new LinkedHashSet<Path>();
		roots.add(modsFolder.toPath().toAbsolutePath().normalize());
		roots.addAll(additionalRoots);
		LiveModInventory.launchRoots().forEach(p -> roots.add(p.toAbsolutePath().normalize()));
		roots.add(new File(dataFolder, "disabled").toPath().toAbsolutePath().normalize());
		return roots;
	}

	/**
	 * Does not recurse, and skips symbolic links both as roots and as children. Existing non-link
	 * paths from the live inventory are added even when they lie outside every root. The TreeSet
	 * removes duplicates and orders the scan by path.
	 */
	private List<File> inventoryFiles() {
		var roots = managedRoots();
		var found = new TreeSet<Path>();
		for (var root : roots) {
			if (Files.isSymbolicLink(root))
				continue;
			// listFiles gives null for a missing or unreadable root, which is then skipped.
			var children = root.toFile().listFiles();
			if (children == null)
				continue;
			for (var child : children) {
				if (Files.isSymbolicLink(child.toPath()))
					continue;
				if ((child.isFile() && isModFile(child.getName()))
						|| (child.isDirectory() && new File(child, "manifest.json").isFile()))
					found.add(child.toPath().toAbsolutePath().normalize());
			}
		}
		for (var loaded : LiveModInventory.snapshot().keySet())
			if (Files.exists(loaded) && !Files.isSymbolicLink(loaded))
				found.add(loaded);
		return found.stream().map(Path::toFile).toList();
	}

	/**
	 * Maps each absolute path to its cache key, so any change in content changes the value. Live
	 * states are added under "state:" keys, so a change in live activation also forces a rescan.
	 */
	private Map<String, String> inventorySnapshot(List<File> files) {
		var result = new TreeMap<String, String>();
		for (var file : files)
			result.put(file.toPath().toAbsolutePath().normalize().toString(), getCacheKey(file));
		LiveModInventory.snapshot().forEach((p, state) -> result.put("state:" + p, state.toString()));
		return result;
	}

	/**
	 * When SafeFiles throws, the result is "unreadable:" plus the modification time. This has no
	 * 64-hex suffix, which analyzeModFile detects.
	 */
	private String digest(File file, String algorithm) {
		try {
			return SafeFiles.digest(file.toPath(), algorithm);
		} catch (IOException failed) {
			return "unreadable:" + file.lastModified();
		}
	}

	/**
	 * Checks whether the name has a mod archive extension, including disabled archives.
	 *
	 * @param name the file name to check
	 * @return {@code true} for .jar and .zip files, with or without a .disabled suffix
	 */
	private static boolean isModFile(String name) {
		// The match is case-sensitive, so an upper-case extension such as .JAR is not listed.
		return name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".jar.disabled")
				|| name.endsWith(".zip.disabled");
	}

	/**
	 * Initializes a new {@code ModScannerService}.
	 *
	 * @param modsFolder the active mods directory
	 * @param dataFolder the directory holding the metadata cache and disabled mods
	 * @param logger     the logger used for operational messages
	 */
	public ModScannerService(File modsFolder, File dataFolder, UpdateLogger logger) {
		this.modsFolder = modsFolder;
		this.dataFolder = dataFolder;
		this.logger = logger;
		this.metadataCache = new File(dataFolder, "mod_cache.json");
		this.cachedMetadata = new HashMap<>();
		// Loaded before any scan so the first scan can reuse persisted entries.
		loadMetadataCache();
	}

	/**
	 * Returns the installed mods.
	 *
	 * @return the resulting {@code List<InstalledMod>}
	 */
	public synchronized List<InstalledMod> scanInstalledMods() {
		var files = inventoryFiles();
		// Building the snapshot digests every listed file, so even a scan that returns the stored
		// result reads each file's full content.
		var snapshot = inventorySnapshot(files);
		if (!needsRescan && snapshot.equals(lastSnapshot))
			return new ArrayList<>(lastScanResult);
		var mods = new ArrayList<InstalledMod>();
		var loaded = LiveModInventory.snapshot();
		var roots = managedRoots();
		for (var file : files) {
			try {
				// Null means the file changed while it was being read. It is left out of this
				// result, and its new digest makes the next snapshot differ, so it is read again
				// then.
				var mod = analyzeModFile(file);
				if (mod == null)
					continue;
				var path = file.toPath().toAbsolutePath().normalize();
				// Anything under dataFolder/disabled is marked disabled, whatever its extension.
				if (path.startsWith(new File(dataFolder, "disabled").toPath().toAbsolutePath().normalize()))
					mod.setDisabledFromFolder(true);
				var state = loaded.get(path);
				if (state != null) {
					mod.setSource(state.source());
					mod.setActivationState(state.activation());
					// Live state can make a mod read-only but never clears a read-only flag set
					// earlier.
					mod.setReadOnly(mod.isReadOnly() || state.readOnly());
				}
				// Paths that only the live inventory supplied, outside every managed root, are
				// read-only.
				if (roots.stream().noneMatch(path::startsWith))
					mod.setReadOnly(true);
				if (isGenerated(path, state, roots))
					mod.setGenerated(true);
				mods.add(mod);
			} catch (Exception failed) {
				// A failing file is logged and skipped, so one bad archive does not abort the
				// scan.
				logger.warn("Could not read %s: %s", file, failed.getMessage());
			}
		}
		// The result and snapshot are stored only after the whole loop, so a scan that throws
		// midway leaves the previous state in place.
		lastScanResult = new ArrayList<>(mods);
		lastSnapshot = Map.copyOf(snapshot);
		needsRescan = false;
		return mods;
	}

	/**
	 * Invalidates the cached scan result.
	 */
	public synchronized void invalidateCache() {
		// Forces the next scan to read files; the persisted metadata cache is kept.
		needsRescan = true;
		lastScanResult.clear();
	}

	/**
	 * Analyzes a mod file (JAR) and extracts metadata including manifest data.
	 */
	public synchronized InstalledMod analyzeModFile(File file) {
		InstalledMod mod = new InstalledMod(file);
		// This key is computed before any reading and compared again at the end, to detect files
		// that change while being read.
		String cacheKey = getCacheKey(file);
		mod.setInventoryDigest(cacheKey);
		// A key ending in a SHA-256 hex digest yields that digest. A key such as
		// "v2:/srv/mods/a.jar:unreadable:12345" yields "12345", which fails the check, so the mod
		// gets no snapshot hash and is marked read-only.
		String snapshotHash = cacheKey.substring(cacheKey.lastIndexOf(':') + 1);
		if (snapshotHash.matches("[0-9a-f]{64}"))
			mod.setSnapshotHash(snapshotHash);
		else
			mod.setReadOnly(true);

		// Check cache first
		if (cachedMetadata.containsKey(cacheKey)) {
			try {
				var cached = cachedMetadata.get(cacheKey);
				// An entry with another schema number, or one that throws while being applied, is
				// removed from memory. Reading then falls through to the file; the removal reaches
				// disk only at the next cache write.
				if (cached.has("discoveryMetadataSchema")
						&& cached.get("discoveryMetadataSchema").getAsInt() == DISCOVERY_METADATA_SCHEMA) {
					applyMetadataFromCache(mod, cached);
					return mod;
				}
				cachedMetadata.remove(cacheKey);
			} catch (RuntimeException malformedCache) {
				cachedMetadata.remove(cacheKey);
				logger.debug("Ignored an unreadable cache entry for %s", file.getName());
			}
		}

		try {
			// Directories get no checksum and no artifact hashes. The SHA256 value reuses the
			// digest already in the cache key instead of hashing the file a third time.
			mod.setChecksum(file.isFile() ? digest(file, "MD5") : null);
			if (file.isFile())
				mod.setArtifactHashes(Map.of("MD5", mod.getChecksum(), "SHA1", digest(file, "SHA-1"), "SHA256",
						cacheKey.substring(cacheKey.lastIndexOf(':') + 1)));
			// Gives 0 for directories, because calculateFingerprint only hashes regular files.
			mod.setFingerprint(calculateFingerprint(file));
			String fileName = file.getName();

			// Extract metadata based on file type
			if (file.isDirectory()) {
				mod.setArtifactType("directory");
				// A directory whose manifest.json has vanished throws here. The outer catch then
				// returns the partly filled mod without caching it.
				try (InputStream in = new FileInputStream(new File(file, "manifest.json"))) {
					extractHytaleManifest(mod, in);
				}
				var curseForgeJson = new File(file, "curseforge.json");
				if (curseForgeJson.isFile())
					try (InputStream in = new FileInputStream(curseForgeJson)) {
						extractCurseForgeMetadata(mod, in);
					}
			} else if (fileName.endsWith(".jar") || fileName.endsWith(".jar.disabled")) {
				mod.setArtifactType("plugin");
				extractJarMetadata(mod, file);
			} else if (fileName.endsWith(".zip") || fileName.endsWith(".zip.disabled")) {
				mod.setArtifactType("asset-pack");
				extractZipMetadata(mod, file);
			}

			// Set defaults
			if (mod.getModId() == null && mod.getModSlug() == null && mod.getWebsiteSlug() != null)
				mod.setModSlug(mod.getWebsiteSlug());
			// Filename parsing is the last resort, used only when every metadata source left the
			// version or name blank.
			if (mod.getCurrentVersion() == null || mod.getCurrentVersion().isBlank()) {
				mod.setCurrentVersion(parseVersionFromFilename(file.getName()));
			}
			if (mod.getModName() == null || mod.getModName().isBlank()) {
				mod.setModName(parseModNameFromFilename(file.getName()));
			}

			// The cached snapshot is valid only when the inventory digest captured before
			// reading is still current after reading.
			if (!getCacheKey(file).equals(cacheKey)) {
				logger.debug("%s changed while it was being read; it will be read again", file.getName());
				return null;
			}
			cacheModMetadata(mod);

		} catch (Exception e) {
			logger.debug("Error analyzing mod file: %s - %s", file.getName(), e.getMessage());
		}

		return mod;
	}

	/**
	 * Extract metadata from JAR file.
	 */
	private void extractJarMetadata(InstalledMod mod, File jarFile) {
		// Reads in order: manifest.json, then curseforge.json, whose name and slug overwrite the
		// manifest's. pack.json is read only when neither of those exists. The Java manifest then
		// fills only a still-blank version or name.
		try (JarFile jar = new JarFile(jarFile)) {
			// Try manifest.json first
			var manifestEntry = jar.getJarEntry("manifest.json");
			if (manifestEntry != null)
				extractHytaleManifest(mod, jar.getInputStream(manifestEntry));

			// Try curseforge.json
			var curseforgeEntry = jar.getJarEntry("curseforge.json");
			if (curseforgeEntry != null)
				extractCurseForgeMetadata(mod, jar.getInputStream(curseforgeEntry));

			// Try pack.json
			var packEntry = jar.getJarEntry("pack.json");
			if (packEntry != null && manifestEntry == null && curseforgeEntry == null)
				extractPackJson(mod, jar.getInputStream(packEntry));

			// Java manifest
			var javaManifest = jar.getJarEntry("META-INF/MANIFEST.MF");
			var manifest = javaManifest == null ? null
					: new Manifest(new ByteArrayInputStream(readMetadata(jar.getInputStream(javaManifest))));
			if (manifest != null) {
				var attrs = manifest.getMainAttributes();
				String implVersion = attrs.getValue("Implementation-Version");
				if (implVersion != null && !implVersion.isBlank()) {
					if (mod.getCurrentVersion() == null || mod.getCurrentVersion().isBlank()) {
						mod.setCurrentVersion(implVersion);
					}
				}

				String implTitle = attrs.getValue("Implementation-Title");
				if (implTitle != null && !implTitle.isBlank()) {
					if (mod.getModName() == null || mod.getModName().isBlank()) {
						mod.setModName(implTitle);
					}
				}
			}

		} catch (IOException e) {
			logger.debug("Could not read JAR file: %s", jarFile.getName());
		}
	}

	private byte[] readMetadata(InputStream source) throws IOException {
		try (var stream = source) {
			// Reads one byte past 1 MiB, so exactly 1 MiB is accepted and anything longer is
			// rejected without reading the rest. The stream is always closed.
			byte[] bytes = stream.readNBytes(1024 * 1024 + 1);
			if (bytes.length > 1024 * 1024)
				throw new IOException("Metadata exceeds 1 MiB");
			return bytes;
		}
	}

	/**
	 * Extract metadata from Hytale manifest.json.
	 */
	private void extractHytaleManifest(InstalledMod mod, InputStream inputStream) {
		// Any parse or type error abandons the rest of the manifest, but fields already set stay
		// on the mod. For example, a Dependencies value that is a JSON object throws in
		// getAsString after the authors are stored.
		try (var reader = new InputStreamReader(new ByteArrayInputStream(readMetadata(inputStream)),
				StandardCharsets.UTF_8)) {
			JsonObject manifest = GSON.fromJson(reader, JsonObject.class);
			if (manifest == null)
				return;
			var authors = new ArrayList<String>();
			// Keeps at most 8 authors, each trimmed, non-blank and at most 160 characters long.
			// Entries that are not objects, or whose Name is not a string, are skipped.
			if (manifest.has("Authors") && manifest.get("Authors").isJsonArray())
				for (var entry : manifest.getAsJsonArray("Authors")) {
					if (authors.size() >= 8)
						break;
					if (!entry.isJsonObject())
						continue;
					var name = entry.getAsJsonObject().get("Name");
					if (name == null || !name.isJsonPrimitive() || !name.getAsJsonPrimitive().isString())
						continue;
					var value = name.getAsString().trim();
					if (!value.isBlank() && value.length() <= 160)
						authors.add(value);
				}
			mod.setAuthorNames(authors);
			// An unaccepted Website sets the slug to null rather than leaving it untouched.
			if (manifest.has("Website") && manifest.get("Website").isJsonPrimitive()
					&& manifest.get("Website").getAsJsonPrimitive().isString())
				mod.setWebsiteSlug(curseForgeWebsiteSlug(manifest.get("Website").getAsString()));

			// Standard Hytale manifest fields
			if (manifest.has("Group"))
				mod.setManifestGroup(manifest.get("Group").getAsString());
			if (manifest.has("Name"))
				mod.setManifestName(manifest.get("Name").getAsString());
			if (manifest.has("ServerVersion"))
				mod.setServerVersion(manifest.get("ServerVersion").getAsString());

			// Dependencies
			Map<String, String> dependencies = new HashMap<>(), optional = new HashMap<>();
			if (manifest.has("Dependencies") && manifest.get("Dependencies").isJsonObject())
				manifest.getAsJsonObject("Dependencies").entrySet()
						.forEach(dependency -> dependencies.put(dependency.getKey(), dependency.getValue().getAsString()));
			if (manifest.has("OptionalDependencies") && manifest.get("OptionalDependencies").isJsonObject())
				manifest.getAsJsonObject("OptionalDependencies").entrySet()
						.forEach(dependency -> optional.put(dependency.getKey(), dependency.getValue().getAsString()));
			mod.setDependencies(dependencies);
			mod.setOptionalDependencies(optional);

			// Archives are typed by whether a "Main" key exists; directories keep "directory".
			if (!mod.getFile().isDirectory())
				mod.setArtifactType(manifest.has("Main") ? "plugin" : "asset-pack");

			// Extract common fields
			if (manifest.has("Name")) {
				mod.setModName(manifest.get("Name").getAsString());
			}
			if (manifest.has("Version")) {
				mod.setCurrentVersion(manifest.get("Version").getAsString());
			}
			if (manifest.has("Group")) {
				mod.setModAuthor(manifest.get("Group").getAsString());
			}

			// Extract CurseForge metadata if available
			if (manifest.has("CurseForgeSlug")) {
				mod.setModSlug(manifest.get("CurseForgeSlug").getAsString());
			}
			if (manifest.has("CurseForgeId")) {
				mod.setModId(manifest.get("CurseForgeId").getAsString());
			}
			if (manifest.has("CurseForgeFileId")) {
				mod.setFileId(manifest.get("CurseForgeFileId").getAsString());
			}

		} catch (Exception e) {
			logger.debug("Failed to parse Hytale manifest");
		}
	}

	/** Extracts a stable slug only from the HTTPS Hytale CurseForge site. */
	private static String curseForgeWebsiteSlug(String website) {
		if (website == null || website.length() > 2048)
			return null;
		try {
			var uri = URI.create(website.trim());
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
					|| !Set.of("www.curseforge.com", "curseforge.com")
							.contains(uri.getHost().toLowerCase(Locale.ROOT))
					|| uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
					|| uri.getRawQuery() != null || uri.getRawFragment() != null)
				return null;
			var path = uri.getRawPath();
			if (path == null || !path.matches("/hytale/mods/[A-Za-z0-9][A-Za-z0-9_-]*/?"))
				return null;
			return path.substring("/hytale/mods/".length()).replaceFirst("/$", "");
		} catch (IllegalArgumentException malformed) {
			return null;
		}
	}

	/**
	 * Extract metadata from CurseForge metadata file.
	 */
	private void extractCurseForgeMetadata(InstalledMod mod, InputStream inputStream) {
		try (var reader = new InputStreamReader(new ByteArrayInputStream(readMetadata(inputStream)),
				StandardCharsets.UTF_8)) {
			JsonObject metadata = GSON.fromJson(reader, JsonObject.class);

			if (metadata.has("projectId")) {
				mod.setModId(metadata.get("projectId").getAsString());
			}
			if (metadata.has("fileId")) {
				mod.setFileId(metadata.get("fileId").getAsString());
			}
			if (metadata.has("name")) {
				mod.setModName(metadata.get("name").getAsString());
			}
			if (metadata.has("version")) {
				// version only fills a null version, while name, id, fileId and slug overwrite
				// whatever the manifest set.
				if (mod.getCurrentVersion() == null) {
					mod.setCurrentVersion(metadata.get("version").getAsString());
				}
			}
			if (metadata.has("slug")) {
				mod.setModSlug(metadata.get("slug").getAsString());
			}

		} catch (Exception e) {
			logger.debug("Failed to parse CurseForge metadata");
		}
	}

	/**
	 * Extract metadata from pack.json.
	 */
	private void extractPackJson(InstalledMod mod, InputStream inputStream) {
		try (var reader = new InputStreamReader(new ByteArrayInputStream(readMetadata(inputStream)),
				StandardCharsets.UTF_8)) {
			// Both fields overwrite. This runs only for JARs with neither manifest.json nor
			// curseforge.json.
			JsonObject pack = GSON.fromJson(reader, JsonObject.class);

			if (pack.has("name")) {
				mod.setModName(pack.get("name").getAsString());
			}
			if (pack.has("version")) {
				mod.setCurrentVersion(pack.get("version").getAsString());
			}

		} catch (Exception e) {
			logger.debug("Failed to parse pack.json");
		}
	}

	/**
	 * Extract metadata from ZIP file (e.g., asset-only mods).
	 */
	private void extractZipMetadata(InstalledMod mod, File zipFile) {
		// ZIP archives consult neither pack.json nor a Java manifest.
		try (ZipFile zip = new ZipFile(zipFile)) {
			// Try manifest.json
			var manifestEntry = zip.getEntry("manifest.json");
			if (manifestEntry != null) {
				extractHytaleManifest(mod, zip.getInputStream(manifestEntry));
			}

			// Try curseforge.json
			var curseForgeJson = zip.getEntry("curseforge.json");
			if (curseForgeJson != null) {
				extractCurseForgeMetadata(mod, zip.getInputStream(curseForgeJson));
			}

		} catch (IOException e) {
			logger.debug("Could not read ZIP file: %s", zipFile.getName());
		}
	}

	/**
	 * Parse version from JAR filename (e.g., "MyMod-1.2.3.jar" -> "1.2.3").
	 */
	private String parseVersionFromFilename(String filename) {
		// Patterns are tried in order. "MyMod_v1.2.3-beta.jar" matches the first and gives
		// "1.2.3-beta". "Mod-2.0.zip" fails the first (three parts needed) and matches the second,
		// giving "2.0". "Mod2.0.jar" matches none and gives null.
		String name = filename.replaceAll("(?i)\\.(jar|zip)(?:\\.disabled)?$", "");

		// Try different patterns
		var patterns = new Pattern[] { Pattern.compile("[_-]v?(\\d+\\.\\d+\\.\\d+(?:\\.\\d+)?(?:-\\w+)?)$"),
				Pattern.compile("[_-](\\d+\\.\\d+(?:\\.\\d+)?(?:-\\w+)?)$"),
				Pattern.compile("(\\d+\\.\\d+\\.\\d+(?:\\.\\d+)?(?:-\\w+)?)$"), };

		for (var pattern : patterns) {
			var matcher = pattern.matcher(name);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}

		return null;
	}

	/**
	 * Parse mod name from JAR filename (e.g., "my_mod-1.2.3.jar" -> "My Mod").
	 */
	private String parseModNameFromFilename(String filename) {
		// "my_mod-1.2.3.jar" loses the extension, then "-1.2.3", then becomes "my mod" and finally
		// "My Mod". For "cool-mod-7.zip", the second replace removes "-7", giving "Cool Mod".
		String name = filename.replaceAll("(?i)\\.(jar|zip)(?:\\.disabled)?$", "");

		// Remove version pattern
		name = name.replaceAll("[_-]v?\\d+\\.\\d+.*$", "");
		name = name.replaceAll("[_-]\\d+$", "");

		// Turn separators into spaces
		name = name.replace('_', ' ').replace('-', ' ');

		// Capitalize words
		String[] words = name.split("\\s+");
		StringBuilder result = new StringBuilder();
		for (String word : words) {
			if (!word.isEmpty()) {
				result.append(Character.toUpperCase(word.charAt(0)))
						.append(word.substring(1).toLowerCase())
						.append(" ");
			}
		}

		return result.toString().trim();
	}

	/**
	 * Calculates the Murmur2 (32-bit, seed=1) fingerprint of a file.
	 * Whitespace bytes (tab, newline, CR, space) are skipped before hashing.
	 *
	 * @param file the mod file to fingerprint
	 * @return unsigned 32-bit value as a {@code long}, or 0 if the file is missing, too large or unreadable
	 */
	public long calculateFingerprint(File file) {
		// Uses two passes over the file. The first counts non-whitespace bytes, because the length
		// is mixed into the hash before any data. The second hashes those bytes. Memory stays at
		// one 64 KiB buffer whatever the file size.
		if (file == null || !file.isFile())
			return 0;
		try {
			long normalizedLength = 0;
			try (var input = new BufferedInputStream(new FileInputStream(file))) {
				byte[] buffer = new byte[65536];
				int bytesRead;
				while ((bytesRead = input.read(buffer)) != -1)
					for (int index = 0; index < bytesRead; index++)
						if (!isFingerprintWhitespace(buffer[index] & 0xff))
							normalizedLength++;
			}
			// A count beyond int range cannot be mixed into the seed, so the file gets 0.
			if (normalizedLength > Integer.MAX_VALUE)
				return 0;

			// Seed 1 XOR the byte count; for example, 10 counted bytes start the hash at 1 ^ 10 =
			// 11.
			int hash = 1 ^ (int) normalizedLength;
			int word = 0, filled = 0;
			try (var input = new BufferedInputStream(new FileInputStream(file))) {
				byte[] buffer = new byte[65536];
				int bytesRead;
				while ((bytesRead = input.read(buffer)) != -1)
					for (int index = 0; index < bytesRead; index++) {
						int value = buffer[index] & 0xff;
						if (isFingerprintWhitespace(value))
							continue;
						// Bytes are packed little-endian: the first kept byte lands in the lowest
						// eight bits. Every four bytes are mixed into the hash.
						word |= value << (8 * filled++);
						if (filled == 4) {
							word *= 0x5bd1e995;
							word ^= word >>> 24;
							word *= 0x5bd1e995;
							hash *= 0x5bd1e995;
							hash ^= word;
							word = filled = 0;
						}
					}
			}
			// Handles one to three leftover bytes, already packed in place. For example, 10 kept
			// bytes give two full words and a two-byte tail.
			if (filled > 0) {
				hash ^= word;
				hash *= 0x5bd1e995;
			}
			hash ^= hash >>> 13;
			hash *= 0x5bd1e995;
			hash ^= hash >>> 15;
			// Widened as unsigned, so the result is never negative.
			return Integer.toUnsignedLong(hash);

		} catch (IOException unavailable) {
			return 0;
		}
	}

	private boolean isFingerprintWhitespace(int value) {
		// Tab, line feed, carriage return and space.
		return value == 9 || value == 10 || value == 13 || value == 32;
	}

	/**
	 * MurmurHash2 with the given seed.
	 */
	private long murmurHash2(byte[] data, int length, int seed) {
		final int M = 0x5bd1e995;
		final int R = 24;

		// Applies the same mixing as calculateFingerprint to an in-memory array, with the seed XOR
		// the length.
		int h = seed ^ length;
		int len4 = length / 4;

		for (int i = 0; i < len4; i++) {
			int i4 = i * 4;
			int k = (data[i4] & 0xff)
					| ((data[i4 + 1] & 0xff) << 8)
					| ((data[i4 + 2] & 0xff) << 16)
					| ((data[i4 + 3] & 0xff) << 24);
			k *= M;
			k ^= k >>> R;
			k *= M;
			h *= M;
			h ^= k;
		}

		// Cases fall through, so a remainder of 3 mixes the bytes at offsets +2, +1 and +0 before
		// one multiply.
		switch (length % 4) {
			case 3:
				h ^= (data[(length & ~3) + 2] & 0xff) << 16;
			case 2:
				h ^= (data[(length & ~3) + 1] & 0xff) << 8;
			case 1:
				h ^= (data[length & ~3] & 0xff);
				h *= M;
		}

		// The final avalanche steps match those in calculateFingerprint.
		h ^= h >>> 13;
		h *= M;
		h ^= h >>> 15;

		return Integer.toUnsignedLong(h);
	}

	/**
	 * Generate cache key for a mod file (path + SHA-256 content hash).
	 */
	private String getCacheKey(File file) {
		// Including the path keeps identical content at two locations in separate entries. The
		// "v2:" prefix is the only one loadMetadataCache accepts.
		return "v2:" + file.toPath().toAbsolutePath().normalize() + ":" + digest(file, "SHA-256");
	}

	/**
	 * Load metadata cache from disk.
	 */
	private void loadMetadataCache() {
		if (!metadataCache.exists())
			return;

		try (var input = new FileInputStream(metadataCache)) {
			// Uses the same one-byte-over check as readMetadata, with a 32 MiB limit.
			byte[] bytes = input.readNBytes(32 * 1024 * 1024 + 1);
			if (bytes.length > 32 * 1024 * 1024)
				throw new IOException("Inventory cache exceeds 32 MiB");
			try (Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
			JsonObject cache = GSON.fromJson(reader, JsonObject.class);
			// Keys without "v2:" and values that are not objects are dropped. A parse failure adds
			// nothing, so scanning starts from an empty map.
			if (cache != null)
				for (String key : cache.keySet())
					if (key.startsWith("v2:") && cache.get(key).isJsonObject())
						cachedMetadata.put(key, cache.getAsJsonObject(key));
			}
		} catch (Exception e) {
			logger.debug("Failed to load metadata cache");
		}
	}

	/**
	 * Save metadata cache to disk.
	 */
	private void saveMetadataCache() {
		try {
			Files.createDirectories(dataFolder.toPath());
			// Writes to a temporary file in the same folder and moves it over the cache, so a
			// reader never sees a half-written file. When atomic moves are unsupported, it falls
			// back to a plain replace.
			var temp = Files.createTempFile(dataFolder.toPath(), "metadata-", ".json");
			try {
				Files.writeString(temp, GSON.toJson(cachedMetadata), StandardCharsets.UTF_8);
				try {
					Files.move(temp, metadataCache.toPath(), StandardCopyOption.ATOMIC_MOVE,
							StandardCopyOption.REPLACE_EXISTING);
				} catch (AtomicMoveNotSupportedException unsupported) {
					Files.move(temp, metadataCache.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} finally {
				// After a successful move the temporary file is gone; after a failure this removes
				// it.
				Files.deleteIfExists(temp);
			}
		} catch (Exception failed) {
			logger.warn("The mod cache could not be saved: %s", failed.getMessage());
		}
	}

	/**
	 * Cache mod metadata for faster future scans.
	 */
	private void cacheModMetadata(InstalledMod mod) {
		// If the file changed since the mod was analyzed, the metadata describes old content, so
		// it is not stored and the scan is invalidated. A mod with no inventory digest is stored
		// under the current key.
		String cacheKey = getCacheKey(mod.getFile());
		if (mod.getInventoryDigest() != null && !mod.getInventoryDigest().equals(cacheKey)) {
			logger.debug("Skipped caching outdated details for %s", mod.getFileName());
			invalidateCache();
			return;
		}
		JsonObject metadata = new JsonObject();
		metadata.addProperty("discoveryMetadataSchema", DISCOVERY_METADATA_SCHEMA);
		metadata.add("authorNames", GSON.toJsonTree(mod.getAuthorNames()));
		metadata.addProperty("fingerprint", mod.getFingerprint());

		if (mod.getWebsiteSlug() != null)
			metadata.addProperty("websiteSlug", mod.getWebsiteSlug());

		if (mod.getModId() != null)
			metadata.addProperty("modId", mod.getModId());
		if (mod.getModSlug() != null)
			metadata.addProperty("modSlug", mod.getModSlug());
		if (mod.getModName() != null)
			metadata.addProperty("modName", mod.getModName());
		if (mod.getModAuthor() != null)
			metadata.addProperty("modAuthor", mod.getModAuthor());
		if (mod.getManifestGroup() != null)
			metadata.addProperty("manifestGroup", mod.getManifestGroup());
		if (mod.getManifestName() != null)
			metadata.addProperty("manifestName", mod.getManifestName());
		if (mod.getServerVersion() != null)
			metadata.addProperty("serverVersion", mod.getServerVersion());
		metadata.addProperty("artifactType", mod.getArtifactType());
		metadata.add("dependencies", GSON.toJsonTree(mod.getDependencies()));
		metadata.add("optionalDependencies", GSON.toJsonTree(mod.getOptionalDependencies()));
		if (mod.getCurrentVersion() != null)
			metadata.addProperty("currentVersion", mod.getCurrentVersion());
		if (mod.getFileId() != null)
			metadata.addProperty("fileId", mod.getFileId());
		if (mod.getChecksum() != null)
			metadata.addProperty("checksum", mod.getChecksum());
		metadata.add("artifactHashes", GSON.toJsonTree(mod.getArtifactHashes()));
		if (mod.getSnapshotHash() != null)
			metadata.addProperty("snapshotHash", mod.getSnapshotHash());

		// The trailing colon limits removal to this exact path. Entries for /a/mod.jar are
		// cleared, but /a/mod.jar.disabled is left alone, so at most one entry per path remains.
		var prefix = "v2:" + mod.getFile().toPath().toAbsolutePath().normalize() + ":";
		cachedMetadata.keySet().removeIf(key -> key.startsWith(prefix) && !key.equals(cacheKey));
		cachedMetadata.put(cacheKey, metadata);
		// Every stored entry rewrites the whole cache file.
		saveMetadataCache();
	}

	/**
	 * Apply cached metadata to InstalledMod.
	 */
	private void applyMetadataFromCache(InstalledMod mod, JsonObject cached) {
		// Mirrors cacheModMetadata. The snapshot hash and inventory digest are not read back
		// because analyzeModFile sets them from the key before the lookup.
		var authors = new ArrayList<String>();
		if (cached.has("authorNames"))
			for (var author : cached.getAsJsonArray("authorNames"))
				authors.add(author.getAsString());
		mod.setAuthorNames(authors);
		if (cached.has("fingerprint"))
			mod.setFingerprint(cached.get("fingerprint").getAsLong());

		if (cached.has("websiteSlug"))
			mod.setWebsiteSlug(cached.get("websiteSlug").getAsString());

		if (cached.has("modId"))
			mod.setModId(cached.get("modId").getAsString());
		if (cached.has("modSlug"))
			mod.setModSlug(cached.get("modSlug").getAsString());
		if (cached.has("modName"))
			mod.setModName(cached.get("modName").getAsString());
		if (cached.has("modAuthor"))
			mod.setModAuthor(cached.get("modAuthor").getAsString());
		if (cached.has("manifestGroup"))
			mod.setManifestGroup(cached.get("manifestGroup").getAsString());
		if (cached.has("manifestName"))
			mod.setManifestName(cached.get("manifestName").getAsString());
		if (cached.has("serverVersion"))
			mod.setServerVersion(cached.get("serverVersion").getAsString());
		if (cached.has("artifactType"))
			mod.setArtifactType(cached.get("artifactType").getAsString());
		Map<String, String> dependencies = new HashMap<>(), optional = new HashMap<>();
		if (cached.has("dependencies"))
			cached.getAsJsonObject("dependencies").entrySet().forEach(entry -> dependencies.put(entry.getKey(), entry.getValue().getAsString()));
		if (cached.has("optionalDependencies"))
			cached.getAsJsonObject("optionalDependencies").entrySet().forEach(entry -> optional.put(entry.getKey(), entry.getValue().getAsString()));
		mod.setDependencies(dependencies);
		mod.setOptionalDependencies(optional);
		if (cached.has("currentVersion"))
			mod.setCurrentVersion(cached.get("currentVersion").getAsString());
		if (cached.has("fileId"))
			mod.setFileId(cached.get("fileId").getAsString());
		if (cached.has("checksum"))
			mod.setChecksum(cached.get("checksum").getAsString());
		if (cached.has("artifactHashes")) {
			Map<String, String> hashes = new HashMap<>();
			cached.getAsJsonObject("artifactHashes").entrySet()
					.forEach(entry -> hashes.put(entry.getKey(), entry.getValue().getAsString()));
			mod.setArtifactHashes(hashes);
		}

	}

	/**
	 * Updates mod metadata after an update and caches the changes.
	 *
	 * @param mod          installed mod to update
	 * @param newFileId    new file identifier
	 * @param newVersion   new mod version
	 */
	public synchronized void updateModMetadata(InstalledMod mod, String newFileId, String newVersion) {
		// Changes the caller's object in place. The cache is skipped and the scan invalidated if
		// the file content differs from the mod's recorded digest.
		mod.setFileId(newFileId);
		mod.setCurrentVersion(newVersion);

		// Update cache
		cacheModMetadata(mod);
	}

	/**
	 * Persists a mod's discovered and corrected metadata to the scanner cache.
	 *
	 * @param mod the installed mod whose metadata has changed
	 */
	public synchronized void persistModMetadata(InstalledMod mod) {
		// A null mod or a mod without a file is ignored without logging.
		if (mod == null || mod.getFile() == null)
			return;
		cacheModMetadata(mod);
		logger.debug("Persisted metadata for mod: %s (id=%s, slug=%s)",
				mod.getModName(), mod.getModId(), mod.getModSlug());
	}

	/**
	 * Clears the metadata cache and forces a fresh scan.
	 */
	public synchronized void clearCache() {
		// Empties both the in-memory map and the file, so every mod is read from its file on the
		// next scan.
		cachedMetadata.clear();
		invalidateCache();
		if (metadataCache.exists()) {
			metadataCache.delete();
		}
	}

	/**
	 * Gets the mods folder.
	 */
	public File getModsFolder() {
		return modsFolder;
	}

	/**
	 * Gets the data folder.
	 */
	public File getDataFolder() {
		return dataFolder;
	}

	/**
	 * Deprecated direct transition stub. Prepared restart-safe state changes replace direct renames.
	 */
	@Deprecated
	public File disableMod(InstalledMod mod) {
		// Leaves the file untouched and returns null.
		return rejectDirectTransition();
	}

	/**
	 * Deprecated direct transition stub. Prepared restart-safe state changes replace direct renames.
	 */
	@Deprecated
	public File enableMod(InstalledMod mod) {
		return rejectDirectTransition();
	}

	/**
	 * Deprecated direct transition stub. Prepared restart-safe state changes replace direct renames.
	 */
	@Deprecated
	public File toggleModEnabled(InstalledMod mod) {
		return rejectDirectTransition();
	}

	/**
	 * Shared by the three deprecated entry points; every caller receives null.
	 */
	private File rejectDirectTransition() {
		logger.debug("Direct enable/disable request ignored; changes are prepared for the next restart");
		return null;
	}
}
