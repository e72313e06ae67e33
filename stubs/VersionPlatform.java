/*
 * Stand-in for the version management platform (an outside server the app talks to), for local runs
 * and tests. JDK only: java stubs/VersionPlatform.java PORT FOLDER
 *
 * Published versions lie in FOLDER/<bizId>/<version>/<files>; every answer is computed from them:
 *   GET  /check?bizId=&currentVersion=&deviceId=&appVersion=  offers the newest version when it differs
 *   GET  /manifest?bizId=&version=   {"version","packageSize","files":[{"path","md5","size"}]}
 *   GET  /package?bizId=&version=    zip of the files with that manifest.json at its root
 *   POST /report                     the report's JSON, printed as one line
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VersionPlatform {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("version platform on http://localhost:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    /** Starts the platform on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, root, server.getAddress().getPort());
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path root, int port) throws Exception {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        switch (exchange.getRequestURI().getPath()) {
            case "/check" -> {
                String latest = latest(root.resolve(q.get("bizId")));
                boolean hasUpdate = latest != null && !latest.equals(q.get("currentVersion"));
                String args = hasUpdate ? "?bizId=" + enc(q.get("bizId")) + "&version=" + enc(latest) : "";
                String base = "http://localhost:" + port;
                send(exchange, "application/json", ("{\"hasUpdate\":" + hasUpdate
                        + ",\"version\":" + (hasUpdate ? str(latest) : "null")
                        + ",\"manifestUrl\":" + (hasUpdate ? str(base + "/manifest" + args) : "null")
                        + ",\"packageUrl\":" + (hasUpdate ? str(base + "/package" + args) : "null") + "}")
                        .getBytes(StandardCharsets.UTF_8));
            }
            case "/manifest" -> send(exchange, "application/json", manifest(versionDir(root, q), q.get("version")));
            case "/package" -> {
                Path dir = versionDir(root, q);
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    for (Path file : files(dir)) {
                        out.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
                        out.write(Files.readAllBytes(file));
                    }
                    out.putNextEntry(new ZipEntry("manifest.json"));
                    out.write(manifest(dir, q.get("version")));
                }
                send(exchange, "application/zip", zip.toByteArray());
            }
            case "/report" -> {
                System.out.println("report " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            }
            default -> exchange.sendResponseHeaders(404, -1);
        }
    }

    /** The newest published version: the greatest folder name, or null when none is published. */
    private static String latest(Path bizDir) throws IOException {
        if (!Files.isDirectory(bizDir)) return null;
        try (Stream<Path> s = Files.list(bizDir)) {
            return s.filter(Files::isDirectory).map(p -> p.getFileName().toString()).max(String::compareTo).orElse(null);
        }
    }

    private static Path versionDir(Path root, Map<String, String> q) throws IOException {
        Path dir = root.resolve(q.get("bizId")).resolve(q.get("version")).normalize();
        if (!dir.startsWith(root.normalize()) || !Files.isDirectory(dir)) throw new IOException("no such version");
        return dir;
    }

    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** packageSize is the files' total size: the manifest travels inside the package, so it can't hold the zip's own size. */
    private static byte[] manifest(Path dir, String version) throws Exception {
        StringBuilder files = new StringBuilder();
        long total = 0;
        for (Path file : files(dir)) {
            byte[] data = Files.readAllBytes(file);
            total += data.length;
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
            files.append(files.length() == 0 ? "" : ",").append("{\"path\":").append(str(dir.relativize(file).toString().replace('\\', '/')))
                    .append(",\"md5\":\"").append(md5).append("\",\"size\":").append(data.length).append('}');
        }
        return ("{\"version\":" + str(version) + ",\"packageSize\":" + total + ",\"files\":[" + files + "]}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
