// Stand-in for the municipality's web API, written for tests; it runs on this machine only (127.0.0.1).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small in-memory stand-in of the web API the app talks to (see WebServiceUrl.kt).
 * Run: {@code java stubs/server/StandInServer.java [port]} from the project folder (default port 8088),
 * or in-process: {@code StandInServer.start(port)} ... {@code stop()}.
 * Reference data comes from stubs/server/data.json (system property {@code live.server.data} overrides the path).
 */
public class StandInServer {

    static final String SUBMITTED = "Submitted";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String[] INT_FIELDS = {"AreaID", "EmirateID", "TypeOfIDCard", "MaritalStatusID", "NationalityID", "RegistrationSource"};
    static final String[] TEXT_FIELDS = {"FirstName", "MidName", "LastName", "Gender", "DateOfBirth", "Mobile_1", "Mobile_2", "Phone",
            "EmiratesIDCardNumber", "EmiratesIDIssueDate", "EmiratesIDExpiryDate", "Street", "Building", "UnitNo", "POBox", "ClientCode"};

    private static StandInServer current;
    private static volatile String lastCode;

    // ---- state (guarded by this) ----
    static final class User {
        long id;
        String name, password, email = "", question = "", answer = "", code, codeMobile;
        boolean verified;
        final Map<String, Object> account = new LinkedHashMap<>();   // everything sent at registration except the personal part
        final Map<String, Object> personal = new LinkedHashMap<>();  // PersonalInformation, later SavePersonalDetails
        final Set<String> devices = new LinkedHashSet<>();
    }

    static final class Session {
        final User user;
        boolean fromForgot;
        Session(User user, boolean fromForgot) { this.user = user; this.fromForgot = fromForgot; }
    }

    static final class Complaint {
        long onlineId;
        User owner;
        String number, title, details, location, profile, status = SUBMITTED, date;
        Map<String, Object> file;                                   // FileName, MIMEType, FileContent
        final List<Map<String, Object>> comments = new ArrayList<>();
    }

    static final class Reply {
        final int status; final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
    }

    static final class Req {
        String id = "";
        Map<String, Object> body;
        Session session;
        User user() { return session.user; }
    }

    interface Handler { Object handle(Req r); }

    static final class Route {
        final String method; final boolean auth; final Handler handler;
        Route(String method, boolean auth, Handler handler) { this.method = method; this.auth = auth; this.handler = handler; }
    }

    private final Map<String, Object> data;
    private final Map<String, User> users = new LinkedHashMap<>();      // key: lower-case user name
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<Long, Complaint> complaints = new LinkedHashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1, nextOnlineId = 1001;
    private boolean verbose;
    private HttpServer http;
    private int offPort;
    private ExecutorService pool;

    // ---- life cycle ----

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        StandInServer s = start(port);
        s.verbose = true;
        System.out.println("stand-in web API listening on http://127.0.0.1:" + s.port() + "/");
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port), or returns the one already running there. */
    public static synchronized StandInServer start(int port) throws IOException {
        if (current != null) {
            if (port == 0 || port == current.port()) return current;
            current.stop();
        }
        StandInServer s = new StandInServer(loadData());
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::exchange);
        s.http.start();
        current = s;
        return s;
    }

    public void stop() {
        synchronized (StandInServer.class) {
            if (http != null) http.stop(0);
            if (pool != null) pool.shutdownNow();
            http = null;
            if (current == this) current = null;
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** Test hook: off, the server stops listening, as for a device with no network; on, it listens again, state kept. */
    public void setOnline(boolean online) throws IOException {
        synchronized (StandInServer.class) {
            if (online == (http != null)) return;
            if (!online) {
                offPort = port();
                http.stop(0);
                http = null;
                return;
            }
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", offPort), 0);
            http.setExecutor(pool);
            http.createContext("/", this::exchange);
            http.start();
        }
    }

    // ---- test hooks ----

    /** The last verification code issued by SendVerificationCode (the SMS is outside the app). */
    public static String lastCode() { return lastCode; }

    /** Sets a complaint's status, e.g. "Accepted" (the status strings are in data.json "statuses"). */
    public static void setStatus(String onlineId, String status) {
        StandInServer s = current;
        if (s == null) throw new IllegalStateException("server not running");
        synchronized (s) {
            Complaint c = s.complaints.get(Long.parseLong(onlineId.trim()));
            if (c == null) throw new IllegalArgumentException("no complaint " + onlineId);
            c.status = status;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> loadData() throws IOException {
        Path p = Paths.get(System.getProperty("live.server.data", "stubs/server/data.json"));
        if (!Files.exists(p)) throw new IOException("reference data not found: " + p.toAbsolutePath() + " (set -Dlive.server.data)");
        return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
    }

    StandInServer(Map<String, Object> data) {
        this.data = data;
        route("POST", "/token", false, this::login);
        route("GET", "/api/Lookup/Nationalities", false, r -> map("Nationalities", data.get("nationalities")));
        route("GET", "/api/Lookup/Emirates", false, r -> data.get("emirates"));
        route("GET", "/api/Lookup/IdCardTypes", false, r -> data.get("idCardTypes"));
        route("GET", "/api/Lookup/Areas/", false, this::areas);
        route("GET", "/api/Lookup/SecurityQuestions", false, r -> data.get("securityQuestions"));
        route("GET", "/api/Lookup/Buildings", false, r -> map("data", data.get("buildings")));
        route("GET", "/api/Lookup/Agreement", false, r -> data.get("agreement"));
        route("POST", "/api/Account/CheckUser", false, r -> new Reply(200, String.valueOf(users.containsKey(key(text(r.body, "strProfileKeys", "UserName"))))));
        route("POST", "/api/Account/Register", false, this::register);
        route("POST", "/api/Account/ForgotPassword", false, this::forgotPassword);
        route("POST", "/api/Account/AuthorizeDevice", true, this::authorizeDevice);
        route("GET", "/api/Account/PersonalDetails", true, r -> personalDetails(r.user()));
        route("GET", "/api/Account/UserDetails", true, this::userDetails);
        route("POST", "/api/Account/SavePersonalDetails", true, this::savePersonalDetails);
        route("POST", "/api/Account/Logout", true, r -> { tokens.values().remove(r.session); return new Reply(200, ""); });
        route("POST", "/api/Account/ChangePassword", true, this::changePassword);
        route("POST", "/api/Account/SendVerificationCode", true, this::sendCode);
        route("POST", "/api/Account/VerifyNumber", true, this::verifyNumber);
        route("GET", "/api/Grievance/Submitted", true, this::submitted);
        route("GET", "/api/Grievance/Details/", true, r -> detail(complaintOf(r)));
        route("GET", "/api/Grievance/File/", true, this::file);
        route("POST", "/api/Grievance/Submit", true, this::submit);
        route("POST", "/api/Grievance/Comment", true, this::comment);
    }

    private void route(String method, String path, boolean auth, Handler h) {
        routes.put(path.toLowerCase(Locale.ROOT), new Route(method, auth, h));
    }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (NotFound e) {
            reply = reply(404, map("Message", e.getMessage()));
        } catch (IllegalArgumentException e) {
            reply = reply(400, map("Message", "The request is invalid.", "ExceptionMessage", e.getMessage()));
        } catch (RuntimeException e) {
            reply = reply(500, map("Message", "An error has occurred.", "ExceptionMessage", String.valueOf(e)));
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        Req r = new Req();
        Route route = routes.get(path);
        if (route == null && path.lastIndexOf('/') < path.length() - 1) {
            route = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
            if (route != null) r.id = path.substring(path.lastIndexOf('/') + 1);
        }
        if (route == null) return reply(404, map("Message", "No HTTP resource was found that matches the request URI '" + ex.getRequestURI() + "'."));
        if (!route.method.equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Allow", route.method);
            return reply(405, map("Message", "The requested resource does not support http method '" + ex.getRequestMethod() + "'."));
        }
        String raw = readAll(ex.getRequestBody());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        synchronized (this) {
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.session = tokens.get(auth.substring(7).trim());
            if (route.auth && r.session == null) return reply(401, map("Message", "Authorization has been denied for this request."));
            r.body = parseBody(raw);
            Object out = route.handler.handle(r);
            return out instanceof Reply ? (Reply) out : reply(200, out);
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** JSON object body, or form-urlencoded body (the app's form posts may be labelled JSON, so look at the body). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseBody(String raw) {
        String t = raw.trim();
        Map<String, Object> m = new LinkedHashMap<>();
        if (t.isEmpty()) return m;
        if (t.startsWith("{")) return (Map<String, Object>) Json.parse(t);
        if (t.startsWith("[")) throw new IllegalArgumentException("A JSON object is expected.");
        try {
            for (String pair : t.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return m;
    }

    static Reply reply(int status, Object json) { return new Reply(status, Json.write(json)); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The app's message shape: ErrorMessage plus texts for CommonFuns.showToast. */
    static Map<String, Object> msg(String errorMessage, String en, String ar) {
        return map("ErrorMessage", errorMessage, "UserMsgEn", en, "UserMsgAr", ar);
    }

    static String str(Object v) {
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite()) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v).trim();
    }

    /** First of the keys present in the body, as trimmed text ("" if none). */
    static String text(Map<String, Object> body, String... keys) {
        for (String k : keys) if (body.get(k) != null) return str(body.get(k));
        return "";
    }

    static long toLong(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(str(v)); } catch (NumberFormatException e) { return 0; }
    }

    static String key(String userName) { return userName.trim().toLowerCase(Locale.ROOT); }

    static String now() { return LocalDateTime.now().format(STAMP); }

    static final Pattern YMD = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*");
    static final Pattern DMY = Pattern.compile("(\\d{1,2})[/-](\\d{1,2})[/-](\\d{4}).*");

    /** Dates the app sends ("1990-5-3 00:00:00", "03/05/1990") are kept as yyyy-MM-dd'T'HH:mm:ss, the form it parses. */
    static String normalizeDate(String s) {
        Matcher m = YMD.matcher(s);
        if (m.matches()) return String.format(Locale.ROOT, "%04d-%02d-%02dT%02d:%02d:%02d", toLong(m.group(1)), toLong(m.group(2)),
                toLong(m.group(3)), toLong(m.group(4)), toLong(m.group(5)), toLong(m.group(6)));
        m = DMY.matcher(s);
        if (m.matches()) return String.format(Locale.ROOT, "%04d-%02d-%02dT00:00:00", toLong(m.group(3)), toLong(m.group(2)), toLong(m.group(1)));
        return s;
    }

    private String token() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Map<String, Object> issueToken(User u, boolean fromForgot) {
        String t = token();
        tokens.put(t, new Session(u, fromForgot));
        return map("access_token", t, "token_type", "bearer", "expires_in", 1209599L, "userName", u.name);
    }

    // ---- account ----

    private Object login(Req r) {
        boolean ar = "1".equals(text(r.body, "IsArabic"));
        if (!"password".equals(text(r.body, "grant_type")))
            return reply(400, map("error", "unsupported_grant_type", "error_description", ar ? "نوع المنح غير مدعوم." : "The grant type is not supported."));
        User u = users.get(key(text(r.body, "UserName")));
        if (u == null || !u.password.equals(text(r.body, "Password")))
            return reply(400, map("error", "invalid_grant", "error_description",
                    ar ? "اسم المستخدم أو كلمة المرور غير صحيحة." : "The user name or password is incorrect."));
        return issueToken(u, false);
    }

    private Object forgotPassword(Req r) {
        boolean ar = "1".equals(text(r.body, "IsArabic"));
        User u = users.get(key(text(r.body, "UserName", "LoginName")));
        if (u == null || !u.question.equals(text(r.body, "SecurityQuestion", "SecurityQuestionID"))
                || !u.answer.equalsIgnoreCase(text(r.body, "Answer", "SecurityAnswer")))
            return reply(400, map("error", "invalid_grant", "error_description", ar
                    ? "اسم المستخدم أو سؤال الأمان أو الإجابة غير صحيحة." : "The user name, security question or answer is incorrect."));
        return issueToken(u, true);
    }

    @SuppressWarnings("unchecked")
    private Object register(Req r) {
        String name = text(r.body, "LoginName", "UserName");
        String password = text(r.body, "Password");
        if (name.isEmpty()) return msg("Error", "The user name is required.", "اسم المستخدم مطلوب.");
        if (users.containsKey(key(name))) return msg("Error", "The user name is already taken.", "اسم المستخدم مستخدم من قبل.");
        if (password.isEmpty()) return msg("Error", "The password is required.", "كلمة المرور مطلوبة.");
        User u = new User();
        u.id = nextUserId++;
        u.name = name;
        u.password = password;
        u.email = text(r.body, "Email", "E_Mail");
        u.question = text(r.body, "SecurityQuestionID", "SecurityQuestion");
        u.answer = text(r.body, "SecurityAnswer", "Answer");
        for (Map.Entry<String, Object> e : r.body.entrySet())
            if (!e.getKey().equals("PersonalInformation") && !e.getKey().equals("Password")) u.account.put(e.getKey(), e.getValue());
        Object personal = r.body.get("PersonalInformation");
        if (personal instanceof Map) storePersonal(u, (Map<String, Object>) personal);
        if (str(u.personal.get("ClientCode")).isEmpty()) u.personal.put("ClientCode", "C" + (100000 + u.id));
        users.put(key(name), u);
        Map<String, Object> out = msg("SUCCESS", "Your registration is complete.", "تم التسجيل بنجاح.");
        out.put("ID", u.id);
        return out;
    }

    private static void storePersonal(User u, Map<String, Object> in) {
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.equals("ID")) continue;
            if (k.equals("Email") || k.equals("E_Mail")) { u.email = str(v); continue; }
            if (k.equals("ClienCode")) k = "ClientCode";                      // the registration screen's spelling
            if (k.equals("ClientCode") && str(v).isEmpty() && u.personal.containsKey(k)) continue;
            if (k.endsWith("Date") || k.equals("DateOfBirth")) v = normalizeDate(str(v));
            u.personal.put(k, v);
        }
    }

    private Map<String, Object> personalDetails(User u) {
        Map<String, Object> out = new LinkedHashMap<>(u.personal);
        out.put("ID", u.id);
        for (String f : INT_FIELDS) out.put(f, toLong(u.personal.get(f)));
        for (String f : TEXT_FIELDS) out.put(f, str(u.personal.get(f)));
        Object active = u.personal.get("IsActive");
        out.put("IsActive", active == null || Boolean.parseBoolean(str(active)));
        String photo = str(u.personal.get("Photo"));
        out.put("Photo", photo.isEmpty() || photo.equals("null") ? null : photo);
        return out;
    }

    private Object userDetails(Req r) {
        User u = r.user();
        return map("ID", u.id, "UserName", u.name, "E_Mail", u.email, "Mobile_1", str(u.personal.get("Mobile_1")),
                "IsVerified", u.verified, "ProfileType", str(u.account.get("ProfileType")),
                "DefaultLanguage", str(u.account.get("DefaultLanguage")), "Devices", new ArrayList<>(u.devices));
    }

    private Object savePersonalDetails(Req r) {
        storePersonal(r.user(), r.body);
        return msg("SUCCESS", "Your details were saved.", "تم حفظ بياناتك.");
    }

    private Object authorizeDevice(Req r) {
        String device = text(r.body, "DeviceID");
        if (device.isEmpty()) return msg("Error", "The device id is missing.", "معرف الجهاز مفقود.");
        r.user().devices.add(device);
        return msg("Success", "Signed in successfully.", "تم تسجيل الدخول بنجاح.");
    }

    private Object changePassword(Req r) {
        User u = r.user();
        String next = text(r.body, "NewPassword");
        if (!r.session.fromForgot && !u.password.equals(text(r.body, "OldPassword")))
            return msg("Error", "The old password is not correct.", "كلمة المرور القديمة غير صحيحة.");
        if (next.isEmpty()) return msg("Error", "The new password is required.", "كلمة المرور الجديدة مطلوبة.");
        if (!next.equals(text(r.body, "ConfirmPassword")))
            return msg("Error", "The new password and its confirmation do not match.", "كلمة المرور الجديدة وتأكيدها غير متطابقين.");
        u.password = next;
        r.session.fromForgot = false;
        return msg("SUCCESS", "Your password was changed.", "تم تغيير كلمة المرور.");
    }

    private Object sendCode(Req r) {
        User u = r.user();
        String mobile = text(r.body, "Mobile", "Mobile_1");
        if (mobile.isEmpty()) mobile = str(u.personal.get("Mobile_1"));
        if (mobile.isEmpty()) return msg("Error", "The mobile number is missing.", "رقم الهاتف المتحرك مفقود.");
        u.code = String.valueOf(1000 + random.nextInt(9000));
        u.codeMobile = mobile;
        lastCode = u.code;
        System.out.println("verification code for " + mobile + ": " + u.code);
        return msg("Success", "A verification code was sent to " + mobile + ".", "تم إرسال رمز التحقق إلى " + mobile + ".");
    }

    private Object verifyNumber(Req r) {
        User u = r.user();
        String mobile = text(r.body, "Mobile", "Mobile_1");
        if (u.code == null || !u.code.equals(text(r.body, "Code")) || !(mobile.isEmpty() || mobile.equals(u.codeMobile)))
            return msg("Error", "The code is not correct", "الرمز غير صحيح");
        u.verified = true;
        u.personal.put("Mobile_1", u.codeMobile);
        u.code = null;
        return msg("Success", "Your mobile number is verified.", "تم التحقق من رقم هاتفك المتحرك.");
    }

    // ---- lookups ----

    @SuppressWarnings("unchecked")
    private Object areas(Req r) {
        List<Object> out = new ArrayList<>();
        for (Object a : (List<Object>) data.get("areas"))
            if (str(((Map<String, Object>) a).get("EmirateID")).equals(r.id)) out.add(a);
        return out;
    }

    // ---- complaints ----

    @SuppressWarnings("unchecked")
    private Map<String, Object> summary(Complaint c) {
        Object ar = ((Map<String, Object>) data.get("statuses")).get(c.status);
        return map("OnlineID", c.onlineId, "ComplaintNo", c.number, "Title", c.title, "Details", c.details, "Location", c.location,
                "Status", c.status, "StatusAr", ar == null ? c.status : ar, "SubmittedDate", c.date, "HasFile", c.file != null,
                "FileDetails", c.file == null ? null : map("FileName", c.file.get("FileName"), "MIMEType", c.file.get("MIMEType")));
    }

    private Map<String, Object> detail(Complaint c) {
        Map<String, Object> out = summary(c);
        out.put("Profile", c.profile);
        out.put("Comments", c.comments);
        return out;
    }

    private Object submitted(Req r) {
        List<Object> out = new ArrayList<>();
        for (Complaint c : complaints.values()) if (c.owner == r.user()) out.add(0, summary(c));   // newest first
        return out;
    }

    private Complaint complaintOf(Req r) {
        Complaint c = complaints.get(toLong(r.id.isEmpty() ? r.body.get("OnlineID") : r.id));
        if (c == null || c.owner != r.user()) throw new NotFound("No complaint with OnlineID '" + (r.id.isEmpty() ? str(r.body.get("OnlineID")) : r.id) + "'.");
        return c;
    }

    static final class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;
        NotFound(String m) { super(m); }
    }

    private Object file(Req r) {
        Complaint c = complaintOf(r);
        if (c.file == null) return reply(404, map("Message", "Complaint " + c.onlineId + " has no file."));
        Map<String, Object> out = map("OnlineID", c.onlineId);
        out.putAll(c.file);
        return out;
    }

    @SuppressWarnings("unchecked")
    private Object submit(Req r) {
        String title = text(r.body, "Title");
        if (title.isEmpty()) return msg("Error", "The title is required.", "العنوان مطلوب.");
        Object fd = r.body.get("FileDetails");
        Map<String, Object> file = null;
        if (fd instanceof Map && !str(((Map<String, Object>) fd).get("FileContent")).isEmpty()) {
            Map<String, Object> f = (Map<String, Object>) fd;
            String content = str(f.get("FileContent"));
            try {
                Base64.getDecoder().decode(content.replaceAll("\\s", ""));   // the app's Base64.DEFAULT wraps lines
            } catch (IllegalArgumentException e) {
                return reply(400, map("Message", "The request is invalid.", "ExceptionMessage", "The file content is not valid base64."));
            }
            file = map("FileName", str(f.get("FileName")), "MIMEType", str(f.get("MIMEType")), "FileContent", content);
        } else if (Boolean.parseBoolean(text(r.body, "HasFile"))) {
            return msg("Error", "The file is missing.", "الملف مفقود.");
        }
        Complaint c = new Complaint();
        c.onlineId = nextOnlineId++;
        c.owner = r.user();
        c.date = now();
        c.number = "HL-" + c.date.substring(0, 4) + "-" + String.format(Locale.ROOT, "%05d", c.onlineId);
        c.title = title;
        c.details = text(r.body, "Details");
        c.location = text(r.body, "Location");
        c.profile = text(r.body, "Profile");
        c.file = file;
        complaints.put(c.onlineId, c);
        Map<String, Object> out = msg("SUCCESS", "Your complaint was submitted, number " + c.number + ".", "تم تقديم شكواك، رقمها " + c.number + ".");
        out.put("OnlineID", c.onlineId);
        out.put("ComplaintNo", c.number);
        return out;
    }

    private Object comment(Req r) {
        Complaint c = complaintOf(r);
        String text = text(r.body, "Comment");
        if (text.isEmpty()) return msg("Error", "The comment is empty.", "التعليق فارغ.");
        c.comments.add(map("OnlineID", c.onlineId, "Comment", text, "CommentDate", now(), "CommentedBy", r.user().name));
        return msg("Success", "Your comment was added.", "تمت إضافة تعليقك.");
    }

    // ---- tiny JSON reader / writer ----

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        /** Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
        static Object parse(String s) {
            Json p = new Json(s);
            Object v = p.value();
            p.ws();
            if (p.i != s.length()) throw p.error();
            return v;
        }

        private IllegalArgumentException error() { return new IllegalArgumentException("Bad JSON at position " + i + "."); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!eat(c)) throw error(); }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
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
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
            } catch (NumberFormatException e) {
                i = start;
                throw error();
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error();
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') { i++; return b.toString(); }
                if (c != '\\') { b.append(c); continue; }
                if (++i >= s.length()) break;
                char e = s.charAt(i);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 >= s.length()) throw error();
                        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    default: b.append(e);   // \" \\ \/
                }
            }
            throw error();
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(Object o, StringBuilder b) {
            if (o == null) {
                b.append("null");
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c == '\r') b.append("\\r");
                    else if (c == '\t') b.append("\\t");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    b.append(sep);
                    write(e.getKey(), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object v : (List<Object>) o) { b.append(sep); write(v, b); sep = ","; }
                b.append(']');
            } else {
                b.append(o);   // Boolean, Long, Double
            }
        }
    }
}
