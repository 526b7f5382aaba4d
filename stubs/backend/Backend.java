/*
 * The stand-in for the app's backend (EndPoint.API_ENDPOINT): a small working replacement on the
 * JDK's HTTP server. State lives in memory only, seeded from seed.json (or a test's own JSON) and
 * lost on stop(). Nothing pays out: a claim is only marked, "remitted" is whatever the data file
 * says, BVN and account checks read the register in the data file, and no outside host is ever
 * contacted.
 *
 * Draws: each calendar day has one draw at settings.draw_time (the JVM's default time zone). The
 * open draw is the first one whose moment is after now; "days_ago" in the seed counts back from
 * it (0 the open draw, 1 the last completed one). A completed draw picks its winners once, when
 * first needed: the winners_per_day lowest ticket numbers among its tickets. A winner's "id" is
 * its ticket number.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {

    static final String SESSION_EXPIRED = "Session expired! Relogin to continue.";

    private static final Set<String> OPEN_ROUTES = new HashSet<>(Arrays.asList(
            "POST login", "POST login/facebook", "POST signup", "POST reset_password"));
    private static final Set<String> AUTH_ROUTES = new HashSet<>(Arrays.asList(
            "GET profile", "POST profile", "POST change_password", "GET logout",
            "GET app_settings", "POST update_one_signal", "GET request_campaigns",
            "POST generate_ticket", "GET request_results", "GET past_winners",
            "GET winning_history", "GET payment_info", "POST payment_info", "POST query_bank",
            "POST claim_ticket"));
    private static final String[] APP_LINK_KEYS =
            {"about_us", "how_it_works", "waw_rules", "terms", "connect_with_us"};

    static class User {
        int id;
        String name, username, email, password, phone, state, dob, fbId, imei;
        String bvn, bankName, bankCode, accName, accNumber;
        String oneSignalPlayerId, oneSignalToken;
    }

    static class Ticket {
        int number;
        User user;
        LocalDate date;
        boolean claimed, remitted;
    }

    static class Draw {
        final LocalDate date;
        final List<Ticket> tickets = new ArrayList<>();
        List<Ticket> winners; // null until picked (only once the draw's moment has passed)

        Draw(LocalDate date) {
            this.date = date;
        }
    }

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    // settings
    private String apiKey, name;
    private int videoPerRaffle, raffleAmount, raffle2Amount, winnersPerDay, winners2PerDay,
            rolloverPolicy, claimPeriodDays;
    private LocalTime drawTime;
    private final Map<String, String> appLinks = new LinkedHashMap<>();

    // data
    private final Map<Integer, String> campaigns = new LinkedHashMap<>();
    private final Map<String, String> banks = new LinkedHashMap<>(); // code -> name
    private final Map<String, String> bvnRegister = new HashMap<>(); // bvn -> name
    private final Map<String, String> accountRegister = new HashMap<>(); // acc_no@bank_code -> name
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final TreeMap<LocalDate, Draw> draws = new TreeMap<>();
    private int nextTicket;
    private int nextUserId = 1;

    private Backend() {
    }

    /** Starts on 127.0.0.1 at a free port; a null seedJson reads the shipped /backend/seed.json. */
    public static Backend start(String seedJson) throws IOException {
        if (seedJson == null) seedJson = readSeedResource();
        Backend backend = new Backend();
        try {
            backend.seed(new JSONObject(seedJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad seed: " + e.getMessage(), e);
        }
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        backend.server.createContext("/api/", backend::handle);
        backend.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        backend.server.setExecutor(backend.executor);
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String readSeedResource() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IOException("class-path resource /backend/seed.json not found");
            return readAll(in);
        }
    }

    // ---------------------------------------------------------------- seed

    private void seed(JSONObject seed) throws JSONException {
        JSONObject s = seed.getJSONObject("settings");
        name = s.getString("name");
        apiKey = s.getString("api_key");
        videoPerRaffle = s.getInt("video_per_raffle");
        raffleAmount = s.getInt("raffle_amount");
        raffle2Amount = s.getInt("raffle2_amount");
        winnersPerDay = s.getInt("winners_per_day");
        winners2PerDay = s.getInt("winners2_per_day");
        rolloverPolicy = s.getInt("rollover_policy");
        claimPeriodDays = s.getInt("claim_period_days");
        drawTime = LocalTime.parse(s.getString("draw_time"));
        JSONObject links = s.getJSONObject("app_links");
        for (String key : APP_LINK_KEYS) appLinks.put(key, links.getString(key));

        JSONArray jc = seed.getJSONArray("campaigns");
        for (int i = 0; i < jc.length(); i++) {
            JSONObject c = jc.getJSONObject(i);
            campaigns.put(c.getInt("id"), c.getString("video_link"));
        }

        JSONArray jb = seed.getJSONArray("banks");
        for (int i = 0; i < jb.length(); i++) {
            JSONObject b = jb.getJSONObject(i);
            banks.put(b.getString("code"), b.getString("name"));
        }
        JSONObject register = seed.getJSONObject("register");
        JSONObject jbvn = register.getJSONObject("bvn");
        for (java.util.Iterator<String> it = jbvn.keys(); it.hasNext(); ) {
            String bvn = it.next();
            bvnRegister.put(bvn, jbvn.getString(bvn));
        }
        JSONArray jacc = register.getJSONArray("accounts");
        for (int i = 0; i < jacc.length(); i++) {
            JSONObject a = jacc.getJSONObject(i);
            accountRegister.put(a.getString("acc_no") + "@" + a.getString("bank_code"), a.getString("name"));
        }

        // Users first, then their tickets: explicit numbers kept, the others numbered after them,
        // oldest draw first.
        LocalDate open = openDrawDate(now());
        List<Ticket> seeded = new ArrayList<>();
        int maxNumber = s.optInt("first_ticket_number", 1001) - 1;
        JSONArray ju = seed.getJSONArray("users");
        for (int i = 0; i < ju.length(); i++) {
            JSONObject o = ju.getJSONObject(i);
            User u = new User();
            u.id = o.has("id") ? o.getInt("id") : nextUserId;
            nextUserId = Math.max(nextUserId, u.id + 1);
            u.name = o.getString("name");
            u.username = o.getString("username");
            u.email = o.getString("email");
            u.password = o.getString("password");
            u.phone = o.getString("phone");
            u.state = optString(o, "state");
            u.dob = optString(o, "dob");
            u.fbId = optString(o, "fb_id");
            if (o.has("payment") && !o.isNull("payment")) {
                JSONObject p = o.getJSONObject("payment");
                u.bvn = p.getString("bvn");
                u.bankCode = p.getString("bank_code");
                u.bankName = banks.containsKey(u.bankCode) ? banks.get(u.bankCode) : p.getString("bank_name");
                u.accName = p.getString("acc_name");
                u.accNumber = p.getString("acc_number");
            }
            users.add(u);
            JSONArray jt = o.optJSONArray("tickets");
            for (int j = 0; jt != null && j < jt.length(); j++) {
                Object entry = jt.get(j);
                JSONObject t = entry instanceof JSONObject ? (JSONObject) entry : new JSONObject().put("days_ago", entry);
                Ticket ticket = new Ticket();
                ticket.user = u;
                ticket.date = open.minusDays(t.getInt("days_ago"));
                ticket.remitted = t.optBoolean("remitted", false);
                ticket.claimed = ticket.remitted || t.optBoolean("claimed", false);
                ticket.number = t.optInt("number", 0);
                maxNumber = Math.max(maxNumber, ticket.number);
                seeded.add(ticket);
            }
        }
        nextTicket = maxNumber + 1;
        List<Ticket> inOrder = new ArrayList<>(seeded);
        inOrder.sort(Comparator.comparing(t -> t.date)); // stable: keeps user order within a day
        for (Ticket t : inOrder) {
            if (t.number == 0) t.number = nextTicket++;
            draw(t.date).tickets.add(t);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String route = ex.getRequestMethod().toUpperCase(Locale.US) + " " + path;
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
                params.putAll(parseForm(readAll(ex.getRequestBody())));
            String key = ex.getRequestHeaders().getFirst("api_key");
            String token = ex.getRequestHeaders().getFirst("client_secret");
            if (!OPEN_ROUTES.contains(route) && !AUTH_ROUTES.contains(route)) {
                code = 404;
                answer = error("Unknown endpoint: " + route);
            } else {
                synchronized (lock) {
                    answer = dispatch(route, key, token, params);
                }
            }
        } catch (Exception e) {
            code = 500;
            answer = errorQuietly("Server error: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject dispatch(String route, String key, String token, Map<String, String> p) throws JSONException {
        if (key == null || !key.equals(apiKey)) return error("Invalid API key");
        switch (route) {
            case "POST login": return login(p);
            case "POST login/facebook": return loginFacebook(p);
            case "POST signup": return signup(p);
            case "POST reset_password": return resetPassword(p);
        }
        User u = token == null ? null : tokens.get(token);
        if (u == null) return error(SESSION_EXPIRED).put("auth", false);
        switch (route) {
            case "GET profile": return success().put("user", userJson(u));
            case "POST profile": return updateProfile(u, p);
            case "POST change_password": return changePassword(u, token, p);
            case "GET logout":
                tokens.remove(token);
                return success().put("message", "Logged out");
            case "GET app_settings": return appSettings(u);
            case "POST update_one_signal":
                u.oneSignalPlayerId = p.get("onesignal_player_id");
                u.oneSignalToken = p.get("onesignal_registration_token");
                return appSettings(u);
            case "GET request_campaigns": return requestCampaigns();
            case "POST generate_ticket": return generateTicket(u, p);
            case "GET request_results": return requestResults();
            case "GET past_winners": return pastWinners();
            case "GET winning_history": return winningHistory(u);
            case "GET payment_info": return paymentInfo(u);
            case "POST payment_info": return savePaymentInfo(u, p);
            case "POST query_bank": return queryBank(u, p);
            case "POST claim_ticket": return claimTicket(u, p);
            default: throw new IllegalStateException(route);
        }
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject login(Map<String, String> p) throws JSONException {
        String login = val(p, "email"), password = p.get("password");
        if (login.isEmpty() || password == null || password.isEmpty())
            return error("Email (or username) and password are required");
        User u = findUser(login);
        if (u == null) return error("No account found with that email or username");
        if (!u.password.equals(password)) return error("Incorrect password");
        if (!val(p, "imei").isEmpty()) u.imei = val(p, "imei");
        return session(u);
    }

    private JSONObject loginFacebook(Map<String, String> p) throws JSONException {
        String email = val(p, "email"), fbId = val(p, "fb_id");
        if (val(p, "access_token").isEmpty() || fbId.isEmpty())
            return error("Facebook login failed: access token and Facebook id are required");
        User u = email.isEmpty() ? null : findUser(email);
        if (u != null && !u.email.equalsIgnoreCase(email)) u = null; // an email, not a username
        if (u == null) {
            for (User other : users) if (fbId.equals(other.fbId)) u = other;
        }
        if (u == null) return error("No account is registered with " + (email.isEmpty() ? "this Facebook account" : email) + ". Sign up to continue");
        u.fbId = fbId;
        return session(u);
    }

    private JSONObject signup(Map<String, String> p) throws JSONException {
        for (String field : new String[]{"name", "username", "email", "password", "phone"})
            if (val(p, field).isEmpty()) return error("All fields are required (" + field + " is missing)");
        if (findUser(val(p, "email")) != null) return error("The email " + val(p, "email") + " is already registered");
        if (findUser(val(p, "username")) != null) return error("The username " + val(p, "username") + " is already taken");
        User u = new User();
        u.id = nextUserId++;
        u.name = val(p, "name");
        u.username = val(p, "username");
        u.email = val(p, "email");
        u.password = p.get("password");
        u.phone = val(p, "phone");
        u.imei = val(p, "imei");
        users.add(u);
        return session(u);
    }

    private JSONObject resetPassword(Map<String, String> p) throws JSONException {
        User u = val(p, "email").isEmpty() ? null : findUser(val(p, "email"));
        if (u == null) return error("No account found with that email or username");
        return success().put("message", "Password reset instructions have been sent to " + u.email);
    }

    private JSONObject updateProfile(User u, Map<String, String> p) throws JSONException {
        String email = val(p, "email"), username = val(p, "username");
        User other = email.isEmpty() ? null : findUser(email);
        if (other != null && other != u) return error("The email " + email + " is already registered");
        other = username.isEmpty() ? null : findUser(username);
        if (other != null && other != u) return error("The username " + username + " is already taken");
        if (!val(p, "name").isEmpty()) u.name = val(p, "name");
        if (!username.isEmpty()) u.username = username;
        if (!email.isEmpty()) u.email = email;
        if (!val(p, "phone").isEmpty()) u.phone = val(p, "phone");
        if (!val(p, "dob").isEmpty()) u.dob = val(p, "dob");
        if (!val(p, "state").isEmpty()) u.state = val(p, "state");
        return success().put("message", "Profile updated").put("user", userJson(u));
    }

    private JSONObject changePassword(User u, String token, Map<String, String> p) throws JSONException {
        String current = p.get("password"), fresh = p.get("npassword");
        if (current == null || !current.equals(u.password)) return error("Current password is incorrect");
        if (fresh == null || fresh.length() < 6 || fresh.length() > 16)
            return error("Password must be between 6 and 16 characters!");
        u.password = fresh;
        tokens.remove(token);
        return session(u).put("message", "Password changed");
    }

    private JSONObject session(User u) throws JSONException {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(token.toString(), u);
        return success().put("token", token.toString()).put("user", userJson(u));
    }

    // ---------------------------------------------------------------- settings, tickets, draws

    private JSONObject appSettings(User u) throws JSONException {
        LocalDateTime now = now();
        LocalDate open = openDrawDate(now);
        JSONObject links = new JSONObject();
        for (Map.Entry<String, String> e : appLinks.entrySet()) links.put(e.getKey(), e.getValue());
        Date next = Date.from(open.atTime(drawTime).atZone(ZoneId.systemDefault()).toInstant());
        JSONObject settings = new JSONObject()
                .put("name", name)
                .put("video_per_raffle", videoPerRaffle)
                .put("raffle_amount", raffleAmount)
                .put("raffle2_amount", raffle2Amount)
                .put("winners_per_day", winnersPerDay)
                .put("winners2_per_day", winners2PerDay)
                .put("rollover_policy", rolloverPolicy)
                .put("claim_period_days", claimPeriodDays)
                .put("draw_time", drawTime.format(DateTimeFormatter.ofPattern("HH:mm")))
                .put("next_draw_time", new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US).format(next))
                .put("app_links", links);
        Ticket yesterday = ticketOf(u, open.minusDays(1));
        Ticket today = ticketOf(u, open);
        return success().put("app_settings", settings)
                .put("yesterday_ticket", yesterday == null ? "" : String.valueOf(yesterday.number))
                .put("today_ticket", today == null ? "" : String.valueOf(today.number))
                .put("yesterday_ticket_won", yesterday != null && isWinner(yesterday))
                .put("yesterday_ticket_claimed", yesterday != null && yesterday.claimed);
    }

    private JSONObject requestCampaigns() throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, String> c : campaigns.entrySet())
            list.put(new JSONObject().put("id", c.getKey()).put("youtube_url", c.getValue()));
        return success().put("campaigns", list);
    }

    private JSONObject generateTicket(User u, Map<String, String> p) throws JSONException {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String part : val(p, "campaign_ids").split(",")) {
            if (part.trim().isEmpty()) continue;
            int id;
            try {
                id = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return error("Unknown campaign: " + part.trim());
            }
            if (!campaigns.containsKey(id)) return error("Unknown campaign: " + id);
            ids.add(id);
        }
        if (ids.size() != videoPerRaffle)
            return error("Watch " + videoPerRaffle + " different videos to get a ticket (" + ids.size() + " watched)");
        LocalDate open = openDrawDate(now());
        Ticket existing = ticketOf(u, open);
        if (existing != null) return error("You already have ticket #" + existing.number + " for the next draw");
        Ticket t = new Ticket();
        t.number = nextTicket++;
        t.user = u;
        t.date = open;
        draw(open).tickets.add(t);
        return success().put("ticket_id", String.valueOf(t.number))
                .put("draw", drawJson(draw(open)))
                .put("message", "Ticket #" + t.number + " is in the draw of " + open);
    }

    private JSONObject requestResults() throws JSONException {
        LocalDate last = openDrawDate(now()).minusDays(1);
        Draw d = draws.containsKey(last) ? draws.get(last) : new Draw(last);
        return success().put("draw", drawJson(d)).put("winners", winnersJson(d));
    }

    private JSONObject pastWinners() throws JSONException {
        LocalDate open = openDrawDate(now());
        JSONArray list = new JSONArray();
        for (Draw d : draws.headMap(open, false).descendingMap().values()) {
            if (d.tickets.isEmpty()) continue;
            list.put(drawJson(d).put("winners", winnersJson(d)));
        }
        return success().put("draws", list);
    }

    private JSONObject winningHistory(User u) throws JSONException {
        LocalDateTime now = now();
        JSONArray list = new JSONArray();
        for (Draw d : draws.descendingMap().values()) {
            for (Ticket t : winners(d)) {
                if (t.user != u) continue;
                list.put(new JSONObject()
                        .put("id", t.number)
                        .put("amount", raffleAmount)
                        .put("is_winner", 1)
                        .put("is_claimed", t.claimed ? 1 : 0)
                        .put("is_remitted", t.remitted ? 1 : 0)
                        .put("is_forfeited", isForfeited(t, now) ? 1 : 0)
                        .put("draw", drawJson(d)));
            }
        }
        return success().put("history", list);
    }

    private JSONObject drawJson(Draw d) throws JSONException {
        return new JSONObject().put("id", drawId(d.date)).put("date", d.date.toString())
                .put("entries", d.tickets.size());
    }

    private JSONArray winnersJson(Draw d) throws JSONException {
        JSONArray list = new JSONArray();
        for (Ticket t : winners(d)) {
            list.put(new JSONObject()
                    .put("id", t.number)
                    .put("user_id", t.user.id)
                    .put("amount", raffleAmount)
                    .put("is_claimed", t.claimed ? 1 : 0)
                    .put("user", new JSONObject().put("name", t.user.name)));
        }
        return list;
    }

    // ---------------------------------------------------------------- payment and claim

    private JSONObject paymentInfo(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> b : banks.entrySet())
            list.put(new JSONObject().put("name", b.getValue()).put("code", b.getKey()));
        return success().put("banks", list).put("user", paymentJson(userJson(u), u));
    }

    private JSONObject queryBank(User u, Map<String, String> p) throws JSONException {
        if (!u.password.equals(p.get("password"))) return error("Incorrect password");
        String bvn = val(p, "bvn"), accNo = val(p, "acc_no"), bankCode = val(p, "bank_code");
        String bvnName = bvnRegister.get(bvn);
        if (bvnName == null) return error("BVN " + bvn + " could not be verified");
        if (!banks.containsKey(bankCode)) return error("Unknown bank");
        String accName = accountRegister.get(accNo + "@" + bankCode);
        if (accName == null) return error("Account " + accNo + " could not be found at " + banks.get(bankCode));
        boolean match = bvnName.trim().equalsIgnoreCase(accName.trim());
        return success()
                .put("can_continue", match)
                .put("bvn_info", new JSONObject().put("bvn", bvn).put("name", bvnName))
                .put("account_info", new JSONObject().put("acc_no", accNo).put("bank_code", bankCode)
                        .put("bank_name", banks.get(bankCode)).put("name", accName))
                .put("message", match ? "Account details verified"
                        : "The account name (" + accName + ") does not match the name on your BVN (" + bvnName + ")");
    }

    private JSONObject savePaymentInfo(User u, Map<String, String> p) throws JSONException {
        if (!u.password.equals(p.get("password"))) return error("Incorrect password");
        for (String field : new String[]{"acc_name", "acc_no", "bank_code", "bvn"})
            if (val(p, field).isEmpty()) return error("All fields are required (" + field + " is missing)");
        if (!banks.containsKey(val(p, "bank_code"))) return error("Unknown bank");
        u.accName = val(p, "acc_name");
        u.accNumber = val(p, "acc_no");
        u.bankCode = val(p, "bank_code");
        u.bankName = banks.get(u.bankCode);
        u.bvn = val(p, "bvn");
        return success().put("message", "Payment details saved").put("user", paymentJson(userJson(u), u));
    }

    private JSONObject claimTicket(User u, Map<String, String> p) throws JSONException {
        String number = val(p, "ticket_id");
        if (number.isEmpty()) return error("No ticket given");
        Ticket found = null;
        for (Draw d : draws.values())
            for (Ticket t : d.tickets)
                if (String.valueOf(t.number).equals(number) && t.user == u) found = t;
        if (found == null || !isWinner(found)) return error("Ticket #" + number + " is not among your winning tickets");
        if (found.claimed) return error("Ticket #" + number + " has already been claimed");
        if (isForfeited(found, now())) return error("The claim period for ticket #" + number + " has ended");
        if (u.accNumber == null) return error("Add your payment details before claiming");
        found.claimed = true;
        return success().put("message", "Your claim for ticket #" + number + " (" + raffleAmount
                + ") to " + u.accName + ", " + u.bankName + " " + u.accNumber + " is received.");
    }

    // ---------------------------------------------------------------- draw rules

    private LocalDateTime now() {
        return LocalDateTime.now(ZoneId.systemDefault());
    }

    /** The first draw whose moment is after now. */
    private LocalDate openDrawDate(LocalDateTime now) {
        LocalDate today = now.toLocalDate();
        return now.isBefore(today.atTime(drawTime)) ? today : today.plusDays(1);
    }

    private Draw draw(LocalDate date) {
        Draw d = draws.get(date);
        if (d == null) draws.put(date, d = new Draw(date));
        return d;
    }

    /** Empty until the draw's moment has passed; then picked once and kept. */
    private List<Ticket> winners(Draw d) {
        if (d.winners == null) {
            if (!d.date.isBefore(openDrawDate(now()))) return Collections.emptyList();
            List<Ticket> sorted = new ArrayList<>(d.tickets);
            sorted.sort(Comparator.comparingInt(t -> t.number));
            d.winners = new ArrayList<>(sorted.subList(0, Math.min(winnersPerDay, sorted.size())));
        }
        return d.winners;
    }

    private boolean isWinner(Ticket t) {
        return winners(draw(t.date)).contains(t);
    }

    private boolean isForfeited(Ticket t, LocalDateTime now) {
        return isWinner(t) && !t.claimed && now.isAfter(t.date.atTime(drawTime).plusDays(claimPeriodDays));
    }

    private Ticket ticketOf(User u, LocalDate date) {
        Draw d = draws.get(date);
        if (d != null) for (Ticket t : d.tickets) if (t.user == u) return t;
        return null;
    }

    private static int drawId(LocalDate date) {
        return date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
    }

    // ---------------------------------------------------------------- helpers

    /** An email or a username, case-insensitive. */
    private User findUser(String login) {
        for (User u : users)
            if (u.email.equalsIgnoreCase(login) || u.username.equalsIgnoreCase(login)) return u;
        return null;
    }

    private static JSONObject userJson(User u) throws JSONException {
        return new JSONObject()
                .put("id", u.id)
                .put("name", u.name)
                .put("username", u.username)
                .put("email", u.email)
                .put("phone", u.phone)
                .put("state", orNull(u.state))
                .put("dob", orNull(u.dob));
    }

    private static JSONObject paymentJson(JSONObject json, User u) throws JSONException {
        return json.put("bvn", orNull(u.bvn))
                .put("bank_name", orNull(u.bankName))
                .put("bank_code", orNull(u.bankCode))
                .put("acc_name", orNull(u.accName))
                .put("acc_number", orNull(u.accNumber));
    }

    /** org.json drops a key put with a Java null, so JSON null must be JSONObject.NULL. */
    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    private static String optString(JSONObject o, String key) throws JSONException {
        return o.has(key) && !o.isNull(key) ? o.getString(key) : null;
    }

    private static String val(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("message", message);
    }

    private static JSONObject errorQuietly(String message) {
        try {
            return error(message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** application/x-www-form-urlencoded, as OkHttp's FormBody and query strings send it. */
    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
