// Stand-in for the mod catalogue (not the real service): the projects and files that CatalogueServer serves, read from a local folder.
package stubs.catalogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.commons.codec.digest.MurmurHash2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Reads {@code <folder>/projects/<slug>/project.json}, the files it lists from {@code files/<file name>}
 * (a folder is zipped deterministically, a regular file is served as is), {@code description.html}
 * and {@code icon.png} (both optional; a plain icon is drawn when none is given).
 */
final class Catalogue {
    static final String SLUG = "[A-Za-z0-9][A-Za-z0-9_-]*";
    /** One fixed time for every zip entry, so the same folder always zips to the same bytes. */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2025, 1, 1, 0, 0);

    record ModFile(int id, String name, String display, String releaseType, String date, List<String> gameVersions,
                   int downloads, byte[] bytes, String md5, String sha1, String sha256, long fingerprint) {}

    record Project(int id, String slug, String name, String summary, String author, List<String> categories,
                   int downloads, boolean featured, String description, byte[] icon, List<ModFile> files) {
        /** The newest release, else the newest file of any type. */
        Optional<ModFile> mainFile() {
            return files.stream().filter(f -> f.releaseType().equals("release")).findFirst()
                    .or(() -> files.stream().findFirst());
        }
    }

    private final Map<String, Project> bySlug = new LinkedHashMap<>();
    private final Map<Integer, Project> byId = new HashMap<>();
    private final Map<Integer, ModFile> filesById = new HashMap<>();

    /**
     * The folder is read once, here, so the projects and files stay fixed for the life of this
     * object, while the live catalogue changes as projects and files are published.
     */
    Catalogue(Path folder) throws IOException {
        Path projects = folder.resolve("projects");
        if (!Files.isDirectory(projects)) throw new IOException("No projects folder in " + folder);
        try (Stream<Path> dirs = Files.list(projects)) {
            for (Path dir : dirs.sorted().toList()) {
                if (!Files.isRegularFile(dir.resolve("project.json"))) continue;
                Project project = load(dir);
                if (byId.putIfAbsent(project.id(), project) != null)
                    throw new IOException("Duplicate project id " + project.id() + " in " + dir);
                bySlug.put(project.slug().toLowerCase(Locale.ROOT), project);
                for (ModFile file : project.files())
                    if (filesById.putIfAbsent(file.id(), file) != null)
                        throw new IOException("Duplicate file id " + file.id() + " in " + dir);
            }
        }
    }

    List<Project> projects() {
        return List.copyOf(bySlug.values());
    }

    /** A decimal id or a slug (case-insensitive). */
    Optional<Project> find(String slugOrId) {
        if (slugOrId.matches("[0-9]{1,9}")) return Optional.ofNullable(byId.get(Integer.parseInt(slugOrId)));
        return Optional.ofNullable(bySlug.get(slugOrId.toLowerCase(Locale.ROOT)));
    }

    Optional<ModFile> file(int id) {
        return Optional.ofNullable(filesById.get(id));
    }

    /** Most downloaded first, in one category or all ({@code null}). */
    List<Project> browse(String category) {
        return projects().stream().filter(p -> inCategory(p, category))
                .sorted(Comparator.comparingInt(Project::downloads).reversed().thenComparing(Project::name)).toList();
    }

    /**
     * Projects whose name, slug, author, summary, categories or file names hold every word of the
     * query (case and separators ignored); an exact name or slug first, then by downloads.
     */
    List<Project> search(String query, String category) {
        List<String> words = Stream.of(query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> !w.isEmpty()).toList();
        if (words.isEmpty()) return List.of();
        String whole = compact(query);
        return browse(category).stream().filter(p -> {
            StringBuilder text = new StringBuilder(p.name()).append(' ').append(p.slug()).append(' ')
                    .append(p.author()).append(' ').append(p.summary()).append(' ').append(String.join(" ", p.categories()));
            p.files().forEach(f -> text.append(' ').append(f.name()));
            String plain = text.toString().toLowerCase(Locale.ROOT);
            String joined = compact(plain);
            return words.stream().allMatch(w -> plain.contains(w) || joined.contains(w));
        }).sorted(Comparator.comparing((Project p) -> !(compact(p.name()).equals(whole) || compact(p.slug()).equals(whole))))
                .toList();
    }

    private static boolean inCategory(Project project, String category) {
        return category == null || project.categories().stream().anyMatch(c -> c.equalsIgnoreCase(category));
    }

    private static String compact(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    private static Project load(Path dir) throws IOException {
        String slug = dir.getFileName().toString();
        if (!slug.matches(SLUG)) throw new IOException("Folder name is not a valid slug: " + dir);
        JsonObject json = JsonParser.parseString(Files.readString(dir.resolve("project.json"))).getAsJsonObject();
        int id = positive(json, "id", dir);
        String name = string(json, "name", slug);
        String summary = string(json, "summary", "");
        Path descriptionFile = dir.resolve("description.html");
        String description = Files.isRegularFile(descriptionFile) ? Files.readString(descriptionFile) : summary;
        Path iconFile = dir.resolve("icon.png");
        byte[] icon = Files.isRegularFile(iconFile) ? Files.readAllBytes(iconFile) : drawIcon(slug);
        List<ModFile> files = new ArrayList<>();
        for (JsonElement element : array(json, "files")) {
            JsonObject f = element.getAsJsonObject();
            String fileName = string(f, "file_name", "");
            if (!fileName.matches("[^/\\\\:<>\"|?*\\p{Cntrl}]+\\.(?i:jar|zip)"))
                throw new IOException("Bad file_name '" + fileName + "' in " + dir);
            String releaseType = string(f, "release_type", "release");
            if (!List.of("release", "beta", "alpha").contains(releaseType))
                throw new IOException("release_type must be release, beta or alpha in " + dir);
            String date = Instant.parse(string(f, "file_date", "")).toString();
            List<String> versions = new ArrayList<>();
            for (JsonElement v : array(f, "game_versions")) versions.add(v.getAsString());
            byte[] bytes = contents(dir.resolve("files").resolve(fileName));
            files.add(new ModFile(positive(f, "id", dir), fileName, string(f, "display_name", fileName), releaseType,
                    date, List.copyOf(versions), f.has("download_count") ? f.get("download_count").getAsInt() : 0, bytes,
                    hex("MD5", bytes), hex("SHA-1", bytes), hex("SHA-256", bytes), fingerprint(bytes)));
        }
        files.sort(Comparator.comparing((ModFile f) -> Instant.parse(f.date())).thenComparingInt(ModFile::id).reversed());
        List<String> categories = new ArrayList<>();
        for (JsonElement c : array(json, "categories")) categories.add(c.getAsString());
        return new Project(id, slug, name, summary, string(json, "author", ""), List.copyOf(categories),
                json.has("download_count") ? json.get("download_count").getAsInt() : 0,
                json.has("featured") && json.get("featured").getAsBoolean(), description, icon, List.copyOf(files));
    }

    /** A folder becomes a zip of its files (sorted, stored, fixed times); a regular file is taken as is. */
    static byte[] contents(Path path) throws IOException {
        if (Files.isRegularFile(path)) return Files.readAllBytes(path);
        if (!Files.isDirectory(path)) throw new IOException("Missing file contents: " + path);
        List<Path> entries;
        try (Stream<Path> walk = Files.walk(path)) {
            entries = walk.filter(Files::isRegularFile).sorted(Comparator.comparing(p -> entryName(path, p))).toList();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : entries) {
                byte[] data = Files.readAllBytes(file);
                ZipEntry entry = new ZipEntry(entryName(path, file));
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCompressedSize(data.length);
                entry.setCrc(crc.getValue());
                entry.setTimeLocal(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String entryName(Path root, Path file) {
        return root.relativize(file).toString().replace('\\', '/');
    }

    /**
     * The plug-in's file fingerprint (ModScannerService.calculateFingerprint): 32-bit MurmurHash2,
     * seed 1, over the bytes without tab, LF, CR and space, as an unsigned value.
     */
    static long fingerprint(byte[] bytes) {
        ByteArrayOutputStream kept = new ByteArrayOutputStream(bytes.length);
        for (byte b : bytes) if (b != 9 && b != 10 && b != 13 && b != 32) kept.write(b);
        byte[] data = kept.toByteArray();
        return Integer.toUnsignedLong(MurmurHash2.hash32(data, data.length, 1));
    }

    static String hex(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 64x64 PNG in a colour taken from the slug, for projects without an icon.png. */
    private static byte[] drawIcon(String slug) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor((slug.hashCode() & 0xffff) / 65536f, 0.55f, 0.8f);
        g.setColor(color.darker());
        g.fillRect(0, 0, 64, 64);
        g.setColor(color);
        g.fillRect(12, 12, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static int positive(JsonObject json, String key, Path dir) throws IOException {
        long value = json.has(key) ? json.get(key).getAsLong() : 0;
        if (value <= 0 || value > Integer.MAX_VALUE) throw new IOException("'" + key + "' must be a positive integer in " + dir);
        return (int) value;
    }

    private static String string(JsonObject json, String key, String fallback) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    private static JsonArray array(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
}
