/*
 * Stand-in for the app's news backend, which can't be had: a small working replacement that
 * serves the /datafetch/*.php endpoints the app reads, the media and files their answers point
 * to, and /gcm_server/register_user.php. Every answer is computed from the query and a data set
 * made at start, with publish times relative to now. It answers by path whatever the host, so
 * the app reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 * Start on its own: java stubs/news-server/newsserver/NewsServer.java [port]
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class NewsServer {
    public static final int DEFAULT_PORT = 18089;
    public static final String MEDIA_HOST = "http://www.sample-portal.example/";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PAGE_SIZE = 10;

    /** id, parent_id, title: a two-level tree under parent 1; articles sit in the second level, none in the last. */
    public static final String[][] CATEGORIES = {
            {"10", "1", "NEWS"}, {"20", "1", "FEATURES"}, {"30", "1", "COMMODITIES"},
            {"78", "10", "ASIA"}, {"79", "10", "UNITED STATES"}, {"80", "10", "EUROPE"},
            {"81", "10", "GLOBAL ECONOMY"}, {"82", "10", "FISCAL"}, {"83", "10", "MONETARY"},
            {"84", "20", "POLITICS"}, {"85", "20", "SECURITY"}, {"86", "20", "CULTURE"},
            {"87", "20", "MISCELLANEOUS"}, {"88", "30", "PRECIOUS METALS"}, {"89", "30", "ENERGY"},
            {"90", "30", "SOFTS"}};
    private static final String[] TOPICS = {"markets rally", "rates outlook", "trade talks",
            "growth forecast", "policy review", "price watch"};

    public static class Article {
        public final int id;
        public final int catid;
        public final String title;
        public final LocalDateTime published;
        public final int hits;

        Article(int id, int catid, String title, LocalDateTime published) {
            this.id = id;
            this.catid = catid;
            this.title = title;
            this.published = published;
            this.hits = id * 7919 % 1000;
        }
    }

    /** A market fact or a global research item: a dated file. */
    public static class Document {
        public final int id;
        public final String title;
        public final LocalDateTime date;
        public final String file;

        Document(int id, String title, LocalDateTime date, String file) {
            this.id = id;
            this.title = title;
            this.date = date;
            this.file = file;
        }
    }

    private final HttpServer mServer;
    private final List<Article> mArticles = new ArrayList<>();
    private final List<Document> mMarketFacts = new ArrayList<>();
    private final List<Document> mResearch = new ArrayList<>();
    private final List<String> mTokens = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        NewsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("News server listening on 127.0.0.1:" + server.getPort());
    }

    public static NewsServer start(int port) throws IOException {
        return new NewsServer(port);
    }

    private NewsServer(int port) throws IOException {
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        int leaves = CATEGORIES.length - 4;
        int count = leaves * TOPICS.length;
        for (int k = 0; k < count; k++) {
            String[] category = CATEGORIES[3 + k % leaves];
            int id = 1000 + count - k;
            String title = capitalize(category[2]) + " " + TOPICS[k / leaves] + " " + id;
            mArticles.add(new Article(id, Integer.parseInt(category[0]), title, now.minusMinutes(47L * k)));
        }
        for (int k = 0; k < 25; k++) {
            LocalDateTime date = now.minusHours(20L * k);
            mMarketFacts.add(new Document(100 + 25 - k, "Market Fact " + date.toLocalDate(), date,
                    "files/marketfact/mf-" + (125 - k) + ".pdf"));
            mResearch.add(new Document(200 + 25 - k, "Global Research " + (225 - k), date.minusHours(3),
                    "files/research/gr-" + (225 - k) + (k % 3 == 2 ? ".jpg" : ".pdf")));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The articles, newest first. */
    public synchronized List<Article> articles() {
        return new ArrayList<>(mArticles);
    }

    public synchronized List<Document> marketFacts() {
        return new ArrayList<>(mMarketFacts);
    }

    public synchronized List<Document> research() {
        return new ArrayList<>(mResearch);
    }

    /** The push tokens register_user.php was sent. */
    public synchronized List<String> registeredTokens() {
        return new ArrayList<>(mTokens);
    }

    public Article addArticle(int catid) {
        return addArticle(catid, "Breaking news");
    }

    /** Publishes a new article in the category, a minute after the current minute or the newest one, whichever is later. */
    public synchronized Article addArticle(int catid, String title) {
        Article newest = mArticles.get(0);
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        LocalDateTime published = (now.isAfter(newest.published) ? now : newest.published).plusMinutes(1);
        int id = newest.id + 1;
        Article article = new Article(id, catid, title + " " + id, published);
        mArticles.add(0, article);
        return article;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            synchronized (this) {
                body = answer(path.substring(path.lastIndexOf('/') + 1), query).getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException notJson) {
            String name = path.toLowerCase();
            if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                body = image(path, "jpg");
                type = "image/jpeg";
            } else if (name.endsWith(".png") || name.endsWith(".gif")) {
                String format = name.substring(name.length() - 3);
                body = image(path, format);
                type = "image/" + format;
            } else if (name.endsWith(".pdf")) {
                body = pdf();
                type = "application/pdf";
            } else if (name.endsWith(".html")) {
                body = ("<html><body><h1>" + path + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = "Not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
                status = 404;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String endpoint, Map<String, String> q) {
        LocalDate lu = date(q.get("lu"));
        int limit = q.containsKey("li") ? Integer.parseInt(q.get("li")) : PAGE_SIZE;
        switch (endpoint) {
            case "headlines.php":
                return articlesJson(filter(a -> !a.published.toLocalDate().isAfter(lu), limit));
            case "headlinesScrollHistory.php":
                return articlesJson(filter(a -> a.published.isBefore(lu.atTime(time(q.get("tm")))), limit));
            case "headlinebanner.php":
                return "[" + ad(3, "banner-1.jpg?v=2") + "," + ad(6, "banner-2.png") + "," + ad(9, "banner-3.gif") + "]";
            case "populars.php":
            case "popularsScrollHistory.php":
                return articlesJson(mArticles.stream().filter(a -> !a.published.toLocalDate().isAfter(lu))
                        .sorted(Comparator.comparingInt((Article a) -> a.hits).reversed())
                        .limit(limit).collect(Collectors.toList()));
            case "articles2.php":
                Predicate<Article> inCategories = inCategories(q.get("catids"));
                if (q.containsKey("tm")) {
                    LocalDateTime since = lu.atTime(time(q.get("tm")));
                    return articlesJson(filter(inCategories.and(a -> a.published.isAfter(since)), Integer.MAX_VALUE));
                }
                return articlesJson(page(inCategories, lu, q.get("na"), limit));
            case "article.php":
                List<Article> byId = new ArrayList<>();
                for (String id : q.getOrDefault("artids", "").split("-")) {
                    byId.addAll(filter(a -> String.valueOf(a.id).equals(id), 1));
                }
                return articlesJson(byId);
            case "relateds2.php":
                String articleId = q.getOrDefault("artids", "");
                Predicate<Article> other = a -> !String.valueOf(a.id).equals(articleId);
                List<Article> related = filter(other.and(inCategories(q.get("catids"))), limit);
                return articlesJson(related.isEmpty() ? filter(other, limit) : related);
            case "search.php":
                String term = q.getOrDefault("catids", "").toLowerCase();
                return articlesJson(page(a -> a.title.toLowerCase().contains(term), lu, q.get("na"), limit));
            case "marketFactScrollHistory.php":
                return documentsJson(mMarketFacts, lu, q.get("tm"), limit, false);
            case "globalResearchScrollHistory.php":
                return documentsJson(mResearch, lu, q.get("tm"), limit, true);
            case "categories.php":
                return categoriesJson(q.get("lu"));
            case "register_user.php":
                String token = q.getOrDefault("regId", "");
                if (!token.isEmpty()) {
                    mTokens.add(token);
                }
                return "{\"success\":" + (token.isEmpty() ? 0 : 1) + "}";
            default:
                throw new IllegalArgumentException(endpoint);
        }
    }

    private List<Article> filter(Predicate<Article> predicate, int limit) {
        return mArticles.stream().filter(predicate).limit(limit).collect(Collectors.toList());
    }

    /** na=1: the articles of lu and later, or the na=0 page when there are none; na=0: up to the end of lu. */
    private List<Article> page(Predicate<Article> predicate, LocalDate lu, String na, int limit) {
        if ("1".equals(na)) {
            List<Article> newer = filter(predicate.and(a -> !a.published.toLocalDate().isBefore(lu)), limit);
            if (!newer.isEmpty()) {
                return newer;
            }
        }
        return filter(predicate.and(a -> !a.published.toLocalDate().isAfter(lu)), limit);
    }

    /** catids: ids joined with '-'; empty or "null" means every category. */
    private static Predicate<Article> inCategories(String catids) {
        if (catids == null || catids.isEmpty() || catids.equals("null")) {
            return a -> true;
        }
        List<String> ids = Arrays.asList(catids.split("-"));
        return a -> ids.contains(String.valueOf(a.catid));
    }

    private String articlesJson(List<Article> articles) {
        StringBuilder json = new StringBuilder("[");
        for (Article a : articles) {
            if (json.length() > 1) {
                json.append(',');
            }
            String images = "{\"image_intro\":" + quote("images/news/" + a.id + ".jpg")
                    + ",\"image_fulltext\":" + quote("images/news/" + a.id + "_full.jpg") + "}";
            json.append("{\"id\":").append(a.id).append(",\"catid\":").append(a.catid)
                    .append(",\"title\":").append(quote(a.title))
                    .append(",\"introtext\":").append(quote("<p>Intro of " + a.title + ".</p>"))
                    .append(",\"fulltext\":").append(quote("<p>Full text of " + a.title + ".</p><p>#" + a.id + ": up 5%.</p>"))
                    .append(",\"images\":").append(quote(images))
                    .append(",\"publish_up\":").append(quote(a.published.format(DATE_TIME)))
                    .append(",\"image_intro_thumb\":").append(quote("/images/thumbs/" + a.id + "_intro.jpg"))
                    .append(",\"image_fulltext_thumb\":").append(quote("/images/thumbs/" + a.id + "_full.jpg"))
                    .append(",\"article_url\":").append(quote("news/" + a.id + ".html")).append('}');
        }
        return json.append(']').toString();
    }

    private static String ad(int order, String file) {
        return "{\"order\":" + quote(String.valueOf(order)) + ",\"imgurl\":" + quote(MEDIA_HOST + "images/banners/" + file)
                + ",\"imglink\":" + quote("http://www.site-beta.example/promo/" + order + ".html") + "}";
    }

    /** Newest first; without tm up to the end of lu, with tm before lu tm. */
    private static String documentsJson(List<Document> documents, LocalDate lu, String tm, int limit, boolean research) {
        LocalDateTime before = tm == null ? lu.plusDays(1).atStartOfDay() : lu.atTime(time(tm));
        StringBuilder json = new StringBuilder("[");
        documents.stream().filter(d -> d.date.isBefore(before)).limit(limit).forEach(d -> {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"id\":").append(quote(String.valueOf(d.id))).append(",\"title\":").append(quote(d.title));
            if (research) {
                json.append(",\"description\":").append(quote("About " + d.title))
                        .append(",\"created\":").append(quote(d.date.format(DATE_TIME)))
                        .append(",\"file\":").append(quote(d.file))
                        .append(",\"filecover\":").append(quote("images/research/r" + d.id + ".jpg"))
                        .append(",\"filecoverresized\":").append(quote("images/research/r" + d.id + "_small.jpg"));
            } else {
                json.append(",\"magazinefilepdf\":").append(quote(d.file))
                        .append(",\"date_modified\":").append(quote(d.date.format(DATE_TIME)));
            }
            json.append('}');
        });
        return json.append(']').toString();
    }

    /** newcontentcount: the category's articles published after lu ("yyyy-MM-dd HH:mm"). */
    private String categoriesJson(String lu) {
        LocalDateTime since = date(lu).atTime(lu != null && lu.length() >= 16 ? time(lu.substring(11, 13) + lu.substring(14, 16)) : LocalTime.MIDNIGHT);
        StringBuilder data = new StringBuilder("[");
        for (String[] c : CATEGORIES) {
            long count = mArticles.stream().filter(a -> String.valueOf(a.catid).equals(c[0]) && a.published.isAfter(since)).count();
            data.append(data.length() > 1 ? "," : "").append("{\"id\":").append(c[0]).append(",\"title\":")
                    .append(quote(c[2])).append(",\"parent_id\":").append(c[1]).append(",\"newcontentcount\":").append(count).append('}');
        }
        data.append(']');
        return "{\"serverTime\":" + quote(LocalDateTime.now().format(DATE_TIME)) + ",\"data\":" + quote(data.toString()) + "}";
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String all = (raw == null ? "" : raw) + "&" + body;
        Map<String, String> query = new HashMap<>();
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static LocalDate date(String lu) {
        try {
            return LocalDate.parse(lu.substring(0, 10));
        } catch (RuntimeException e) {
            return LocalDate.now();
        }
    }

    private static LocalTime time(String hhmm) {
        try {
            return LocalTime.of(Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(2, 4)));
        } catch (RuntimeException e) {
            return LocalTime.now();
        }
    }

    private static String capitalize(String title) {
        return title.charAt(0) + title.substring(1).toLowerCase();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A solid-colour image of the requested format, its colour taken from the path. */
    private static byte[] image(String path, String format) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(path.hashCode() & 0x7f7f7f));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** A minimal valid one-page PDF. */
    private static byte[] pdf() {
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj").append(objects[i]).append("endobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
