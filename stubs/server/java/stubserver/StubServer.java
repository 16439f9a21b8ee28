// Stand-in for the publisher's server, which can't be had: a small local HTTP server that answers the
// app's endpoints from the data files under stubs/server/data and the request. Billing is not rebuilt.
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The publisher's backend for the tests: JDK HttpServer on 127.0.0.1:8765, daemon threads.
 */
public class StubServer {

    /** While set, order_scale answers status true and marks the edition bought. */
    public static volatile boolean grantCredits = false;
    /** The status order_verify answers. */
    public static volatile boolean verifyAnswer = false;
    private static final List<String> tokens = new CopyOnWriteArrayList<>();
    /** Tokens received by /push, oldest first (read-only). */
    public static final List<String> pushTokens = Collections.unmodifiableList(tokens);

    private static final Path DATA = Paths.get("stubs/server/data");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([\\w.]+)\\}");
    private static final Set<String> ISSUE_PATHS = Set.of("issue", "enrichment", "article", "pdf", "preview", "share");
    /** Editions bought through order_scale; tests clear it. */
    public static final Set<String> bought = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger orders = new AtomicInteger();
    private static HttpServer server;

    public static synchronized void start() {
        if (server != null)
            return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void route(HttpExchange ex) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> args = query(ex.getRequestURI().getRawQuery());
        Map<String, Map> editions = data("editions.json", base);
        Map ed = p.length > 1 ? editions.get(p[1]) : null;
        if (ISSUE_PATHS.contains(p[0]) && ed == null) {
            json(ex, 404, Map.of("error", "unknown issue"));
            return;
        }
        int page = ISSUE_PATHS.contains(p[0]) && p.length > 2 ? Integer.parseInt(p[2].replaceAll("\\.\\w+$", "")) : 0;
        switch (p[0]) {
            case "routing":
                json(ex, 200, Map.of("configuration", base + "/configuration"));
                break;
            case "configuration":
            case "language":
                send(ex, 200, "application/json; charset=utf-8", text(p[0] + ".json", base).getBytes(StandardCharsets.UTF_8));
                break;
            case "resource":
                file(ex, DATA.resolve("resources").resolve(p[1]));
                break;
            case "preview":
                file(ex, DATA.resolve("resources/preview.png"));
                break;
            case "webapp":
                webapp(ex, p[1], args, base, editions);
                break;
            case "user": {
                Map user = user(ex, base);
                json(ex, user != null ? 200 : 401, user != null ? user : Map.of("error", "not logged"));
                break;
            }
            case "push":
                tokens.add((String) body(ex).get("token"));
                json(ex, 200, Map.of("status", true));
                break;
            case "issue":
                json(ex, 200, issue(p[1], ed, base, readable(p[1], ed, user(ex, base))));
                break;
            case "enrichment":
                json(ex, 200, Map.of("pages", enrichments(ed, readable(p[1], ed, user(ex, base)))));
                break;
            case "article":
                json(ex, 200, Map.of("articles", ed.getOrDefault("articles", List.of())));
                break;
            case "pdf":
                send(ex, 200, "application/pdf", pdf(p[1], page));
                break;
            case "share":
                ex.getResponseHeaders().set("Location", base + "/webapp/page?issue=" + p[1] + "&page=" + page);
                ex.sendResponseHeaders(302, -1);
                ex.close();
                break;
            case "order": {
                Map b = body(ex);
                Map product = (Map) data("products.json", base).get(b.get("productId"));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("orderId", "order-" + orders.incrementAndGet());
                if (product != null)
                    r.put("androidProductId", product.get("androidProductId"));
                json(ex, 200, r);
                break;
            }
            case "purchase_link": {
                Map b = body(ex);
                json(ex, 200, Map.of("purchaseLink", base + "/webapp/shop?product=" + encode(b.get("productId"))
                        + "&edition=" + encode(b.get("editionId"))));
                break;
            }
            case "order_scale": {
                boolean granted = grantCredits;
                if (granted)
                    bought.add((String) body(ex).get("editionId"));
                json(ex, 200, Map.of("status", granted));
                break;
            }
            case "order_verify":
                json(ex, 200, Map.of("status", verifyAnswer));
                break;
            default:
                json(ex, 404, Map.of("error", "not found"));
        }
    }

    private static boolean readable(String hash, Map ed, Map user) {
        return Boolean.TRUE.equals(ed.get("free")) || bought.contains(hash)
                || (user != null && ((List) user.get("purchases")).contains(hash));
    }

    private static Map<String, Object> issue(String hash, Map ed, String base, boolean readable) {
        Map multimedia = (Map) ed.getOrDefault("multimedia", Map.of());
        Map<String, List> enrichments = enrichments(ed, readable);
        List<Map> pages = new ArrayList<>();
        List<String> pdfPages = new ArrayList<>();
        List<String> thumbnails = new ArrayList<>();
        for (int n = 1; n <= (Integer) ed.get("pages"); n++) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("pdf", base + "/pdf/" + hash + "/" + n + ".pdf");
            page.put("preview", base + "/preview/" + hash + "/" + n + ".png");
            page.put("shareLink", base + "/share/" + hash + "/" + n);
            page.put("hasMultimedia", multimedia.containsKey("" + n));
            if (multimedia.containsKey("" + n))
                page.put("urlMultimedia", multimedia.get("" + n));
            page.put("enrichments", enrichments.get("" + n));
            pages.add(page);
            pdfPages.add((String) page.get("pdf"));
            thumbnails.add((String) page.get("preview"));
        }
        Map<String, Object> shop = new HashMap<>();
        shop.put("id", ed.get("product"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", hash);
        r.put("pages", pages);
        r.put("pdfPages", pdfPages);
        r.put("thumbnails", thumbnails);
        r.put("summary", ed.getOrDefault("summary", List.of()));
        r.put("label", ed.get("label"));
        r.put("editionName", ed.get("editionName"));
        r.put("isReadable", readable);
        r.put("workstationStatus", Boolean.TRUE.equals(ed.get("workstationStatus")));
        r.put("hasArticles", !((List) ed.getOrDefault("articles", List.of())).isEmpty());
        r.put("hasCredits", Boolean.TRUE.equals(ed.get("hasCredits")));
        r.put("shop", shop);
        if (readable && ed.containsKey("enrichments"))
            r.put("enrichmentURL", base + "/enrichment/" + hash);
        r.put("title_id", ed.get("title_id"));
        r.put("published_at_ts", ed.get("published_at_ts"));
        return r;
    }

    /** Page number from 1 -> that page's enrichments; all empty when the edition can't be read. */
    private static Map<String, List> enrichments(Map ed, boolean readable) {
        Map data = (Map) ed.getOrDefault("enrichments", Map.of());
        Map<String, List> r = new LinkedHashMap<>();
        for (int n = 1; n <= (Integer) ed.get("pages"); n++)
            r.put("" + n, readable ? (List) data.getOrDefault("" + n, List.of()) : List.of());
        return r;
    }

    private static void webapp(HttpExchange ex, String name, Map<String, String> args, String base, Map<String, Map> editions) throws IOException {
        Path f = DATA.resolve("webapp").resolve(name + ".html");
        if (!Files.exists(f)) {
            json(ex, 404, Map.of("error", "no web app " + name));
            return;
        }
        Map<String, String> values = new HashMap<>();
        values.put("base", base);
        args.forEach((k, v) -> values.put("arg." + k, escape(v)));
        StringBuilder list = new StringBuilder();
        editions.forEach((hash, ed) -> list.append("<p><button onclick=\"App.openEdition('").append(hash).append("', -1)\">")
                .append(escape(ed.get("editionName") + " - " + ed.get("label"))).append("</button></p>\n"));
        values.put("editions", list.toString());
        values.put("article", "Article not found");
        Map ed = editions.get(args.get("issue"));
        for (Object a : ed != null ? (List) ed.getOrDefault("articles", List.of()) : List.of())
            if (String.valueOf(((Map) a).get("id")).equals(args.get("article")))
                values.put("article", escape((String) ((Map) a).get("title")));
        Map product = (Map) data("products.json", base).get(args.get("product"));
        values.put("product", product != null ? escape((String) product.get("name")) : "Unknown product");
        String html = PLACEHOLDER.matcher(Files.readString(f))
                .replaceAll(m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), "")));
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The user named by the "session" cookie, or null. */
    private static Map user(HttpExchange ex, String base) throws IOException {
        Map<String, Map> users = data("users.json", base);
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("session") && users.containsKey(kv[1]))
                    return users.get(kv[1]);
            }
        return null;
    }

    /** A one-page PDF saying which edition and page it is, with a correct xref table. */
    private static byte[] pdf(String hash, int page) {
        String stream = "BT /F1 24 Tf 72 720 Td (Edition " + hash + " - page " + page + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String text(String name, String base) throws IOException {
        return Files.readString(DATA.resolve(name)).replace("${base}", base);
    }

    private static Map data(String name, String base) throws IOException {
        return JSON.readValue(text(name, base), LinkedHashMap.class);
    }

    private static Map body(HttpExchange ex) throws IOException {
        return JSON.readValue(ex.getRequestBody(), LinkedHashMap.class);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> args = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                args.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return args;
    }

    private static String encode(Object value) {
        return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void file(HttpExchange ex, Path f) throws IOException {
        if (Files.isRegularFile(f))
            send(ex, 200, "image/png", Files.readAllBytes(f));
        else
            json(ex, 404, Map.of("error", "not found"));
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
