/*
 * Stand-in for the app's community server, which can't be had (README, "Stand-ins"). A small
 * working replacement on the JDK's com.sun.net.httpserver, on 127.0.0.1 with a free port. It serves
 * every path that ApiClient and the app's threads call, with the parameters they send and the JSON
 * keys that ResponseMapper reads: accounts, coins, premium and rewards, uploads, search, buying,
 * ratings, likes, the forum, the app start and stop, the download list and the sound cache.
 * Billing answers unpaid: api/processPayload checks the payload but never grants a purchase.
 * State lives in memory and in a work folder (uploads, sent mails, reports); the seed is the data
 * folder beside this file: config.properties, accounts.txt, catalog.txt with items/, forum.txt.
 */
package de.norrelia.ufxloops.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CommunityServer {

    /** The seed folder, relative to the project's root (where Maven runs). */
    public static final String DATA_DIR = "stubs/server/data";

    private static final String NAME_RULE = "[a-zA-Z][a-zA-Z0-9\\*\\_]*";
    private static final String EMAIL_RULE = "^[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})$";

    private final HttpServer http;
    private final ExecutorService executor;
    private final File workDir;
    private final Properties config = new Properties();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> userTokens = new HashMap<String, Account>();
    private final Map<String, Account> appTokens = new HashMap<String, Account>();
    private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    private final List<Integer> firstStartItems = new ArrayList<Integer>();
    private final Forum forum;
    /** Payloads handed out for billing: payload -> {user name, sku}. */
    private final Map<String, String[]> payloads = new HashMap<String, String[]>();
    private final Map<String, Integer> deviceStarts = new HashMap<String, Integer>();
    /** App sessions: appSessionId -> reported up time in seconds (-1 while running). */
    private final Map<Integer, Integer> sessions = new HashMap<Integer, Integer>();
    private final SecureRandom random = new SecureRandom();
    private int nextKey = 1;
    private long requestStart;

    private CommunityServer(File dataDir) throws IOException {
        workDir = Files.createTempDirectory("community-server").toFile();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dataDir, "config.properties")), StandardCharsets.UTF_8)) {
            config.load(in);
        }
        for (Map<String, String> row : seed(dataDir, "accounts.txt")) {
            Account account = newAccount(row.get("name"), row.get("email"), saltedHash(row.get("password")));
            account.admin = Boolean.parseBoolean(row.get("admin"));
            account.coins = Integer.parseInt(row.get("coins"));
        }
        for (Map<String, String> row : seed(dataDir, "catalog.txt")) {
            String type = row.get("type");
            String uid = row.get("uniqueId");
            Item item = new Item(nextKey, type, uid, new File(dataDir, "items/" + type + "/" + uid + ".zip"));
            if (!item.zip.isFile() || !item.index()) {
                continue;
            }
            nextKey++;
            item.owner = row.get("owner");
            item.price = Integer.parseInt(row.get("price"));
            item.dateAdded = row.get("dateAdded");
            item.reviewState = 2;
            items.put(item.key, item);
            if (Boolean.parseBoolean(row.get("firstStart"))) {
                firstStartItems.add(item.key);
            }
        }
        forum = new Forum(setting("forumPageSize"));
        for (Map<String, String> row : seed(dataDir, "forum.txt")) {
            Forum.Post post = forum.add(Integer.parseInt(row.get("section")), null, row.get("title"), row.get("message"), row.get("user"));
            try {
                post.created = new SimpleDateFormat("yyyy-MM-dd").parse(row.get("date")).getTime();
            } catch (java.text.ParseException e) {
                // keeps the time of loading
            }
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "community-server");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 with a free port, seeded from DATA_DIR. */
    public static CommunityServer start() throws IOException {
        CommunityServer server = new CommunityServer(new File(DATA_DIR));
        server.http.start();
        return server;
    }

    /** The base URL for AppSession.tokenProd and tokenDev, e.g. "http://127.0.0.1:40123/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() throws IOException {
        http.stop(0);
        executor.shutdownNow();
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(workDir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** Changes one of config.properties' settings while the server runs, as a test's setup. */
    public void setSetting(String key, String value) {
        config.setProperty(key, value);
    }

    /** The coins of a stored account, for a test to check; -1 if the account is unknown. */
    public synchronized int coins(String name) {
        Account account = accounts.get(name);
        return account == null ? -1 : account.coins;
    }

    private static List<Map<String, String>> seed(File dataDir, String name) throws IOException {
        File file = new File(dataDir, name);
        return file.isFile() ? Item.table(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new ArrayList<Map<String, String>>();
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, List<String>> params = new HashMap<String, List<String>>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = Item.read(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Object reply;
            synchronized (this) {
                requestStart = System.nanoTime();
                reply = route(exchange.getRequestURI().getPath().substring(1), params, auth, contentType, body);
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                boolean json = !(reply instanceof byte[]);
                byte[] bytes = json ? Json.write(reply).getBytes(StandardCharsets.UTF_8) : (byte[]) reply;
                exchange.getResponseHeaders().set("Content-Type", json ? "application/json; charset=UTF-8" : "application/octet-stream");
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Adds the pairs of a query or form body; empty pairs ("a=1&&b=2") are skipped. */
    private static void parseForm(String text, Map<String, List<String>> params) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
    }

    private Object route(String path, Map<String, List<String>> p, String auth, String contentType, byte[] body) throws IOException {
        Account user = null;
        if (auth != null && auth.startsWith("ufxtoken: ")) {
            user = userTokens.get(auth.substring(10));
        } else if (path.startsWith("appapi/") && param(p, "appToken") != null) {
            user = appTokens.get(param(p, "appToken"));
        }
        if (path.startsWith("preview/")) {
            return preview(path.substring(8));
        }
        switch (path) {
            case "appStart": return appStart(p);
            case "appStop": return appStop(p);
            case "appUserLogin": return login(p);
            case "passwordResetRequest": return passwordReset(p);
            case "api/ping": return accountReply(user, user == null ? 99 : 0);
            case "api/convertRegister": return register(user, p);
            case "appapi/forumMessagesGet": return forum.threads(intParam(p, "section", 0), intParam(p, "page", 0));
            case "appapi/forumDetailMessageGet": return forum.thread(intParam(p, "primaryKey", 0));
            case "appapi/forumMessagePost": return code(user == null ? 99
                    : forum.post(user, intParam(p, "section", 0), param(p, "parent"), param(p, "title"), param(p, "message")));
            case "appapi/forumMessageDelete": return code(user == null ? 99 : forum.delete(user, intParam(p, "primaryKey", 0)));
            case "api/search": return search(user, p);
            case "api/searchRefInstruments": return searchRefInstruments(user, p);
            case "api/buy": return buy(user, p);
            case "api/rate": return rate(user, p);
            case "api/toggleLike": return toggle(user, p, true);
            case "api/toggleDislike": return toggle(user, p, false);
            case "api/tjreward": return reward(user, p);
            case "api/download/list": return downloadList(user);
            case "api/download/fakeListPost": return dropDownloads(user, p);
            case "api/download/get": return download(user, p, !"false".equals(param(p, "setStatus")));
            case "api/download/fakeGet": return download(user, p, true) == null ? null : new byte[0];
            case "api/uploadsound": return upload(user, param(p, "t"), contentType, body);
            case "api/checkupload": return checkUpload(user, p);
            case "api/generatePayload": return generatePayload(user, p);
            case "api/verifyPayload": return code(verifiedPayload(user, param(p, "sku"), param(p, "payload")) ? 0 : 1);
            case "api/processPayload": return processPayload(user, p);
            case "local/preview/audio/soundcache.zip": return soundCache();
            default: return null;
        }
    }

    private static String param(Map<String, List<String>> p, String name) {
        List<String> values = p.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int intParam(Map<String, List<String>> p, String name, int fallback) {
        return toInt(param(p, name), fallback);
    }

    static int toInt(String text, int fallback) {
        try {
            return (int) Float.parseFloat(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Map<String, Object> code(int returnCode) {
        return Json.object("returnCode", returnCode);
    }

    private int setting(String key) {
        return Integer.parseInt(config.getProperty(key, "0").trim());
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(config.getProperty(key, "false").trim());
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The hash the app sends as password: SampleUtils.saltedHash (hex bytes without leading zeros). */
    static String saltedHash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(("SALT_PLACEHOLDER" + text + "PEPPER_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(Integer.toHexString(b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends a line to a file in the work folder (sent mails, error reports). */
    private void log(String file, String line) throws IOException {
        Files.write(new File(workDir, file).toPath(), (new Date() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---- accounts

    private Account newAccount(String name, String email, String passwordHash) {
        Account account = new Account(name, email, passwordHash);
        account.coins = setting("startCoins");
        // the first-start content: owned and waiting on the download list
        account.owned.addAll(firstStartItems);
        account.downloads.addAll(firstStartItems);
        accounts.put(name, account);
        return account;
    }

    /** The login reply (SampleInfo); every key is sent, since a missing one voids the whole reply. */
    private Map<String, Object> accountReply(Account a, int returnCode) {
        boolean known = a != null && returnCode == 0;
        return Json.object("returnCode", returnCode, "coins", known ? a.coins : 0, "rewardCoins", 0,
                "latencyMs", (int) ((System.nanoTime() - requestStart) / 1000000),
                "versionValidUntil", Long.parseLong(config.getProperty("versionValidUntil", "0").trim()),
                "myDownloads", known ? a.owned.size() : 0, "myUploads", known ? a.uploads : 0,
                "premium", known && a.isPremium(), "interstitialsOff", known && a.interstitialsOff,
                "uploadLocked", false, "premiumEnd", known ? a.premiumEnd : 0L,
                "tapJoyCoins", known ? a.tapJoyCoins : 0, "userName", known ? a.name : null,
                "passwordHash", known ? a.passwordHash : null, "systemMessage", config.getProperty("systemMessage"),
                "promoMessage", known && a.anonymous ? config.getProperty("registerPromoMessage") : null,
                "admin", known && a.admin, "active", known && !a.anonymous,
                "coinsForActivation", setting("coinsForActivation"), "doubleCoinsPromotion", flag("doubleCoinsPromotion"),
                "additionalCoinsForPremiumBuy", setting("additionalCoinsForPremiumBuy"));
    }

    /**
     * appUserLogin: a user with the password hash, or without a user a new anonymous account whose
     * generated password comes back as passwordHash. Codes: 1 unknown user, 2 wrong password,
     * 15 app version too old.
     */
    private Map<String, Object> login(Map<String, List<String>> p) {
        if (compareVersions(param(p, "version"), config.getProperty("minVersion", "0")) < 0) {
            return accountReply(null, 15);
        }
        String name = param(p, "user");
        Account account;
        if (name == null) {
            int n = accounts.size();
            while (accounts.containsKey("user0" + n)) {
                n++;
            }
            account = newAccount("user0" + n, null, token());
            account.anonymous = true;
        } else {
            account = accounts.get(name);
            if (account == null) {
                return accountReply(null, 1);
            } else if (!account.passwordHash.equals(param(p, "password"))) {
                return accountReply(null, 2);
            }
        }
        // the app token stays with the installation: a known old one now names this account
        String appToken = param(p, "oldAppToken");
        if (appToken == null || !appTokens.containsKey(appToken)) {
            appToken = token();
        }
        appTokens.put(appToken, account);
        String userToken = token();
        userTokens.put(userToken, account);
        Map<String, Object> reply = accountReply(account, 0);
        reply.put("appToken", appToken);
        reply.put("userToken", userToken);
        reply.put("rewardCoins", account.pendingReward);
        account.pendingReward = 0;
        return reply;
    }

    private static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int dx = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int dy = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (dx != dy) {
                return dx < dy ? -1 : 1;
            }
        }
        return 0;
    }

    /** A new password is mailed (written to the work folder's mail.log) when user and email match: 9. */
    private Map<String, Object> passwordReset(Map<String, List<String>> p) throws IOException {
        Account account = accounts.get(String.valueOf(param(p, "user")));
        if (account == null || account.email == null || !account.email.equalsIgnoreCase(param(p, "email"))) {
            return accountReply(null, 1);
        }
        String password = token().substring(0, 10);
        account.passwordHash = saltedHash(password);
        log("mail.log", "to " + account.email + ": your new password for " + account.name + " is " + password);
        return accountReply(null, 9);
    }

    /**
     * api/convertRegister names the logged-in anonymous account (or makes a new one). Codes: 1 user
     * exists, 2 bad name, 3 email taken, 4 bad email, 5 bad password. A recommending user gets coins.
     */
    private Map<String, Object> register(Account user, Map<String, List<String>> p) {
        String name = param(p, "user");
        String email = param(p, "email");
        String password = param(p, "password");
        if (user == null) {
            return code(99);
        } else if (name == null || name.length() < 4 || !name.matches(NAME_RULE) || name.startsWith("user0")) {
            return code(2);
        } else if (accounts.containsKey(name)) {
            return code(1);
        } else if (email == null || !email.matches(EMAIL_RULE)) {
            return code(4);
        }
        for (Account other : accounts.values()) {
            if (email.equalsIgnoreCase(other.email)) {
                return code(3);
            }
        }
        if (password == null || password.length() < 6) {
            return code(5);
        }
        Account account = user;
        if (user.anonymous) {
            accounts.remove(user.name);
            user.name = name;
            user.anonymous = false;
            user.coins += setting("coinsForActivation");
            accounts.put(name, user);
        } else {
            account = newAccount(name, email, null);
        }
        account.email = email;
        account.passwordHash = saltedHash(password);
        Account recommender = accounts.get(String.valueOf(param(p, "recommUser")));
        if (recommender != null && recommender != account) {
            recommender.coins += setting("referralCoins");
            recommender.pendingReward += setting("referralCoins");
        }
        return code(0);
    }

    /**
     * api/tjreward credits coins. Reaching the first threshold turns interstitials off for good; the
     * second gives timed premium and starts the count again.
     */
    private Map<String, Object> reward(Account user, Map<String, List<String>> p) {
        int coins = intParam(p, "coins", 0);
        boolean offNow = false;
        boolean premiumNow = false;
        int returnCode = user == null ? 99 : coins <= 0 ? 1 : 0;
        if (returnCode == 0) {
            user.coins += coins;
            user.tapJoyCoins += coins;
            if (!user.interstitialsOff && user.tapJoyCoins >= setting("rewardInterstitialsOffCoins")) {
                user.interstitialsOff = true;
                offNow = true;
            }
            boolean endless = user.isPremium() && user.premiumEnd == 0;
            if (!endless && user.tapJoyCoins >= setting("rewardPremiumCoins")) {
                user.tapJoyCoins -= setting("rewardPremiumCoins");
                long from = user.isPremium() ? user.premiumEnd : System.currentTimeMillis();
                user.premium = true;
                user.premiumEnd = from + setting("rewardPremiumDays") * 86400000L;
                premiumNow = true;
            }
        }
        return Json.object("returnCode", returnCode, "interstitialsOffNow", offNow, "premiumNow", premiumNow,
                "tapJoyCoinsBalance", user == null ? 0 : user.tapJoyCoins, "premiumEnd", user == null ? 0L : user.premiumEnd);
    }

    // ---- billing (unpaid)

    private Map<String, Object> generatePayload(Account user, Map<String, List<String>> p) {
        String sku = param(p, "sku");
        if (user == null) {
            return code(99);
        } else if (sku == null || !Arrays.asList(config.getProperty("skus", "").split(",")).contains(sku)) {
            return code(1);
        }
        String payload = user.name + "-" + sku + "-" + token();
        payloads.put(payload, new String[] {user.name, sku});
        return Json.object("returnCode", 0, "payload", payload);
    }

    private boolean verifiedPayload(Account user, String sku, String payload) {
        String[] owner = payload == null ? null : payloads.get(payload);
        return user != null && owner != null && owner[0].equals(user.name) && owner[1].equals(sku);
    }

    /**
     * The app sends a finished purchase here. The payload and its secret (SampleUtils.hashSuffix) are
     * checked, but the store's confirmation of the order can't be had: nothing is granted (code 2).
     */
    private Map<String, Object> processPayload(Account user, Map<String, List<String>> p) {
        String payload = param(p, "payload");
        boolean valid = verifiedPayload(user, param(p, "sku"), payload)
                && saltedHash(payload.substring(payload.lastIndexOf('-'))).equals(param(p, "secret"));
        return Json.object("returnCode", user == null ? 99 : valid ? 2 : 1, "newCoins", user == null ? 0 : user.coins);
    }

    // ---- app start and stop

    private Map<String, Object> appStart(Map<String, List<String>> p) throws IOException {
        String device = String.valueOf(param(p, "deviceToken"));
        int starts = deviceStarts.getOrDefault(device, 0);
        if (!"true".equals(param(p, "ignoreCount"))) {
            deviceStarts.put(device, ++starts);
        }
        if (param(p, "message") != null) {
            log("reports.log", "status " + param(p, "status") + " from " + device + ": " + param(p, "message"));
        }
        int session = sessions.size() + 1;
        sessions.put(session, -1);
        Account account = accounts.get(String.valueOf(param(p, "user")));
        boolean premium = account != null && account.isPremium();
        boolean off = account != null && account.interstitialsOff;
        return Json.object("serverTimeMillis", System.currentTimeMillis(), "appSessionId", session, "numAppStarts", starts,
                "locked", false, "premium", premium, "interstitialsOff", off,
                "exportUnlocked", premium, "adOnExit", !premium && !off, "tapJoyEnabled", !premium && flag("tapJoyEnabled"),
                "recLimitSecs", setting(premium ? "recLimitSecs.premium" : off ? "recLimitSecs.interstitialsOff" : "recLimitSecs.free"),
                "adScreenSeconds", setting("adScreenSeconds"), "adOnExitMinTime", setting("adOnExitMinTime"),
                "tapJoyVideoPromoPercentage", setting("tapJoyVideoPromoPercentage"),
                "showLpToUFXAd", flag("showLpToUFXAd"), "showSeekMusicAd", flag("showSeekMusicAd"),
                "mmjAllowed", flag("mmjAllowed"), "forceNetworkMmj", flag("forceNetworkMmj"),
                "forceNetworkLiveRec", flag("forceNetworkLiveRec"),
                "popupMsg", config.getProperty("popupMsg"), "popupMsgKey", config.getProperty("popupMsgKey"),
                "shopScreenMessage", config.getProperty("shopScreenMessage"),
                "registerChoiceMessage", config.getProperty("registerChoiceMessage"),
                "youtubeIdQuickStart", config.getProperty("youtubeIdQuickStart"),
                "youtubeIdProjects", config.getProperty("youtubeIdProjects"),
                "youtubeIdInstruments", config.getProperty("youtubeIdInstruments"),
                "youtubeIdSamples", config.getProperty("youtubeIdSamples"));
    }

    private Map<String, Object> appStop(Map<String, List<String>> p) {
        int session = intParam(p, "appSessionId", 0);
        if (!sessions.containsKey(session)) {
            return code(1);
        }
        sessions.put(session, intParam(p, "upTimeSeconds", 0));
        return code(0);
    }

    // ---- items: search, buy, rate, like

    private Item find(String type, String uid) {
        for (Item item : items.values()) {
            if (item.type.equals(type) && item.uid.equals(uid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * api/search: q (all words), t, s ("field asc|desc"), p (page size), page (from 1) and f
     * ("sampletype:n", "instrumenttype:n", "excludeDownloaded:true", "excludeDisliked:true",
     * "onlyLiked:true"). Rejected items are not listed.
     */
    private Map<String, Object> search(Account user, Map<String, List<String>> p) {
        String type = String.valueOf(param(p, "t"));
        if (user == null) {
            return code(99);
        } else if (!Arrays.asList("sample", "instrument", "project").contains(type)) {
            return code(1);
        }
        Map<String, String> filter = new HashMap<String, String>();
        for (String part : String.valueOf(param(p, "f")).split("[\\s+]+")) {
            if (part.indexOf(':') > 0) {
                filter.put(part.substring(0, part.indexOf(':')), part.substring(part.indexOf(':') + 1));
            }
        }
        String[] words = String.valueOf(param(p, "q") == null ? "" : param(p, "q")).toLowerCase().trim().split("\\s+");
        List<Item> hits = new ArrayList<Item>();
        for (Item item : items.values()) {
            boolean match = item.type.equals(type) && item.reviewState != 3
                    && (!filter.containsKey(type + "type") || filter.get(type + "type").equals("" + item.intValue("type")))
                    && !("true".equals(filter.get("excludeDownloaded")) && user.owned.contains(item.key))
                    && !("true".equals(filter.get("excludeDisliked")) && user.disliked.contains(item.key))
                    && !("true".equals(filter.get("onlyLiked")) && !user.liked.contains(item.key));
            String text = item.searchText();
            for (String word : words) {
                match &= text.contains(word);
            }
            if (match) {
                hits.add(item);
            }
        }
        int pageSize = Math.max(1, intParam(p, "p", 20));
        int from = (Math.max(1, intParam(p, "page", 1)) - 1) * pageSize;
        return hitsReply(user, hits, param(p, "s"), from, pageSize);
    }

    /** The instruments that a project uses (its multisamples.txt), as search hits. */
    private Map<String, Object> searchRefInstruments(Account user, Map<String, List<String>> p) {
        Item project = find("project", String.valueOf(param(p, "projectUid")));
        List<Item> hits = new ArrayList<Item>();
        for (String uid : project == null ? new ArrayList<String>() : project.instruments) {
            Item instrument = find("instrument", uid);
            if (instrument != null && instrument.reviewState != 3) {
                hits.add(instrument);
            }
        }
        return user == null ? code(99) : hitsReply(user, hits, param(p, "s"), 0, Math.max(1, hits.size()));
    }

    private Map<String, Object> hitsReply(Account user, List<Item> hits, String sort, int from, int pageSize) {
        String[] order = String.valueOf(sort).trim().split("\\s+");
        Comparator<Item> comparator;
        if ("rating".equals(order[0])) {
            comparator = Comparator.comparingDouble(Item::rating);
        } else if ("numDownloads".equals(order[0])) {
            comparator = Comparator.comparingInt(item -> item.numDownloads);
        } else if ("price".equals(order[0])) {
            comparator = Comparator.comparingInt(item -> item.price);
        } else if ("name".equals(order[0])) {
            comparator = Comparator.comparing(item -> String.valueOf(item.name()).toLowerCase());
        } else {
            comparator = Comparator.comparing(item -> String.valueOf(item.dateAdded));
        }
        comparator = comparator.thenComparingInt(item -> item.key);
        hits.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        List<Object> page = new ArrayList<Object>();
        for (Item item : hits.subList(Math.min(from, hits.size()), Math.min(from + pageSize, hits.size()))) {
            page.add(item.hit(user));
        }
        return Json.object("returnCode", 0, "successfulShards", 1,
                "tookInMs", (int) ((System.nanoTime() - requestStart) / 1000000), "totalHits", hits.size(), "hits", page);
    }

    /**
     * api/buy charges the price once (own and bought items are free again) and puts the item on the
     * download list. Codes: 1 unknown item, 2 too few coins.
     */
    private Map<String, Object> buy(Account user, Map<String, List<String>> p) {
        Item item = items.get(intParam(p, "primaryKey", 0));
        if (user == null) {
            return code(99);
        } else if (item == null || !item.type.equals(param(p, "t"))) {
            return code(1);
        } else if (!user.owned.contains(item.key)) {
            int price = user.name.equals(item.owner) ? 0 : item.price;
            if (user.coins < price) {
                return code(2);
            }
            user.coins -= price;
            user.owned.add(item.key);
            item.numDownloads++;
        }
        if (!user.downloads.contains(item.key)) {
            user.downloads.add(item.key);
        }
        return Json.object("returnCode", 0, "newCoins", user.coins);
    }

    /** api/rate: one rating (0 to 5) per user and item; a new one replaces the old. */
    private Map<String, Object> rate(Account user, Map<String, List<String>> p) {
        Item item = items.get(intParam(p, "primaryKey", 0));
        float rating;
        try {
            rating = Float.parseFloat(param(p, "rating"));
        } catch (Exception e) {
            rating = -1;
        }
        if (user == null) {
            return code(99);
        } else if (item == null || !item.type.equals(param(p, "type")) || rating < 0 || rating > 5) {
            return code(1);
        }
        item.ratings.put(user.name, rating);
        return code(0);
    }

    /** Like and dislike exclude each other; a second toggle takes it back. */
    private Map<String, Object> toggle(Account user, Map<String, List<String>> p, boolean like) {
        Item item = items.get(intParam(p, "primaryKey", 0));
        if (user == null) {
            return code(99);
        } else if (item == null) {
            return code(1);
        }
        if (!(like ? user.liked : user.disliked).remove(item.key)) {
            (like ? user.liked : user.disliked).add(item.key);
            (like ? user.disliked : user.liked).remove(item.key);
        }
        return code(0);
    }

    // ---- downloads, uploads, previews

    private Map<String, Object> downloadList(Account user) {
        if (user == null) {
            return code(99);
        }
        List<Object> list = new ArrayList<Object>();
        for (int key : user.downloads) {
            Item item = items.get(key);
            list.add(Json.object("name", item.name(), "primaryKey", key, "type", item.type, "uid", item.uid,
                    "previewLink", item.previewLink()));
        }
        return Json.object("returnCode", 0, "items", list);
    }

    /** The app reports items it already has: they leave the download list. */
    private Map<String, Object> dropDownloads(Account user, Map<String, List<String>> p) {
        if (user == null) {
            return code(99);
        }
        for (String key : p.getOrDefault("primaryKeys[]", new ArrayList<String>())) {
            user.downloads.remove(Integer.valueOf(key.trim()));
        }
        return code(0);
    }

    /** An owned item's zip; done=true takes it off the download list. Others get 404. */
    private byte[] download(Account user, Map<String, List<String>> p, boolean done) throws IOException {
        Item item = items.get(intParam(p, "primaryKey", 0));
        if (user == null || item == null || !item.type.equals(param(p, "t"))
                || !(user.owned.contains(item.key) || user.name.equals(item.owner))) {
            return null;
        }
        if (done) {
            user.downloads.remove(Integer.valueOf(item.key));
        }
        return item.bytes();
    }

    /**
     * api/uploadsound: one multipart part "file", named <uniqueId>.zip, as the app's export makes it.
     * Codes: 0 new, 1 updated (the uploader's own item), 2 not a readable export, 3 the unique id
     * belongs to someone else's item, 99 not logged in; "status" is the review state.
     */
    private Map<String, Object> upload(Account user, String type, String contentType, byte[] body) throws IOException {
        Matcher boundary = Pattern.compile("boundary=(.+)$").matcher(String.valueOf(contentType));
        if (user == null) {
            return code(99);
        } else if (!boundary.find() || !Arrays.asList("sample", "instrument", "project").contains(type)) {
            return code(2);
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n--" + boundary.group(1));
        Matcher fileName = Pattern.compile("filename=\"([^\"/\\\\]+)\\.zip\"").matcher(text.substring(0, Math.max(0, start)));
        if (start < 0 || end < start || !fileName.find()) {
            return code(2);
        }
        String uid = fileName.group(1);
        Item old = find(type, uid);
        if (old != null && !user.name.equals(old.owner)) {
            return code(3);
        }
        File zip = new File(workDir, "items/" + type + "/" + uid + ".zip");
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), Arrays.copyOfRange(body, start + 4, end));
        Item item = new Item(old != null ? old.key : nextKey, type, uid, zip);
        boolean readable;
        try {
            readable = item.index() && uid.equals(item.meta.getOrDefault("uniqueId", uid));
        } catch (IOException e) {
            readable = false;
        }
        if (!readable) {
            zip.delete();
            return code(2);
        }
        item.owner = user.name;
        item.price = setting("price." + type);
        item.dateAdded = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (old != null) {
            item.numDownloads = old.numDownloads;
            item.ratings.putAll(old.ratings);
        } else {
            nextKey++;
            user.uploads++;
        }
        items.put(item.key, item);
        return Json.object("returnCode", old != null ? 1 : 0, "status", item.reviewState);
    }

    /** The review state of the user's own upload; 99 when the server does not hold it. */
    private Map<String, Object> checkUpload(Account user, Map<String, List<String>> p) {
        Item item = find(String.valueOf(param(p, "t")), String.valueOf(param(p, "uniqueId")));
        if (user == null || item == null || !user.name.equals(item.owner)) {
            return Json.object("returnCode", 99, "status", 0);
        }
        return Json.object("returnCode", 0, "status", item.reviewState);
    }

    /** preview/<type>/<uniqueId>.<ogg|wav|raw2> */
    private byte[] preview(String path) throws IOException {
        String[] parts = path.split("/");
        Item item = parts.length == 2 ? find(parts[0], parts[1].substring(0, Math.max(0, parts[1].indexOf('.')))) : null;
        return item == null ? null : item.preview(parts[1]);
    }

    /**
     * local/preview/audio/soundcache.zip: every stored preview under "cache/", named as SamplePlayer
     * looks it up (the link's file name before its first dot).
     */
    private byte[] soundCache() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("cache/"));
            for (Item item : items.values()) {
                String link = item.previewLink();
                byte[] preview = item.preview(link.substring(link.lastIndexOf('/') + 1));
                if (preview != null) {
                    zip.putNextEntry(new ZipEntry("cache/" + item.uid));
                    zip.write(preview);
                }
            }
        }
        return bytes.toByteArray();
    }
}
