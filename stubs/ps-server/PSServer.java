// A stand-in for the PSTool configuration server and for GitHub's contents API,
// for tests and local runs. It keeps everything in memory.
//
// Run: java stubs/ps-server/PSServer.java --port N --token T [--seed project:tag=config.yaml]... [--github DIR]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PSServer {
    static class Project {
        final Map<String, String> configs = new HashMap<>();
        final Map<String, String> filters = new HashMap<>();
        final Map<String, String> filtersByName = new HashMap<>();
        final Map<String, Tag> tags = new HashMap<>();
    }

    record Tag(String configId, List<String> filterIds) {}

    record Part(String name, String fileName, String content) {}

    static final Map<String, Project> projects = new HashMap<>();
    static int counter = 0;
    static String token;
    static Path github;

    public static void main(String[] args) throws IOException {
        int port = 0;
        List<String> seeds = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--token" -> token = value;
                case "--seed" -> seeds.add(value);
                case "--github" -> github = Path.of(value).toAbsolutePath().normalize();
                default -> { System.err.println("Unknown argument: " + args[i]); System.exit(2); }
            }
            i++;
        }
        if (token == null) { System.err.println("--token is required"); System.exit(2); }
        for (String seed : seeds) {
            int colon = seed.indexOf(':'), eq = seed.indexOf('=', colon + 1);
            if (colon < 0 || eq < 0) { System.err.println("Bad --seed: " + seed); System.exit(2); }
            Project project = project(seed.substring(0, colon));
            String id = newId("config");
            project.configs.put(id, Files.readString(Path.of(seed.substring(eq + 1))));
            project.tags.put(seed.substring(colon + 1, eq), new Tag(id, List.of()));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PSServer::handle);
        server.start();
        System.out.println("PSServer listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    static Project project(String name) { return projects.computeIfAbsent(name, k -> new Project()); }

    static String newId(String prefix) { return prefix + "-" + (++counter); }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/")) {
                if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, "text/plain", "Unauthorized");
                } else {
                    api(ex, method, path);
                }
            } else if (github != null && method.equals("GET") && path.matches("/repos/[^/]+/[^/]+/contents/.+")) {
                String[] p = path.split("/", 6);
                Path file = github.resolve(p[2]).resolve(p[3]).resolve(p[5]).normalize();
                if (file.startsWith(github) && Files.isRegularFile(file)) {
                    send(ex, 200, "application/vnd.github.raw", Files.readAllBytes(file));
                } else {
                    // A directory gets 404 here, while GitHub answers with a JSON list of its
                    // entries, and this not-found body is plain text instead of GitHub's JSON
                    // error object.
                    send(ex, 404, "text/plain", "Not found");
                }
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            try { send(ex, 500, "text/plain", String.valueOf(e.getMessage())); } catch (IOException ignored) {}
        } finally {
            ex.close();
        }
    }

    static void api(HttpExchange ex, String method, String path) throws IOException {
        String[] s = path.split("/");  // "", api, v1, projects, {p}, configs, ...
        if (s.length < 6 || !s[1].equals("api") || !s[2].equals("v1") || !s[3].equals("projects") || !s[5].equals("configs")) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        Project project = project(s[4]);
        List<String> rest = Arrays.asList(s).subList(6, s.length);
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (post && rest.isEmpty()) {
            Part config = multipart(ex).get("config");
            if (config == null) { send(ex, 400, "text/plain", "Missing part: config"); return; }
            String id = newId("config");
            project.configs.put(id, config.content());
            json(ex, 200, "{\"id\":" + quote(id) + "}");
        } else if (post && rest.equals(List.of("filter"))) {
            Map<String, Part> parts = multipart(ex);
            Part filter = parts.get("filter");
            if (filter == null) { send(ex, 400, "text/plain", "Missing part: filter"); return; }
            Part hrid = parts.get("humanReadableId");
            String id = hrid != null && !hrid.content().isEmpty() ? hrid.content() : newId("filter");
            String fileName = filter.fileName() == null ? "" : filter.fileName();
            project.filters.put(id, filter.content());
            project.filtersByName.put(fileName, filter.content());
            json(ex, 200, "{\"id\":" + quote(id) + ",\"fileName\":" + quote(fileName) + "}");
        } else if (get && rest.equals(List.of("filter"))) {
            String fileName = query(ex, "fileName");
            text(ex, fileName == null ? null : project.filtersByName.get(fileName));
        } else if (get && rest.size() == 2 && rest.get(0).equals("filter")) {
            text(ex, project.filters.get(rest.get(1)));
        } else if (post && rest.size() == 2 && rest.get(0).equals("tag")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"configId\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            String configId = m.find() ? m.group(1) : null;
            if (configId == null || !project.configs.containsKey(configId)) {
                send(ex, 404, "text/plain", "Unknown config: " + configId);
                return;
            }
            List<String> filterIds = new ArrayList<>();
            Matcher list = Pattern.compile("\"filterIds\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
            if (list.find()) {
                Matcher item = Pattern.compile("\"([^\"]*)\"").matcher(list.group(1));
                while (item.find()) filterIds.add(item.group(1));
            }
            project.tags.put(rest.get(1), new Tag(configId, filterIds));
            json(ex, 200, "{}");
        } else if (get && rest.size() == 2 && rest.get(0).equals("tag")) {
            Tag tag = project.tags.get(rest.get(1));
            if (tag == null) { send(ex, 404, "text/plain", "Unknown tag"); return; }
            StringJoiner ids = new StringJoiner(",", "[", "]");
            tag.filterIds().forEach(id -> ids.add(quote(id)));
            json(ex, 200, "{\"configId\":" + quote(tag.configId()) + ",\"filterIds\":" + ids + "}");
        } else if (get && rest.size() == 1) {
            text(ex, project.configs.get(rest.get(0)));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    // Parses a multipart/form-data body into parts by name; texts are decoded as UTF-8.
    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) throw new IOException("No multipart boundary in Content-Type: " + type);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        for (String segment : body.split(Pattern.quote("--" + bm.group(1)))) {
            if (segment.startsWith("--") || !segment.startsWith("\r\n")) continue;
            int split = segment.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = segment.substring(2, split);
            String content = segment.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String utf8 = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            parts.put(name.group(1), new Part(name.group(1), fileName.find() ? fileName.group(1) : null, utf8));
        }
        return parts;
    }

    static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void text(HttpExchange ex, String body) throws IOException {
        if (body == null) send(ex, 404, "text/plain", "Not found");
        else send(ex, 200, "text/plain; charset=utf-8", body);
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body);
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
