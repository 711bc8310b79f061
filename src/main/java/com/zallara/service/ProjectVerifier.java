package com.zallara.service;

import com.zallara.api.ApiClient;
import com.zallara.api.ApiException;
import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.cache.CacheService;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifies that a remote project is the same project as an installed mod.
 *
 * <p>Identity decisions are delegated to {@link ProjectDiscovery}. To select a
 * compatible file from a project's files, use
 * {@link #findMatchingFile(InstalledMod, ModInfo, List)}.
 */
public class ProjectVerifier {

    /**
     * Result of project verification.
     *
     * @param verified true if the project identity is verified
     * @param hasNameMatch true if there's a name/base name match
     * @param matchedFileName The filename that matched (if verified)
     * @param reason Explanation of the verification result
     * @param confidence Confidence level (0-100)
     */
    public record VerificationResult(
            boolean verified,
            boolean hasNameMatch,
            String matchedFileName,
            String reason,
            int confidence
    ) {
        /**
         * Creates a verified result.
         */
        public static VerificationResult verified(String matchedFileName, String reason, int confidence) {
            return new VerificationResult(true, true, matchedFileName, reason, confidence);
        }

        /**
         * Creates a non-verified result with optional name match.
         */
        public static VerificationResult notVerified(boolean hasNameMatch, String reason) {
            return new VerificationResult(false, hasNameMatch, null, reason, 0);
        }

        /**
         * Creates a failed result.
         */
        public static VerificationResult failed(String reason) {
            return new VerificationResult(false, false, null, reason, 0);
        }
    }

    private final ApiClient apiClient;
    private final CacheService cacheService;
    private final UpdateLogger logger;

    // Pattern to extract version from filenames
    private static final Pattern VERSION_PATTERN = Pattern.compile(
        "[-_]?(\\d+\\.\\d+(?:\\.\\d+)?(?:-[A-Za-z0-9]+)?(?:\\.\\d+)?)(?:\\.jar|\\.zip)?$",
        Pattern.CASE_INSENSITIVE
    );

    // Pattern to extract base name (without version)
    private static final Pattern BASE_NAME_PATTERN = Pattern.compile(
        "^([A-Za-z][A-Za-z0-9-_]*?)[-_]?(?:\\d|v\\d)",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Creates a new ProjectVerifier.
     *
     * @param apiClient API client
     * @param cacheService Cache service for storing verifications
     * @param logger Logger
     */
    public ProjectVerifier(ApiClient apiClient, CacheService cacheService, UpdateLogger logger) {
        this.apiClient = apiClient;
        this.cacheService = cacheService;
        this.logger = logger;
    }

    /**
     * Performs the verification decision.
     *
     * <p>If the quick check fails and the mod has no explicit identity, the
     * project's full file history is fetched and the decision is repeated.
     * Verified results are cached.
     *
     * @param mod The installed mod
     * @param modInfo The project info
     * @return Verification result
     */
    public VerificationResult verify(InstalledMod mod, ModInfo modInfo) {
        // The quick check never fetches files or writes the cache, so a verified quick result is
        // cached here.
        VerificationResult quick = verifyQuick(mod, modInfo);
        if (quick.verified()) {
            cacheVerification(mod, modInfo);
            return quick;
        }
        // Without an explicit identity, retry the decision against the full
        // file history of the project.
        if (mod == null || modInfo == null
                || explicitIdentity(mod) != null && !explicitIdentity(mod).isBlank()
                || apiClient == null
                || modInfo.id() <= 0
                || modInfo.slug() == null
                || !modInfo.slug().matches("[A-Za-z0-9][A-Za-z0-9_-]*")) {
            // && binds tighter than ||, so a non-blank explicit identity is one clause on its own.
            // The retry also needs a client, a positive id, and a slug that is one letter or digit
            // followed by letters, digits, '_' or '-'.
            return quick;
        }
        try {
            List<FileInfo> history = apiClient.getFiles(modInfo.slug());
            // A null or empty history gives nothing new to decide on, so the quick result stands.
            if (history == null || history.isEmpty()) return quick;
            // This is a copy of the project with its recent files replaced by the full history.
            // All other fields are carried over unchanged.
            ModInfo enriched = new ModInfo(modInfo.id(), modInfo.name(), modInfo.slug(),
                    modInfo.summary(), modInfo.downloadCount(), modInfo.isFeatured(),
                    modInfo.logoThumbnailUrl(), modInfo.primaryAuthor(), modInfo.categories(),
                    modInfo.mainFile(), history);
            // The original and the enriched copy are both candidates, so the decision may pick
            // either. Both share the same id.
            ProjectDiscovery.Decision decision = ProjectDiscovery.select(
                    mod, List.of(modInfo, enriched), explicitIdentity(mod));
            VerificationResult result = asVerification(mod, decision);
            if (result.verified()) cacheVerification(mod, decision.project());
            return result;
        } catch (ApiException unavailable) {
            if (logger != null) logger.debug("[Verifier] Full history unavailable: %s", unavailable.getMessage());
            return quick;
        }
    }

    /**
     * The slug mapping is written only for a non-blank slug. The artifact mapping is always
     * written when a cache is present. project must be non-null.
     */
    private void cacheVerification(InstalledMod mod, ModInfo project) {
        if (cacheService == null) return;
        if (project.slug() != null && !project.slug().isBlank())
            cacheService.cacheSlugToProjectId(project.slug(), project.id(), project.name());
        cacheService.cacheArtifactToProjectId(mod, project.id(), project.slug());
    }

    /**
     * Extracts version information from a filename.
     *
     * @param fileName The filename
     * @return Extracted version or null
     */
    public static String extractVersion(String fileName) {
        if (fileName == null) return null;

        // Remove extension
        String name = fileName;
        // Strips a trailing ".jar" or ".zip" in any letter case, e.g. "Foo-1.2.3.JAR" becomes
        // "Foo-1.2.3", which yields "1.2.3".
        if (name.toLowerCase(Locale.ROOT).endsWith(".jar") || name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }

        Matcher matcher = VERSION_PATTERN.matcher(name);
        if (matcher.find()) {
            return matcher.group(1);
        }

        // Fallback: look for any version-like pattern
        Matcher fallback = Pattern.compile("(\\d+\\.\\d+(?:\\.\\d+)?)").matcher(name);
        // Reached only when no version sits at the end of the name. This takes the first
        // major.minor found anywhere.
        if (fallback.find()) {
            return fallback.group(1);
        }

        return null;
    }

    /**
     * Extracts the base name (without version) from a filename.
     *
     * @param fileName The filename
     * @return Base name or the original filename (without extension) if no version found
     */
    public static String extractBaseName(String fileName) {
        if (fileName == null) return null;

        // Remove extension
        String name = fileName;
        if (name.toLowerCase(Locale.ROOT).endsWith(".jar") || name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }

        // The lazy group stops at the first digit, or 'v' plus digit, so "Mod2Tools-1.0" yields
        // "Mod" and "Foo_v3" yields "Foo".
        Matcher matcher = BASE_NAME_PATTERN.matcher(name);
        if (matcher.find()) {
            return matcher.group(1);
        }

        // Fallback: try to find where version starts
        String version = extractVersion(fileName);
        if (version != null) {
            int versionIdx = name.indexOf(version);
            // A version at index 0 leaves no prefix, so the name is returned whole. indexOf finds
            // its first occurrence.
            if (versionIdx > 0) {
                String base = name.substring(0, versionIdx);
                // Clean up trailing separators
                while (base.endsWith("-") || base.endsWith("_")) {
                    base = base.substring(0, base.length() - 1);
                }
                return base;
            }
        }

        // With no version found, this is the name with only the extension removed.
        return name;
    }

    /**
     * Normalizes a name for comparison (lowercase, no spaces/dashes/underscores).
     *
     * @param name The name to normalize
     * @return Normalized name
     */
    public static String normalize(String name) {
        // null becomes "", which areNamesRelated treats as unrelated. Example: "My_Mod Name"
        // becomes "mymodname".
        if (name == null) return "";
        return name.toLowerCase(Locale.ROOT)
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "")
                .trim();
    }

    /**
     * Checks if two names are related (similar after normalization).
     *
     * @param name1 First name
     * @param name2 Second name
     * @return true if names are related
     */
    public static boolean areNamesRelated(String name1, String name2) {
        if (name1 == null || name2 == null) return false;

        String norm1 = normalize(name1);
        String norm2 = normalize(name2);

        if (norm1.isEmpty() || norm2.isEmpty()) return false;

        // Exact match
        if (norm1.equals(norm2)) return true;

        // One contains the other
        int minLength = 4;
        // Containment counts only when the contained name has at least 4 characters, so "jei"
        // inside "jeitweaker" relies on the similarity check.
        if (norm1.length() >= minLength && norm2.contains(norm1)) return true;
        if (norm2.length() >= minLength && norm1.contains(norm2)) return true;

        // Check longest common substring (simple heuristic)
        int commonLength = longestCommonSubstring(norm1, norm2);
        // Never zero, because empty names returned earlier.
        int maxLength = Math.max(norm1.length(), norm2.length());
        double similarity = (double) commonLength / maxLength;

        // Example: "waystones" vs "waystonez" shares "waystone", 8/9 ≈ 0.89, so they are related.
        return similarity >= 0.7; // 70% similarity threshold
    }

    /**
     * O(m·n) time and memory. dp[i][j] is the length of the common run ending at s1[i-1] and
     * s2[j-1]. Mismatched cells stay 0.
     */
    private static int longestCommonSubstring(String s1, String s2) {
        int m = s1.length(), n = s2.length();
        int maxLength = 0;

        int[][] dp = new int[m + 1][n + 1];

        for (int i = 1; i <= m; i++) {
            for (int j = 1; j <= n; j++) {
                if (s1.charAt(i - 1) == s2.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1] + 1;
                    maxLength = Math.max(maxLength, dp[i][j]);
                }
            }
        }

        return maxLength;
    }

    /**
     * Performs a quick identity comparison without fetching history or caching.
     *
     * @param mod The installed mod
     * @param modInfo The project info
     * @return Verification result
     */
    public VerificationResult verifyQuick(InstalledMod mod, ModInfo modInfo) {
        if (mod == null || modInfo == null) return VerificationResult.failed("Invalid input");
        return asVerification(mod, ProjectDiscovery.select(
                mod, List.of(modInfo), explicitIdentity(mod)));
    }


    /** Returns the mod id for CurseForge data, otherwise the mod slug. */
    private static String explicitIdentity(InstalledMod mod) {
        // May return null or blank. verify treats both as no explicit identity.
        return mod.hasCurseForgeData() ? mod.getModId() : mod.getModSlug();
    }

    /** Adapts discovery evidence to a verification result. */
    private static VerificationResult asVerification(InstalledMod mod,
                                                     ProjectDiscovery.Decision decision) {
        ProjectDiscovery.ScoredCandidate ranked = decision.ranking().isEmpty() ? null
                : decision.ranking().getFirst();
        // A strong artifact match forces 100. Otherwise the top score is capped at 100.
        int confidence = ranked == null ? 0
                : ranked.strongArtifact() ? 100 : Math.min(100, ranked.score());
        // Any evidence text containing "name" or "title" counts as a name match.
        boolean nameMatch = ranked != null && ranked.evidence().stream()
                .anyMatch(evidence -> evidence.contains("name") || evidence.contains("title"));
        if (decision.project() == null) {
            // Unlike notVerified, this keeps the computed confidence and name match.
            return new VerificationResult(false, nameMatch, null, decision.reason(), confidence);
        }
        List<FileInfo> files = new ArrayList<>();
        if (decision.project().mainFile() != null) files.add(decision.project().mainFile());
        files.addAll(decision.project().recentFiles());
        // The main file is offered before recent files. With no local file identified, the result
        // is still verified, with a null file name.
        String exact = GameCompatibilityPolicy.identifyLocal(mod, files)
                .map(FileInfo::fileName)
                .orElse(null);
        return new VerificationResult(true, nameMatch, exact, decision.reason(), confidence);
    }

    /**
     * Selects a compatible file from the project's main and recent files.
     *
     * @param mod The installed mod
     * @param modInfo The project info
     * @param allowedReleaseTypes Release types the user wants to consider
     * @return Matching file or empty
     */
    public Optional<FileInfo> findMatchingFile(InstalledMod mod,
                                               ModInfo modInfo,
                                               List<String> allowedReleaseTypes) {
        if (modInfo == null) return Optional.empty();

        List<FileInfo> files = new ArrayList<>();
        // The main file goes first, then recent files. A null recent list is skipped.
        if (modInfo.mainFile() != null) files.add(modInfo.mainFile());
        if (modInfo.recentFiles() != null) files.addAll(modInfo.recentFiles());

        return GameCompatibilityPolicy.select(files, new GameCompatibilityPolicy.SelectionContext(
                GameCompatibilityPolicy.currentServerVersion(),
                GameCompatibilityPolicy.currentPatchline(),
                allowedReleaseTypes == null ? Set.of() : new HashSet<>(allowedReleaseTypes),
                "automatic", null, false));
    }
}
