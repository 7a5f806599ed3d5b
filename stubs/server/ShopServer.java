// Stands in for the shop's backend: api2.giftshop.example, cdn.giftshop.example and the example-production
// S3 bucket over HTTPS on 127.0.0.1:443, shop-assets.example over HTTP on 127.0.0.1:80. Catalogue data comes from
// the JSON files beside this class; users, sessions, documents, uploads and orders live in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class ShopServer implements HttpHandler {

    private static final String DIR = System.getProperty("server.dir", "stubs/server") + "/";
    private static final String API = "https://api2.giftshop.example/api/v5/";
    private static final String CDN = "https://cdn.giftshop.example/static/";
    private static final String BUCKET = "https://example-production.s3.amazonaws.com/";
    private static final int PER_PAGE = 9;

    private static HttpsServer https;
    private static HttpServer http;
    private static Map<String, Object> catalog;
    private static Map<String, Object> rates;
    private static List<String> slugs;
    private static long loaded;
    private static final Map<String, Map<String, Object>> users = new HashMap<>();
    private static final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private static final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private static final Map<String, byte[]> bucket = new HashMap<>();

    /** An error answer: the status and {"error": error}. */
    private static final class Fail extends RuntimeException {
        final int code;
        final Object body;

        Fail(int code, Object error) {
            super(String.valueOf(error));
            this.code = code;
            this.body = map("error", error);
        }
    }

    /** Starts both servers once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (https != null || Boolean.getBoolean("server.running")) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        catalog = (Map<String, Object>) read("catalog.json");
        // Each product has its own template: its layout with colour scheme and colour ids prefixed by the template id.
        List<Object> templates = new ArrayList<>();
        for (Map<String, Object> product : list(catalog, "products")) {
            Object id = product.get("template_id");
            Map<String, Object> layout = find("layouts", "id", product.get("layout"));
            List<Object> schemes = new ArrayList<>();
            for (Map<String, Object> s : list(layout, "color_schemes")) {
                List<Object> colors = new ArrayList<>();
                for (Map<String, Object> c : list(s, "colors")) {
                    colors.add(with(c, "id", id + "_" + c.get("id")));
                }
                schemes.add(with(with(s, "id", id + "_" + s.get("id")), "colors", colors));
            }
            templates.add(with(with(layout, "id", id), "color_schemes", schemes));
        }
        catalog.put("templates", templates);
        rates = (Map<String, Object>) read("shipping_rates.json");
        slugs = new ArrayList<>(((Map<String, Object>) ((Map<String, Object>) read("search_index.json")).get("nav_index")).keySet());
        slugs.add("collections");
        loaded = System.currentTimeMillis() / 1000;
        users.clear();
        tokens.clear();
        documents.clear();
        orders.clear();
        bucket.clear();
        for (Map<String, Object> user : list(catalog, "users")) {
            addUser(new LinkedHashMap<>(user));
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] { https, http }) {
            server.createContext("/", new ShopServer());
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        System.setProperty("server.running", "true");
    }

    public static synchronized void stop() {
        if (https != null) {
            https.stop(0);
            http.stop(0);
            https = null;
            http = null;
            System.clearProperty("server.running");
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Shop server on 127.0.0.1:443 and :80");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        try {
            synchronized (ShopServer.class) {
                send(exchange, 200, route(host, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body.toByteArray()));
            }
        } catch (Fail f) {
            send(exchange, f.code, f.body);
        } catch (RuntimeException e) {
            send(exchange, 500, map("error", map("message", String.valueOf(e))));
        }
    }

    private static void send(HttpExchange exchange, int code, Object reply) throws IOException {
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply
                : (reply instanceof String ? (String) reply : Json.write(reply)).getBytes(StandardCharsets.UTF_8);
        String type = reply instanceof String ? "image/svg+xml" : !(reply instanceof byte[]) ? "application/json"
                : bytes.length > 0 && bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Object route(String host, String method, String path, Map<String, String> q, byte[] body) throws IOException {
        if (host.startsWith("example-production")) {
            if (method.equals("PUT")) {
                // Only the body is stored under the path. The request's headers, Content-Type
                // among them, are dropped, and the reply is an empty 200 with no ETag header,
                // where Amazon S3 keeps the object's metadata and returns an ETag.
                bucket.put(path, body);
                return new byte[0];
            }
            // Every method but PUT lands here, so a DELETE returns the object rather than removing
            // it as Amazon S3 does. The object's Content-Type is not the one given at upload but
            // is guessed in send: image/png if the first byte is 0x89, else image/jpeg. A missing
            // key gives a 404 with this server's JSON error body, not the XML error document S3
            // sends.
            return found(bucket.get(path), path);
        }
        if (!host.startsWith("api2")) {
            return asset(path);
        }
        String[] p = path.replaceFirst("^/api/v5/", "").split("/");
        Map<String, Object> in = body.length > 0 ? (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8)) : null;
        Map<String, Object> user;
        Map<String, Object> product;
        Map<String, Object> doc;
        switch (method + " " + p[0] + (p.length > 2 ? "/" + p[2] : p.length > 1 ? "/*" : "")) {
            case "GET product_collections":
                return listed("collections", q, null);
            case "GET users/collections":
                return listed("collections", q, user(p[1], q).get("email"));
            case "GET products":
                return listed("products", q, null);
            case "GET products/*":
                return without(found(find("products", "id", p[1]), p[1]), "texts", "layout");
            case "GET products/svg":
                product = found(find("products", "id", p[1]), p[1]);
                return svg(template(product), scheme(product, null), new HashMap<String, Map<String, Object>>(), texts(product));
            case "GET templates/*":
                List<Object> schemes = new ArrayList<>();
                for (Map<String, Object> s : list(found(find("templates", "id", p[1]), p[1]), "color_schemes")) {
                    schemes.add(schemeJson(s));
                }
                return map("id", p[1], "color_schemes", schemes);
            case "POST sessions":
                user = users.get(in.get("email"));
                if (user == null || !user.get("password").equals(in.get("password"))) {
                    throw new Fail(403, map("message", "Invalid email or password"));
                }
                return session(user);
            case "POST users":
                if (users.containsKey(in.get("email"))) {
                    throw new Fail(422, map("message", "Email has already been taken"));
                }
                if (in.containsKey("password_confirmation") && !in.get("password_confirmation").equals(in.get("password"))) {
                    throw new Fail(422, map("message", "Password confirmation doesn't match"));
                }
                return session(addUser(map("email", in.get("email"), "password", in.get("password"), "first_name", null, "last_name", null)));
            case "PUT users/*":
                user = user(p[1], q);
                user.put("first_name", in.get("first_name"));
                user.put("last_name", in.get("last_name"));
                return map("user", userJson(user));
            case "GET users/documents":
                user(p[1], q);
                List<Map<String, Object>> mine = new ArrayList<>();
                for (Map<String, Object> d : documents.values()) {
                    if (d.get("user_id").equals(p[1])) {
                        mine.add(0, d);
                    }
                }
                int page = Integer.parseInt(q.getOrDefault("page", "1"));
                List<Object> docs = new ArrayList<>();
                for (Map<String, Object> d : mine.subList(Math.min(mine.size(), (page - 1) * PER_PAGE), Math.min(mine.size(), page * PER_PAGE))) {
                    docs.add(document(d));
                }
                return map("current_page", page, "total_pages", (mine.size() + PER_PAGE - 1) / PER_PAGE, "per_page", PER_PAGE, "documents", docs);
            case "POST documents":
                user = signedIn(in);
                Map<String, Object> sent = (Map<String, Object>) in.get("document");
                Map<String, Object> design = (Map<String, Object>) sent.get("document");
                // The app names the product's template, which is the product's own.
                product = found(find("products", "template_id", sent.get("template_id")), sent.get("template_id"));
                String id = String.valueOf(5001 + documents.size());
                documents.put(id, map("id", id, "user_id", user.get("id"), "product_id", product.get("id"), "send_mode", sent.get("send_mode"),
                        "envelope", sent.get("envelope"), "color_scheme", scheme(product, design.get("color_scheme")), "elements", design.get("elements")));
                return map("message", "Document saved", "document_id", id, "image", API + "documents/" + id + "/image");
            case "GET documents/svg":
            case "GET documents/image":
                doc = found(documents.get(p[1]), p[1]);
                product = found(find("products", "id", doc.get("product_id")), doc.get("product_id"));
                Map<String, Object> scheme = (Map<String, Object>) doc.get("color_scheme");
                return p[2].equals("svg") ? svg(template(product), scheme, elements(doc), texts(product))
                        : render(template(product), scheme, elements(doc), texts(product), 1);
            case "POST orders/*":
                return estimate(in);
            case "POST orders":
                user = signedIn(in);
                Map<String, Object> order = (Map<String, Object>) in.get("order");
                doc = documents.get(order.get("document_id"));
                if (doc == null) {
                    throw new Fail(422, map("message", "Unknown document " + order.get("document_id")));
                }
                Object token = ((Map<String, Object>) order.get("payment")).get("stripe_token");
                if (token == null || token.equals("") || token.equals("null")) {
                    throw new Fail(402, map("message", "Payment declined"));
                }
                Map<String, Object> request = new HashMap<>((Map<String, Object>) order.get("addresses"));
                Map<String, Object> envelope = doc.get("envelope") == null ? new HashMap<String, Object>() : new HashMap<>((Map<String, Object>) doc.get("envelope"));
                envelope.put("shipping_method", order.get("shipping_method"));
                request.put("envelope", envelope);
                request.put("product_id", doc.get("product_id"));
                request.put("promo_code_id", order.get("promo_code_id"));
                Map<String, Object> summary = (Map<String, Object>) estimate(request).get("summary");
                String invoice = "INV-" + (1001 + orders.size());
                orders.put(invoice, map("user_id", user.get("id"), "document_id", doc.get("id"), "stripe_token", token, "order", request, "summary", summary));
                return map("invoice_number", invoice, "state", "paid", "document_id", doc.get("id"), "total", summary.get("total"));
            case "GET promo_codes/*":
                Map<String, Object> promo = find("promo_codes", "code", p[1].toUpperCase(Locale.US));
                if (promo == null) {
                    throw new Fail(404, "Promo code " + p[1] + " was not found");
                }
                if (!current(promo)) {
                    throw new Fail(422, "Promo code " + p[1] + " has expired");
                }
                return promo;
            default:
                throw new Fail(404, map("message", "No route for " + method + " " + path));
        }
    }

    /** cdn and shop-assets: the JSON files, launcher buttons and colour-scheme previews. */
    private static Object asset(String path) throws IOException {
        Matcher m = Pattern.compile("/static/launcher/(.+?)(_highlight)?(@2x|_ipad)?\\.png").matcher(path);
        if (m.matches() && slugs.contains(m.group(1))) {
            int width = "@2x".equals(m.group(3)) ? 200 : "_ipad".equals(m.group(3)) ? 300 : 100;
            Color color = new Color(m.group(1).hashCode() & 0xFFFFFF);
            color = m.group(2) == null ? color : color.darker();
            BufferedImage image = new BufferedImage(width, width * 5 / 3, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, width * 5 / 3);
            // the slug as the button's word, centred, black or white as the fill is light or dark
            String word = m.group(1);
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, width / 6);
            g.setFont(font.deriveFont(font.getSize2D() * Math.min(1, width * 0.9f / g.getFontMetrics(font).stringWidth(word))));
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114 > 128000 ? Color.BLACK : Color.WHITE);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(word, (width - fm.stringWidth(word)) / 2, (width * 5 / 3 + fm.getAscent() - fm.getDescent()) / 2);
            return png(image);
        }
        m = Pattern.compile("/static/previews/(\\w+)\\.png").matcher(path);
        for (Map<String, Object> t : m.matches() ? list(catalog, "templates") : new ArrayList<Map<String, Object>>()) {
            for (Map<String, Object> s : list(t, "color_schemes")) {
                if (s.get("id").equals(m.group(1))) {
                    return render(t, s, new HashMap<String, Map<String, Object>>(), new HashMap<String, Object>(), 0.4);
                }
            }
        }
        if (path.matches("/static/(search_index|shipping_rates)\\.json")) {
            return read(path.substring("/static/".length()));
        }
        throw new Fail(404, map("message", "No file " + path));
    }

    /** Active rows (all with include_inactive=true) of a catalogue list, none when since is after the data was loaded. */
    private static List<Object> listed(String key, Map<String, String> q, Object owner) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : Long.parseLong(q.getOrDefault("since", "0")) > loaded ? new ArrayList<Map<String, Object>>() : list(catalog, key)) {
            if (String.valueOf(m.get("owner")).equals(String.valueOf(owner))
                    && (Boolean.TRUE.equals(m.get("active")) || "true".equals(q.get("include_inactive")))) {
                out.add(without(m, "owner", "texts", "layout"));
            }
        }
        return out;
    }

    private static Map<String, Object> addUser(Map<String, Object> user) {
        user.put("id", String.valueOf(users.size() + 1));
        users.put((String) user.get("email"), user);
        return user;
    }

    /** A new token for the user, valid 30 days. */
    private static Map<String, Object> session(Map<String, Object> user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.put("api_token", token);
        user.put("expires", System.currentTimeMillis() + 30 * 86400000L);
        tokens.put(token, user);
        return map("api_token", token, "user_id", user.get("id"), "user", userJson(user));
    }

    private static Map<String, Object> userJson(Map<String, Object> u) {
        return map("id", u.get("id"), "email", u.get("email"), "first_name", u.get("first_name"), "last_name", u.get("last_name"),
                "api_token", u.get("api_token"), "api_token_expires_at", u.get("expires"), "api_token_expires_at_epoch", u.get("expires"));
    }

    /** The user whose id is in the path, if the query's api_token is theirs. */
    private static Map<String, Object> user(String id, Map<String, String> q) {
        Map<String, Object> user = tokens.get(q.get("api_token"));
        if (user == null || !user.get("id").equals(id)) {
            throw new Fail(403, map("message", "Invalid api_token"));
        }
        return user;
    }

    private static Map<String, Object> signedIn(Map<String, Object> in) {
        Map<String, Object> user = tokens.get(in.get("api_token"));
        if (user == null) {
            throw new Fail(401, map("message", "Invalid api_token"));
        }
        return user;
    }

    /** A stored document as the app's SavedDesign reads it. */
    private static Map<String, Object> document(Map<String, Object> doc) {
        List<Object> elements = new ArrayList<>();
        for (Map<String, Object> e : elements(doc).values()) {
            Map<String, Object> out = new LinkedHashMap<>(e);
            boolean image = e.containsKey("image_path");
            out.put("_type", image ? "ImageElement" : "TextElement");
            if (image) {
                out.put("image_path", e.get("public_url"));
            } else if (e.get("font") instanceof Map) {
                out.put("font", ((Map<String, Object>) e.get("font")).get("name"));
            }
            elements.add(out);
        }
        String url = API + "documents/" + doc.get("id");
        return map("id", doc.get("id"), "product_id", doc.get("product_id"), "send_mode", doc.get("send_mode"), "document_image_url", url + "/image",
                "color_scheme", schemeJson((Map<String, Object>) doc.get("color_scheme")), "elements", elements,
                "pages", Arrays.asList(map("name", "front", "layouts", Arrays.asList(map("name", "front_layout", "svg", url + "/svg")))));
    }

    private static Map<String, Map<String, Object>> elements(Map<String, Object> doc) {
        Map<String, Map<String, Object>> byName = new LinkedHashMap<>();
        for (Object e : doc.get("elements") == null ? new ArrayList<>() : (List<Object>) doc.get("elements")) {
            byName.put((String) ((Map<String, Object>) e).get("name"), (Map<String, Object>) e);
        }
        return byName;
    }

    /** The product's colour scheme with the chosen id, else its template's default one. */
    private static Map<String, Object> scheme(Map<String, Object> product, Object chosen) {
        Map<String, Object> fallback = null;
        for (Map<String, Object> s : list(template(product), "color_schemes")) {
            if (chosen instanceof Map && s.get("id").equals(((Map<String, Object>) chosen).get("id"))) {
                return s;
            }
            fallback = Boolean.TRUE.equals(s.get("default")) ? s : fallback;
        }
        return fallback;
    }

    private static Map<String, Object> schemeJson(Map<String, Object> s) {
        Map<String, Object> out = new LinkedHashMap<>(s);
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> c : list(s, "colors")) {
            ids.add(c.get("id"));
        }
        out.put("preview_url", CDN + "previews/" + s.get("id") + ".png");
        out.put("color_ids", ids);
        return out;
    }

    private static Map<String, Object> template(Map<String, Object> product) {
        return found(find("templates", "id", product.get("template_id")), product.get("template_id"));
    }

    private static Map<String, Object> texts(Map<String, Object> product) {
        return (Map<String, Object>) product.get("texts");
    }

    /**
     * The card as SVG: a color_0 background, a color_1 band, per image area a clipPath "clip_{id}" (rect with width,
     * height and a matrix transform) and an image, per text area a color_2 text with font-family, font-size in px,
     * width, height and a matrix transform, one tspan a line. Saved elements override the areas' defaults.
     */
    private static String svg(Map<String, Object> t, Map<String, Object> s, Map<String, Map<String, Object>> saved, Map<String, Object> texts) {
        List<String> c = colors(s);
        List<Object> band = (List<Object>) t.get("band");
        Object w = t.get("width");
        Object h = t.get("height");
        StringBuilder b = new StringBuilder(String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
                + " width=\"%s\" height=\"%s\" viewBox=\"0 0 %s %s\"><defs>", w, h, w, h));
        for (Map<String, Object> a : list(t, "images")) {
            b.append(String.format("<clipPath id=\"clip_%s\"><rect width=\"%s\" height=\"%s\" transform=\"matrix(1 0 0 1 %s %s)\"/></clipPath>",
                    a.get("id"), a.get("width"), a.get("height"), a.get("x"), a.get("y")));
        }
        b.append(String.format("</defs><rect class=\"color_0\" width=\"%s\" height=\"%s\" fill=\"%s\"/>"
                + "<rect class=\"color_1\" x=\"%s\" y=\"%s\" width=\"%s\" height=\"%s\" fill=\"%s\"/>",
                w, h, c.get(0), band.get(0), band.get(1), band.get(2), band.get(3), c.get(1)));
        for (Map<String, Object> a : list(t, "images")) {
            Map<String, Object> e = saved.get(a.get("id"));
            Map<String, Object> m = e == null ? map("a", 1, "b", 0, "c", 0, "d", 1, "e", a.get("x"), "f", a.get("y")) : (Map<String, Object>) e.get("transform");
            b.append(String.format("<g clip-path=\"url(#clip_%s)\"><image id=\"%s\" preserveAspectRatio=\"xMidYMid slice\" width=\"%s\" height=\"%s\""
                    + " transform=\"matrix(%s %s %s %s %s %s)\"%s/></g>", a.get("id"), a.get("id"), (e == null ? a : e).get("width"), (e == null ? a : e).get("height"),
                    m.get("a"), m.get("b"), m.get("c"), m.get("d"), m.get("e"), m.get("f"),
                    e == null || "".equals(e.get("public_url")) ? "" : " xlink:href=\"" + xml(e.get("public_url")) + "\""));
        }
        for (Map<String, Object> a : list(t, "texts")) {
            b.append(String.format("<text id=\"%s\" class=\"color_2\" fill=\"%s\" font-family=\"%s\" font-size=\"%spx\" width=\"%s\" height=\"%s\""
                    + " transform=\"matrix(1 0 0 1 %s %s)\">", a.get("id"), c.get(2), a.get("font"), a.get("size"), a.get("width"), a.get("height"), a.get("x"), a.get("y")));
            for (String line : lines(a, saved, texts)) {
                b.append(String.format("<tspan x=\"0\" dy=\"%d\">%s</tspan>", num(a.get("size")), xml(line)));
            }
            b.append("</text>");
        }
        return b.append("</svg>").toString();
    }

    /** The same card drawn as a PNG, with uploaded photos from the bucket. */
    private static byte[] render(Map<String, Object> t, Map<String, Object> s, Map<String, Map<String, Object>> saved, Map<String, Object> texts, double scale)
            throws IOException {
        List<String> c = colors(s);
        List<Object> band = (List<Object>) t.get("band");
        BufferedImage image = new BufferedImage((int) (num(t.get("width")) * scale), (int) (num(t.get("height")) * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.scale(scale, scale);
        g.setColor(Color.decode(c.get(0)));
        g.fillRect(0, 0, num(t.get("width")), num(t.get("height")));
        g.setColor(Color.decode(c.get(1)));
        g.fillRect(num(band.get(0)), num(band.get(1)), num(band.get(2)), num(band.get(3)));
        for (Map<String, Object> a : list(t, "images")) {
            Rectangle area = new Rectangle(num(a.get("x")), num(a.get("y")), num(a.get("width")), num(a.get("height")));
            Map<String, Object> e = saved.get(a.get("id"));
            byte[] data = e == null ? null : bucket.get(String.valueOf(e.get("public_url")).replace(BUCKET, "/"));
            BufferedImage photo = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            g.setClip(area);
            if (photo == null) {
                g.setColor(Color.LIGHT_GRAY);
                g.fill(area);
            } else {
                Map<String, Object> m = (Map<String, Object>) e.get("transform");
                AffineTransform at = new AffineTransform(dbl(m.get("a")), dbl(m.get("b")), dbl(m.get("c")), dbl(m.get("d")), dbl(m.get("e")), dbl(m.get("f")));
                // As the editor page draws it (xMidYMid slice): scaled evenly to cover its box, centred and cropped to it.
                double w = dbl(e.get("width")), h = dbl(e.get("height")), k = Math.max(w / photo.getWidth(), h / photo.getHeight());
                g.clip(at.createTransformedShape(new Rectangle2D.Double(0, 0, w, h)));
                at.translate((w - photo.getWidth() * k) / 2, (h - photo.getHeight() * k) / 2);
                at.scale(k, k);
                g.drawImage(photo, at, null);
            }
            g.setClip(null);
        }
        g.setColor(Color.decode(c.get(2)));
        for (Map<String, Object> a : list(t, "texts")) {
            int size = num(a.get("size"));
            int y = num(a.get("y"));
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
            for (String line : lines(a, saved, texts)) {
                g.drawString(line, num(a.get("x")), y += size * 6 / 5);
            }
        }
        return png(image);
    }

    /** A text area's lines: the saved value, else the product's text. */
    private static List<String> lines(Map<String, Object> area, Map<String, Map<String, Object>> saved, Map<String, Object> texts) {
        Map<String, Object> e = saved.get(area.get("id"));
        Object text = e != null ? e.get("value") : texts.get(area.get("id"));
        return text == null ? new ArrayList<String>() : Arrays.asList(String.valueOf(text).split("\\\\n|\n"));
    }

    /**
     * Prices the posted order (cents): recipients are mailed for the user with postage; envelope.quantity cards go to
     * the user, those in print_addresses with printed addresses; the unit price is the tier of the total count.
     */
    private static Map<String, Object> estimate(Map<String, Object> o) {
        Map<String, Object> pricing = (Map<String, Object>) catalog.get("pricing");
        Map<String, Object> envelope = o.get("envelope") == null ? new HashMap<String, Object>() : (Map<String, Object>) o.get("envelope");
        int forMe = size(o.get("recipients"));
        int printed = size(o.get("print_addresses"));
        int blank = Math.max(0, (envelope.get("quantity") == null ? 0 : num(envelope.get("quantity"))) - printed);
        int count = Math.max(1, forMe + blank + printed);
        int unit = 0;
        for (Map<String, Object> tier : list(pricing, "envelope")) {
            if (count >= num(tier.get("min")) && count <= num(tier.get("max"))) {
                unit = (int) Math.round(dbl(tier.get("price")) * 100);
            }
        }
        int stamp = num(pricing.get("postage"));
        int ownStamp = Boolean.TRUE.equals(envelope.get("include_postage")) ? stamp : 0;
        Object name = o.get("product_id") == null ? "Card" : found(find("products", "id", o.get("product_id")), o.get("product_id")).get("name");
        Map<String, Object> forMeItem = line(name, forMe, unit, stamp);
        Map<String, Object> blankItem = line(name, blank, unit, ownStamp);
        Map<String, Object> printedItem = line(name, printed, unit + num(pricing.get("print_fee")), ownStamp);
        int items = 0;
        int postage = 0;
        for (Map<String, Object> item : Arrays.asList(forMeItem, blankItem, printedItem)) {
            items += num(item.get("item_total"));
            postage += num(item.get("postage"));
        }
        Map<String, Object> promo = o.get("promo_code_id") == null ? null : find("promo_codes", "id", o.get("promo_code_id"));
        int discount = promo == null || !current(promo) ? 0 : "percent".equals(promo.get("discount_type"))
                ? items * num(promo.get("discount_value")) / 100 : Math.min(items, num(promo.get("discount_value")));
        Object code = envelope.get("shipping_method");
        Map<String, Object> rate = (Map<String, Object>) rates.get(code);
        int shipping = rate != null && blank + printed > 0 ? num(rate.get("price")) : 0;
        int withoutShipping = items + postage - discount;
        Map<String, Object> to = (Map<String, Object>) (o.get("mailing_address") != null ? o.get("mailing_address") : o.get("return"));
        Object taxRate = to == null ? null : ((Map<String, Object>) pricing.get("tax_rates")).get(to.get("region"));
        int tax = taxRate == null ? 0 : (int) Math.round((withoutShipping + shipping) * dbl(taxRate));
        int total = withoutShipping + shipping + tax;
        return map("estimate", total / 100.0, "pricing_table", map("envelope", pricing.get("envelope"), "postcard", pricing.get("postcard")),
                "summary", map("item_price", unit, "total_without_shipping", withoutShipping, "promo_code_discount", discount,
                        "shipping", map("code", code == null ? "" : code, "name", rate == null ? "" : rate.get("name"), "total", shipping),
                        "total_without_tax", withoutShipping + shipping, "tax", tax, "total", total, "mail_for_me", forMeItem,
                        "mail_to_me", map("blank", blankItem, "printed_addresses", printedItem)));
    }

    private static Map<String, Object> line(Object item, int quantity, int price, int postage) {
        return map("item", item, "quantity", quantity, "item_total", quantity * price, "postage", quantity * postage);
    }

    private static boolean current(Map<String, Object> promo) {
        String today = LocalDate.now().toString();
        return today.compareTo((String) promo.get("activation_date")) >= 0 && today.compareTo((String) promo.get("expiration_date")) <= 0;
    }

    private static Map<String, Object> find(String key, String field, Object value) {
        for (Map<String, Object> m : list(catalog, key)) {
            if (String.valueOf(m.get(field)).equals(String.valueOf(value))) {
                return m;
            }
        }
        return null;
    }

    private static <T> T found(T value, Object name) {
        if (value == null) {
            throw new Fail(404, map("message", "Not found: " + name));
        }
        return value;
    }

    private static List<String> colors(Map<String, Object> scheme) {
        List<String> hex = new ArrayList<>();
        for (Map<String, Object> c : list(scheme, "colors")) {
            hex.add((String) c.get("hex"));
        }
        return hex;
    }

    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.get(key);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> with(Map<String, Object> m, String key, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(m);
        copy.put(key, value);
        return copy;
    }

    private static Map<String, Object> without(Map<String, Object> m, String... keys) {
        Map<String, Object> copy = new LinkedHashMap<>(m);
        copy.keySet().removeAll(Arrays.asList(keys));
        return copy;
    }

    private static int num(Object n) {
        return ((Number) n).intValue();
    }

    private static double dbl(Object n) {
        return ((Number) n).doubleValue();
    }

    private static int size(Object list) {
        return list == null ? 0 : ((List<?>) list).size();
    }

    private static String xml(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Object read(String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(Paths.get(DIR + name)), StandardCharsets.UTF_8));
    }
}
