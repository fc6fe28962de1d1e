/*
 * Stand-in for the conference-call backend that the app's ApiService (REST, base path /v3.0/)
 * and LoginTask (websocket) talk to. The real service places phone calls; this one keeps users,
 * groups, calls and their history in memory, "connects" every dialled member at once (one dialled
 * into a running call a moment after the reply, as he answers) and pushes the call events to the
 * call's websocket room. OTPs are logged and readable with otpFor().
 * Start: BackendServer.main (127.0.0.1:8089 HTTP, 127.0.0.1:8090 websocket), or start()/stop().
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.server.State.Call;
import stubs.server.State.Group;
import stubs.server.State.Leg;
import stubs.server.State.Member;
import stubs.server.State.User;

public class BackendServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 8089, WS_PORT = 8090;
    static final String BASE = "/v3.0/";
    /** The number a user calls to confirm the sign-up, the dial-in number of the bridge and the number it calls members from. */
    static final String SUPPORT_NUMBER = "+918000000000";
    static final double MINIMUM_BALANCE = 10, RATE_PER_MINUTE = 1.0, PACK_AMOUNT = 100;
    static final int MAX_MEMBERS = 20, MIN_MEMBERS = 2;
    /** How long a member dialled into a running call takes to answer. */
    static final long ANSWER_MS = 500;
    /** Name, code, ISO code, number length, currency. */
    static final String[][] COUNTRIES = {
            {"India", "91", "IN", "10", "INR"}, {"United Arab Emirates", "971", "AE", "9", "AED"},
            {"Saudi Arabia", "966", "SA", "9", "SAR"}, {"Qatar", "974", "QA", "8", "QAR"},
            {"United States", "1", "US", "10", "USD"}};
    /** Rating, colour of its image, reasons title, reasons. */
    static final String[][] RATINGS = {
            {"Poor", "e53935", "What went wrong?", "Voice was not clear", "Members were dropped", "Members could not join"},
            {"Average", "fb8c00", "What could be better?", "Voice was delayed", "Dialling took long", "Hard to manage members"},
            {"Good", "43a047", "What did you like?", "Clear voice", "Easy to manage members", "Everyone joined"}};

    final Map<String, User> users = new LinkedHashMap<>(); // by digits of the mobile number
    final Map<String, User> tokens = new HashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<String, String[]> webPages = new HashMap<>(); // by QR code: browser, OS, location
    final Random random = new Random();
    int nextGroupId = 1001, nextBatch = 1;
    final AtomicInteger inFlight = new AtomicInteger();
    volatile long lastDone;
    HttpServer http;
    ScheduledExecutorService workers;
    CallRooms rooms;

    public static void main(String[] args) throws Exception {
        new BackendServer().start();
        System.out.println("[stub] conference-call backend stand-in on http://" + HOST + ":" + HTTP_PORT + BASE
                + " and ws://" + HOST + ":" + WS_PORT + "/ConferenceWebSocket.sub?room=");
    }

    public synchronized void start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        // Idle connections stay open longer than OkHttp keeps them pooled (5 minutes); the default 30 s
        // closes pooled ones, and OkHttp then sends a request again.
        System.setProperty("sun.net.httpserver.idleInterval", "600");
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        http.createContext(BASE, this::handle);
        workers = Executors.newScheduledThreadPool(4);
        http.setExecutor(workers);
        http.start();
        rooms = new CallRooms(HOST, WS_PORT);
        rooms.start();
    }

    public synchronized void stop() throws InterruptedException {
        if (http != null) http.stop(0);
        if (workers != null) workers.shutdown();
        if (rooms != null) rooms.stop(1000);
        http = null;
        rooms = null;
    }

    /** The OTP waiting for this number (any format), or null; the real service texts it. */
    public synchronized String otpFor(String mobile) {
        User u = find(mobile);
        return u == null ? null : u.otp;
    }

    /** Records that this number called the support number, which CheckUserConfirmation needs. */
    public synchronized void callIn(String mobile) {
        User u = find(mobile);
        if (u != null) u.calledIn = true;
    }

    /** The web app's page that shows this QR code, in this browser and OS at this place; a QrCodeLogin with it ties them to the user. */
    public synchronized void openWebPage(String qrCode, String browserName, String osName, String location) {
        webPages.put(qrCode, new String[]{browserName, osName, location});
    }

    /** The user with this number, written with or without the country code. */
    synchronized User find(String mobile) {
        User u = users.get(State.digits(mobile));
        if (u == null) for (User o : users.values()) if (State.sameNumber(o.mobile, mobile)) return o;
        return u;
    }

    /** True when no request is being served and the last one ended at least ms ago. */
    public boolean idleFor(long ms) {
        return inFlight.get() == 0 && System.currentTimeMillis() - lastDone >= ms;
    }

    /** The group with this id, for assertions. */
    public synchronized Group group(int id) {
        return groups.get(id);
    }

    /** The registered user with this number, for assertions. */
    public synchronized User user(String mobile) {
        return find(mobile);
    }

    // ---- HTTP plumbing ----

    static class Unauthorized extends RuntimeException {
    }

    static class Req {
        String method, name, host;
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        JsonObject body = new JsonObject();
        HttpExchange ex;

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(p(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        JsonArray a(String key) {
            JsonElement e = body.get(key);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }

        String header(String key) {
            String v = ex.getRequestHeaders().getFirst(key);
            return v == null ? "" : v;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        try {
            serve(ex);
        } finally {
            lastDone = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }

    void serve(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        Req r = new Req();
        try {
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.host = ex.getRequestHeaders().getFirst("Host");
            r.name = ex.getRequestURI().getRawPath().substring(BASE.length());
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) r.params.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) r.body = JsonParser.parseString(text).getAsJsonObject();
            }
            for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
                if (e.getValue().isJsonPrimitive()) r.params.put(e.getKey(), e.getValue().getAsString());
            }
            if (r.name.startsWith("Images/")) {
                out = image(r.name.substring(7).replace(".png", ""));
                type = "image/png";
            } else {
                JsonElement res;
                synchronized (this) {
                    res = route(r);
                }
                if (res == null) {
                    code = 404;
                    res = fail("Unknown path " + r.name);
                }
                out = res.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Unauthorized e) {
            code = 401;
            out = fail("Unauthorized").toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = fail(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[stub-http] " + r.method + " " + ex.getRequestURI() + " " + r.body + " -> " + code
                + (type.startsWith("image") ? "" : " " + new String(out, StandardCharsets.UTF_8)));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    JsonElement route(Req r) {
        switch (r.name.toLowerCase(Locale.US)) {
            case "getcountries": return countries();
            case "register": return register(r);
            case "validateotp": return validateOtp(r);
            case "otpcall": return otpCall(r);
            case "checkuserconfirmation": return confirmUser(r);
            default: break;
        }
        User u = tokens.get(r.header("accesstoken"));
        if (u == null) throw new Unauthorized();
        switch (r.name.toLowerCase(Locale.US)) {
            case "getallgroupcalls": return groupList(r, u);
            case "creategroupcallnew": return createGroup(r, u, false);
            case "createquickcall": return createGroup(r, u, true);
            case "getallgroupmembers": return groupMembers(r, u);
            case "updategroupmemberstatus": return memberStatus(r, u);
            case "updategrpadvancedsettings": return advancedSettings(r, u);
            case "schedulegroupcall": return schedule(r, u);
            case "cancelschedule": return cancelSchedule(r, u);
            case "deleteconference": return deleteGroup(r, u);
            case "leavegroupcall": return leaveGroup(r, u);
            case "addparticipantinconference": return addParticipants(r, u);
            case "dial": return dial(r, u);
            case "muteunmute": return muteUnmute(r, u);
            case "hangup": return hangup(r, u);
            case "getgroupcallroom": return callRoom(r, u);
            case "groupcallhistory": return groupHistory(r, u);
            case "getreportsbybatchidnew": return batchReport(r, u);
            case "sendemailreportofgroup": return emailReport(r, u);
            case "quickdialhistory": return quickHistory(r, u);
            case "getcallratingdetails": return ratings(r);
            case "ratecall": return rateCall(r, u);
            case "checkweblogin": return ok("", "IsLoggedIn", u.webLoggedIn ? 1 : 0, "QrCode", u.webQr,
                    "browserName", u.webBrowser, "Location", u.webLocation, "OsName", u.webOs);
            case "qrcodelogin": return qrLogin(r, u);
            case "qrcodelogout": return qrLogout(r, u);
            case "syncwithweb": return syncWithWeb(r, u);
            case "phonecontactssync": return contactsSync(r, u);
            case "inapppurchasehistory": return purchaseHistory(u);
            case "addcreditinapp": return addCredit(r, u);
            default: return null;
        }
    }

    // ---- JSON helpers ----

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
        return j;
    }

    static JsonElement el(Object v) {
        if (v == null) return new JsonPrimitive("");
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonObject ok(String message, Object... kv) {
        JsonObject j = o(kv);
        j.addProperty("Success", true);
        j.addProperty("Message", message);
        return j;
    }

    static JsonObject fail(String message) {
        return o("Success", false, "Message", message);
    }

    static boolean truthy(String s) {
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static String hm(long minutes) {
        return (minutes / 60) + ":" + String.format(Locale.US, "%02d", minutes % 60);
    }

    static <T> List<T> page(List<T> all, int number, int size) {
        int from = Math.max(0, (number - 1) * size);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }

    static int pages(int total, int size) {
        return size <= 0 ? 1 : (total + size - 1) / size;
    }

    // ---- sign-up ----

    JsonObject countries() {
        JsonArray list = new JsonArray();
        for (String[] c : COUNTRIES)
            list.add(o("CountryName", c[0], "CountryCode", c[1], "ISOCode", c[2], "NumberLength", Integer.parseInt(c[3])));
        return ok("", "Countries", list, "OffSetCountries", new JsonArray());
    }

    JsonObject register(Req r) {
        String digits = State.digits(r.p("MobileNumber"));
        if (digits.length() < 8) return fail("Please enter a valid mobile number");
        User u = find(digits);
        boolean existed = u != null && u.confirmed;
        if (u == null) {
            u = new User();
            u.mobile = "+" + digits;
            String[] best = null;
            for (String[] c : COUNTRIES)
                if (digits.startsWith(c[1]) && (best == null || c[1].length() > best[1].length())) best = c;
            if (best != null) u.currency = best[4];
            users.put(digits, u);
        }
        if (!r.p("UserName").isEmpty()) u.name = r.p("UserName");
        u.deviceToken = r.p("DeviceToken");
        u.txnId = r.header("TxnID");
        u.otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
        u.calledIn = false;
        System.out.println("[stub] OTP for " + u.mobile + " is " + u.otp);
        return ok("OTP sent to " + u.mobile, "MissedCallNumber", SUPPORT_NUMBER, "IsExisted", existed ? 1 : 0,
                "SenderIds", "");
    }

    JsonObject login(User u) {
        u.otp = null;
        u.confirmed = true;
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return ok("Login successful", "AccessToken", token, "Email", u.email, "ProfileImagePath", "",
                "NickName", u.name, "username", u.name, "mobileNumber", u.mobile, "BonusMinutes", "" + u.bonusMinutes,
                "IsPremiumUser", u.premium ? "1" : "0", "UserBal", money(u.balance), "CallsCount", u.callsCount,
                "MinimumBalance", money(MINIMUM_BALANCE), "MaxMemberCount", MAX_MEMBERS, "MinMemberCount", MIN_MEMBERS,
                "CreditLimit", 0, "UnblilledAmount", 0, "ServiceProviderNumber", SUPPORT_NUMBER, "DNDNumber", "");
    }

    JsonObject validateOtp(Req r) {
        User u = find(r.p("MobileNumber"));
        if (u == null || u.otp == null) return fail("Please request an OTP first");
        if (!u.otp.equals(r.p("Otp"))) return fail("Invalid OTP");
        if (u.txnId != null && !u.txnId.isEmpty() && !u.txnId.equals(r.header("TxnID"))) return fail("Invalid transaction");
        return login(u);
    }

    JsonObject otpCall(Req r) {
        User u = find(r.p("MobileNumber"));
        if (u == null || u.otp == null) return fail("Please request an OTP first");
        System.out.println("[stub] calling " + u.mobile + " to read out OTP " + u.otp);
        return ok("You will get a call with your OTP shortly");
    }

    JsonObject confirmUser(Req r) {
        User u = find(r.p("MobileNumber"));
        if (u == null) return fail("Please register first");
        if (!u.calledIn) return fail("We have not received your call yet");
        u.calledIn = false;
        return login(u);
    }

    // ---- groups ----

    boolean canSee(Group g, User u) {
        return g.creator == u || g.member(u.mobile) != null;
    }

    Group group(Req r, User u, String key) {
        Group g = groups.get(r.i(key, -1));
        return g != null && canSee(g, u) ? g : null;
    }

    /**
     * A member's number in the service's form: its digits, and a national number (10 digits, or 11
     * with a leading 0, the 0 dropped) behind the country code of the group owner's currency.
     */
    static String memberNumber(String number, User owner) {
        String digits = State.digits(number);
        if (digits.length() == 11 && digits.startsWith("0")) digits = digits.substring(1);
        if (digits.length() != 10) return digits;
        for (String[] c : COUNTRIES) if (c[4].equals(owner.currency)) return c[1] + digits;
        return digits;
    }

    /** Participants[{"<name>":"<number>", "IsDndFlag":…, "ListId":…}] as members of the owner's group. */
    static List<Member> participants(Req r, User owner) {
        List<Member> list = new ArrayList<>();
        for (JsonElement e : r.a("Participants")) {
            if (!e.isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
                String key = kv.getKey();
                if (key.equalsIgnoreCase("IsDndFlag") || key.equalsIgnoreCase("ListId")) continue;
                list.add(new Member(key, memberNumber(kv.getValue().getAsString(), owner)));
            }
        }
        return list;
    }

    /** Adds the members not yet in the group (nor the creator); returns those added. */
    static List<Member> addMembers(Group g, List<Member> given) {
        List<Member> added = new ArrayList<>();
        for (Member m : given) {
            if (State.digits(m.number).isEmpty() || State.sameNumber(m.number, g.creator.mobile) || g.member(m.number) != null) continue;
            g.left.removeIf(l -> State.sameNumber(l.number, m.number));
            g.members.add(m);
            added.add(m);
        }
        return added;
    }

    /** Start of a schedule from a date "MM-dd-yyyy" and a time "hh:mm aa", given in either order. */
    static String startOf(String a, String b) {
        SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy hh:mm aa", Locale.US);
        for (String s : new String[]{a + " " + b, b + " " + a}) {
            try {
                return State.fmt(f.parse(s.replace('/', '-')));
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    void setSchedule(Group g, Req r, String date, String time) {
        g.schType = r.p("SchType").isEmpty() ? g.schType : r.p("SchType");
        g.schDate = date;
        g.schTime = time;
        g.endDate = startOf(r.p("EndDate"), "12:00 AM"); // given "MM-dd-yyyy", answered in the app's date-time form
        g.endTime = r.p("EndTime");
        g.weekDays = r.p("WeekDays");
        if (!r.p("Reminder").isEmpty()) g.reminder = r.p("Reminder");
        if (r.params.containsKey("Agenda")) g.agenda = r.p("Agenda");
        g.startDateTime = g.schType.equals("100") ? "" : startOf(date, time);
    }

    Group newGroup(User u, String name, boolean quick) {
        Group g = new Group();
        g.id = nextGroupId++;
        g.creator = u;
        g.quick = quick;
        g.name = name;
        g.room = "grp" + g.id + Integer.toHexString(random.nextInt(0xfffff));
        g.pin = String.format(Locale.US, "%06d", random.nextInt(1000000));
        groups.put(g.id, g);
        return g;
    }

    JsonObject createGroup(Req r, User u, boolean quick) {
        List<Member> given = participants(r, u);
        Group g = groups.get(r.i("quickCallId", 0));
        if (!quick && g != null && g.quick && g.creator == u) {
            g.quick = false; // a quick call saved as a group keeps its id and history
            g.name = r.p("GroupCallName");
        } else {
            String name = r.p("GroupCallName");
            if (quick) {
                StringBuilder sb = new StringBuilder();
                for (Member m : given) sb.append(sb.length() > 0 ? ", " : "").append(m.name);
                name = sb.toString();
            }
            if (name.isEmpty()) return fail("Please enter a group name");
            g = newGroup(u, name, quick);
        }
        if (!quick) {
            g.image = r.p("GroupImage");
            setSchedule(g, r, r.p("SchduledDate"), r.p("SchduledTime"));
            g.muteDial = r.p("IsMuteDial").isEmpty() ? "0" : r.p("IsMuteDial");
            g.onlyDialIn = r.p("IsOnlyDialIn").isEmpty() ? "0" : r.p("IsOnlyDialIn");
            g.allowNonMembers = r.p("IsAllowNonMembers").isEmpty() ? "0" : r.p("IsAllowNonMembers");
            g.openLineBefore = r.p("OpenLineBefore").isEmpty() ? "0" : r.p("OpenLineBefore");
        }
        addMembers(g, given);
        return ok(quick ? "Quick call created" : "Group created successfully", "GroupCallDetails", details(g, u, false),
                "DndContacts", new JsonArray());
    }

    /** GroupCallDetails; list=true gives the GroupCall list form, where the arrays are JSON text. */
    JsonObject details(Group g, User v, boolean list) {
        Member me = g.member(v.mobile);
        JsonArray people = new JsonArray(), history = new JsonArray();
        StringBuilder names = new StringBuilder(), admins = new StringBuilder();
        for (Member m : g.members) {
            people.add(o("Name", m.name, "MobileNumber", m.number, "IsSecondaryModerator", m.admin ? 1 : 0, "Imagepath", ""));
            names.append(names.length() > 0 ? "," : "").append(m.name);
            if (m.admin) admins.append(admins.length() > 0 ? "," : "").append(m.number);
        }
        for (Call c : g.history)
            history.add(o("BatchID", c.batchId, "StartTime", State.fmt(c.start), "Duration", hm(c.totalMinutes()), "Connected", c.connected()));
        Call last = g.active != null ? g.active : g.history.isEmpty() ? null : g.history.get(0);
        String lastCall = last == null ? "1/1/1900 12:00:00 AM" : State.fmt(last.start); // the app's "never called"
        return o("GroupID", "" + g.id, "GroupName", g.name, "TotalMembers", "" + (g.members.size() + 1),
                "SchType", Integer.parseInt(g.schType), "SchduledDate", g.schDate, "SchduledTime", g.schTime,
                "EndDate", g.endDate, "EndTime", g.endTime, "WeekDays", g.weekDays, "StartDateTime", g.startDateTime,
                "CreatedTime", State.fmt(g.created), "CreatedTimeForApp", State.fmt(g.created),
                "LastGroupCall", lastCall, "LastGroupCallForApp", lastCall, "LastDate", lastCall,
                "IsStarted", g.active != null ? "1" : "0", "CallUUID", g.active != null ? g.active.uuid : "",
                "BatchId", last == null ? "" : last.batchId, "IsMuteDial", g.muteDial, "IsOnlyDialIn", g.onlyDialIn,
                "IsAllowNonMembers", g.allowNonMembers, "OpenLineBefore", g.openLineBefore,
                "IsSecondaryModerator", me != null && me.admin ? "1" : "0", "SecondaryModerNumber", admins.toString(),
                "GroupCallPin", g.pin, "GrpCallRoom", g.room, "ParticipantNames", names.toString(),
                "IsCreated", g.creator == v ? "1" : "0", "CreatedBy", g.creator.name, "CreatedByMobile", g.creator.mobile,
                "GroupImage", g.image, "GroupImagePath", g.image, "isQuickCall", g.quick, "Reminder", g.reminder,
                "Participants", list ? people.toString() : people, "History", list ? history.toString() : history,
                "Upcoming", list ? "[]" : new JsonArray(), "WebLists", new JsonArray(), "weblists", "[]",
                "Duration", last == null ? "" : hm(last.totalMinutes()), "CalanderSync", "0", "DndContacts", "0", "TimeZone", "", "Link", "");
    }

    JsonObject groupList(Req r, User u) {
        JsonArray list = new JsonArray();
        List<Group> all = new ArrayList<>(groups.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Group g = all.get(i);
            if (!g.quick && canSee(g, u)) list.add(details(g, u, true));
        }
        String now = State.fmt(new Date());
        return o("Success", true, "ErrorCode", 0, "Groups", list, "UserName", u.name, "Email", u.email,
                "IsPremiumUser", u.premium ? "1" : "0", "BonusMinutes", u.bonusMinutes, "IsBonusAvailable", u.bonusMinutes > 0,
                "UserBal", money(u.balance), "MinimumBalance", money(MINIMUM_BALANCE), "CreditLimit", "0",
                "UnblilledAmount", "0", "BillingMode", "PrePaid", "Currency", u.currency, "MaxConcurrency", MAX_MEMBERS,
                "MembersConcurrency", MAX_MEMBERS, "IsAllowQuickCall", 1, "SupportNumber", SUPPORT_NUMBER, "CallerIds", SUPPORT_NUMBER,
                "ServiceProviderNumber", SUPPORT_NUMBER, "IsContactsSync", u.webSync ? "1" : "0",
                "IsAutoSync", u.autoSync ? "1" : "0", "InAppPurchase", true, "MinimumScheduleMinutes", "30",
                "OpenLineBeforeMinutes", "15", "TimeStamp", now, "UserCurrentDate", now, "ProfileImagePath", "");
    }

    JsonArray templates(Group g) {
        String[] texts = {
                "You are invited to the group call <b>" + g.name + "</b> by " + g.creator.name + ". You will get a call when it starts.",
                "Join the group call <b>" + g.name + "</b>: dial " + SUPPORT_NUMBER + " and enter the PIN <b>" + g.pin + "</b>.",
                "Join the group call <b>" + g.name + "</b>: wait for our call, or dial " + SUPPORT_NUMBER + " and enter the PIN <b>" + g.pin + "</b>."};
        JsonArray a = new JsonArray();
        for (String t : texts) a.add(o("TemplateContent", t));
        return a;
    }

    JsonObject groupMembers(Req r, User u) {
        Group g = group(r, u, "groupID");
        if (g == null) g = group(r, u, "ConferenceID");
        if (g == null) return fail("Group not found");
        return membersJson(g, u, "");
    }

    JsonObject membersJson(Group g, User u, String message) {
        JsonArray people = new JsonArray(), left = new JsonArray(), numbers = new JsonArray();
        for (Member m : g.members) {
            people.add(o("Name", m.name, "MobileNumber", m.number, "IsSecondaryModerator", m.admin ? 1 : 0, "Imagepath", ""));
            numbers.add(m.number);
        }
        for (Member m : g.left) left.add(o("Name", m.name, "MobileNumber", m.number, "LeftOn", State.fmt(m.leftOn)));
        Member me = g.member(u.mobile);
        return ok(message, "IsAllowAdmin", g.creator == u || (me != null && me.admin) ? "1" : "0", "MaxConcurrency", MAX_MEMBERS,
                "Agenda", g.agenda, "PartcipantArray", people, "LeftParticipants", left, "WebListArray", new JsonArray(),
                "Templates", templates(g), "numbers", numbers);
    }

    boolean isAdmin(Group g, User u) {
        Member me = g.member(u.mobile);
        return g.creator == u || (me != null && me.admin);
    }

    JsonObject memberStatus(Req r, User u) {
        Group g = group(r, u, "ConferenceId");
        if (g == null) return fail("Group not found");
        if (!isAdmin(g, u)) return fail("Only the group admin can change members");
        Member m = g.member(r.p("MobileNumber"));
        if (m == null) return fail("Member not found");
        switch (r.p("Mode")) {
            case "1": m.admin = true; return ok(m.name + " is now an admin");
            case "4": m.admin = false; return ok(m.name + " is no longer an admin");
            case "2":
                if (State.digits(r.p("NewNumber")).isEmpty()) return fail("Please enter a valid number");
                if (g.member(r.p("NewNumber")) != null) return fail("This number is already in the group");
                m.number = memberNumber(r.p("NewNumber"), g.creator);
                return ok("Number changed");
            case "3":
                g.members.remove(m);
                m.leftOn = new Date();
                m.admin = false;
                g.left.add(m);
                return ok(m.name + " removed from the group");
            default: return fail("Unknown mode");
        }
    }

    JsonObject advancedSettings(Req r, User u) {
        Group g = group(r, u, "GroupID");
        if (g == null) return fail("Group not found");
        if (!isAdmin(g, u)) return fail("Only the group admin can change settings");
        if (!r.p("IsOnlyDialIn").isEmpty()) g.onlyDialIn = r.p("IsOnlyDialIn");
        if (!r.p("IsMuteDial").isEmpty()) g.muteDial = r.p("IsMuteDial");
        if (!r.p("OpenLineBefore").isEmpty()) g.openLineBefore = r.p("OpenLineBefore");
        if (!r.p("IsAllowNonMembers").isEmpty()) g.allowNonMembers = r.p("IsAllowNonMembers");
        return ok("Settings updated", "Settings", o("Pin", g.pin, "IsAllowNonMembers", Integer.parseInt(g.allowNonMembers),
                "IsMuteDail", Integer.parseInt(g.muteDial), "IsOnlyDialIn", Integer.parseInt(g.onlyDialIn),
                "OpenLineBefore", Integer.parseInt(g.openLineBefore)), "Templates", templates(g));
    }

    JsonObject schedule(Req r, User u) {
        Group g = group(r, u, "GroupID");
        if (g == null) {
            if (r.i("GroupID", 0) != 0) return fail("Group not found");
            if (r.p("GroupCallName").isEmpty()) return fail("Please enter a group name");
            g = newGroup(u, r.p("GroupCallName"), false);
            addMembers(g, participants(r, u));
        } else if (!isAdmin(g, u)) {
            return fail("Only the group admin can schedule");
        }
        if (!r.p("GroupCallName").isEmpty()) g.name = r.p("GroupCallName");
        setSchedule(g, r, r.p("SchduledDate"), r.p("SchduledTime"));
        if (g.startDateTime.isEmpty() && !g.schType.equals("100")) return fail("Please choose a valid date and time");
        return ok("Group call scheduled", "GroupCallDetails", details(g, u, false));
    }

    JsonObject cancelSchedule(Req r, User u) {
        Group g = group(r, u, "GroupID");
        if (g == null) g = group(r, u, "ConferenceID");
        if (g == null) return fail("Group not found");
        if (!isAdmin(g, u)) return fail("Only the group admin can cancel the schedule");
        g.schType = "100";
        g.schDate = g.schTime = g.endDate = g.endTime = g.weekDays = g.startDateTime = "";
        return ok("Schedule cancelled", "GroupID", "" + g.id);
    }

    JsonObject deleteGroup(Req r, User u) {
        Group g = group(r, u, "ConferenceID");
        if (g == null) return fail("Group not found");
        if (g.creator != u) return fail("Only the creator can delete the group");
        if (g.active != null) return fail("Please end the call before deleting the group");
        groups.remove(g.id);
        return ok("Group deleted", "ConferenceID", g.id);
    }

    JsonObject leaveGroup(Req r, User u) {
        Group g = groups.get(r.i("ConferenceID", -1));
        if (g == null) return fail("Group not found");
        if (g.creator == u) return fail("The creator cannot leave the group");
        Member m = g.member(u.mobile);
        if (m == null) return fail("Sorry,You are not a active participant to this group");
        if (!r.p("isSecondaryModerator").matches("[01]")) return fail("isSecondaryModerator must be 0 or 1");
        g.members.remove(m);
        m.leftOn = new Date();
        m.admin = false;
        g.left.add(m);
        return ok("You left the group", "ConferenceID", g.id);
    }

    JsonObject addParticipants(Req r, User u) {
        Group g = group(r, u, "ConferenceID");
        if (g == null) return fail("Group not found");
        if (!isAdmin(g, u)) return fail("Only the group admin can add members");
        List<Member> given = participants(r, g.creator);
        if ("2".equals(r.p("Mode"))) { // the edited list replaces the members
            int count = 0;
            for (Member m : given) if (!State.sameNumber(m.number, g.creator.mobile)) count++;
            if (count + 1 > MAX_MEMBERS) return fail("A group can have at most " + MAX_MEMBERS + " members");
            for (Iterator<Member> it = g.members.iterator(); it.hasNext(); ) {
                Member m = it.next();
                boolean kept = false;
                for (Member n : given) kept |= State.sameNumber(n.number, m.number);
                if (!kept) {
                    it.remove();
                    m.leftOn = new Date();
                    m.admin = false;
                    g.left.add(m);
                }
            }
            addMembers(g, given);
            return membersJson(g, u, "Members updated");
        }
        int fresh = 0;
        for (Member m : given) if (g.member(m.number) == null && !State.sameNumber(m.number, g.creator.mobile)) fresh++;
        if (g.members.size() + 1 + fresh > MAX_MEMBERS) return fail("A group can have at most " + MAX_MEMBERS + " members");
        addMembers(g, given);
        JsonArray added = new JsonArray();
        for (Member m : given) if (!State.sameNumber(m.number, g.creator.mobile)) added.add(o("Name", m.name, "Mobile", m.number));
        return ok("Members added", "AddedParticipants", added, "DndContacts", new JsonArray());
    }

    // ---- calls ----

    Leg addLeg(Call c, String name, String number, boolean moderator, boolean mute) {
        Leg l = new Leg();
        l.name = name == null || name.isEmpty() ? number : name;
        l.number = number;
        l.moderator = moderator;
        l.mute = mute;
        l.seq = c.legs.size() + 1;
        c.legs.put(State.digits(number), l);
        return l;
    }

    /** The stand-in places no phone calls: a dialled leg is answered at once. */
    void connect(Call c, Leg l) {
        l.status = "inprogress";
        if (!l.joined) l.joinedAt = new Date();
        l.joined = true;
        l.leftAt = null;
        push(c, l, null, false);
    }

    /** The members dialled into a running call answer after the Dial reply; one hung up meanwhile stays so. */
    synchronized void answer(Call c, List<Leg> legs) {
        for (Leg l : legs) if (c.end == null && l.status.equals("dialing")) connect(c, l);
    }

    void hangUp(Call c, Leg l) {
        if (l.status.equals("completed")) return;
        l.status = "completed";
        l.leftAt = new Date();
        push(c, l, null, false);
    }

    /** Pushes a call_status (action null) or call_actions message for a leg to the call's room. */
    void push(Call c, Leg l, String action, boolean all) {
        int onCall = c.count("inprogress");
        JsonObject m = o("channel_name", action == null ? "call_status" : "call_actions", "direction", "outbound",
                "from_num", c.host.mobile, "to_num", l.number, "member", l.name, "mute", l.mute ? 1 : 0,
                "call_status", l.status, "conf_room", c.group.room, "inpro_count", onCall,
                "dialing_count", c.count("dialing"), "unmute_count", c.unmuted(), "mute_count", onCall - c.unmuted(),
                "handrise_count", 0, "all_members_count", c.legs.size(), "hangup_count", c.count("completed"),
                "private_count", 0, "image_url", "", "is_handrise", 0, "onhold", 0,
                "member_type", l.moderator ? "moderator" : "participant", "conf_id", c.group.id,
                "member_join_time", State.fmt(l.joinedAt), "seqno", l.seq);
        if (action != null) {
            m.addProperty("is_all", all ? 1 : 0);
            m.addProperty("conf_action", action);
            m.addProperty("IsModerator", l.moderator ? 1 : 0);
        }
        if (rooms != null) rooms.push(c.group.room, o("result", m.toString()).toString());
    }

    void endIfEmpty(Call c) {
        if (c.end != null || c.count("inprogress") + c.count("dialing") > 0) return;
        c.end = new Date();
        Group g = c.group;
        g.active = null;
        g.history.add(0, c);
        long minutes = 0;
        for (Leg l : c.legs.values()) minutes += Call.minutes(l);
        c.price = minutes * RATE_PER_MINUTE;
        if (c.fromBonus) c.host.bonusMinutes = (int) Math.max(0, c.host.bonusMinutes - c.totalMinutes());
        else c.host.balance -= c.price;
        c.host.callsCount++;
    }

    Call activeCall(Group g, String uuid) {
        return g.active != null && (uuid.isEmpty() || g.active.uuid.equals(uuid)) ? g.active : null;
    }

    JsonObject dial(Req r, User u) {
        Group g = group(r, u, "ConferenceID");
        if (g == null) return fail("Group not found");
        String uuid = r.p("CallUUID");
        boolean mute = truthy(r.p("IsMute"));
        Call c = g.active;
        if (uuid.isEmpty()) {
            if (c != null) return o("Success", false, "Message", "Please Wait, Participants are already in call", "CallUUID", c.uuid);
            if (!isAdmin(g, u)) return fail("Only the group admin can start the call");
            User host = g.creator;
            boolean bonus = !host.premium;
            if (bonus ? host.bonusMinutes <= 0 : host.balance <= MINIMUM_BALANCE) return fail("Insufficient balance");
            c = new Call();
            c.uuid = UUID.randomUUID().toString();
            c.batchId = "" + (nextBatch++);
            c.group = g;
            c.host = host;
            c.fromBonus = bonus;
            g.active = c;
            addLeg(c, u.name, u.mobile, true, false);
            if (!truthy(g.onlyDialIn))
                for (Member m : g.members) if (!State.sameNumber(m.number, u.mobile)) addLeg(c, m.name, m.number, false, mute);
            for (Leg l : new ArrayList<>(c.legs.values())) connect(c, l);
            return ok("Call initiated successfully", "CallUUID", c.uuid, "BatchID", c.batchId);
        }
        if (c == null || !c.uuid.equals(uuid)) return fail("This call has ended");
        List<Leg> dial = new ArrayList<>();
        if (truthy(r.p("IsRedialAll")) || truthy(r.p("IsAll"))) {
            for (Member m : g.members) if (c.leg(m.number, null) == null) dial.add(addLeg(c, m.name, m.number, false, mute));
            for (Leg l : c.legs.values()) if (l.status.equals("completed")) dial.add(l);
        } else {
            String[] numbers = r.p("MobileNumber").split(","), seqs = r.p("SequenceNumber").split(",");
            for (int i = 0; i < numbers.length; i++) {
                String seq = i < seqs.length && !seqs[i].trim().isEmpty() ? seqs[i].trim() : null;
                Leg l = c.leg(numbers[i].trim().isEmpty() ? null : numbers[i].trim(), seq);
                if (l == null && !State.digits(numbers[i]).isEmpty()) {
                    Member m = g.member(numbers[i]);
                    l = addLeg(c, m == null ? "" : m.name, memberNumber(numbers[i], g.creator), false, mute);
                }
                if (l != null && !l.status.equals("inprogress")) dial.add(l);
            }
        }
        if (dial.isEmpty()) return fail("Participants are already in call");
        for (Leg l : dial) l.status = "dialing";
        Call call = c;
        workers.schedule(() -> answer(call, dial), ANSWER_MS, TimeUnit.MILLISECONDS);
        return ok("Call initiated successfully", "CallUUID", c.uuid, "BatchID", c.batchId);
    }

    /** The legs a MuteUnMute or Hangup body names: all (but the sender) or the listed ones. */
    List<Leg> targets(Req r, User u, Call c, boolean all) {
        List<Leg> list = new ArrayList<>();
        if (all) {
            for (Leg l : c.legs.values()) list.add(l);
            return list;
        }
        String[] numbers = r.p("MobileNumber").split(","), seqs = r.p("SequenceNumber").split(",");
        for (int i = 0; i < Math.max(numbers.length, seqs.length); i++) {
            String n = i < numbers.length && !numbers[i].trim().isEmpty() ? numbers[i].trim() : null;
            String s = i < seqs.length && !seqs[i].trim().isEmpty() ? seqs[i].trim() : null;
            Leg l = c.leg(n, s);
            if (l != null && !list.contains(l)) list.add(l);
        }
        return list;
    }

    JsonObject muteUnmute(Req r, User u) {
        Group g = group(r, u, "ConferenceID");
        if (g == null) return fail("Group not found");
        Call c = activeCall(g, r.p("CallUUID"));
        if (c == null) return fail("This call has ended");
        boolean all = truthy(r.p("IsAll")), mute = truthy(r.p("IsMute"));
        List<Leg> list = targets(r, u, c, all);
        if (all) list.removeIf(l -> l.moderator || State.sameNumber(l.number, u.mobile));
        list.removeIf(l -> !l.status.equals("inprogress") || l.mute == mute);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).mute = mute;
            push(c, list.get(i), mute ? "mute" : "unmute", all && i == list.size() - 1);
        }
        return ok(list.size() + " member(s) " + (mute ? "muted" : "unmuted"));
    }

    JsonObject hangup(Req r, User u) {
        Group g = group(r, u, "ConferenceID");
        if (g == null) return fail("Group not found");
        Call c = activeCall(g, r.p("CallUUID"));
        if (c == null) return fail("This call has ended");
        List<Leg> list = targets(r, u, c, truthy(r.p("IsAll")));
        if (list.isEmpty()) return fail("Member is not on the call");
        for (Leg l : list) hangUp(c, l);
        endIfEmpty(c);
        return ok(c.end != null ? "Call ended" : list.size() + " member(s) disconnected");
    }

    Call findCall(User u, String uuid, int groupId) {
        for (Group g : groups.values()) {
            if (!canSee(g, u)) continue;
            if (g.active != null && (g.active.uuid.equals(uuid) || (uuid.isEmpty() && g.id == groupId))) return g.active;
            for (Call c : g.history) if (c.uuid.equals(uuid)) return c;
        }
        return null;
    }

    JsonObject callRoom(Req r, User u) {
        Call c = findCall(u, r.p("CallUUID"), r.i("GroupCallID", -1));
        if (c == null || c.end != null)
            return o("response", o("status", "false", "msg", "This call has ended"), "result", new JsonObject());
        int type = r.i("Type", 1);
        String search = r.p("SearchText").toLowerCase(Locale.US);
        Predicate<Leg> wanted = l -> type == 2 ? l.status.equals("inprogress")
                : type == 3 ? l.status.equals("completed")
                : type == 4 ? l.status.equals("inprogress") && !l.mute
                : type != 5;
        List<Leg> list = new ArrayList<>();
        for (Leg l : c.legs.values())
            if (wanted.test(l) && (search.isEmpty() || l.name.toLowerCase(Locale.US).contains(search) || l.number.contains(search))) list.add(l);
        JsonArray data = new JsonArray();
        for (Leg l : page(list, r.i("PageNumber", 1), r.i("PageSize", 100)))
            data.add(o("member", l.name, "to_num", l.number, "direction", "outbound", "type", l.moderator ? "moderator" : "participant",
                    "mute", "" + l.mute, "handraise", "false", "imageUrl", "", "seqno", "" + l.seq,
                    "MemberJoinTime", State.fmt(l.joinedAt), "call_status", l.status, "onhold", "false"));
        return o("response", o("status", "true", "msg", ""), "result", o("servertime", State.fmt(new Date()),
                "starttime", State.fmt(c.start), "AllMembersCount", c.legs.size(), "OnCallCount", c.count("inprogress"),
                "HangUpCount", c.count("completed"), "UnMuteCount", c.unmuted(), "HandRaiseCount", 0,
                "BatchID", c.batchId, "Moderator", c.host.mobile, "data", data));
    }

    // ---- history and reports ----

    JsonObject groupHistory(Req r, User u) {
        Group g = group(r, u, "GroupCallID");
        if (g == null) return o("Success", false, "ErrorCode", "Group not found", "PageCount", 0, "History", new JsonArray());
        int size = r.i("PageSize", 10);
        JsonArray list = new JsonArray();
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.US);
        for (Call c : page(g.history, r.i("PageNumber", 1), size))
            list.add(o("BatchID", c.batchId, "StartTime", State.fmt(c.start), "Duration", hm(c.totalMinutes()),
                    "Connected", c.connected(), "YearMonth", month.format(c.start)));
        return o("Success", true, "ErrorCode", "", "PageCount", pages(g.history.size(), size), "History", list,
                "UpComing", new JsonArray());
    }

    Call batch(Group g, String batchId) {
        for (Call c : g.history) if (c.batchId.equals(batchId)) return c;
        return null;
    }

    JsonObject batchReport(Req r, User u) {
        Group g = group(r, u, "ConferenceID");
        Call c = g == null ? null : batch(g, r.p("BatchID"));
        if (c == null) return fail("No report for this call");
        String search = r.p("SearchText").toLowerCase(Locale.US);
        List<Leg> legs = new ArrayList<>();
        for (Leg l : c.legs.values())
            if (search.isEmpty() || l.name.toLowerCase(Locale.US).contains(search) || l.number.contains(search)) legs.add(l);
        int size = r.i("PageSize", 10);
        JsonArray items = new JsonArray();
        for (Leg l : page(legs, r.i("PageNumber", 1), size)) {
            String leftOn = "";
            for (Member m : g.left) if (State.sameNumber(m.number, l.number)) leftOn = "Left on " + State.fmt(m.leftOn);
            items.add(o("Member", l.name, "MobileNumber", l.number, "LeftOn", leftOn,
                    "DurationInHours", Call.minutes(l) + " minutes", "Status", l.joined ? "Answered" : "Not answered"));
        }
        return ok("", "Data", o("TotalMembers", "" + c.legs.size(), "DurationInHours", hm(c.totalMinutes()),
                        "TotalCallPrice", money(c.price), "Date", State.fmt(c.start)), "Items", items,
                "TotalPageCount", legs.size() /* the app reads it as a count of members: pages = ceil(n / 10) */, "IsCallFromBonus", c.fromBonus ? 1 : 0,
                "Data2", new JsonArray(), "RcFiles", new JsonArray());
    }

    JsonObject emailReport(Req r, User u) {
        Group g = group(r, u, "GroupID");
        if (g == null) return fail("Group not found");
        String batchId = r.p("BatchID");
        if (g.history.isEmpty() || (!batchId.isEmpty() && batch(g, batchId) == null)) return fail("No calls to report");
        String to = u.email.isEmpty() ? u.mobile : u.email;
        System.out.println("[stub] report of group " + g.id + (batchId.isEmpty() ? "" : " batch " + batchId) + " sent to " + to);
        return ok("The report has been sent to " + to);
    }

    JsonObject quickHistory(Req r, User u) {
        List<Group> quick = new ArrayList<>();
        for (Group g : groups.values()) if (g.quick && g.creator == u) quick.add(0, g);
        JsonArray list = new JsonArray();
        for (Group g : page(quick, r.i("PageNumber", 1), r.i("PageSize", 10))) {
            JsonArray history = new JsonArray(), people = new JsonArray();
            for (Call c : g.history)
                history.add(o("BatchId", c.batchId, "TotalMembers", c.legs.size(), "StartTime", State.fmt(c.start),
                        "TotalDuration", hm(c.totalMinutes())));
            for (Member m : g.members) people.add(o("Name", m.name, "MobileNumber", m.number));
            list.add(o("GroupID", g.id, "GroupName", g.name, "history", history, "participants", people));
        }
        return ok("", "TotalCount", quick.size(), "quickCallDetails", list);
    }

    // ---- ratings ----

    JsonObject ratings(Req r) {
        JsonArray list = new JsonArray();
        int slno = 1;
        for (int i = 0; i < RATINGS.length; i++) {
            String[] row = RATINGS[i];
            JsonArray reasons = new JsonArray();
            for (int k = 3; k < row.length; k++)
                reasons.add(o("Slno", slno++, "Reason", row[k], "RatingId", i + 1, "isSelected", false));
            String img = "http://" + r.host + BASE + "Images/";
            list.add(o("Rating", row[0], "SelectedImg", img + row[1] + ".png", "UnSelectedImg", img + "bdbdbd.png",
                    "SelectedReason", row[2], "Reasons", reasons, "isSelected", false));
        }
        return o("Ratings", list);
    }

    JsonObject rateCall(Req r, User u) {
        Group g = group(r, u, "GrpCallId");
        Call c = g == null ? null : batch(g, r.p("BatchId"));
        if (c == null) return fail("Call not found");
        int rating = r.i("RatingId", 0);
        if (rating < 1 || rating > RATINGS.length) return fail("Please choose a rating");
        c.rating = RATINGS[rating - 1][0];
        c.ratingReasons = r.p("Reason");
        c.feedback = r.p("Feedback");
        return ok("Thank you for your feedback");
    }

    /** A plain filled circle of the colour named in the path (rating images). */
    static byte[] image(String hex) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = img.createGraphics();
        gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gr.setColor(new Color(Integer.parseInt(hex.replaceAll("[^0-9a-fA-F]", "").isEmpty() ? "9e9e9e" : hex.replaceAll("[^0-9a-fA-F]", ""), 16)));
        gr.fillOval(0, 0, 96, 96);
        gr.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- web login, sync ----

    JsonObject qrLogin(Req r, User u) {
        String qr = r.p("QrCode");
        if (qr.isEmpty()) return fail("Invalid QR code");
        u.webQr = qr;
        u.webLoggedIn = true;
        String[] page = webPages.getOrDefault(qr, new String[]{"", "", ""});
        u.webBrowser = page[0];
        u.webOs = page[1];
        u.webLocation = page[2];
        String webToken = UUID.randomUUID().toString().replace("-", "");
        if (rooms != null) rooms.push(qr + "_login", o("result", o("conf_room", qr + "_login", "IsloggedIn", 1, "QrCode", qr,
                "QrCodeAccessToken", webToken, "OsId", 2)).toString());
        return ok("Logged in to the web");
    }

    JsonObject qrLogout(Req r, User u) {
        String qr = r.p("QrCode").isEmpty() ? u.webQr : r.p("QrCode");
        boolean web = u.webLoggedIn && qr.equals(u.webQr);
        if (web) {
            u.webLoggedIn = false;
            // IsloggedIn 1 tells the listening screen that the logout it waits for is done
            if (rooms != null) rooms.push(qr + "_logout", o("result", o("conf_room", qr + "_logout", "IsloggedIn", 1,
                    "QrCode", qr, "QrCodeAccessToken", "", "OsId", 2)).toString());
        }
        if (truthy(r.p("IsMobileLogOut"))) {
            tokens.remove(r.header("accesstoken"));
            return ok("Logged out");
        }
        return web ? ok("Logged out of the web") : fail("You are not logged in to the web");
    }

    JsonObject syncWithWeb(Req r, User u) {
        u.webSync = truthy(r.p("IsSynch"));
        u.autoSync = u.webSync && truthy(r.p("IsAutoSynch"));
        if (!u.webSync) u.contacts.clear();
        return ok(u.webSync ? (u.autoSync ? "Auto sync is on" : "Contacts sync is on") : "Contacts sync is off");
    }

    JsonObject contactsSync(Req r, User u) {
        if (truthy(r.p("IsFirstTime")) && !r.a("Contacts").isEmpty()) u.contacts.clear();
        int n = 0;
        for (String key : new String[]{"Contacts", "EditContacts"}) {
            for (JsonElement e : r.a(key)) {
                JsonObject c = e.getAsJsonObject();
                String id = c.has("deviceContactId") ? c.get("deviceContactId").getAsString() : "";
                u.contacts.put(id, (c.has("contactName") ? c.get("contactName").getAsString() : "") + ":"
                        + (c.has("mobileNumbers") ? c.get("mobileNumbers").getAsString() : ""));
                n++;
            }
        }
        for (String id : r.p("DeleteContacts").split(",")) if (!id.trim().isEmpty() && u.contacts.remove(id.trim()) != null) n++;
        return o("Status", true, "Message", n + " contact(s) synced", "Count", u.contacts.size());
    }

    // ---- purchases ----

    JsonObject purchaseHistory(User u) {
        JsonArray items = new JsonArray();
        for (String[] p : u.purchases) items.add(o("RequestedAmount", p[0], "PaymentDate", p[1], "PurchaseType", p[2]));
        return ok("", "Items", items, "PurchaseDescription", "Balance: " + u.currency + " " + money(u.balance));
    }

    /** Credits one pack for a store purchase that the app has already had confirmed. */
    JsonObject addCredit(Req r, User u) {
        String order = r.p("OrderId");
        if (order.isEmpty() && !r.p("PurchaseJson").isEmpty()) {
            JsonObject p = JsonParser.parseString(r.p("PurchaseJson")).getAsJsonObject();
            order = p.has("orderId") ? p.get("orderId").getAsString() : p.has("purchaseToken") ? p.get("purchaseToken").getAsString() : "";
        }
        if (order.isEmpty()) return fail("Invalid purchase");
        for (String[] p : u.purchases) if (p[3].equals(order)) return o("Success", false, "Message", "This purchase is already credited", "ErrorCode", "E0003");
        u.balance += PACK_AMOUNT;
        u.premium = true;
        String[] p = {money(PACK_AMOUNT), State.fmt(new Date()), "InApp", order};
        u.purchases.add(0, p);
        return ok("Recharge successful", "ErrorCode", "", "UserBal", money(u.balance), "IsPremiumUser", "1",
                "RequestedAmount", p[0], "PaymentDate", p[1], "PurchaseType", p[2]);
    }
}
