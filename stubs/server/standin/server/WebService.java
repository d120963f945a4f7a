// Stands in for the app's web service (the PHP API under /iuv/index.php/<method> on the two server hosts, and its
// premium web page): an in-memory HTTP server on loopback that keeps the accounts and computes every reply from them.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebService {

    public static final String PATH = "/iuv/index.php/";

    /** One report-spam request. */
    public static class Report {
        public final String by, to, reason; // client names, reason text
        Report(String by, String to, String reason) { this.by = by; this.to = to; this.reason = reason; }
    }

    /** A friend request made by marking someone favourite; accepted or rejected with accept-friend. */
    public static class FriendRequest {
        public final String fromId, toId;
        public String state = "pending"; // pending / accepted / rejected
        FriendRequest(String fromId, String toId) { this.fromId = fromId; this.toId = toId; }
    }

    // settings from the seed; tests may change them
    public volatile String currentVersion;
    public volatile int freeMinutes, callsPerDay, costPerCall, startingCredits;
    public volatile String rates;
    /** Presence from the socket server (null: only the users' own online flags count). */
    public volatile SocketServer socket;

    final List<String> sentimentNames = new ArrayList<>();
    final List<JsonObject> countries = new ArrayList<>();
    final List<JsonObject> contacts = new ArrayList<>();
    final JsonArray faq = new JsonArray();

    final List<User> users = new ArrayList<>();
    public final List<Report> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<FriendRequest> friendRequests = Collections.synchronizedList(new ArrayList<>());
    /** call-status reports: the request fields plus "time". */
    public final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());
    /** Pushes the service would send through GCM: "to" (client name) plus the payload fields. */
    public final List<Map<String, String>> pushes = Collections.synchronizedList(new ArrayList<>());
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private int nextId = 1;
    private HttpServer server;
    private ExecutorService executor;

    public WebService() {
        JsonObject seed = JsonParser.parseString(readSeed()).getAsJsonObject();
        currentVersion = seed.get("appVersion").getAsString();
        freeMinutes = seed.get("freeMinutes").getAsInt();
        callsPerDay = seed.get("callsPerDay").getAsInt();
        costPerCall = seed.get("costPerCall").getAsInt();
        startingCredits = seed.get("startingCredits").getAsInt();
        rates = seed.get("rates").getAsString();
        for (JsonElement e : seed.getAsJsonArray("sentiments")) sentimentNames.add(e.getAsString());
        for (JsonElement e : seed.getAsJsonArray("countries")) countries.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("contacts")) contacts.add(e.getAsJsonObject());
        faq.addAll(seed.getAsJsonArray("faq"));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = String.valueOf(nextId++);
            u.token = newToken();
            u.phone = o.get("phone").getAsString();
            u.clientName = o.get("clientName").getAsString();
            u.name = o.get("name").getAsString();
            u.age = o.get("age").getAsString();
            u.gender = o.get("gender").getAsString();
            u.country = o.get("country").getAsString();
            u.langs = o.get("langs").getAsString();
            u.sentiments = o.get("sentiments").getAsString();
            u.answers = o.get("answers").getAsBoolean();
            u.online = o.get("online").getAsBoolean();
            u.verified = true;
            u.seeded = true;
            u.credits = startingCredits;
            users.add(u);
        }
    }

    private static String readSeed() {
        try (InputStream in = WebService.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json is not on the class path");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    // ------------------------------------------------------------------ server

    /** Starts on a free loopback port; returns the port. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return port();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    private void exchange(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PATH)) {
                code = 404;
                body = gson.toJson(fail("Not found"));
            } else {
                String method = path.substring(PATH.length());
                Map<String, String> p = new LinkedHashMap<>();
                if (ex.getRequestURI().getRawQuery() != null) parseUrlEncoded(ex.getRequestURI().getRawQuery(), p);
                byte[] raw = readAll(ex.getRequestBody());
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) parseMultipart(ct, raw, p);
                else if (raw.length > 0) parseUrlEncoded(new String(raw, StandardCharsets.ISO_8859_1), p);
                if (method.equals("premium-page-message")) {
                    type = "text/html; charset=utf-8";
                    body = premiumPage();
                } else {
                    JsonObject reply;
                    synchronized (this) {
                        reply = handle(method, p);
                    }
                    if (reply == null) {
                        code = 404;
                        reply = fail("Unknown method " + method);
                    }
                    body = gson.toJson(reply);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = gson.toJson(fail("Server error: " + e));
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String s, Map<String, String> p) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                p.put(k, v);
            }
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("[\\s;]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /** multipart/form-data: one value per part (text), later parts override earlier ones of the same name. */
    static void parseMultipart(String contentType, byte[] raw, Map<String, String> p) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) return;
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        String body = new String(raw, StandardCharsets.ISO_8859_1); // byte-preserving
        String delim = "--" + boundary;
        int pos = body.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (body.startsWith("--", start)) break; // closing delimiter
            int next = body.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = body.substring(start, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            int sep = part.indexOf("\r\n\r\n");
            String headers = sep < 0 ? part : part.substring(0, sep);
            String value = sep < 0 ? "" : part.substring(sep + 4);
            Matcher nm = NAME.matcher(";" + headers);
            if (nm.find()) {
                Matcher cm = CHARSET.matcher(headers);
                Charset cs = StandardCharsets.UTF_8;
                if (cm.find()) {
                    try { cs = Charset.forName(cm.group(1)); } catch (Exception ignored) { }
                }
                p.put(nm.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), cs));
            }
            pos = next + 2;
        }
    }

    // ------------------------------------------------------------------ state accessors for tests

    public synchronized User userByPhone(String phone) {
        String n = normPhone(phone);
        for (User u : users) if (u.phone.equals(n)) return u;
        return null;
    }

    public synchronized User userByClient(String clientName) {
        if (clientName == null) return null;
        String c = clientName.trim();
        if (c.startsWith("client:")) c = c.substring("client:".length());
        for (User u : users) if (u.clientName.equalsIgnoreCase(c)) return u;
        return null;
    }

    public synchronized User userById(String id) {
        for (User u : users) if (u.id.equals(id == null ? null : id.trim())) return u;
        return null;
    }

    public synchronized User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users) if (token.equals(u.token)) return u;
        return null;
    }

    public List<String> printed() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    public synchronized List<User> seededUsers() {
        List<User> l = new ArrayList<>();
        for (User u : users) if (u.seeded) l.add(u);
        return l;
    }

    public synchronized List<User> users() { return new ArrayList<>(users); }

    /** Whether the user counts as online: its own flag, or a socket connected under its client name. */
    public boolean isOnline(User u) {
        SocketServer s = socket;
        return u.online || (s != null && s.online().contains(u.clientName));
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    // ------------------------------------------------------------------ dispatch

    JsonObject handle(String m, Map<String, String> p) {
        switch (m) {
            case "sign-up": return signUp(p);
            case "verify-user": return verifyUser(p);
            case "resend-code": return resendCode(p);
            case "verify-code-on-call": return verifyCodeOnCall(p);
            case "get-user-details-for-call": return getProfile(p);
            case "save-user-details-for-call": return saveProfile(p);
            case "set-language": return setLanguage(p);
            case "get-sentiment": return getSentiment(p);
            case "set-sentiment": return setSentiment(p);
            case "user-slots": return userSlots(p);
            case "get-current-version": return currentVersion();
            case "deactivate-account": return deactivate(p);
            case "availabilty": return availability(p);
            case "free-minutes": return freeMinutes(p);
            case "set-user-status": return setUserStatus(p);
            case "get-random-no": return randomNo(p);
            case "update-user-status": return updateUserStatus(p);
            case "call-status": return callStatus(p);
            case "report-spam": return reportSpam(p);
            case "mark-favorite-api": return markFavourite(p);
            case "available-users": return availableUsers();
            case "update-crtedits": return updateCredits(p);
            case "get-credits": return getCredits(p);
            case "recharge_content": return rechargeContent(p);
            case "update-paid-account": return updatePaidAccount(p);
            case "get-favorites-api": return favourites(p);
            case "delete-user": return deleteFavourite(p);
            case "block-user": return block(p);
            case "accept-friend": return acceptFriend(p);
            case "sync-contacts": return syncContacts(p);
            case "get-faq": return getFaq();
            default: return null;
        }
    }

    // ------------------------------------------------------------------ sign-up and verification

    private JsonObject signUp(Map<String, String> p) {
        String phone = normPhone(p.get("phone"));
        if (phone.isEmpty()) return fail("Please enter your phone number");
        if (!phone.matches("\\+\\d{7,15}")) return fail("Please enter a valid phone number with country code");
        User u = userByPhone(phone);
        boolean created = u == null;
        if (created) {
            u = new User();
            u.id = String.valueOf(nextId++);
            u.clientName = "client" + u.id;
            u.phone = phone;
            u.token = newToken();
            u.country = countryOf(p.get("countryCode"), phone);
            addCredits(u, startingCredits, 0, "", "welcome");
            users.add(u);
        }
        if (p.containsKey("deviceToken")) u.deviceToken = p.get("deviceToken");
        u.verified = false;
        sendCode(u);
        JsonObject info = new JsonObject();
        info.addProperty("id", u.id);
        info.addProperty("token", u.token);
        info.addProperty("clientName", u.clientName);
        info.addProperty("totalCredits", String.valueOf(u.credits));
        info.addProperty("langs", u.langs);
        info.addProperty("verified", u.verified ? "yes" : "no");
        JsonObject r = ok(created ? "Account created, a verification code was sent to " + phone
                : "Welcome back, a verification code was sent to " + phone);
        r.add("userInfo", info);
        return r;
    }

    private void sendCode(User u) {
        u.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        print("SMS to " + u.phone + ": your code is " + u.code);
    }

    private JsonObject verifyUser(Map<String, String> p) {
        User u = userByToken(p.get("token"));
        if (u == null) return fail("Invalid session, please sign up again");
        String code = str(p.get("verifyCode")).trim();
        if (u.code == null || !u.code.equals(code)) return fail("The verification code is incorrect");
        u.verified = true;
        if (p.containsKey("deviceToken")) u.deviceToken = p.get("deviceToken");
        JsonObject info = new JsonObject();
        info.addProperty("token", u.token);
        info.addProperty("id", u.id);
        info.addProperty("clientName", u.clientName);
        JsonObject r = ok("Your number is verified");
        r.add("userInfo", info);
        return r;
    }

    private JsonObject resendCode(Map<String, String> p) {
        User u = userByToken(p.get("token"));
        if (u == null) return fail("Invalid session, please sign up again");
        if (u.verified) return fail("Your number is already verified");
        sendCode(u);
        return ok("A new code was sent to " + u.phone);
    }

    private JsonObject verifyCodeOnCall(Map<String, String> p) {
        User u = userByPhone(p.get("phone"));
        if (u == null) return fail("This number is not registered");
        if (u.code == null) sendCode(u);
        print("CALL to " + u.phone + ": your code is " + String.join(" ", u.code.split("")));
        return ok("You will receive a call with your code shortly");
    }

    // ------------------------------------------------------------------ profile and preferences

    private JsonObject getProfile(Map<String, String> p) {
        User u = byIdOrPhone(p.get("mobileNo"));
        if (u == null) {
            JsonObject r = fail("User not found");
            r.add("userInfo", new JsonObject());
            return r;
        }
        JsonObject info = new JsonObject();
        info.addProperty("display_name", u.name);
        info.addProperty("age", u.age);
        info.addProperty("gender", u.gender);
        info.addProperty("mobileNo", u.phone);
        JsonObject r = ok("");
        r.add("userInfo", info);
        return r;
    }

    private JsonObject saveProfile(Map<String, String> p) {
        User u = byIdOrPhone(p.get("mobileNo"));
        if (u == null) return fail("User not found");
        if (p.containsKey("display_name")) u.name = p.get("display_name").trim();
        if (p.containsKey("age")) u.age = p.get("age").trim();
        if (p.containsKey("gender")) u.gender = p.get("gender").trim().toUpperCase(Locale.ROOT);
        return ok("Profile saved");
    }

    private JsonObject setLanguage(Map<String, String> p) {
        User u = userByToken(p.get("token"));
        if (u == null) return fail("Invalid session, please sign up again");
        String langs = csv(p.get("languages"));
        if (langs.isEmpty()) return fail("Please select at least one language");
        for (String l : langs.split(",")) if (!l.contains(" ")) return fail("Unknown language " + l);
        u.langs = langs;
        if (p.containsKey("deviceToken")) u.deviceToken = p.get("deviceToken");
        JsonObject r = ok("Languages updated");
        r.addProperty("requestKey", "setLanguages");
        r.add("userInfo", langsInfo(u.langs));
        return r;
    }

    private JsonObject getSentiment(Map<String, String> p) {
        if (userByToken(p.get("token")) == null) return fail("Invalid session, please sign up again");
        JsonArray a = new JsonArray();
        for (int i = 0; i < sentimentNames.size(); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(i + 1));
            o.addProperty("sentimentName", sentimentNames.get(i));
            a.add(o);
        }
        JsonObject r = ok("");
        r.add("sentiment", a);
        return r;
    }

    private JsonObject setSentiment(Map<String, String> p) {
        User u = userByToken(p.get("token"));
        if (u == null) return fail("Invalid session, please sign up again");
        String s = csv(p.get("languages"));
        if (s.isEmpty()) return fail("Please select at least one sentiment");
        u.sentiments = s;
        if (p.containsKey("deviceToken")) u.deviceToken = p.get("deviceToken");
        JsonObject r = ok("Sentiments updated");
        r.add("userInfo", langsInfo(u.sentiments));
        return r;
    }

    private static JsonObject langsInfo(String langs) {
        JsonObject info = new JsonObject();
        info.addProperty("langs", langs);
        return info;
    }

    private JsonObject userSlots(Map<String, String> p) {
        User u = userByPhone(p.get("phone"));
        if (u == null) return fail("This number is not registered");
        if (p.containsKey("from_time") && p.containsKey("to_time")) {
            LocalTime from = time(p.get("from_time")), to = time(p.get("to_time"));
            if (from == null || to == null) return fail("Please choose a valid time slot");
            u.fromTime = hhmm(from);
            u.toTime = hhmm(to);
            u.hours = str(p.get("hour")).isEmpty() ? "0" : p.get("hour");
            u.minutes = str(p.get("minutes")).isEmpty() ? "0" : p.get("minutes");
            JsonObject r = ok("Time slot saved");
            r.addProperty("responseType", "set");
            return r;
        }
        JsonObject r = ok(u.fromTime == null ? "No time slot set" : "");
        r.addProperty("responseType", "get");
        if (u.fromTime == null) {
            r.addProperty("userInfo", false);
        } else {
            JsonObject info = new JsonObject();
            info.addProperty("slot_start_time", u.fromTime);
            info.addProperty("slot_end_time", u.toTime);
            info.addProperty("hours", u.hours);
            info.addProperty("minutes", u.minutes);
            r.add("userInfo", info);
        }
        return r;
    }

    private JsonObject currentVersion() {
        JsonObject info = new JsonObject();
        info.addProperty("android", currentVersion);
        JsonObject r = ok("");
        r.add("userInfo", info);
        return r;
    }

    private JsonObject deactivate(Map<String, String> p) {
        User u = userByToken(p.get("token"));
        if (u == null) return fail("Invalid session, please sign up again");
        String a = str(p.get("action")).trim();
        if (!a.equals("1") && !a.equals("0")) return fail("Unknown action");
        u.active = a.equals("0");
        return ok(u.active ? "Your account is activated" : "Your account is deactivated");
    }

    private JsonObject availability(Map<String, String> p) {
        User u = userById(p.get("userId"));
        if (u == null) return fail("User not found");
        String s = str(p.get("status")).trim();
        if (!s.equals("1") && !s.equals("0")) return fail("Unknown status");
        u.available = s.equals("1");
        return ok(u.available ? "You are available for calls" : "You will not get calls");
    }

    private JsonObject freeMinutes(Map<String, String> p) {
        if (userByPhone(p.get("phone")) == null) return fail("This number is not registered");
        JsonObject info = new JsonObject();
        info.addProperty("minutes", String.valueOf(freeMinutes));
        info.addProperty("calls_per_day", String.valueOf(callsPerDay));
        info.addProperty("cost_per_call", String.valueOf(costPerCall));
        JsonObject r = ok("");
        r.add("userInfo", info);
        return r;
    }

    private JsonObject setUserStatus(Map<String, String> p) {
        User u = userByPhone(p.get("phone"));
        if (u == null) return fail("This number is not registered");
        u.online = "1".equals(str(p.get("status")).trim());
        return ok("Status updated");
    }

    // ------------------------------------------------------------------ calls

    private JsonObject randomNo(Map<String, String> p) {
        User me = userByPhone(p.get("mobileNo"));
        if (me == null) return fail("This number is not registered");
        if (!me.active) return fail("Your account is deactivated");
        Set<String> busy = new HashSet<>();
        for (User u : users) {
            if (u.inCallWith != null) {
                busy.add(u.clientName);
                busy.add(u.inCallWith);
            }
        }
        List<User> all = new ArrayList<>(), matching = new ArrayList<>();
        Set<String> myLangs = names(me.langs), mySents = names(me.sentiments);
        for (User u : users) {
            if (u == me || !u.verified || !u.active || !u.available || !isOnline(u)) continue;
            if (busy.contains(u.clientName) || !inSlot(u)) continue;
            if (me.blocked.contains(u.clientName) || u.blocked.contains(me.clientName)) continue;
            all.add(u);
            boolean langOk = myLangs.isEmpty() || !Collections.disjoint(myLangs, names(u.langs));
            boolean sentOk = mySents.isEmpty() || !Collections.disjoint(mySents, names(u.sentiments));
            if (langOk && sentOk) matching.add(u);
        }
        List<User> chosen = matching.isEmpty() ? all : matching;
        if (chosen.isEmpty()) return fail("No user is available right now, please try again later");
        JsonArray a = new JsonArray();
        for (User u : chosen) {
            JsonObject o = new JsonObject();
            o.addProperty("number", u.clientName);
            o.addProperty("dispaly_name", u.name);
            o.addProperty("userId", u.id);
            a.add(o);
        }
        JsonObject r = ok(chosen.size() + " users available");
        r.add("userInfo", a);
        return r;
    }

    private boolean inSlot(User u) {
        LocalTime from = time(u.fromTime), to = time(u.toTime);
        if (from == null || to == null || from.equals(to)) return true;
        LocalTime now = LocalTime.now(ZoneOffset.UTC);
        return from.isBefore(to) ? !now.isBefore(from) && now.isBefore(to) : !now.isBefore(from) || now.isBefore(to);
    }

    private JsonObject updateUserStatus(Map<String, String> p) {
        User me = userByPhone(p.get("phone"));
        if (me == null) return fail("This number is not registered");
        User other = userByClient(p.get("receiver"));
        if (other == null) return fail("Receiver not found");
        me.inCallWith = other.clientName;
        return ok("User set busy");
    }

    private JsonObject callStatus(Map<String, String> p) {
        Map<String, String> call = new LinkedHashMap<>(p);
        call.put("time", now());
        calls.add(call);
        User me = userByPhone(p.get("mobileNo"));
        if (me != null) me.inCallWith = null;
        return ok("Call status saved");
    }

    private JsonObject reportSpam(Map<String, String> p) {
        User me = userByToken(p.get("token"));
        if (me == null) return fail("Invalid session, please sign up again");
        User other = byIdOrPhone(p.get("reportUserId"));
        if (other == null) other = userByClient(p.get("reportUserId"));
        if (other == null) return fail("User not found");
        if (other == me) return fail("You cannot report yourself");
        reports.add(new Report(me.clientName, other.clientName, str(p.get("reason"))));
        me.blocked.add(other.clientName);
        return ok(other.name.isEmpty() ? "User reported and blocked" : other.name + " is reported and blocked");
    }

    // ------------------------------------------------------------------ favourites and friends

    private JsonObject markFavourite(Map<String, String> p) {
        User me = userByClient(p.get("ClientName"));
        User other = userByClient(p.get("ClientNameContact"));
        if (me == null || other == null) return fail("User not found");
        if (me == other) return fail("You cannot add yourself");
        if (!me.favourites.add(other.clientName)) return ok("Already in your favourites");
        if (!other.favourites.contains(me.clientName) && pendingRequest(me.id, other.id) == null) {
            friendRequests.add(new FriendRequest(me.id, other.id));
            Map<String, String> push = new LinkedHashMap<>();
            push.put("to", other.clientName);
            push.put("pushType", "3");
            push.put("senderId", other.id);
            push.put("receiverId", me.id);
            push.put("number", me.phone);
            push.put("message", (me.name.isEmpty() ? me.phone : me.name) + " wants to add you as a friend");
            pushes.add(push);
            print("PUSH to " + other.clientName + ": " + gson.toJson(push));
        }
        return ok("Added to your favourites");
    }

    private FriendRequest pendingRequest(String a, String b) {
        for (FriendRequest f : friendRequests) {
            if (f.state.equals("pending") && ((f.fromId.equals(a) && f.toId.equals(b)) || (f.fromId.equals(b) && f.toId.equals(a)))) return f;
        }
        return null;
    }

    private JsonObject acceptFriend(Map<String, String> p) {
        User me = userById(p.get("senderId"));
        User other = userById(p.get("receiverId"));
        if (me == null || other == null) return fail("User not found");
        FriendRequest f = pendingRequest(me.id, other.id);
        if (f == null) return fail("No pending friend request");
        if ("1".equals(str(p.get("action")).trim())) {
            f.state = "accepted";
            me.favourites.add(other.clientName);
            other.favourites.add(me.clientName);
            return ok("Friend request accepted");
        }
        f.state = "rejected";
        return ok("Friend request rejected");
    }

    private JsonObject favourites(Map<String, String> p) {
        User me = userByClient(p.get("ClientName"));
        JsonArray a = new JsonArray();
        if (me == null) {
            JsonObject r = fail("User not found");
            r.add("userInfo", a);
            return r;
        }
        for (String c : me.favourites) {
            User u = userByClient(c);
            if (u == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("mobileNo", u.phone);
            o.addProperty("display_name", u.name);
            o.addProperty("age", u.age);
            o.addProperty("gender", u.gender);
            o.addProperty("number", u.clientName);
            o.addProperty("userId", u.id);
            o.addProperty("is_block", me.blocked.contains(u.clientName) ? "1" : "0");
            o.addProperty("is_block_other", u.blocked.contains(me.clientName) ? "1" : "0");
            a.add(o);
        }
        JsonObject r = ok(a.size() == 0 ? "No favourites yet" : "");
        r.add("userInfo", a);
        return r;
    }

    /** The acting user of delete-user / block-user: by token, else by reportByClientId. */
    private User actor(Map<String, String> p) {
        User me = userByToken(p.get("token"));
        return me != null ? me : userByClient(p.get("reportByClientId"));
    }

    private JsonObject deleteFavourite(Map<String, String> p) {
        User me = actor(p);
        if (me == null) return fail("Invalid session, please sign up again");
        User other = userByClient(p.get("reportToClientId"));
        if (other == null) return fail("User not found");
        if (!me.favourites.remove(other.clientName)) return fail("This user is not in your favourites");
        return ok("User deleted");
    }

    private JsonObject block(Map<String, String> p) {
        User me = actor(p);
        if (me == null) return fail("Invalid session, please sign up again");
        User other = userByClient(p.get("reportToClientId"));
        if (other == null) return fail("User not found");
        if ("1".equals(str(p.get("blockStatus")).trim())) {
            me.blocked.add(other.clientName);
            return ok("User blocked");
        }
        me.blocked.remove(other.clientName);
        return ok("User unblocked");
    }

    private JsonObject syncContacts(Map<String, String> p) {
        User me = userById(p.get("userId"));
        if (me == null) return fail("User not found");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : contacts) {
            if (userByPhone(c.get("number").getAsString()) == null) l.add(c.deepCopy());
        }
        l.sort((a, b) -> a.get("name").getAsString().compareToIgnoreCase(b.get("name").getAsString()));
        JsonArray a = new JsonArray();
        for (JsonObject c : l) a.add(c);
        JsonObject r = ok(a.size() == 0 ? "All your contacts are already here" : "");
        r.add("invites", a);
        return r;
    }

    // ------------------------------------------------------------------ map

    private JsonObject availableUsers() {
        Map<String, int[]> counts = new TreeMap<>(); // iso -> {active, total}
        for (User u : users) {
            if (u.country == null) continue;
            int[] c = counts.computeIfAbsent(u.country, k -> new int[2]);
            c[1]++;
            if (u.active && u.available && isOnline(u)) c[0]++;
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            JsonObject country = countryByIso(e.getKey());
            if (country == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("country", country.get("name").getAsString());
            o.addProperty("activeUsers", String.valueOf(e.getValue()[0]));
            o.addProperty("inactiveUsers", String.valueOf(e.getValue()[1]));
            o.addProperty("latitude", country.get("lat").getAsString());
            o.addProperty("longitude", country.get("lng").getAsString());
            a.add(o);
        }
        if (a.size() == 0) return fail("No users yet");
        JsonObject r = ok("");
        r.add("userInfo", a);
        return r;
    }

    private JsonObject countryByIso(String iso) {
        for (JsonObject c : countries) if (c.get("iso").getAsString().equalsIgnoreCase(iso)) return c;
        return null;
    }

    private String countryOf(String dial, String phone) {
        String d = str(dial).replace(" ", "");
        if (!d.isEmpty() && !d.startsWith("+")) d = "+" + d;
        String best = null;
        int bestLen = 0;
        for (JsonObject c : countries) {
            String cd = c.get("dial").getAsString();
            if (cd.equals(d)) return c.get("iso").getAsString();
            if (phone.startsWith(cd) && cd.length() > bestLen) {
                best = c.get("iso").getAsString();
                bestLen = cd.length();
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ credits

    private void addCredits(User u, int credit, int amount, String currency, String orderId) {
        u.credits += credit;
        u.history.add(new User.Credit(credit, amount, currency, orderId, now()));
    }

    private JsonObject updateCredits(Map<String, String> p) {
        User u = userByToken(p.get("token"));
        if (u == null) return fail("Invalid session, please sign up again");
        int credit;
        try {
            credit = Integer.parseInt(str(p.get("credits")).trim());
        } catch (NumberFormatException e) {
            return fail("Invalid credits");
        }
        if (u.credits + credit < 0) {
            JsonObject r = fail("Not enough coins, please recharge");
            r.addProperty("totalCredits", u.credits);
            return r;
        }
        addCredits(u, credit, intOr(p.get("amount"), 0), str(p.get("currency")), str(p.get("orderId")));
        JsonObject r = ok(credit >= 0 ? credit + " coins added" : (-credit) + " coins used");
        r.addProperty("totalCredits", u.credits);
        return r;
    }

    private JsonObject getCredits(Map<String, String> p) {
        User u = userByToken(p.get("token"));
        if (u == null) return fail("Invalid session, please sign up again");
        JsonArray a = new JsonArray();
        for (int i = u.history.size() - 1; i >= 0; i--) {
            User.Credit c = u.history.get(i);
            if (c.credit <= 0) continue; // the list shows coins received; spending only lowers the balance
            JsonObject o = new JsonObject();
            o.addProperty("id", c.orderId);
            o.addProperty("credit", c.credit);
            o.addProperty("amount", c.amount);
            o.addProperty("currency", c.currency);
            o.addProperty("created", c.created);
            a.add(o);
        }
        JsonObject r = ok("");
        r.addProperty("leftCredits", String.valueOf(u.credits));
        r.add("userInfo", a);
        return r;
    }

    private JsonObject rechargeContent(Map<String, String> p) {
        if (userByToken(p.get("token")) == null) return fail("Invalid session, please sign up again");
        JsonObject r = ok("");
        r.addProperty("userInfo", rates);
        return r;
    }

    /** The first call from a phone shows the request button ("1"); later calls record the request ("0"). */
    private JsonObject updatePaidAccount(Map<String, String> p) {
        User u = userByPhone(p.get("phone"));
        if (u == null) return fail("This number is not registered");
        u.paidAccountCalls++;
        if (u.paidAccountCalls > 1 && !u.premiumRequested) {
            u.premiumRequested = true;
            print("PREMIUM request from " + u.phone);
        }
        JsonObject info = new JsonObject();
        info.addProperty("status", u.premiumRequested ? "0" : "1");
        JsonObject r = ok(u.premiumRequested ? "Your premium request is submitted" : "");
        r.add("userInfo", info);
        return r;
    }

    private JsonObject getFaq() {
        JsonObject r = ok("");
        r.add("Faq", faq.deepCopy());
        return r;
    }

    private String premiumPage() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Premium account</title></head><body style=\"font-family:sans-serif;padding:12px\">"
                + "<h2>Premium account</h2><ul>"
                + "<li>Every random call is free for " + freeMinutes + " minutes; premium members talk longer.</li>"
                + "<li>" + callsPerDay + " free random calls a day; premium members call without a daily limit.</li>"
                + "<li>Extra minutes cost " + costPerCall + " coins each.</li></ul>"
                + "<p>" + escapeHtml(rates) + "</p>"
                + "<p>Ask for a premium account from My paid account.</p></body></html>";
    }

    // ------------------------------------------------------------------ helpers

    private JsonObject ok(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "SUCCESS");
        r.addProperty("message", message);
        return r;
    }

    private static JsonObject fail(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "failure");
        r.addProperty("message", message);
        return r;
    }

    private User byIdOrPhone(String s) {
        User u = userById(s);
        return u != null ? u : userByPhone(s);
    }

    static String normPhone(String s) {
        return str(s).replaceAll("[\\s()\\-]", "");
    }

    private static String str(String s) { return s == null ? "" : s; }

    private static int intOr(String s, int def) {
        try {
            return (int) Math.round(Double.parseDouble(str(s).trim()));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Trimmed, comma-separated entries without empty ones. */
    private static String csv(String s) {
        List<String> l = new ArrayList<>();
        for (String x : str(s).split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
        return String.join(",", l);
    }

    /** The first words of a csv ("English en,Hindi hi" -> english, hindi). */
    private static Set<String> names(String s) {
        Set<String> set = new HashSet<>();
        for (String x : csv(s).split(",")) if (!x.isEmpty()) set.add(x.split(" ")[0].toLowerCase(Locale.ROOT));
        return set;
    }

    private static LocalTime time(String s) {
        try {
            String[] hm = str(s).trim().split(":");
            return LocalTime.of(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String hhmm(LocalTime t) {
        return String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    private String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT));
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
