// Stand-in for the mod catalogue (not the real service): an HTTPS server on 127.0.0.1 answering the catalogue API,
// CFWidget, the file download hosts and project icons from a local folder (see Catalogue).
package stubs.catalogue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, by Host header:
 * <ul>
 * <li>{@code api-mirror.example/api/v1/hytale/mods...}: list, search, batch search, by-slugs, a project, its files
 * and its description;</li>
 * <li>{@code api.cfwidget.com/{id}} and {@code /hytale/mods/{slug}}: the CFWidget project shape;</li>
 * <li>the download hosts: {@code /files/{id/1000}/{id%1000}/{file name}} (the bytes) and
 * {@code /avatars/{id}/{slug}.png} (the project icon).</li>
 * </ul>
 * The TLS key is {@code server.p12} (password {@code changeit}) in the catalogue folder.
 */
public final class CatalogueServer implements AutoCloseable {
    static final String API = "/api/v1/hytale/mods";
    static final String FILE_HOST = "https://edge.forgecdn.net";
    static final String ICON_HOST = "https://mediafilez.forgecdn.net";
    static final List<String> DOWNLOAD_HOSTS =
            List.of("edge.forgecdn.net", "mediafilez.forgecdn.net", "www.curseforge.com", "curseforge.com");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Catalogue catalogue;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final boolean verbose;

    private CatalogueServer(Path folder, int port, boolean verbose) throws IOException {
        this.catalogue = new Catalogue(folder);
        this.verbose = verbose;
        server = bind(port);
        // The certificate comes from a local keystore, so a client accepts these answers only if
        // it trusts that certificate, while the real hosts present publicly trusted ones.
        server.setHttpsConfigurator(new HttpsConfigurator(tls(folder.resolve("server.p12"))));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Waits up to two minutes while the port is in use, so that two test runs on one machine take turns. */
    private static HttpsServer bind(int port) throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (java.net.BindException busy) {
                if (tries >= 600 || !"Address already in use".equals(busy.getMessage())) throw busy;
                try { Thread.sleep(200); } catch (InterruptedException e) { throw busy; }
            }
        }
    }

    /** Serves {@code folder} on 127.0.0.1:443. */
    public static CatalogueServer start(Path folder) throws IOException {
        return start(folder, 443);
    }

    public static CatalogueServer start(Path folder, int port) throws IOException {
        return new CatalogueServer(folder, port, false);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** {@code java stubs.catalogue.CatalogueServer <catalogue folder> [port]}; logs each request. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: CatalogueServer <catalogue folder> [port]");
            System.exit(2);
        }
        Path folder = Path.of(args[0]);
        CatalogueServer running = new CatalogueServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : 443, true);
        System.out.printf("Catalogue stand-in: %d projects from %s on 127.0.0.1:%d%n",
                running.catalogue.projects().size(), folder.toAbsolutePath(), running.port());
    }

    private static SSLContext tls(Path keystore) throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use " + keystore, e);
        }
    }

    private record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("error", message);
            return json(status, body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = Optional.ofNullable(exchange.getRequestHeaders().getFirst("Host")).orElse("")
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Reply reply;
            try {
                // One server answers for every host by reading the Host header, where the real
                // hosts are separate services; any host not named here gets a 404.
                reply = switch (host) {
                    case "api-mirror.example" -> api(exchange);
                    case "api.cfwidget.com" -> cfWidget(exchange);
                    default -> DOWNLOAD_HOSTS.contains(host) ? download(exchange) : Reply.error(404, "unknown host");
                };
            } catch (RuntimeException badRequest) { // a malformed number, body or parameter
                reply = Reply.error(400, badRequest.getMessage());
            }
            if (verbose) System.out.printf("%s https://%s%s -> %d%n", exchange.getRequestMethod(), host,
                    exchange.getRequestURI(), reply.status());
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        }
    }

    // ==================== Catalogue API ====================

    private Reply api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (!path.equals(API) && !path.startsWith(API + "/")) return Reply.error(404, "not_found");
        String[] parts = path.substring(API.length()).split("/", -1);
        String method = exchange.getRequestMethod();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (parts.length == 1) return get(method, () -> listing(catalogue.browse(category(query)), query, null));
        if (parts.length == 2 && parts[1].equals("search")) {
            String q = query.getOrDefault("q", "");
            if (q.isBlank()) return Reply.error(400, "q is required");
            return get(method, () -> listing(catalogue.search(q, category(query)), query, q));
        }
        if (parts.length == 2 && parts[1].equals("batch-search")) return post(method, exchange, this::batchSearch);
        if (parts.length == 2 && parts[1].equals("by-slugs")) return post(method, exchange, this::bySlugs);
        if (parts.length < 2 || parts.length > 3) return Reply.error(404, "not_found");
        Optional<Catalogue.Project> project = catalogue.find(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        if (project.isEmpty()) return Reply.error(404, "not_found");
        Catalogue.Project p = project.get();
        if (parts.length == 2) return get(method, () -> Reply.json(200, project(p, true)));
        return switch (parts[2]) {
            case "files" -> get(method, () -> {
                JsonArray files = new JsonArray();
                p.files().forEach(f -> files.add(file(p, f)));
                return Reply.json(200, files);
            });
            case "description" -> get(method, () -> {
                JsonObject body = new JsonObject();
                body.addProperty("mod_id", p.id());
                body.addProperty("description", p.description());
                return Reply.json(200, body);
            });
            default -> Reply.error(404, "not_found");
        };
    }

    private Reply listing(List<Catalogue.Project> found, Map<String, String> query, String q) {
        long started = System.nanoTime();
        int limit = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("limit", "20"))));
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        boolean withFiles = Boolean.parseBoolean(query.get("include_files"));
        JsonArray data = new JsonArray();
        found.stream().skip(offset).limit(limit).forEach(p -> data.add(project(p, withFiles)));
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total", found.size());
        pagination.addProperty("limit", limit);
        pagination.addProperty("offset", offset);
        pagination.addProperty("has_more", offset + data.size() < found.size());
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.add("pagination", pagination);
        if (q != null) {
            JsonObject search = new JsonObject();
            search.addProperty("query", q);
            search.addProperty("processing_time_ms", (System.nanoTime() - started) / 1_000_000);
            body.add("search", search);
        }
        return Reply.json(200, body);
    }

    private Reply batchSearch(JsonObject request) {
        long started = System.nanoTime();
        JsonObject results = new JsonObject();
        int successful = 0, total = 0;
        for (JsonElement element : request.getAsJsonArray("queries")) {
            String q = element.getAsString();
            JsonArray matches = new JsonArray();
            catalogue.search(q, null).stream().limit(20).forEach(p -> matches.add(project(p, true)));
            results.add(q, matches);
            successful += matches.isEmpty() ? 0 : 1;
            total += matches.size();
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("total_queries", results.size());
        meta.addProperty("successful_queries", successful);
        meta.addProperty("total_results", total);
        meta.addProperty("processing_time_ms", (System.nanoTime() - started) / 1_000_000);
        JsonObject body = new JsonObject();
        body.add("results", results);
        body.add("meta", meta);
        return Reply.json(200, body);
    }

    private Reply bySlugs(JsonObject request) {
        JsonArray mods = new JsonArray(), notFound = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("slugs")) {
            String slug = element.getAsString();
            catalogue.find(slug).filter(p -> p.slug().equalsIgnoreCase(slug))
                    .ifPresentOrElse(p -> mods.add(project(p, true)), () -> notFound.add(slug));
        }
        JsonObject body = new JsonObject();
        body.add("mods", mods);
        body.add("not_found", notFound);
        return Reply.json(200, body);
    }

    private static String category(Map<String, String> query) {
        String category = query.get("category");
        // The client doubles backslashes before encoding ("Mobs\Characters" arrives as "Mobs\\Characters").
        return category == null || category.isBlank() ? null : category.strip().replace("\\\\", "\\");
    }

    private JsonObject project(Catalogue.Project p, boolean withFiles) {
        JsonObject json = new JsonObject();
        json.addProperty("id", p.id());
        json.addProperty("name", p.name());
        json.addProperty("slug", p.slug());
        json.addProperty("summary", p.summary());
        json.addProperty("download_count", p.downloads());
        json.addProperty("is_featured", p.featured());
        json.addProperty("logo_thumbnail_url", iconUrl(p));
        if (!p.author().isBlank()) json.addProperty("primary_author", p.author());
        JsonArray categories = new JsonArray();
        p.categories().forEach(categories::add);
        json.add("categories", categories);
        if (withFiles) {
            p.mainFile().ifPresent(f -> json.add("main_file", file(p, f)));
            JsonArray recent = new JsonArray();
            p.files().stream().limit(10).forEach(f -> recent.add(file(p, f)));
            json.add("recent_files", recent);
        }
        return json;
    }

    private static JsonObject file(Catalogue.Project p, Catalogue.ModFile f) {
        JsonObject json = new JsonObject();
        json.addProperty("id", f.id());
        json.addProperty("mod_id", p.id());
        json.addProperty("file_name", f.name());
        json.addProperty("display_name", f.display());
        json.addProperty("release_type", f.releaseType());
        json.addProperty("file_date", f.date());
        json.addProperty("file_length", f.bytes().length);
        json.addProperty("download_count", f.downloads());
        json.addProperty("download_url", downloadUrl(f));
        JsonArray versions = new JsonArray();
        f.gameVersions().forEach(versions::add);
        json.add("game_versions", versions);
        json.add("hashes", hashes(f));
        return json;
    }

    private static JsonObject hashes(Catalogue.ModFile f) {
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha1", f.sha1());
        hashes.addProperty("md5", f.md5());
        hashes.addProperty("sha256", f.sha256());
        hashes.addProperty("fingerprint", f.fingerprint());
        return hashes;
    }

    static String downloadUrl(Catalogue.ModFile f) {
        return FILE_HOST + "/files/" + f.id() / 1000 + "/" + f.id() % 1000 + "/"
                + URLEncoder.encode(f.name(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String iconUrl(Catalogue.Project p) {
        return ICON_HOST + "/avatars/" + p.id() + "/" + p.slug() + ".png";
    }

    // ==================== CFWidget ====================

    private Reply cfWidget(HttpExchange exchange) {
        if (!exchange.getRequestMethod().equals("GET")) return Reply.error(405, "method_not_allowed");
        String path = exchange.getRequestURI().getPath();
        Optional<Catalogue.Project> project = Optional.empty();
        if (path.matches("/[0-9]{1,9}")) project = catalogue.find(path.substring(1));
        else if (path.matches("/hytale/mods/[A-Za-z0-9_-]+")) project = catalogue.find(path.substring("/hytale/mods/".length()));
        if (project.isEmpty()) return Reply.error(404, "not_found");
        Catalogue.Project p = project.get();
        JsonObject json = new JsonObject();
        json.addProperty("id", p.id());
        json.addProperty("title", p.name());
        json.addProperty("summary", p.summary());
        json.addProperty("downloads", p.downloads());
        json.addProperty("thumbnail", iconUrl(p));
        JsonObject urls = new JsonObject();
        urls.addProperty("curseforge", "https://www.curseforge.com/hytale/mods/" + p.slug());
        json.add("urls", urls);
        JsonArray authors = new JsonArray(), members = new JsonArray(), categories = new JsonArray(), files = new JsonArray();
        if (!p.author().isBlank()) {
            JsonObject author = new JsonObject(), member = new JsonObject();
            author.addProperty("name", p.author());
            member.addProperty("username", p.author());
            authors.add(author);
            members.add(member);
        }
        json.add("authors", authors);
        json.add("members", members);
        p.categories().forEach(categories::add);
        json.add("categories", categories);
        p.mainFile().ifPresent(f -> json.add("download", cfWidgetFile(f)));
        p.files().forEach(f -> files.add(cfWidgetFile(f)));
        json.add("files", files);
        return Reply.json(200, json);
    }

    private static JsonObject cfWidgetFile(Catalogue.ModFile f) {
        JsonObject json = new JsonObject();
        json.addProperty("id", f.id());
        json.addProperty("url", downloadUrl(f));
        json.addProperty("display", f.display());
        json.addProperty("name", f.name());
        json.addProperty("type", f.releaseType());
        json.addProperty("filesize", f.bytes().length);
        JsonArray versions = new JsonArray();
        f.gameVersions().forEach(versions::add);
        json.add("versions", versions);
        json.addProperty("downloads", f.downloads());
        json.addProperty("uploaded_at", f.date());
        json.add("hashes", hashes(f));
        return json;
    }

    // ==================== Download hosts ====================

    private Reply download(HttpExchange exchange) {
        if (!exchange.getRequestMethod().equals("GET")) return Reply.error(405, "method_not_allowed");
        String[] parts = exchange.getRequestURI().getPath().split("/", -1);
        if (parts.length == 5 && parts[1].equals("files") && parts[2].matches("[0-9]{1,7}") && parts[3].matches("[0-9]{1,3}")) {
            Optional<Catalogue.ModFile> file = catalogue.file(Integer.parseInt(parts[2]) * 1000 + Integer.parseInt(parts[3]))
                    .filter(f -> f.name().equals(parts[4]));
            if (file.isPresent()) return new Reply(200, "application/java-archive", file.get().bytes());
        }
        if (parts.length == 4 && parts[1].equals("avatars")) {
            Optional<Catalogue.Project> project = catalogue.find(parts[2])
                    .filter(p -> parts[3].equals(p.slug() + ".png"));
            if (project.isPresent()) return new Reply(200, "image/png", project.get().icon());
        }
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    // ==================== Helpers ====================

    private interface Body {
        Reply reply() throws IOException;
    }

    private interface JsonHandler {
        Reply reply(JsonObject request);
    }

    private static Reply get(String method, Body body) throws IOException {
        return method.equals("GET") ? body.reply() : Reply.error(405, "method_not_allowed");
    }

    private static Reply post(String method, HttpExchange exchange, JsonHandler handler) throws IOException {
        if (!method.equals("POST")) return Reply.error(405, "method_not_allowed");
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException malformed) {
            return Reply.error(400, "invalid JSON body");
        }
        return handler.reply(request);
    }

    /** Form-decodes a query string ({@code +} is a space). */
    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
