package com.zallara.i18n;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallara.logging.UpdateLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton service for translation and internationalization support.
 *
 * <p>Translations are stored as JSON files in the "lang" folder inside the
 * plugin's data folder.
 *
 * <p>Default language files (en-us.json, pt-br.json, etc.) are extracted from
 * the plugin JAR during initialization when they are missing. You can add custom
 * languages by creating new JSON files following the same format.
 *
 * <p>Initialization order:
 * <ol>
 *   <li>Construction (no file I/O)</li>
 *   <li>The logger is assigned</li>
 *   <li>{@link #init()} – load translations now that the logger is ready</li>
 * </ol>
 */
public final class I18nService {

    /**
     * Volatile so the unlocked check in initialize sees either null or a fully initialized
     * service.
     */
    private static volatile I18nService instance;
    private static final Object lock = new Object();

    private static final String DEFAULT_LOCALE = "en-us";
    private static final String LANG_FOLDER = "lang";
    private static final Pattern PLACEHOLDER_PATTERN =
        Pattern.compile("\\{(\\d+)}");

    private final File dataFolder;
    private final File langFolder;
    private final Gson gson;
    private UpdateLogger logger;

    // Translation caches – thread-safe
    private volatile String currentLocale;
    private final Map<String, Map<String, String>> localeTranslations = new ConcurrentHashMap<>();
    private volatile Map<String, String> currentTranslations;
    private volatile Map<String, String> fallbackTranslations;
    private LanguageInfo currentLanguageInfo;
    // Earlier official texts per locale and key; user files still holding them take newer defaults.
    private final Map<String, Map<String, Set<String>>> legacyOfficial = new HashMap<>();

    // Available languages: locale -> LanguageInfo
    private final Map<String, LanguageInfo> availableLanguages;

    private I18nService(File dataFolder) {
        this.dataFolder = dataFolder;
        this.langFolder = new File(dataFolder, LANG_FOLDER);
        this.gson = new Gson();
        this.currentTranslations = new ConcurrentHashMap<>();
        this.fallbackTranslations = new ConcurrentHashMap<>();
        this.availableLanguages = new ConcurrentHashMap<>();
        this.currentLocale = DEFAULT_LOCALE;
    }

    /**
     * The first call wins: later calls return the existing instance and ignore their arguments.
     * The logger is set before init so loading messages use it. The instance is published only
     * after init completes.
     */
    public static I18nService initialize(File dataFolder, UpdateLogger logger) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    I18nService svc = new I18nService(dataFolder);
                    svc.logger = logger;
                    svc.init();
                    instance = svc;
                }
            }
        }
        return instance;
    }

    public static I18nService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("I18nService not initialized! Call initialize() first.");
        }
        return instance;
    }

    /**
     * Holders of the old instance keep using it. The next initialize builds a fresh one from disk.
     */
    public static void shutdown() {
        synchronized (lock) {
            instance = null;
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    // ---- Lifecycle ----

    /** Replaces the logger. */
    public void setLogger(UpdateLogger logger) {
        this.logger = logger;
    }

    /**
     * Loads the official translation history, extracts any missing embedded
     * language files to the lang folder and loads the default language.
     */
    private void init() {
        // Collect earlier official translations so that untouched copies in the
        // lang folder can pick up newer embedded defaults.
        for (String defaults : new String[]{"legacy-official.json", "legacy-official-3.0.0.json"}) {
            // A missing migration file is skipped. A malformed one is logged without stopping the
            // other from being read.
            try (InputStream in = getClass().getResourceAsStream("/i18n/" + defaults)) {
                if (in == null) continue;
                JsonObject migration = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (var locale : migration.entrySet()) {
                    Map<String, Set<String>> keys = legacyOfficial.computeIfAbsent(
                        locale.getKey(), ignored -> new HashMap<>());
                    flattenJson(locale.getValue().getAsJsonObject(), "")
                        .forEach((key, value) -> keys
                            .computeIfAbsent(key, ignored -> new HashSet<>())
                            .add(value));
                }
            } catch (IOException | RuntimeException invalidDefaults) {
                logError("Failed to load official translation migration map", invalidDefaults);
            }
        }
        // Unlike the files above, the history maps locale to key to an array of earlier texts and
        // is not flattened.
        try (InputStream in = getClass().getResourceAsStream("/i18n/legacy-official-history.json")) {
            if (in != null) {
                JsonObject history = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (var locale : history.entrySet()) {
                    Map<String, Set<String>> keys = legacyOfficial.computeIfAbsent(
                        locale.getKey(), ignored -> new HashMap<>());
                    for (var key : locale.getValue().getAsJsonObject().entrySet()) {
                        for (var value : key.getValue().getAsJsonArray()) {
                            keys.computeIfAbsent(key.getKey(), ignored -> new HashSet<>())
                                .add(value.getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException invalidHistory) {
            logError("Failed to load official translation history", invalidHistory);
        }
        // Create the lang folder if it doesn't exist
        if (!langFolder.exists()) {
            // The result of mkdirs is not checked. If the folder is absent, extraction logs per
            // file and loading keeps the embedded defaults.
            langFolder.mkdirs();
        }

        // Extract default language files from JAR
        extractEmbeddedLanguages();

        // Load fallback (English)
        fallbackTranslations = loadLanguageFile("en-us");

        // Scan for available languages
        scanAvailableLanguages();

        // Load current locale
        loadLanguage(DEFAULT_LOCALE);

        log("I18n system initialized. Available languages: " + availableLanguages.keySet());
    }

    /**
     * Loads a language at runtime.
     *
     * @param locale The locale to load (e.g., "en-us", "pt-br").
     */
    public synchronized void loadLanguage(String locale) {
        if (locale == null || locale.isEmpty()) {
            locale = DEFAULT_LOCALE;
        }
        // The result is always a listed tag or en-us, which the scan always lists.
        locale = resolveLocale(locale);

        // Embedded defaults overlaid with the file in the lang folder
        Map<String, String> translations = loadLanguageFile(locale);
        // An empty non-default locale is replaced by the shared fallback map. An empty en-us is
        // kept as it is.
        if (translations.isEmpty() && !locale.equals(DEFAULT_LOCALE)) {
            log("Language '%s' not found, falling back to '%s'", locale, DEFAULT_LOCALE);
            locale = DEFAULT_LOCALE;
            translations = fallbackTranslations;
        }

        currentLocale = locale;
        currentTranslations = translations;
        currentLanguageInfo = availableLanguages.get(locale);

        log("Loaded language: %s (%d keys)", locale, translations.size());
    }

    // ---- Translation ----

    /** Gets a translation by TranslationKey. */
    public String get(TranslationKey key) {
        return get(key.getKey());
    }

    /** Gets a formatted translation by TranslationKey. */
    public String get(TranslationKey key, Object... args) {
        return get(key.getKey(), args);
    }

    /** Gets a translation by string key. */
    public String get(String key) {
        // Falls back to the current locale, then to en-us, then to a "??key??" marker, so it never
        // returns null.
        String value = currentTranslations.get(key);
        if (value == null) value = fallbackTranslations.get(key);
        if (value == null) return "??" + key + "??";
        return value;
    }

    /** Gets a formatted translation by string key. */
    public String get(String key, Object... args) {
        return substitute(get(key), args, numberLocale(currentLocale));
    }

    /** Checks whether a TranslationKey exists. */
    public boolean hasKey(TranslationKey key) {
        return hasKey(key.getKey());
    }

    /** Checks whether a key exists in the current or fallback translations. */
    public boolean hasKey(String key) {
        return currentTranslations.containsKey(key) || fallbackTranslations.containsKey(key);
    }

    // ---- State ----

    public String getCurrentLocale() { return currentLocale; }
    public LanguageInfo getCurrentLanguageInfo() { return currentLanguageInfo; }
    public List<LanguageInfo> getAvailableLanguages() { return new ArrayList<>(availableLanguages.values()); }
    public boolean isLocaleAvailable(String locale) { return availableLanguages.containsKey(locale.toLowerCase()); }

    // ---- Reloading ----

    public synchronized void reload() {
        localeTranslations.clear();
        scanAvailableLanguages();
        fallbackTranslations = loadLanguageFile("en-us");
        loadLanguage(currentLocale);
        log("Language files reloaded");
    }

    /**
     * Only the language list is refreshed. Loaded translations and the per-locale cache stay as
     * they were.
     */
    public synchronized void rescanLanguages() {
        scanAvailableLanguages();
        log("Rescanned language files. Found: %s", availableLanguages.keySet());
    }

    // ---- Internal ----

    /** Extracts embedded language JSON files from the plugin JAR to the lang folder. */
    private void extractEmbeddedLanguages() {
        String[] embeddedFiles = {"en-us.json", "pt-br.json", "de-de.json", "ru-ru.json", "es-es.json", "fr-fr.json", "it-it.json", "pl-pl.json"};

        for (String fileName : embeddedFiles) {
            File targetFile = new File(langFolder, fileName);

            try (InputStream in = getClass().getResourceAsStream("/lang/" + fileName)) {
                // Existing files are never overwritten. Newer defaults reach users through the
                // overlay in loadLanguageFile.
                if (in != null && !targetFile.exists()) {
                    Files.copy(in, targetFile.toPath());
                    log("Extracted language file: %s", fileName);
                }
            } catch (IOException e) {
                logError("Failed to extract language file: " + fileName, e);
            }
        }
    }

    /** Scans the lang folder and reads metadata from every JSON file found. */
    private void scanAvailableLanguages() {
        Map<String, LanguageInfo> scanned = new HashMap<>();
        File[] files = langFolder.listFiles((dir, name) -> name.endsWith(".json"));

        if (files == null) {
            availableLanguages.clear();
            return;
        }

        for (File file : files) {
            try {
                LanguageInfo info = readLanguageInfo(file);
                if (info != null) {
                    // The tag comes from the file name, not from _meta: "PT-BR.json" becomes
                    // "pt-br". Names failing the tag pattern are not listed.
                    String tag = file.getName().substring(0, file.getName().length() - 5)
                        .toLowerCase(Locale.ROOT);
                    if (tag.matches("[a-z]{2,8}(?:-[a-z0-9]{1,8})*")) {
                        scanned.put(tag, new LanguageInfo(
                            tag, info.displayName(), info.author(), info.version()));
                    }
                }
            } catch (Exception e) {
                logError("Failed to read language info from: " + file.getName(), e);
            }
        }

        // Ensure en-us is always available
        if (!scanned.containsKey(DEFAULT_LOCALE)) {
            scanned.put(DEFAULT_LOCALE, new LanguageInfo(
                DEFAULT_LOCALE, "English", "zallaRa Team", "2.0.0"));
        }
        availableLanguages.keySet().retainAll(scanned.keySet());
        availableLanguages.putAll(scanned);
    }

    /** Reads the _meta section of a language JSON file. */
    private LanguageInfo readLanguageInfo(File file) {
        // Symbolic links, non-regular files and files over 1 MiB are skipped without a log entry.
        if (!safeLanguageFile(file)) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // A _meta that is not an object throws here, and the file is logged and skipped.
            JsonObject meta = json.getAsJsonObject("_meta");
            if (meta == null) {
                String locale = file.getName().replace(".json", "");
                return new LanguageInfo(locale, locale, "Unknown", "1.0.0");
            }
            String locale = getJsonString(meta, "locale", file.getName().replace(".json", ""));
            String lang   = getJsonString(meta, "language", locale);
            String author = getJsonString(meta, "author", "Unknown");
            String version = getJsonString(meta, "version", "1.0.0");
            return new LanguageInfo(locale.toLowerCase(), lang, author, version);
        } catch (Exception e) {
            logError("Failed to parse language file: " + file.getName(), e);
            return null;
        }
    }

    /**
     * Loads a locale: embedded defaults first, then values from the lang folder,
     * except those that still equal an earlier official text for a key the
     * embedded defaults provide.
     */
    private Map<String, String> loadLanguageFile(String locale) {
        // Callers pass either "en-us" or a resolved tag matching the tag pattern, so the resource
        // path and file name hold no separators.
        Map<String, String> translations = new ConcurrentHashMap<>();
        // 1) Embedded version from the JAR
        try (InputStream in = getClass().getResourceAsStream("/lang/" + locale + ".json")) {
            if (in != null) translations.putAll(loadFromStream(in));
        } catch (IOException e) {
            logError("Failed to load language defaults: " + locale, e);
        }

        // 2) File in the data directory (user overrides)
        File userFile = new File(langFolder, locale + ".json");
        if (userFile.exists()) {
            // A user value replaces the embedded one unless that key is embedded and the value
            // equals an earlier official text. For example, an untouched old wording takes the new
            // default, while an edited text is kept. Keys found only in the user file are always
            // taken.
            Map<String, Set<String>> matchingOld = legacyOfficial.getOrDefault(locale, Map.of());
            loadFromFile(userFile).forEach((key, userValue) -> {
                if (!translations.containsKey(key)
                    || !matchingOld.getOrDefault(key, Set.of()).contains(userValue)) {
                    translations.put(key, userValue);
                }
            });
        }

        return translations;
    }

    public String resolveLocale(String requested) {
        if (requested == null || requested.isBlank()) {
            // A blank request means the current locale.
            return currentLocale == null ? DEFAULT_LOCALE : currentLocale;
        }
        String normalized = requested.replace('_', '-').toLowerCase(Locale.ROOT);
        // The length cap is applied before the regex. Malformed tags fall straight back to en-us.
        if (normalized.length() > 100 || !normalized.matches("[a-z]{2,8}(?:-[a-z0-9]{1,8})*")) {
            return DEFAULT_LOCALE;
        }
        if (availableLanguages.containsKey(normalized)) return normalized;
        // A listed sibling serves an unlisted tag. "pt-pt" resolves to the first sorted tag that
        // is "pt" or begins with "pt-", such as "pt-br". With no match the result is en-us.
        String language = normalized.split("-", 2)[0];
        return availableLanguages.keySet().stream()
            .filter(code -> code.equals(language) || code.startsWith(language + "-"))
            .sorted()
            .findFirst()
            .orElse(DEFAULT_LOCALE);
    }

    public Locale numberLocale(String requested) {
        return Locale.forLanguageTag(resolveLocale(requested));
    }

    public String getForLocale(String requested, TranslationKey key, Object... args) {
        return getForLocale(requested, key.getKey(), args);
    }

    public String getForLocale(String requested, String key, Object... args) {
        String locale = resolveLocale(requested);
        // Filled on first request per resolved locale and cleared only by reload. A key missing
        // there falls back to en-us, then to the marker.
        Map<String, String> translations = localeTranslations.computeIfAbsent(
            locale, this::loadLanguageFile);
        String value = translations.getOrDefault(key, fallbackTranslations.getOrDefault(key, "??" + key + "??"));
        return substitute(value, args, numberLocale(locale));
    }

    /** Replaces {@code {0}}, {@code {1}}, etc. without interpreting user content as a pattern. */
    private String substitute(String template, Object[] args, Locale numberLocale) {
        // Without arguments the template is returned untouched, so "{0}" stays literal.
        if (args == null || args.length == 0) return template;
        StringBuffer out = new StringBuffer();
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        while (matcher.find()) {
            int index;
            // Digits beyond int range leave the placeholder in place, because skipping
            // appendReplacement keeps the text for appendTail.
            try { index = Integer.parseInt(matcher.group(1)); }
            catch (NumberFormatException ignored) { continue; }
            // An index past the arguments, or a null argument, keeps the placeholder text.
            Object value = index < args.length ? args[index] : null;
            String text = value == null
                ? matcher.group(0)
                : value instanceof Number
                    ? NumberFormat.getInstance(numberLocale).format(value)
                    : String.valueOf(value);
            // Quoted so that "$" and "\" in values are copied literally instead of read as group
            // references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Loads a translation map from a file. */
    private Map<String, String> loadFromFile(File file) {
        if (!safeLanguageFile(file)) return Map.of();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return flattenJson(json, "");
        } catch (Exception e) {
            logError("Failed to load language file: " + file.getName(), e);
            // A broken user file yields no overrides, so the embedded defaults stay in effect.
            return new ConcurrentHashMap<>();
        }
    }

    private boolean safeLanguageFile(File file) {
        try {
            return Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                && Files.size(file.toPath()) <= 1024 * 1024;
        } catch (IOException invalid) { return false; }
    }

    /** Loads a translation map from a stream. */
    private Map<String, String> loadFromStream(InputStream in) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return flattenJson(json, "");
        } catch (Exception e) {
            logError("Failed to load language from stream", e);
            return new ConcurrentHashMap<>();
        }
    }

    /**
     * Flattens a nested JSON object into dot-separated key-value pairs.
     * For example: {"a":{"b":"c"}} becomes {"a.b":"c"}.
     */
    private Map<String, String> flattenJson(JsonObject json, String prefix) {
        Map<String, String> result = new ConcurrentHashMap<>();
        // Nesting is cut off once the prefix passes 512 characters or 32 dots; dots inside key
        // names count as well. The whole deeper subtree is then dropped.
        if (prefix.length() > 512 || prefix.chars().filter(c -> c == '.').count() > 32) return result;

        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            JsonElement value = entry.getValue();

            // Skip metadata section
            if (entry.getKey().equals("_meta")) continue;

            if (value.isJsonObject()) {
                result.putAll(flattenJson(value.getAsJsonObject(), key));
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                result.put(key, value.getAsString());
            }
        }

        return result;
    }

    private String getJsonString(JsonObject obj, String key, String defaultValue) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
            return obj.get(key).getAsString();
        }
        return defaultValue;
    }

    private void log(String message, Object... args) {
        // String.format runs only with arguments, so a "%" in a plain message is printed as is.
        String formatted = args.length > 0 ? String.format(message, args) : message;
        if (logger != null) logger.debug("[I18n] %s", formatted);
        else System.out.println("[ZallaRa/I18n] " + formatted);
    }

    private void logError(String message, Throwable e) {
        if (logger != null) logger.error("Translations: " + message, e);
        else System.err.println("[ZallaRa/I18n] " + message + ": " + e.getMessage());
    }

    /**
     * Validates that every {@link TranslationKey} is present in the currently
     * loaded translations. Missing keys fall back to {@code en-us}
     * automatically (see {@link #get(String)}); this method logs each one.
     *
     * @return List of missing key strings (empty if all keys are present).
     */
    public List<String> validateCompleteness() {
        List<String> missing = new ArrayList<>();

        for (TranslationKey tk : TranslationKey.values()) {
            String key = tk.getKey();
            // Checks the current map alone. After a failed load that map is en-us itself.
            if (!currentTranslations.containsKey(key)) {
                missing.add(key);
            }
        }

        if (!missing.isEmpty()) {
            log("Language '%s' is missing %d key(s). Fallback to en-us will be used.",
                currentLocale, missing.size());
            for (String k : missing) {
                log("  Missing key: %s", k);
            }
        } else {
            log("Language '%s' passed completeness validation (%d keys).",
                currentLocale, currentTranslations.size());
        }

        return missing;
    }
}
