/*
 * Stand-in for the app's server, which can't be had here: computes every answer the app asks for
 * from the JSON data in stubs/data (bikes, banks, states with cities and petrol prices, dealers,
 * news, reviews). Watchlists and questions are kept in memory, per server and per device id.
 *
 * The app reaches it through the JVM http proxy settings, so requests may arrive in absolute form
 * (GET http://any.host.example/api/comps/ HTTP/1.1); only the path is used. Empty path segments
 * collapse, a trailing slash is ignored, segments and query values are URL-decoded. Companies
 * match by toSlug of their name, as MainActivity.toSlug makes it. Every JSON body is one line.
 *
 * Run alone:  java stubs/in/solbetia/bikeprice/stubs/StubServer.java [port]   (default 8080)
 * From code:  int port = StubServer.start(0);   (0 = any free port; daemon threads)
 * Data dir:   system property stubs.data, else stubs/data relative to the working directory.
 * JDK 17, com.sun.net.httpserver only; a small JSON reader/writer is at the end of this file.
 */
package in.solbetia.bikeprice.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.DoublePredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class StubServer {
    /** Answer meaning "200 with an empty body". */
    static final Object EMPTY = new Object();
    static final List<String> DETAIL_FIELDS = List.of("slug", "comp", "mdl", "prc", "img", "cc", "et", "bhp",
            "tor", "ts", "mil", "acc", "hei", "wid", "len", "tank", "rev", "ft", "rt", "fb", "rb", "fs", "rs");
    /** Search tags (A120's checkbox ids less "tag_"): tag -> {field it tests, test}. The field is also its group. */
    static final Map<String, Object[]> TAGS = new HashMap<>();
    static void tag(String tag, String field, DoublePredicate test) { TAGS.put(tag, new Object[]{field, test}); }
    static {
        tag("mileage_above_60", "mil", v -> v > 60);
        tag("mileage_40_60", "mil", v -> v >= 40 && v <= 60);
        tag("mileage_below_40", "mil", v -> v < 40);
        tag("price_below_60k", "prc", v -> v < 60000);
        tag("price_60k_1lakh", "prc", v -> v >= 60000 && v <= 100000);
        tag("price_above_1lakh", "prc", v -> v > 100000);
        tag("cc_below_125", "cc", v -> v < 125);
        tag("cc_125_160", "cc", v -> v >= 125 && v <= 160);
        tag("cc_above_160", "cc", v -> v > 160);
    }

    final List<Map<String, Object>> bikes, banks, states, dealers, news;
    final Map<String, Object> reviews;
    final Map<String, Set<String>> watchlists = new ConcurrentHashMap<>();          // device -> city ids
    final Map<String, List<Map<String, Object>>> questions = new ConcurrentHashMap<>(); // device -> questions

    StubServer(Path dir) throws IOException {
        bikes = (List<Map<String, Object>>) read(dir.resolve("bikes.json"));
        banks = (List<Map<String, Object>>) read(dir.resolve("banks.json"));
        states = (List<Map<String, Object>>) read(dir.resolve("states.json"));
        dealers = (List<Map<String, Object>>) read(dir.resolve("dealers.json"));
        news = (List<Map<String, Object>>) read(dir.resolve("news.json"));
        reviews = (Map<String, Object>) read(dir.resolve("reviews.json"));
    }

    static Object read(Path file) throws IOException { return new JsonReader(Files.readString(file, UTF_8)).parse(); }

    /** Starts a server on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public static int start(int port) throws IOException {
        StubServer stub = new StubServer(Path.of(System.getProperty("stubs.data", "stubs/data")));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on 127.0.0.1:" + port);
        Thread.currentThread().join(); // the server's threads are daemons: keep the JVM alive
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            URI uri = ex.getRequestURI();
            List<String> path = new ArrayList<>();
            for (String seg : String.valueOf(uri.getRawPath()).split("/"))
                if (!seg.isEmpty()) path.add(decode(seg.replace("+", "%2B")));
            Map<String, String> q = form(uri.getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
                form(new String(ex.getRequestBody().readAllBytes(), UTF_8)).forEach(q::putIfAbsent);
            Object answer = route(path, q, uri.getRawQuery());
            if (answer == null) { status = 404; body = Json.write(Map.of("error", "not found")); }
            else body = answer == EMPTY ? "" : Json.write(answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = Json.write(Map.of("error", String.valueOf(e)));
        }
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The answer for a path (segments, decoded) and its parameters; null means 404. */
    Object route(List<String> p, Map<String, String> q, String rawQuery) {
        String key = p.size() >= 2 ? p.get(0) + "/" + p.get(1) : String.join("/", p);
        List<String> a = p.size() > 2 ? p.subList(2, p.size()) : List.of();
        int n = a.size();
        String device = q.getOrDefault("id", "");
        switch (key) {
            case "bikeapi/get_recent_launch":
                if (n != 0) return null;
                return bikes.stream().sorted(Comparator.comparing((Map<String, Object> b) -> str(b.get("launch"))).reversed())
                        .limit(6).map(StubServer::brief).collect(Collectors.toList());
            case "bikeapi/get_watchlist": {
                if (n != 0) return null;
                List<Object> out = new ArrayList<>();
                for (String id : watchlist(device)) {
                    Map<String, Object> city = city(null, id);
                    List<Map<String, Object>> prices = (List<Map<String, Object>>) city.get("petrol");
                    out.add(obj("city", city.get("name"), "petrol", prices.isEmpty() ? null : prices.get(0).get("petrol")));
                }
                return out;
            }
            case "bikeapi/check_watchlist":
                if (n != 1) return null;
                return watchlist(device).contains(cityId(a.get(0))) ? 1 : 0;
            case "bikeapi/watchlist": {
                if (n != 2) return null;
                String id = cityId(a.get(1));
                if (a.get(0).equals("add")) {
                    if (id == null) return 0;
                    watchlist(device).add(id);
                    return 1;
                }
                if (a.get(0).equals("delete")) return id != null && watchlist(device).remove(id) ? 1 : 0;
                return null;
            }
            case "bikeapi/news": {
                if (n == 0) return news;
                Map<String, Object> item = n == 1 ? find(news, "srno", a.get(0)) : null;
                if (item == null) return null;
                return obj("news", pick(item, "title", "news", "timestamp"), "recent",
                        news.stream().filter(x -> x != item).map(x -> pick(x, "srno", "title", "news")).collect(Collectors.toList()));
            }
            case "bike/petrolapi": {
                if (n == 0) return states.stream().map(s -> obj("state", s.get("name"), "slug", s.get("slug"))).collect(Collectors.toList());
                Map<String, Object> state = states.stream().filter(s -> sameSlug(s.get("slug"), a.get(0)) || sameSlug(s.get("name"), a.get(0))).findFirst().orElse(null);
                if (n > 2) return null;
                if (state == null) return List.of();
                if (n == 1) return cities(state).stream().map(c -> obj("city", c.get("name"), "id", c.get("id"))).collect(Collectors.toList());
                Map<String, Object> city = city(state, a.get(1));
                if (city == null) return List.of();
                return ((List<Map<String, Object>>) city.get("petrol")).stream()
                        .map(x -> obj("city", city.get("name"), "date", x.get("date"), "petrol", x.get("petrol"), "diesel", x.get("diesel")))
                        .collect(Collectors.toList());
            }
            case "api/comps":
                if (n != 0) return null;
                return bikes.stream().map(b -> str(b.get("comp"))).distinct().map(c -> obj("comp", c)).collect(Collectors.toList());
            case "api/bikes":
                if (n != 1) return null;
                return obj("bikes", bikes.stream().filter(b -> sameSlug(b.get("comp"), a.get(0))).map(StubServer::brief).collect(Collectors.toList()));
            case "api/bike_details": {
                Map<String, Object> bike = n == 1 ? bike(a.get(0)) : null;
                return bike == null ? null : obj("bike", List.of(pick(bike, DETAIL_FIELDS.toArray(new String[0]))));
            }
            case "api/banks":
                return n == 0 ? banks : null;
            case "api/features": {
                if (n != 1) return null;
                Map<String, Object> bike = bike(a.get(0));
                return bike == null ? List.of() : List.of(obj("features", bike.get("features")));
            }
            case "api/other_bikes": {
                if (n != 1) return null;
                Map<String, Object> bike = bike(a.get(0));
                if (bike == null) return List.of();
                return bikes.stream().filter(b -> b != bike && b.get("comp").equals(bike.get("comp")))
                        .map(b -> obj("img", b.get("img"), "name", b.get("comp") + " " + b.get("mdl"), "slug", b.get("slug")))
                        .collect(Collectors.toList());
            }
            case "api/colors": {
                Map<String, Object> bike = n == 1 ? bike(a.get(0)) : null;
                return bike == null ? null : obj("dir", bike.get("cdir"), "colors", bike.get("colors"));
            }
            case "api/get_category":
                if (n != 1) return null;
                return obj("bikes", bikes.stream().filter(b -> a.get(0).equals(b.get("seg"))).map(StubServer::brief).collect(Collectors.toList()));
            case "choose/load_search_data_api":
                return n == 0 ? obj("bikes", search(q.getOrDefault("tags", ""))) : null;
            case "api/all_bikes":
                if (n != 0) return null;
                return obj("bikes", bikes.stream().map(b -> obj("name", b.get("comp") + " " + b.get("mdl"), "slug", b.get("slug"))).collect(Collectors.toList()));
            case "api/send_error": {
                int at = rawQuery == null ? -1 : rawQuery.indexOf("url=");
                System.out.println("error report: " + (at < 0 ? "" : decode(rawQuery.substring(at + 4))));
                return EMPTY;
            }
            case "bike/dealersapi":
                return n >= 1 && n <= 3 ? dealersApi(a) : null;
            case "bikeapi/onroad": {
                if (n != 3) return null;
                Map<String, Object> bike = bike(a.get(0)), state = find(states, "id", a.get(1));
                if (bike == null || state == null) return List.of();
                long price = price(bike);
                long onroad = price + BigDecimal.valueOf(price).multiply(new BigDecimal(str(state.get("onroad_rate"))))
                        .divide(BigDecimal.valueOf(100), 0, RoundingMode.FLOOR).longValue();
                return List.of(obj("exshowroom_price", price, "onroad_price", onroad));
            }
            case "bikeapi/review":
            case "bikeapi/problems": {
                Map<String, Object> bike = n == 1 ? bike(a.get(0)) : null;
                if (bike == null) return null;
                Map<String, Object> r = (Map<String, Object>) reviews.getOrDefault(bike.get("slug"), Map.of());
                Object list = r.getOrDefault(key.endsWith("review") ? "reviews" : "problems", List.of());
                return obj("bike", pick(bike, "comp", "mdl", "img"), "reviews", list);
            }
            case "bikeapi/que": {
                if (n != 0) return null;
                String que = q.getOrDefault("que", "").trim();
                if (que.isEmpty()) return 0;
                questions.computeIfAbsent(q.getOrDefault("device", ""), d -> Collections.synchronizedList(new ArrayList<>()))
                        .add(obj("question", que, "contact", q.getOrDefault("contact", ""), "ans", null));
                return 1;
            }
            case "bikeapi/retrive_que": {
                if (n != 0) return null;
                List<Map<String, Object>> list = questions.getOrDefault(q.getOrDefault("device", ""), List.of());
                synchronized (list) {
                    return list.stream().map(x -> pick(x, "question", "ans")).collect(Collectors.toList());
                }
            }
            default:
                return null;
        }
    }

    /** bike/dealersapi/COMPANY[/STATE_ID[/CITY_ID]]. */
    Object dealersApi(List<String> a) {
        List<Map<String, Object>> ofCompany = dealers.stream().filter(d -> sameSlug(d.get("company"), a.get(0))).collect(Collectors.toList());
        if (a.size() == 1)
            return states.stream().filter(s -> ofCompany.stream().anyMatch(d -> s.get("id").equals(d.get("state_id"))))
                    .map(s -> obj("name", s.get("name"), "state_id", s.get("id"))).collect(Collectors.toList());
        Map<String, Object> state = find(states, "id", a.get(1));
        if (a.size() == 2)
            return state == null ? List.of() : cities(state).stream().map(c -> obj("name", c.get("name"), "city_id", c.get("id"))).collect(Collectors.toList());
        Map<String, Object> city = state == null ? null : find(cities(state), "id", a.get(2));
        List<Object> out = new ArrayList<>();
        if (city != null)
            for (Map<String, Object> d : ofCompany)
                if (state.get("id").equals(d.get("state_id")) && city.get("id").equals(d.get("city_id")))
                    out.add(obj("title", toSlug(str(d.get("company"))) + "-dealers-in-" + toSlug(str(city.get("name"))),
                            "dname", d.get("dname"), "address", d.get("address"), "city", city.get("name"), "state", state.get("name"),
                            "phone", d.get("phone"), "mobile", d.get("mobile"), "email", d.get("email")));
        return obj("dealers", out);
    }

    /** Bikes matching the checked tags: OR within a group, AND across groups; unknown tags are ignored. */
    List<Object> search(String tags) {
        Map<String, List<DoublePredicate>> groups = new HashMap<>();
        for (String t : tags.split(",")) {
            Object[] def = TAGS.get(t.trim().replaceFirst("^tag_", ""));
            if (def != null) groups.computeIfAbsent((String) def[0], g -> new ArrayList<>()).add((DoublePredicate) def[1]);
        }
        return bikes.stream().filter(b -> groups.entrySet().stream().allMatch(g -> {
            double v = g.getKey().equals("prc") ? price(b) : number(str(b.get(g.getKey())));
            return g.getValue().stream().anyMatch(test -> test.test(v));
        })).map(StubServer::brief).collect(Collectors.toList());
    }

    Set<String> watchlist(String device) {
        return watchlists.computeIfAbsent(device, d -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    List<Map<String, Object>> cities(Map<String, Object> state) { return (List<Map<String, Object>>) state.get("cities"); }
    /** A city of the state (any state when null) by id, or by the slug of its name. */
    Map<String, Object> city(Map<String, Object> state, String idOrName) {
        for (Map<String, Object> s : states)
            if (state == null || s == state)
                for (Map<String, Object> c : cities(s))
                    if (idOrName.equals(str(c.get("id"))) || sameSlug(c.get("name"), idOrName)) return c;
        return null;
    }

    String cityId(String idOrName) {
        Map<String, Object> c = city(null, idOrName);
        return c == null ? null : str(c.get("id"));
    }

    Map<String, Object> bike(String slug) { return find(bikes, "slug", slug); }
    static Map<String, Object> find(List<Map<String, Object>> list, String field, String value) {
        return list.stream().filter(x -> value.equals(str(x.get(field)))).findFirst().orElse(null);
    }

    static Map<String, Object> brief(Map<String, Object> b) { return pick(b, "img", "comp", "mdl", "slug", "prc"); }

    static Map<String, Object> pick(Map<String, Object> m, String... fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : fields) out.put(f, m.get(f));
        return out;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static final Pattern NUMBER = Pattern.compile("\\d[\\d,]*(\\.\\d+)?");

    /** The first number in a text, commas dropped ("Rs. 1,05,000" is 105000); 0 when there is none. */
    static double number(String s) {
        Matcher m = NUMBER.matcher(s);
        return m.find() ? Double.parseDouble(m.group().replace(",", "")) : 0;
    }

    static long price(Map<String, Object> bike) { return (long) number(str(bike.get("prc"))); }

    static String str(Object o) { return o == null ? "" : o.toString(); }
    static boolean sameSlug(Object name, String s) { return toSlug(str(name)).equals(toSlug(s)); }

    /** As MainActivity.toSlug: whitespace to '-', accents and anything outside [A-Za-z0-9_-] dropped, lower case. */
    static String toSlug(String s) {
        String n = Normalizer.normalize(s.replaceAll("\\s", "-"), Normalizer.Form.NFD);
        return n.replaceAll("[^\\w-]", "").toLowerCase(Locale.ENGLISH);
    }

    static String decode(String s) { return URLDecoder.decode(s, UTF_8); }

    /** Query string or form body to a map (first value wins). */
    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (!kv.isEmpty()) m.putIfAbsent(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
        return m;
    }

    /** JSON text to Map (LinkedHashMap) / List / String / BigDecimal / Boolean / null. */
    static final class JsonReader {
        final String s;
        int i;
        JsonReader(String s) { this.s = s; }

        Object parse() {
            Object v = value();
            if (skip() < s.length()) throw error("trailing text");
            return v;
        }

        int skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }
        boolean eat(char c) {
            if (skip() < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        void expect(char c) { if (!eat(c)) throw error("expected '" + c + "'"); }
        IllegalArgumentException error(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

        Object value() {
            if (skip() >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { skip(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw error("unexpected '" + c + "'");
            return new BigDecimal(s.substring(start, i));
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error("expected string");
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append("nrtbf".indexOf(e) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(e)) : e); // or " \ /
            }
        }
    }

    /** Values to one-line JSON text. */
    static final class Json {
        static String write(Object v) { StringBuilder b = new StringBuilder(); write(v, b); return b.toString(); }

        static void write(Object v, StringBuilder b) {
            if (v == null) b.append("null");
            else if (v instanceof String) quote((String) v, b);
            else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep); sep = ",";
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object x : (Collection<?>) v) { b.append(sep); sep = ","; write(x, b); }
                b.append(']');
            } else if (v instanceof BigDecimal) b.append(((BigDecimal) v).toPlainString());
            else b.append(v); // other numbers, booleans
        }

        static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
