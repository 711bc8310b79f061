/*
 * Decides whether an artifact under a mod folder counts as a generated pack and should be left
 * out, either because its path matches a configured glob pattern or, when signatures are on,
 * because its name and manifest fit a built-in signature. Patterns are validated and folded
 * case-insensitively by of, then matched segment by segment with '*' and '?', against the whole
 * relative path when they contain a slash and against the file name otherwise. Signature checks
 * read manifest.json from a directory or a zip and parse it with a small reader that keeps
 * top-level strings and booleans and marks every other value.
 */
package com.zallara.updater;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Explicit generated-pack exclusions plus signature-based built-in
 * fallbacks. Patterns use forward-slash paths only.
 */
public final class GeneratedPacks {

    /**
     * The pattern cap is checked after case-insensitive duplicates are folded, so 150 inputs with
     * only 90 distinct values still pass.
     */
    public static final int MAX_PATTERNS = 100;
    public static final int MAX_PATTERN_LENGTH = 200;
    /**
     * Manifests over 1 MiB are treated as absent rather than parsed.
     */
    private static final long MAX_MANIFEST_BYTES = 1024L * 1024L;

    /**
     * NONE matches nothing at all; BUILT_IN has no patterns but keeps signatures, and of never
     * returns NONE.
     */
    public static final GeneratedPacks NONE = new GeneratedPacks(List.of(), false);
    public static final GeneratedPacks BUILT_IN = new GeneratedPacks(List.of(), true);

    private final List<String> patterns;
    /** Whether built-in generated-pack signatures also apply. */
    private final boolean signatures;

    private GeneratedPacks(List<String> patterns, boolean signatures) {
        this.patterns = List.copyOf(patterns);
        this.signatures = signatures;
    }

    /** Validates configured patterns and never drops the built-in fallback. */
    public static GeneratedPacks of(Collection<String> patterns) {
        // Keyed by the lower-cased pattern with the first spelling kept, so "Foo*.jar" followed by
        // "foo*.JAR" leaves only "Foo*.jar", in its first position.
        LinkedHashMap<String, String> unique = new LinkedHashMap<>();
        if (patterns != null) {
            for (String pattern : patterns) {
                // One invalid pattern throws and rejects the whole collection.
                String valid = validatePattern(pattern);
                unique.putIfAbsent(valid.toLowerCase(Locale.ROOT), valid);
            }
        }
        if (unique.size() > MAX_PATTERNS) {
            throw new IllegalArgumentException("At most " + MAX_PATTERNS + " generated pack patterns are supported");
        }
        // An empty or null input shares the BUILT_IN instance instead of building a new one.
        return unique.isEmpty() ? BUILT_IN : new GeneratedPacks(new ArrayList<>(unique.values()), true);
    }

    public List<String> patterns() {
        return patterns;
    }

    /**
     * Validates a forward-slash path pattern relative to a configured folder.
     * Each segment may contain '*' and '?'; '**' is treated as the same
     * one-segment matcher.
     */
    public static String validatePattern(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Generated pack pattern is missing");
        }
        // Checks run on the stripped text, and the stripped form is what gets stored.
        String pattern = value.strip();
        if (pattern.isEmpty() || pattern.length() > MAX_PATTERN_LENGTH) {
            throw new IllegalArgumentException("Generated pack pattern must have 1-" + MAX_PATTERN_LENGTH
                    + " characters");
        }
        // Rejects control characters, DEL, backslash, colon and <>"|, so every stored pattern uses
        // only forward slashes as separators.
        if (pattern.chars().anyMatch(c -> c < 0x20 || c == 0x7F || c == '\\'
                || c == ':' || "<>\"|".indexOf(c) >= 0)) {
            throw new IllegalArgumentException("Generated pack pattern contains an unsupported character: " + pattern);
        }
        if (pattern.startsWith("/") || pattern.endsWith("/")) {
            throw new IllegalArgumentException("Generated pack pattern must be relative to a mod folder: " + pattern);
        }
        // The -1 limit keeps empty segments, so "a//b" fails here instead of slipping through.
        for (String segment : pattern.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Generated pack pattern has an invalid path segment: " + pattern);
            }
        }
        // Only a trailing .jar or .zip is dropped before counting: "*ab*.jar" leaves the two
        // letters a and b and is rejected, while "abc*.jar" leaves three and passes.
        String core = pattern.replaceFirst("(?i)\\.(?:jar|zip)$", "");
        long concreteCharacters = core.codePoints().filter(Character::isLetterOrDigit).count();
        if (concreteCharacters < 3) {
            throw new IllegalArgumentException("Generated pack pattern is too broad; include at least three letters "
                    + "or digits of the pack name: " + pattern);
        }
        return pattern;
    }

    private boolean matchesPattern(String relative) {
        // The name is the text after the last slash, or the whole string when there is none.
        String name = relative.substring(relative.lastIndexOf('/') + 1);
        for (String pattern : patterns) {
            // A pattern with a slash must match the full relative path; one without a slash is
            // compared with the file name only, wherever that file sits.
            if (globMatches(pattern, pattern.indexOf('/') >= 0 ? relative : name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean globMatches(String pattern, String text) {
        String[] expected = pattern.split("/", -1);
        String[] actual = text.split("/", -1);
        if (expected.length != actual.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (!segmentMatches(expected[i], actual[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wildcard match with backtracking: star holds the last '*' seen and resume the text index
     * where it began absorbing; on a mismatch the star takes one more character. For "a*c" against
     * "abbc", 'a' matches, '*' is stored, 'c' fails on both b's while resume moves on, then
     * matches the final c.
     */
    private static boolean segmentMatches(String pattern, String text) {
        int p = 0;
        int t = 0;
        int star = -1;
        int resume = 0;
        while (t < text.length()) {
            if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                resume = t;
            } else if (p < pattern.length() && (pattern.charAt(p) == '?'
                    || sameIgnoringCase(pattern.charAt(p), text.charAt(t)))) {
                p++;
                t++;
            } else if (star >= 0) {
                p = star + 1;
                t = ++resume;
            } else {
                return false;
            }
        }
        // Trailing stars match the empty rest, so "abc*" matches "abc".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    /**
     * Both lower- and upper-case forms are compared because some characters map case in one
     * direction only.
     */
    private static boolean sameIgnoringCase(char a, char b) {
        return a == b || Character.toLowerCase(a) == Character.toLowerCase(b)
                || Character.toUpperCase(a) == Character.toUpperCase(b);
    }

    /** Whether an artifact under a mod folder is excluded by a pattern or a built-in signature. */
    public boolean excludes(Path root, Path artifact) {
        // && binds tighter than ||, so configured patterns are tried first and signatures only
        // when they are enabled.
        return matchesConfigured(root, artifact) || signatures && signature(artifact.toAbsolutePath().normalize());
    }

    public boolean matchesConfigured(Path root, Path artifact) {
        Path normalized = artifact.toAbsolutePath().normalize();
        Path base = root.toAbsolutePath().normalize();
        // Backslashes become slashes so patterns line up with platform paths; an artifact outside
        // the root, or equal to it, falls back to its file name, which slash patterns can never
        // match.
        String relative = normalized.startsWith(base) && !normalized.equals(base)
                ? base.relativize(normalized).toString().replace('\\', '/')
                : normalized.getFileName().toString();
        return matchesPattern(relative);
    }

    /** Whether a recorded entry name relative to the root is excluded. */
    public boolean excludesEntry(Path root, String name) {
        // The recorded name is taken as a slash-separated path relative to the root.
        if (matchesPattern(name)) {
            return true;
        }
        if (!signatures) {
            return false;
        }
        Path artifact = root.resolve(name);
        // An entry present on disk that passes SafeFiles.catalogueArtifact is judged by its
        // manifest; otherwise only the name rule applies, so a recorded entry with the built-in
        // suffix that is no longer on disk is still excluded.
        if (Files.exists(artifact, LinkOption.NOFOLLOW_LINKS)
                && SafeFiles.catalogueArtifact(artifact)) {
            return signature(artifact);
        }
        return builtInName(name);
    }

    /** Returns recorded inventory with generated-pack entries removed. */
    public SortedMap<String, String> retainRecorded(Path root, Map<String, String> entries) {
        // A TreeMap keeps the result sorted by entry name whatever the input order, and the input
        // map is left as it is.
        SortedMap<String, String> retained = new TreeMap<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            if (!excludesEntry(root, entry.getKey())) {
                retained.put(entry.getKey(), entry.getValue());
            }
        }
        return retained;
    }

    /** Whether a planned entry is excluded, checking its staged copy for a signature. */
    public boolean excludesPlanned(String name, Path staged) {
        // The staged file is judged under the planned name rather than its own file name, and a
        // null or absent staged copy falls back to patterns alone.
        return matchesPattern(name) || signatures && staged != null && Files.exists(staged, LinkOption.NOFOLLOW_LINKS)
                && signature(staged, name);
    }

    static boolean builtInName(String name) {
        // The name must be longer than the suffix, end with it and not start with a dot, so the
        // bare suffix and dot-prefixed names fail.
        return name.length() > "_Patchly".length() && name.endsWith("_Patchly") && !name.startsWith(".");
    }

    /** Whether the artifact carries a built-in generated-pack signature. */
    public static boolean signature(Path artifact) {
        Path name = artifact.getFileName();
        // A path without a file name, such as a filesystem root, never carries a signature.
        return name != null && signature(artifact, name.toString());
    }

    private static boolean signature(Path artifact, String name) {
        // Only the suffixed name and the two fixed names can carry a signature; anything else
        // returns before any disk access.
        if (!builtInName(name) && !name.equals("GeneratedPatches") && !name.equals("generated-lang.zip")) {
            return false;
        }
        try {
            // A rejected link, an I/O error or any runtime failure below makes the whole check
            // return false.
            SafeFiles.rejectLinks(artifact);
            if (Files.isDirectory(artifact, LinkOption.NOFOLLOW_LINKS)) {
                if (builtInName(name)) {
                    Map<String, Object> manifest;
                    try {
                        manifest = directoryManifest(artifact);
                    } catch (IllegalArgumentException interruptedWrite) {
                        return true;
                    }
                    // Needs no Main key, string Group and Name, Name ending in the suffix, and a
                    // directory name of Group + "_" + Name: Group "Kit" with Name "Ore_Patchly"
                    // requires the directory "Kit_Ore_Patchly".
                    return manifest != null && !manifest.containsKey("Main")
                            && manifest.get("Group") instanceof String group
                            && manifest.get("Name") instanceof String packName
                            && packName.endsWith("_Patchly") && name.equals(group + "_" + packName);
                }
                if (name.equals("GeneratedPatches")) {
                    // Here a parse failure reaches the outer catch and gives false, unlike in the
                    // suffix case above.
                    Map<String, Object> manifest = directoryManifest(artifact);
                    return manifest != null && !manifest.containsKey("Main")
                            && "SampleModder".equals(manifest.get("Group"))
                            && "Patchwork_GeneratedPatches".equals(manifest.get("Name"));
                }
                return false;
            }
            // The zip form is checked only for a regular file, and manifest.json must sit at the
            // archive root.
            if (name.equals("generated-lang.zip") && Files.isRegularFile(artifact, LinkOption.NOFOLLOW_LINKS)) {
                try (ZipFile zip = new ZipFile(artifact.toFile())) {
                    ZipEntry entry = zip.getEntry("manifest.json");
                    if (entry == null) {
                        return false;
                    }
                    try (InputStream input = zip.getInputStream(entry)) {
                        Map<String, Object> manifest = manifest(input);
                        // Requires no Main key and a Name equal to the fixed value; other members
                        // are ignored.
                        return manifest != null && !manifest.containsKey("Main")
                                && "MMOSkillTreeGeneratedLang".equals(manifest.get("Name"));
                    }
                }
            }
            return false;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns null when manifest.json is missing or not a regular file, without following links.
     */
    private static Map<String, Object> directoryManifest(Path directory) throws IOException {
        Path file = directory.resolve("manifest.json");
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try (InputStream input = Files.newInputStream(file)) {
            return manifest(input);
        }
    }

    private static Map<String, Object> manifest(InputStream input) throws IOException {
        // Reading one byte past the limit tells an exact 1 MiB manifest, which is kept, from a
        // larger one, which yields null; bytes are decoded as UTF-8.
        byte[] bytes = input.readNBytes((int) MAX_MANIFEST_BYTES + 1);
        if (bytes.length > MAX_MANIFEST_BYTES) {
            return null;
        }
        return new TopLevelJson(new String(bytes, StandardCharsets.UTF_8)).object();
    }

    /** Strict, recursive, top-level-preserving manifest parser. */
    static final class TopLevelJson {
        /**
         * Marker stored for every top-level value that is not a string or boolean (objects,
         * arrays, numbers and null), so callers see that a key exists without its contents.
         */
        private static final Object NESTED = new Object();
        private final String text;
        /**
         * A single cursor shared by all the reading methods, each of which advances it past what
         * it consumes.
         */
        private int position;

        TopLevelJson(String text) {
            this.text = text;
        }

        /**
         * Skips one leading byte order mark and requires an object at the top; a repeated key
         * keeps its last value, and malformed input throws IllegalArgumentException.
         */
        Map<String, Object> object() {
            Map<String, Object> members = new LinkedHashMap<>();
            whitespace();
            if (text.startsWith("\uFEFF", position)) {
                position++;
            }
            whitespace();
            expect('{');
            whitespace();
            if (peek() == '}') {
                position++;
                return finish(members);
            }
            for (;;) {
                whitespace();
                String key = string();
                whitespace();
                expect(':');
                whitespace();
                members.put(key, value(0));
                whitespace();
                char next = next();
                if (next == '}') {
                    return finish(members);
                }
                if (next != ',') {
                    throw new IllegalArgumentException("Malformed manifest");
                }
            }
        }

        /**
         * Only whitespace may follow the closing brace.
         */
        private Map<String, Object> finish(Map<String, Object> members) {
            whitespace();
            if (position != text.length()) {
                throw new IllegalArgumentException("Trailing manifest content");
            }
            return members;
        }

        private Object value(int depth) {
            // Top-level values are depth 0, so nesting beyond 64 levels is rejected.
            if (depth > 64) {
                throw new IllegalArgumentException("Manifest nesting too deep");
            }
            char c = peek();
            if (c == '"') {
                return string();
            }
            if (c == '{' || c == '[') {
                container(depth);
                return NESTED;
            }
            // Literals are matched by prefix, and the caller's separator check then catches any
            // trailing junk.
            if (text.startsWith("true", position)) {
                position += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", position)) {
                position += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", position)) {
                position += 4;
                return NESTED;
            }
            int start = position;
            // Any non-empty run of sign, digit, dot and exponent characters is consumed as a
            // number.
            while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
            if (start == position) {
                throw new IllegalArgumentException("Malformed manifest value");
            }
            return NESTED;
        }

        private void container(int depth) {
            // The opening character picks the closer; objects read a key string and a colon before
            // each value, arrays read values only.
            char close = next() == '{' ? '}' : ']';
            whitespace();
            if (peek() == close) {
                position++;
                return;
            }
            for (;;) {
                whitespace();
                if (close == '}') {
                    string();
                    whitespace();
                    expect(':');
                    whitespace();
                }
                value(depth + 1);
                whitespace();
                char next = next();
                if (next == close) {
                    return;
                }
                if (next != ',') {
                    throw new IllegalArgumentException("Malformed manifest container");
                }
            }
        }

        private String string() {
            expect('"');
            StringBuilder value = new StringBuilder();
            for (;;) {
                char c = next();
                if (c == '"') {
                    return value.toString();
                }
                // Raw characters below 0x20 are rejected, so such characters must be escaped.
                if (c < 0x20) {
                    throw new IllegalArgumentException("Control character in manifest string");
                }
                if (c != '\\') {
                    value.append(c);
                    continue;
                }
                char escape = next();
                switch (escape) {
                case '"', '\\', '/' -> value.append(escape);
                case 'b' -> value.append('\b');
                case 'f' -> value.append('\f');
                case 'n' -> value.append('\n');
                case 'r' -> value.append('\r');
                case 't' -> value.append('\t');
                case 'u' -> {
                    if (position + 4 > text.length()) {
                        throw new IllegalArgumentException("Truncated manifest escape");
                    }
                    // Exactly four hex digits are taken; a non-hex digit throws
                    // NumberFormatException, itself an IllegalArgumentException, and surrogate
                    // halves are appended one char at a time.
                    value.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                    position += 4;
                }
                default -> throw new IllegalArgumentException("Invalid manifest escape");
                }
            }
        }

        private void whitespace() {
            // Only space, tab, carriage return and line feed count as whitespace.
            while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
        }

        private char peek() {
            // Reading past the end throws, so truncated text fails instead of yielding a partial
            // map.
            if (position >= text.length()) {
                throw new IllegalArgumentException("Truncated manifest");
            }
            return text.charAt(position);
        }

        private char next() {
            char c = peek();
            position++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("Malformed manifest");
            }
        }
    }
}
