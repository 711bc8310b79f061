/*
 * Matches an installed mod to one provider project among search candidates, and builds the search
 * strings and slug guesses used to fetch those candidates. select merges duplicate candidates by
 * id, scores each one on artifact, name, file and author evidence, ranks them, and picks a project
 * only when an explicit identity, a unique exact artifact or a clear score lead settles it.
 * Otherwise it returns the ranking as suggestions, with a reason and an ambiguity flag. queries
 * and slugVariants derive capped, ordered string lists from the installed mod's names, filename
 * and authors. Every method is static and no state is shared between calls.
 */
package com.zallara.service;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.model.InstalledMod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ProjectDiscovery {
    private ProjectDiscovery() {
    }

    /**
     * eligible marks a candidate that select may choose: one with a strong artifact, a score of at
     * least 80 from two or more evidence families, or a match for the explicit identity.
     */
    public record ScoredCandidate(ModInfo project, int score, List<String> evidence, boolean strongArtifact, boolean eligible) {
        public ScoredCandidate {
            evidence = List.copyOf(evidence);
        }
    }

    /**
     * project is null whenever no choice was made; ambiguous is true only when several candidates
     * fit equally well, not when evidence is merely weak.
     */
    public record Decision(ModInfo project, List<ScoredCandidate> ranking, String reason, boolean ambiguous) {
        public Decision {
            ranking = List.copyOf(ranking);
        }
    }

    /**
     * A non-blank explicit identity decides the result outright; without one, a unique strong
     * artifact wins, then a clear score lead.
     */
    public static Decision select(InstalledMod installed, Collection<ModInfo> candidates, String explicitIdentity) {
        if (installed == null) {
            return new Decision(null, List.of(), "Installed mod metadata unavailable", false);
        }
        // A blank or all-whitespace identity is treated as if none were given.
        String identity = explicitIdentity == null ? null : explicitIdentity.trim();
        // A malformed identity returns before any merging, so the ranking is empty.
        if (identity != null && !identity.isEmpty() && !validIdentity(identity)) {
            return new Decision(null, List.of(), "Invalid explicit project ID or slug", false);
        }
        List<ModInfo> projects = merge(candidates, identity);
        List<ScoredCandidate> ranking = new ArrayList<>();
        for (ModInfo project : projects) {
            ScoredCandidate scored = score(installed, project);
            if (identity != null && !identity.isEmpty()) {
                // The numeric id must match exactly, while the slug is compared ignoring case.
                boolean matches = identity.equals(String.valueOf(project.id())) || identity.equalsIgnoreCase(project.slug());
                List<String> evidence = new ArrayList<>(scored.evidence());
                evidence.add(matches ? "Explicit project identity" : "Conflicts with explicit project identity");
                // A match is forced to 1000 so it sorts first, and every non-match becomes
                // ineligible even when it has a strong artifact.
                scored = new ScoredCandidate(project, matches ? 1000 : scored.score(), evidence, scored.strongArtifact(), matches);
            }
            ranking.add(scored);
        }
        // Highest score first, with ties broken by the lower project id so the order is
        // deterministic.
        ranking.sort(Comparator.comparingInt(ScoredCandidate::score).reversed().thenComparingInt(c -> c.project().id()));
        if (identity != null && !identity.isEmpty()) {
            List<ScoredCandidate> matching = ranking.stream().filter(ScoredCandidate::eligible).toList();
            if (matching.size() == 1) {
                return new Decision(matching.getFirst().project(), ranking, "Explicit project identity", false);
            }
            // Two or more matches can occur when different ids carry slugs that differ only in
            // case.
            return new Decision(null, ranking, matching.isEmpty() ? "Explicit project was not returned; other projects remain suggestions" : "Explicit slug resolves to multiple projects", matching.size() > 1);
        } else if (ranking.isEmpty()) {
            return new Decision(null, ranking, "No project candidates returned", false);
        } else {
            // An exact artifact match outranks any score, so the ranking order is ignored here.
            List<ScoredCandidate> strong = ranking.stream().filter(ScoredCandidate::strongArtifact).toList();
            if (strong.size() > 1) {
                return new Decision(null, ranking, "Installed artifact matches multiple projects", true);
            }
            if (strong.size() == 1) {
                return new Decision(strong.getFirst().project(), ranking, "Unique exact installed artifact identifies project", false);
            }
            ScoredCandidate best = ranking.getFirst();
            // If the top candidate is ineligible, every lower one is too unless it holds a strong
            // artifact, and that case returned above.
            if (!best.eligible()) {
                return new Decision(null, ranking, "Insufficient corroborating evidence; ranked projects remain suggestions", false);
            }
            // A lead under 20 points counts as a tie: scores of 95 and 80 differ by 15 and give an
            // ambiguous result, even when the runner-up is itself ineligible.
            if (ranking.size() > 1 && best.score() - ranking.get(1).score() < 20) {
                return new Decision(null, ranking, "Project candidates have overlapping evidence; ranked projects remain suggestions", true);
            }
            return new Decision(best.project(), ranking, "Corroborated project identity (score " + best.score() + ")", false);
        }
    }

    /**
     * Adds points from up to three evidence families (name, file, author), taking the best match
     * within each family instead of summing matches.
     */
    private static ScoredCandidate score(InstalledMod installed, ModInfo project) {
        List<String> evidence = new ArrayList<>();
        List<FileInfo> files = files(project);
        // A strong artifact adds 100 points but is not counted as a family.
        boolean strong = GameCompatibilityPolicy.identifyLocal(installed, files).isPresent();
        int score = strong ? 100 : 0;
        int families = 0;
        if (strong) {
            evidence.add("Unique exact installed artifact in project history (+100)");
        }
        Set<String> names = names(installed);
        int nameScore = 0;
        boolean distinctiveName = false;
        // Several installed names can match, but the name family only keeps the highest of 50
        // (same family) and 20 (shared word).
        for (String name : names) {
            if (sameFamily(name, project.name()) || sameFamily(name, project.slug())) {
                nameScore = Math.max(nameScore, 50);
                String token = compact(stripHytale(name));
                // Only a same-family name of five or more compact characters that is not on this
                // generic list can lift the later score cap.
                if (token.length() >= 5 && !Set.of("mods", "plugin", "plugins", "tests", "default", "example", "examplemod", "generic", "genericmod", "sample", "samplemod", "unknown", "unknownmod", "mymod", "myplugin", "testmod").contains(token)) {
                    distinctiveName = true;
                }
            } else if (relatedTokens(name, project.name()) || relatedTokens(name, project.slug())) {
                nameScore = Math.max(nameScore, 20);
            }
        }
        if (nameScore > 0) {
            score += nameScore;
            families++;
            evidence.add((nameScore == 50 ? "Project title/slug matches installed name family" : "Partial project name overlap") + " (+" + nameScore + ")");
        }
        // Disabled suffixes and copy markers such as " (1)" are removed first so local files
        // compare with provider filenames.
        String localFile = cleanFilename(installed.getDisplayFileName());
        String localBase = basename(localFile);
        int fileScore = 0;
        boolean fingerprintMatch = false;
        for (FileInfo file : files) {
            // A fingerprint counts only when both fingerprints and both sizes are positive and
            // equal, and no hash present on both sides disagrees.
            if (installed.getFingerprint() > 0 && file.hashes() != null && file.hashes().fingerprint() > 0 && installed.getFingerprint() == file.hashes().fingerprint() && installed.getFileSize() > 0 && installed.getFileSize() == file.fileLength() && !conflictingHash(installed, file)) {
                fingerprintMatch = true;
            }
            if (file.fileName() != null) {
                // An exact cleaned filename gives 45 and a matching base name family gives 35,
                // each maxed across all files in the project history.
                if (!localFile.isBlank() && localFile.equalsIgnoreCase(cleanFilename(file.fileName()))) {
                    fileScore = Math.max(fileScore, 45);
                } else if (sameFamily(localBase, basename(file.fileName()))) {
                    fileScore = Math.max(fileScore, 35);
                }
            }
        }
        // A fingerprint match raises the file score to 65, above any filename match.
        if (fingerprintMatch) {
            fileScore = Math.max(fileScore, 65);
        }
        if (fileScore > 0) {
            score += fileScore;
            families++;
            evidence.add((fileScore == 65 ? "Corroborating CurseForge fingerprint" : fileScore == 45 ? "Historical filename match" : "Historical artifact name family match") + " (+" + fileScore + ")");
        }
        String author = compact(installed.getModAuthor());
        String owner = compact(project.primaryAuthor());
        boolean authorMatch = false;
        int authorScore = 0;
        // Declared author names are checked together with the mod author, and the best alias or
        // exact match is kept.
        List<String> authorNames = new ArrayList<>(installed.getAuthorNames());
        authorNames.add(installed.getModAuthor());
        for (String name : authorNames) {
            String localAuthor = compact(name);
            if (!localAuthor.isBlank() && !owner.isBlank()) {
                if (localAuthor.equals(owner)) {
                    authorScore = Math.max(authorScore, 30);
                } else if (authorAlias(localAuthor).equals(authorAlias(owner))) {
                    authorScore = Math.max(authorScore, 20);
                }
            }
        }
        if (authorScore > 0) {
            score += authorScore;
            families++;
            authorMatch = true;
            evidence.add(authorScore == 30 ? "Exact author/namespace match (+30)" : "Controlled author/namespace alias (+20)");
        } else if (!author.isBlank() && !owner.isBlank()) {
            score -= 5;
            evidence.add("Namespace differs from provider owner (-5; namespace is not authoritative)");
        }
        // Example: name family 50 plus filename 45 gives 95, but a generic name such as "tests"
        // with no author or artifact match is capped to 79, just under the 80 needed for
        // eligibility.
        if (!strong && !authorMatch && !distinctiveName && score >= 80) {
            score = 79;
            evidence.add("Short or generic name requires author or exact artifact corroboration (score capped at 79)");
        }
        // Eligibility is judged on the score before clamping at zero; the stored score never goes
        // negative.
        return new ScoredCandidate(project, Math.max(score, 0), evidence, strong, strong || (score >= 80 && families >= 2));
    }

    /**
     * Returns up to 16 distinct search strings, ordered from most to least specific: author plus
     * name, name, base filename, spaced words, then name variants and declared authors.
     */
    public static List<String> queries(InstalledMod installed) {
        if (installed == null) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // The name falls back from mod name to manifest name to base filename, and is "" when all
        // are blank.
        String name = first(installed.getModName(), installed.getManifestName(), basename(installed.getDisplayFileName()));
        String author = first(installed.getModAuthor(), installed.getManifestGroup());
        if (!author.isBlank() && !name.isBlank()) {
            add(result, author + " " + name);
        }
        add(result, name);
        String base = basename(installed.getDisplayFileName());
        add(result, base);
        add(result, words(name));
        add(result, words(base));
        for (String value : names(installed)) {
            add(result, stripHytale(value));
            add(result, singular(value));
            if (value.contains("]")) {
                // For bracket-prefixed names, also searches the text after the first ']'.
                add(result, value.substring(value.indexOf(93) + 1));
            }
        }
        for (String declaredAuthor : installed.getAuthorNames()) {
            add(result, declaredAuthor + " " + name);
            add(result, declaredAuthor);
        }
        // Insertion order is kept, so the cap drops the least specific entries.
        return result.stream().limit(16L).toList();
    }

    /**
     * Returns up to 16 lowercase slug guesses, beginning with the mod's own slug and then
     * hyphenated and compacted forms of each name.
     */
    public static List<String> slugVariants(InstalledMod installed) {
        if (installed == null) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        addSlug(result, installed.getModSlug());
        List<String> bases = new ArrayList<>(names(installed));
        for (String value : bases) {
            addSlug(result, slug(value));
            addSlug(result, compact(value));
            addSlug(result, slug(singular(value)));
            addSlug(result, compact(singular(value)));
            addSlug(result, slug(stripHytale(value)));
            addSlug(result, compact(stripHytale(value)));
        }
        // The hytale-affixed and bracket-stripped forms come in a second pass, so they are the
        // first to be cut by the cap of 16.
        for (String value : bases) {
            String base = slug(value);
            if (!base.isBlank()) {
                addSlug(result, base + "-hytale");
                addSlug(result, "hytale-" + base);
            }
            if (value.contains("]")) {
                addSlug(result, slug(value.substring(value.indexOf(93) + 1)));
            }
        }
        return result.stream().limit(16L).toList();
    }

    /**
     * Mod name, manifest name and base filename, trimmed, with exact duplicates removed and order
     * kept.
     */
    private static Set<String> names(InstalledMod installed) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        add(result, installed.getModName());
        add(result, installed.getManifestName());
        add(result, basename(installed.getDisplayFileName()));
        return result;
    }

    /**
     * Returns the first non-blank value trimmed, or "" when none is found.
     */
    private static String first(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return "";
    }

    private static void add(Set<String> target, String value) {
        if (value != null && !value.isBlank()) {
            target.add(value.trim());
        }
    }

    /**
     * All-digit values are rejected so a guessed slug can never be mistaken for a numeric project
     * id.
     */
    private static void addSlug(Set<String> target, String value) {
        if (value != null && validIdentity(value) && !value.matches("[0-9]+")) {
            target.add(value.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Starts with a letter or digit, then only letters, digits, '_' and '-'; empty strings fail.
     */
    private static boolean validIdentity(String value) {
        return value.matches("[A-Za-z0-9][A-Za-z0-9_-]*");
    }

    /**
     * Example: "Foo (1).jar.disabled" becomes "Foo.jar"; null becomes "".
     */
    private static String cleanFilename(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceFirst("(?i)\\.disabled$", "").replaceFirst("(?i)\\s*\\(\\d+\\)(?=\\.(?:jar|zip)$)", "").trim();
    }

    /**
     * Example: "MyMod-v1.2.3_bundle.jar" loses ".jar", then everything from "-v1.2", giving
     * "MyMod"; "Tools_bundle.zip" gives "Tools".
     */
    static String basename(String value) {
        String result = cleanFilename(value).replaceFirst("(?i)\\.(?:jar|zip)(?:\\d+)?$", "");
        result = result.replaceFirst("(?i)[-_ ]v?\\d+\\.\\d+.*$", "");
        return result.replaceFirst("(?i)[-_ ]bundle$", "").trim();
    }

    /**
     * Splits camel case and acronyms into words, then turns every run of non-letters and
     * non-digits into one space: "MyHTTPMod" becomes "My HTTP Mod".
     */
    private static String words(String value) {
        return value == null ? "" : value.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ").replaceAll("[^\\p{L}\\p{N}]+", " ").trim().replaceAll("\\s+", " ");
    }

    /**
     * Example: "MyCoolMod" becomes "my-cool-mod".
     */
    private static String slug(String value) {
        return words(value).toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    /**
     * Lowercases and drops every character that is not a letter or digit: "My_Cool-Mod" becomes
     * "mycoolmod".
     */
    private static String compact(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Removes one leading "hytale" with its separators and one trailing separator plus "hytale",
     * ignoring case.
     */
    private static String stripHytale(String value) {
        return value == null ? "" : value.replaceFirst("(?i)^hytale[-_ ]*", "").replaceFirst("(?i)[-_ ]hytale$", "");
    }

    /**
     * Drops one trailing 's' only from values of six or more characters not ending in "ss":
     * "Plugins" becomes "Plugin", while "Tools" and "Compass" are unchanged.
     */
    private static String singular(String value) {
        if (value == null) {
            return "";
        }
        return value.length() < 6 || !value.toLowerCase(Locale.ROOT).endsWith("s") || value.toLowerCase(Locale.ROOT).endsWith("ss") ? value : value.substring(0, value.length() - 1);
    }

    /**
     * Compares compacted names without the hytale affix; a plural form counts only when both sides
     * have at least six characters, so "toolkits" matches "toolkit".
     */
    private static boolean sameFamily(String left, String right) {
        String a = compact(stripHytale(left));
        String b = compact(stripHytale(right));
        return !a.isBlank() && !b.isBlank() && (a.equals(b) || (a.length() >= 6 && b.length() >= 6 && singular(a).equals(singular(b))));
    }

    /**
     * True when the two values share a lowercase word of four or more letters other than "hytale".
     */
    private static boolean relatedTokens(String left, String right) {
        Set<String> tokens = new HashSet<>(Arrays.asList(words(left).toLowerCase(Locale.ROOT).split(" ")));
        return Arrays.stream(words(right).toLowerCase(Locale.ROOT).split(" ")).anyMatch(t -> {
            return t.length() >= 4 && !t.equals("hytale") && tokens.contains(t);
        });
    }

    /**
     * Expects a compacted value; a listed prefix is removed only when at least five characters
     * remain, so "itzbuilder" becomes "builder" while "thebob" stays whole.
     */
    private static String authorAlias(String value) {
        String stripped = value.replaceFirst("^(?:itz|dot|the|real)", "");
        return stripped.length() >= 5 ? stripped : value;
    }

    /**
     * The legacy checksum counts as an MD5 only when no MD5 entry exists already; a conflict needs
     * the same algorithm key on both sides with values differing regardless of case.
     */
    private static boolean conflictingHash(InstalledMod installed, FileInfo file) {
        Map<String, String> local = new HashMap<>(installed.getArtifactHashes());
        if (installed.getChecksum() != null) {
            local.putIfAbsent("MD5", installed.getChecksum());
        }
        return file.hashes().asMap().entrySet().stream().anyMatch(e -> {
            return local.containsKey(e.getKey()) && !local.get(e.getKey()).equalsIgnoreCase(e.getValue());
        });
    }

    /**
     * Main file first, then recent files, one entry per positive id, keeping the more complete
     * copy when an id repeats.
     */
    private static List<FileInfo> files(ModInfo project) {
        Map<Integer, FileInfo> files = new LinkedHashMap<>();
        if (project.mainFile() != null && project.mainFile().id() > 0) {
            files.put(project.mainFile().id(), project.mainFile());
        }
        for (FileInfo file : project.recentFiles()) {
            if (file != null && file.id() > 0) {
                files.merge(file.id(), file, ProjectDiscovery::richerFile);
            }
        }
        return List.copyOf(files.values());
    }

    private static FileInfo richerFile(FileInfo left, FileInfo right) {
        return completeness(right) > completeness(left) ? right : left;
    }

    /**
     * Each hash weighs 10 points, so a copy with more hashes wins over one with many game
     * versions, a date or a length.
     */
    private static int completeness(FileInfo file) {
        return (file.hashes() == null ? 0 : file.hashes().asMap().size() * 10) + file.gameVersions().size() + (file.fileDate() == null || file.fileDate().isBlank() ? 0 : 1) + (file.fileLength() > 0 ? 1 : 0);
    }

    /**
     * Collapses candidates with the same id into one project, keeping first-seen order.
     */
    private static List<ModInfo> merge(Collection<ModInfo> input, String explicitIdentity) {
        Map<Integer, ModInfo> unique = new LinkedHashMap<>();
        if (input == null) {
            return List.of();
        }
        for (ModInfo project : input) {
            if (project != null && project.id() > 0) {
                boolean missingSlug = project.slug() == null || project.slug().isBlank();
                // A project without a slug is kept only when its id equals the explicit identity;
                // one with a slug is kept only when that slug is well formed.
                if (missingSlug ? String.valueOf(project.id()).equals(explicitIdentity) : validIdentity(project.slug())) {
                    ModInfo existing = unique.get(project.id());
                    if (existing == null) {
                        unique.put(project.id(), project);
                    } else {
                        Map<Integer, FileInfo> history = new LinkedHashMap<>();
                        for (FileInfo file : files(existing)) {
                            history.put(file.id(), file);
                        }
                        for (FileInfo file : files(project)) {
                            history.merge(file.id(), file, ProjectDiscovery::richerFile);
                        }
                        // The first-seen copy's fields win, but name, slug and author fall back to
                        // the later copy when blank, and the file histories of both copies are
                        // joined into the recent files.
                        unique.put(project.id(), new ModInfo(existing.id(), first(existing.name(), project.name()), first(existing.slug(), project.slug()), existing.summary(), existing.downloadCount(), existing.isFeatured(), existing.logoThumbnailUrl(), first(existing.primaryAuthor(), project.primaryAuthor()), existing.categories(), existing.mainFile(), new ArrayList(history.values())));
                    }
                }
            }
        }
        return List.copyOf(unique.values());
    }
}
