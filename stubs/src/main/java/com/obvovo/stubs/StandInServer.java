/*
 * Stand-in for the MyTime account and billing server, which is not part of this repository.
 * A small HTTP server (JDK com.sun.net.httpserver) that keeps everything in memory and answers the
 * paths of the app's ApiConfig: accounts, tokens, profile, email codes, password reset, devices,
 * update check, membership, redeem, payment config and orders, support tickets.
 * It sends no mail: each code it would mail is kept (see mailedCode) and printed to its log.
 * It is a sign-in and billing stand-in: every account is FREE, no order becomes PAID and no trial
 * is granted unless a test calls markOrderPaid / grantTrial, and every redeem code is refused.
 * Run: java -cp stubs/target/classes:<gson jar> com.obvovo.stubs.StandInServer [port]
 */
package com.obvovo.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StandInServer {

    /** A user error the client shows: HTTP status plus a Chinese message. */
    private static final class Fail extends RuntimeException {
        final int status;
        final Map<String, Object> extra;

        Fail(int status, String message) { this(status, message, Map.of()); }

        Fail(int status, String message, Map<String, Object> extra) {
            super(message);
            this.status = status;
            this.extra = extra;
        }
    }

    private static final class User {
        String id, username, password, nickname, email, emailVerifiedAt;
        String type = "FREE", plan = "FREE", source = "NONE", startsAt, expiresAt, trialGrantedAt;
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    }

    private static final class Code {
        final String code, email;
        final Instant expires;

        Code(String code, String email, Instant expires) { this.code = code; this.email = email; this.expires = expires; }
    }

    private static final class Order {
        String orderNo, userId, plan, paymentMethod, status, paymentSubmittedAt, paidAt;
        int amountCents;
        Instant createdAt;
    }

    private static final Map<String, Integer> PLAN_PRICES = Map.of("MONTHLY", 300, "ANNUAL", 3000);
    private static final Map<String, Integer> PLAN_DAYS = Map.of("MONTHLY", 30, "ANNUAL", 365);
    private static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
    private static final Map<String, String> TICKET_STATUS = Map.of("OPEN", "待处理", "PROCESSING", "处理中", "RESOLVED", "已处理", "CLOSED", "已关闭");
    private static final String QR_PATH = "/api/payments/qr/wechat.png";

    static {
        String[] c = {"PAYMENT_ISSUE", "支付问题", "DUPLICATE_PAYMENT", "重复付款", "MEMBERSHIP_NOT_CREDITED", "会员未到账",
            "REFUND_REQUEST", "退款申请", "PAYMENT_MEMBERSHIP", "支付与会员", "ACCOUNT_ISSUE", "账号问题",
            "TIME_PROTECTION", "时间保护", "FEATURE_ISSUE", "功能问题", "OTHER", "其他问题"};
        for (int i = 0; i < c.length; i += 2) CATEGORIES.put(c[i], c[i + 1]);
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();       // by lower-case username
    private final Map<String, String> tokens = new HashMap<>();          // token -> user id
    private final Map<String, Code> codes = new HashMap<>();             // "bind:" / "reset:" + user id
    private final Map<String, String> mailbox = new HashMap<>();         // email -> last code mailed
    private final List<Order> orders = new ArrayList<>();
    private final List<Map<String, Object>> tickets = new ArrayList<>();
    private final Map<String, Object> release = new LinkedHashMap<>();
    private final HttpServer server;
    private int serial = 1000;
    private int trialDaysOnRegister = 0;

    private StandInServer(HttpServer server) {
        this.server = server;
        publishRelease(1, "1.0");
    }

    /** Starts on the loopback address; port 0 picks a free port. */
    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer s = new StandInServer(http);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        log("listening on " + s.baseUrl() + " (set -Dmytime.api.base=" + s.baseUrl() + ")");
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // ---- calls for tests (and an operator) on the stand-in itself ----

    /** The last code the stand-in would have mailed to this address, or null. */
    public synchronized String mailedCode(String email) { return mailbox.get(email.trim().toLowerCase()); }

    /** Grants a new-user trial of the given days to an account. */
    public synchronized void grantTrial(String username, int days) {
        User u = users.get(username.toLowerCase());
        Instant now = Instant.now();
        u.type = "VIP"; u.plan = "TRIAL"; u.source = "NEW_USER_TRIAL";
        u.startsAt = now.toString(); u.trialGrantedAt = now.toString();
        u.expiresAt = now.plus(days, ChronoUnit.DAYS).toString();
    }

    /** From now on every new account gets a new-user trial of the given days (0 = none). */
    public synchronized void grantTrialOnRegister(int days) { trialDaysOnRegister = days; }

    /** Confirms an order as paid and extends the owner's membership by the plan's period. */
    public synchronized void markOrderPaid(String orderNo) {
        Order o = orders.stream().filter(it -> it.orderNo.equals(orderNo)).findFirst().orElseThrow();
        o.status = "PAID"; o.paidAt = Instant.now().toString();
        User u = userById(o.userId);
        Instant from = Instant.now();
        if (u.expiresAt != null && Instant.parse(u.expiresAt).isAfter(from)) from = Instant.parse(u.expiresAt);
        u.type = "VIP"; u.plan = o.plan; u.source = "PAYMENT";
        if (u.startsAt == null) u.startsAt = Instant.now().toString();
        u.expiresAt = from.plus(PLAN_DAYS.get(o.plan), ChronoUnit.DAYS).toString();
    }

    /** Sets the latest release the update check compares against. */
    public synchronized void publishRelease(int versionCode, String versionName) {
        release.put("versionCode", versionCode);
        release.put("versionName", versionName);
        release.put("minSupportedVersionCode", 0);
        release.put("releaseNotes", "版本 " + versionName);
    }

    /** Devices an account has reported through the heartbeat. */
    public synchronized List<Map<String, Object>> devices(String username) {
        return new ArrayList<>(users.get(username.toLowerCase()).devices.values());
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        byte[] raw = null;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals(QR_PATH)) {
                raw = qrImage();
                reply = null;
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                reply = route(ex, ex.getRequestMethod() + " " + path, in);
            }
        } catch (Fail f) {
            status = f.status;
            Map<String, Object> err = new LinkedHashMap<>(f.extra);
            err.put("message", f.getMessage());
            reply = err;
        } catch (RuntimeException e) {
            log("bad request: " + e);
            status = 400;
            reply = Map.of("message", "请求格式不正确");
        }
        if (raw == null) raw = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply == null ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, raw.length);
        ex.getResponseBody().write(raw);
        ex.close();
    }

    private Object route(HttpExchange ex, String call, JsonObject in) {
        Matcher m;
        switch (call) {
            case "POST /api/auth/register": return data(register(in));
            case "POST /api/auth/login": return data(login(in));
            case "POST /api/auth/logout": tokens.remove(bearer(ex)); return data(Map.of());
            case "GET /api/auth/account-status": {
                String id = query(ex, "userId");
                return data(Map.of("status", userById(id) != null ? "ACCOUNT_EXISTS" : "ACCOUNT_NOT_FOUND"));
            }
            case "GET /api/auth/email-config": return data(Map.of("configured", true));
            case "POST /api/auth/password/forgot": {
                User u = users.get(str(in, "username", "").trim().toLowerCase());
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("bound", u != null && u.email != null);
                d.put("maskedEmail", u != null && u.email != null ? mask(u.email) : null);
                d.put("emailConfigured", true);
                return data(d);
            }
            case "POST /api/auth/password/forgot/send": {
                User u = users.get(str(in, "username", "").trim().toLowerCase());
                if (u == null || u.email == null) throw new Fail(400, "该账号尚未绑定邮箱，暂时无法通过邮箱找回密码。");
                return data(sendCode("reset:" + u.id, u.email));
            }
            case "POST /api/auth/password/reset": {
                User u = users.get(str(in, "username", "").trim().toLowerCase());
                if (u == null) throw new Fail(400, "验证码错误或已过期");
                takeCode("reset:" + u.id, u.email, str(in, "code", ""));
                u.password = checkPassword(str(in, "newPassword", ""));
                tokens.values().removeIf(id -> id.equals(u.id));
                return data(Map.of());
            }
            case "POST /api/auth/email/bind/request": {
                User u = auth(ex);
                String email = str(in, "email", "").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "邮箱格式不正确");
                for (User other : users.values()) {
                    if (other != u && email.equals(other.email)) throw new Fail(400, "该邮箱已绑定其他账号");
                }
                return data(sendCode("bind:" + u.id, email));
            }
            case "POST /api/auth/email/bind/confirm": {
                User u = auth(ex);
                String email = str(in, "email", "").trim().toLowerCase();
                takeCode("bind:" + u.id, email, str(in, "code", ""));
                u.email = email;
                u.emailVerifiedAt = Instant.now().toString();
                return data(profile(u));
            }
            case "POST /api/auth/change-password": {
                User u = auth(ex);
                if (!u.password.equals(str(in, "currentPassword", ""))) throw new Fail(400, "当前密码不正确");
                String next = checkPassword(str(in, "newPassword", ""));
                if (next.equals(u.password)) throw new Fail(400, "新密码不能与当前密码相同");
                u.password = next;
                String keep = bearer(ex);
                tokens.entrySet().removeIf(e -> e.getValue().equals(u.id) && !e.getKey().equals(keep));
                return data(Map.of());
            }
            case "GET /api/profile": return data(profile(auth(ex)));
            case "POST /api/profile": {
                User u = auth(ex);
                String nick = str(in, "nickname", null);
                nick = nick == null || nick.isBlank() ? null : nick.trim();
                if (nick != null && nick.length() > 24) throw new Fail(400, "昵称最多 24 个字符");
                u.nickname = nick;
                return data(profile(u));
            }
            case "POST /api/device/heartbeat": {
                recordDevice(auth(ex), in);
                return data(Map.of());
            }
            case "GET /api/app/checkUpdate": return checkUpdate(ex);
            case "GET /api/membership/me": return data(membership(auth(ex)));
            case "POST /api/redeem": auth(ex); throw new Fail(400, "兑换码无效或已被使用");
            case "GET /api/payments/config": {
                Map<String, Object> method = new LinkedHashMap<>();
                method.put("method", "WECHAT_QR");
                method.put("available", true);
                method.put("qrImageUrl", QR_PATH);
                return data(Map.of("mode", "MANUAL_QR", "methods", List.of(method)));
            }
            case "POST /api/payments/orders": return createOrder(auth(ex), in);
            case "GET /api/payments/orders": {
                String id = auth(ex).id;
                List<Object> list = new ArrayList<>();
                for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).userId.equals(id)) list.add(json(orders.get(i)));
                return data(list);
            }
            case "POST /api/support/tickets": return data(createTicket(auth(ex), in));
            case "GET /api/support/tickets": {
                String id = auth(ex).id;
                List<Object> list = new ArrayList<>();
                for (int i = tickets.size() - 1; i >= 0; i--) if (tickets.get(i).get("userId").equals(id)) list.add(ticketJson(tickets.get(i)));
                return data(list);
            }
            default: break;
        }
        if ((m = Pattern.compile("GET /api/payments/orders/([^/]+)").matcher(call)).matches()) {
            return data(json(order(auth(ex), m.group(1))));
        }
        if ((m = Pattern.compile("POST /api/payments/orders/([^/]+)/(payment-submitted|cancel)").matcher(call)).matches()) {
            Order o = order(auth(ex), m.group(1));
            boolean open = o.status.equals("WAITING_CONFIRMATION") || isActive(o);
            if (!open) throw new Fail(400, "订单当前状态不能进行此操作");
            if (m.group(2).equals("cancel")) {
                o.status = "CANCELLED";
            } else if (o.status.equals("PENDING")) {
                o.status = "WAITING_CONFIRMATION";
                o.paymentSubmittedAt = Instant.now().toString();
            }
            return data(json(o));
        }
        if ((m = Pattern.compile("GET /api/support/tickets/([^/]+)").matcher(call)).matches()) {
            User u = auth(ex);
            for (Map<String, Object> t : tickets) {
                if (t.get("ticketNo").equals(m.group(1)) && t.get("userId").equals(u.id)) return data(ticketJson(t));
            }
            throw new Fail(404, "工单不存在");
        }
        throw new Fail(404, "接口不存在");
    }

    private Map<String, Object> register(JsonObject in) {
        String name = str(in, "username", "").trim();
        boolean ok = name.length() >= 3 && name.length() <= 24;
        for (char ch : name.toCharArray()) ok &= Character.isLetterOrDigit(ch) || ch == '_';
        if (!ok) throw new Fail(400, "账号需要 3-24 位字母、数字或下划线");
        if (users.containsKey(name.toLowerCase())) throw new Fail(400, "该账号已被注册");
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.username = name;
        u.password = checkPassword(str(in, "password", ""));
        users.put(name.toLowerCase(), u);
        if (trialDaysOnRegister > 0) grantTrial(name, trialDaysOnRegister);
        return session(u);
    }

    private Map<String, Object> login(JsonObject in) {
        User u = users.get(str(in, "username", "").trim().toLowerCase());
        if (u == null || !u.password.equals(str(in, "password", ""))) throw new Fail(401, "账号或密码不正确");
        return session(u);
    }

    @SuppressWarnings("unchecked")
    private void recordDevice(User u, JsonObject json) {
        Map<String, Object> device = gson.fromJson(json, Map.class);
        device.put("lastSeenAt", Instant.now().toString());
        u.devices.put(String.valueOf(device.getOrDefault("deviceId", "unknown")), device);
    }

    private Map<String, Object> session(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("userId", u.id);
        d.put("username", u.username);
        d.put("token", token);
        d.put("membership", membership(u));
        return d;
    }

    private Map<String, Object> membership(User u) {
        if (u.expiresAt != null && !Instant.parse(u.expiresAt).isAfter(Instant.now())) {
            u.type = "FREE"; u.plan = "FREE"; u.source = "NONE"; u.expiresAt = null;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        boolean vip = u.type.equals("VIP");
        d.put("membershipType", u.type);
        d.put("plan", u.plan);
        d.put("effectiveType", u.type);
        d.put("validVip", vip);
        d.put("lifetime", false);
        d.put("source", u.source);
        d.put("startsAt", vip ? u.startsAt : null);
        d.put("expiresAt", u.expiresAt);
        d.put("trialGrantedAt", u.trialGrantedAt);
        return d;
    }

    private Map<String, Object> profile(User u) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("userId", u.id);
        d.put("username", u.username);
        d.put("nickname", u.nickname);
        d.put("emailBound", u.email != null);
        d.put("maskedEmail", u.email == null ? null : mask(u.email));
        d.put("emailVerifiedAt", u.emailVerifiedAt);
        d.put("emailConfigured", true);
        return d;
    }

    private Map<String, Object> sendCode(String key, String email) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(key, new Code(code, email, Instant.now().plus(Duration.ofMinutes(10))));
        mailbox.put(email, code);
        log("mail to " + email + ": verification code " + code);
        return Map.of("maskedEmail", mask(email), "expiresInSeconds", 600);
    }

    private void takeCode(String key, String email, String code) {
        Code c = codes.get(key);
        if (c == null || !c.code.equals(code) || !c.email.equals(email) || c.expires.isBefore(Instant.now())) {
            throw new Fail(400, "验证码错误或已过期");
        }
        codes.remove(key);
    }

    private Object checkUpdate(HttpExchange ex) {
        int current = Integer.parseInt(query(ex, "versionCode"));
        int latest = (Integer) release.get("versionCode");
        int min = (Integer) release.get("minSupportedVersionCode");
        Map<String, Object> d = new LinkedHashMap<>(release);
        d.put("hasUpdate", latest > current);
        d.put("forceUpdate", current < min);
        d.put("apkUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/downloads/MyTime-" + latest + ".apk");
        return d;
    }

    private Object createOrder(User u, JsonObject in) {
        String plan = str(in, "plan", "");
        String method = str(in, "paymentMethod", "");
        if (!PLAN_PRICES.containsKey(plan)) throw new Fail(400, "套餐不存在");
        if (!method.equals("WECHAT_QR")) throw new Fail(400, "暂不支持该支付方式");
        Order active = null;
        for (Order o : orders) {
            if (!o.userId.equals(u.id) || !(o.status.equals("WAITING_CONFIRMATION") || isActive(o))) continue;
            if (active == null || o.status.equals("WAITING_CONFIRMATION")) active = o;
        }
        if (active != null) {
            if (active.status.equals("PENDING") && active.plan.equals(plan) && active.paymentMethod.equals(method)) {
                return Map.of("data", json(active), "reused", true);
            }
            throw new Fail(409, "当前已有一笔订单正在处理中，请等待确认后再购买其他套餐。",
                Map.of("code", "ACTIVE_ORDER_EXISTS", "data", json(active)));
        }
        Order o = new Order();
        o.orderNo = "MT" + (++serial);
        o.userId = u.id;
        o.plan = plan;
        o.paymentMethod = method;
        o.amountCents = PLAN_PRICES.get(plan);
        o.status = "PENDING";
        o.createdAt = Instant.now();
        orders.add(o);
        return Map.of("data", json(o), "reused", false);
    }

    /** A pending order stays active for 120 minutes after it was created. */
    private static boolean isActive(Order o) {
        return o.status.equals("PENDING") && !o.createdAt.plus(Duration.ofMinutes(120)).isBefore(Instant.now());
    }

    private Order order(User u, String orderNo) {
        for (Order o : orders) if (o.orderNo.equals(orderNo) && o.userId.equals(u.id)) return o;
        throw new Fail(404, "订单不存在");
    }

    private Map<String, Object> json(Order o) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("orderNo", o.orderNo);
        d.put("plan", o.plan);
        d.put("amountCents", o.amountCents);
        d.put("currency", "CNY");
        d.put("paymentMethod", o.paymentMethod);
        d.put("status", o.status);
        d.put("createdAt", o.createdAt.toString());
        d.put("paymentSubmittedAt", o.paymentSubmittedAt);
        d.put("paidAt", o.paidAt);
        return d;
    }

    private Map<String, Object> createTicket(User u, JsonObject in) {
        String category = str(in, "category", "");
        if (!CATEGORIES.containsKey(category)) throw new Fail(400, "请选择问题类型");
        String description = str(in, "description", "").trim();
        if (description.length() < 4) throw new Fail(400, "问题说明至少 4 个字");
        if (description.length() > 1000) throw new Fail(400, "问题说明不能超过 1000 个字");
        String orderNo = str(in, "orderNo", null);
        String now = Instant.now().toString();
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("userId", u.id);
        t.put("ticketNo", "TK" + (++serial));
        t.put("category", category);
        t.put("description", description);
        t.put("status", "OPEN");
        t.put("orderNo", orderNo);
        t.put("orderStatus", orderNo == null ? null : order(u, orderNo).status);
        t.put("adminReply", null);
        t.put("replyAt", null);
        t.put("resolvedAt", null);
        t.put("createdAt", now);
        t.put("updatedAt", now);
        tickets.add(t);
        return ticketJson(t);
    }

    private Map<String, Object> ticketJson(Map<String, Object> t) {
        Map<String, Object> d = new LinkedHashMap<>(t);
        d.remove("userId");
        d.put("categoryLabel", CATEGORIES.get(t.get("category")));
        d.put("statusLabel", TICKET_STATUS.get(t.get("status")));
        d.put("replyPromise", "我们会在 24 小时内回复，请耐心等待。");
        return d;
    }

    // ---- helpers ----

    private User auth(HttpExchange ex) {
        String id = tokens.get(bearer(ex));
        User u = id == null ? null : userById(id);
        if (u == null) throw new Fail(401, "登录状态已过期，请重新登录");
        return u;
    }

    private User userById(String id) {
        for (User u : users.values()) if (u.id.equals(id)) return u;
        return null;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String part : q.split("&")) {
                String[] kv = part.split("=", 2);
                if (kv[0].equals(key) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        throw new Fail(400, "缺少参数 " + key);
    }

    private static String str(JsonObject in, String key, String fallback) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static String checkPassword(String password) {
        if (password.length() < 8) throw new Fail(400, "密码至少 8 位");
        return password;
    }

    private static String mask(String email) {
        int at = email.indexOf('@');
        return email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
    }

    private static Map<String, Object> data(Object d) { return Map.of("data", d); }

    /** A placeholder payment code picture (three corner squares), since no payment is taken. */
    private static byte[] qrImage() throws IOException {
        BufferedImage img = new BufferedImage(116, 116, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 116, 116);
        g.setColor(Color.BLACK);
        for (int[] p : new int[][] {{8, 8}, {80, 8}, {8, 80}}) {
            g.fillRect(p[0], p[1], 28, 28);
            g.setColor(Color.WHITE);
            g.fillRect(p[0] + 4, p[1] + 4, 20, 20);
            g.setColor(Color.BLACK);
            g.fillRect(p[0] + 8, p[1] + 8, 12, 12);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void log(String line) { System.out.println("[stand-in] " + line); }
}
