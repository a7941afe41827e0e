// Stub of the app's servers (see README, "stubs/"): the account, order, file and update API of
// ApiUrl.baseUrl, the upload hosts and the general-text OCR API, answered on this machine over HTTP
// (port 80) and HTTPS (port 443, certificate stubs/stub.p12). Every host name the app uses is mapped
// to 127.0.0.1 by stubs/hosts. State lives in memory. Captchas are "sent" by printing them; OCR hands
// the picture to Debian's tesseract. Billing (WeChat, Alipay) is never paid here.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static class User {
        public int id;
        public String username;
        public String nickname;
        public String mobile;
        public String avatar;
        public String token;
        public String money = "0.00";
        public int viplevel;
        public long vip_time;
        public int admin_level;
        public int parent_id = -1;
        public String invitation_code;
        public String bio = "";
        public transient String password;
    }

    public static class Order {
        public int id;
        public String order_sn;
        public int user_id;
        public String type;
        public String amount;
        public String memo;
        public String vip_id;
        public String timecount;
        public String status = "created";
        public String paytype;
        public String method;
        public long createtime;
        public long paytime;
    }

    public static class StoredFile {
        public int id;
        public String url;
        public String fullurl;
        public String filename;
        public int status = 1;
        public transient int userId;
        public transient String orderSn;
        public transient byte[] bytes;
    }

    public static class Withdrawal {
        public int id;
        public String money;
        public String handingfee = "0.00";
        public String orderid;
        public String type = "alipay";
        public long createtime;
        public String account;
        public String name;
        public String memo = "";
        public String status = "created";
        transient int userId;
    }

    public static class Plan {
        public String id, name, vipmoney, original_price, discount, state, viptoday, img_url = "";
        Plan(String id, String name, String vipmoney, String originalPrice, String days, String state) {
            this.id = id;
            this.name = name;
            this.vipmoney = vipmoney;
            this.original_price = originalPrice;
            this.discount = new BigDecimal(vipmoney).multiply(BigDecimal.TEN).divide(new BigDecimal(originalPrice), 1, RoundingMode.HALF_UP).toString();
            this.viptoday = days;
            this.state = state;
        }
    }

    private static final int PAGE_SIZE = 10;
    private static StubServer running;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    public final Map<String, User> users = new LinkedHashMap<>();
    /**"mobile|event" to the code last sent.*/
    public final Map<String, String> captchas = new HashMap<>();
    public final List<Order> orders = new ArrayList<>();
    public final List<StoredFile> files = new ArrayList<>();
    public final List<Withdrawal> withdrawals = new ArrayList<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    public final List<JsonObject> adverts = new ArrayList<>();
    public final List<Plan> plans = new ArrayList<>();
    /**Version offered by /UpdateApk/update.xml, and whether that update is forced.*/
    public int latestVersion = 2022111702;
    public boolean forceUpdate;
    private int lastId;

    /**Starts the one server of this JVM on ports 80 and 443, or returns it.*/
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            StubServer stub = new StubServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", stub::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
            running = stub;
        }
        return running;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubstub").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(System.getProperty("stub.keystore", "stubs/stub.p12"))) {
            keyStore.load(is, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    StubServer() {
        plans.add(new Plan("1", "月度会员", "30.00", "45.00", "30", "1"));
        plans.add(new Plan("2", "季度会员", "80.00", "135.00", "90", "1"));
        plans.add(new Plan("3", "年度会员", "198.00", "540.00", "365", "1"));
        plans.add(new Plan("4", "体验会员", "1.00", "5.00", "1", "0"));
    }

    /**A request that failed with a message for the app.*/
    private static class Refused extends Exception {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }

        Refused(String msg) {
            this(0, msg);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Object reply;
            synchronized (this) {
                reply = route(ex, path, body);
            }
            if (reply instanceof byte[]) {
                send(ex, 200, path.endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream", (byte[]) reply);
            } else {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Refused e) {
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope(e.code, e.getMessage(), null)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Map<String, Object> envelope(int code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("time", String.valueOf(now()));
        map.put("data", data);
        return map;
    }

    private static Map<String, Object> ok(String msg, Object data) {
        return envelope(1, msg, data);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Object route(HttpExchange ex, String path, byte[] body) throws Exception {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        JsonObject json = body.length > 0 && String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("json")
                ? gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class) : new JsonObject();
        if (path.startsWith("/uploads/")) {
            return file(Integer.parseInt(path.substring("/uploads/".length()))).bytes;
        }
        switch (path) {
            case "/UpdateApk/update.xml":
                return updateXml();
            case "/UpdateApk/meetingnotes.apk":
                return apk();
            case "/v1/private/sf8e6aca1":
                return ocr(json);
            case "/api/sms/send":
                return sendCaptcha(query.get("mobile"), query.get("event"));
            case "/api/user/register":
                return register(json);
            case "/api/user/login":
                return login(json);
            case "/api/user/mobilelogin":
                return mobileLogin(json);
            case "/api/user/resetpwd":
                return resetPassword(json);
            case "/api/common/vip_list":
                return ok("", plans);
            default:
                break;
        }
        User me = me(ex);
        switch (path) {
            case "/api/common/upload":
                return upload(ex, me, body);
            case "/api/user/index":
                return ok("", userData(me));
            case "/api/user/cancel_an_account":
                users.remove(me.mobile);
                return ok("注销成功", "");
            case "/api/user/profile":
                return profile(me, json);
            case "/api/user/user_opinion":
                return feedback(me, json);
            case "/api/advert/add_advert_log":
                json.addProperty("user_id", me.id);
                adverts.add(json);
                return ok("", "");
            case "/api/pay/add_order":
                return addOrder(me, json);
            case "/api/pay/new_pay":
                return pay(me, json);
            case "/api/user/my_order_list":
                return ok("", page(orders.stream().filter(o -> o.user_id == me.id
                        && ("all".equals(str(json, "status")) || o.status.equals(str(json, "status")))), json.get("page").getAsInt()));
            case "/api/user/get_flags":
                return ok("", page(users.values().stream().filter(u -> u.parent_id == me.id), Integer.parseInt(query.get("page"))));
            case "/api/user/withdraw":
                return withdraw(me, json);
            case "/api/user/withdraw_log":
                return ok("", page(withdrawals.stream().filter(w -> w.userId == me.id), json.get("page").getAsInt()));
            case "/api/common/downloadfile":
                return ok("", files.stream().filter(f -> f.userId == me.id && f.status == 1).collect(Collectors.toList()));
            case "/api/common/updatefilename":
                ownFile(me, str(json, "id")).filename = str(json, "filename");
                return ok("修改成功", "ok");
            case "/api/common/update_filestatus":
                ownFile(me, str(json, "id")).status = Integer.parseInt(str(json, "status"));
                return ok("删除成功", "ok");
            default:
                throw new Refused(404, "接口不存在");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static <T> List<T> page(java.util.stream.Stream<T> items, int page) {
        List<T> all = items.collect(Collectors.toList());
        java.util.Collections.reverse(all);
        return all.stream().skip((long) (Math.max(page, 1) - 1) * PAGE_SIZE).limit(PAGE_SIZE).collect(Collectors.toList());
    }

    private User me(HttpExchange ex) throws Refused {
        String token = ex.getRequestHeaders().getFirst("token");
        for (User user : users.values()) {
            if (user.token != null && user.token.equals(token)) {
                return user;
            }
        }
        throw new Refused(401, "请先登录");
    }

    private Map<String, Object> userData(User user) {
        Map<String, Object> data = new HashMap<>();
        data.put("userinfo", user);
        return data;
    }

    private Object sendCaptcha(String mobile, String event) throws Refused {
        if (empty(mobile) || mobile.length() != 11) {
            throw new Refused("手机号格式错误");
        }
        if ("register".equals(event) == users.containsKey(mobile)) {
            throw new Refused("register".equals(event) ? "该手机号已注册" : "该手机号未注册");
        }
        String code = String.format("%04d", random.nextInt(10000));
        captchas.put(mobile + "|" + event, code);
        System.out.println("stub SMS to " + mobile + " (" + event + "): " + code);
        return ok("发送成功", "");
    }

    private void checkCaptcha(String mobile, String event, String code) throws Refused {
        if (code == null || !code.equals(captchas.get(mobile + "|" + event))) {
            throw new Refused("验证码不正确");
        }
        captchas.remove(mobile + "|" + event);
    }

    private Object register(JsonObject json) throws Refused {
        String mobile = str(json, "mobile");
        if (empty(mobile) || empty(str(json, "password"))) {
            throw new Refused("手机号和密码不能为空");
        }
        if (users.containsKey(mobile)) {
            throw new Refused("该手机号已注册");
        }
        User inviter = null;
        if (!empty(str(json, "share_code"))) {
            inviter = byInvitationCode(str(json, "share_code"));
        }
        checkCaptcha(mobile, "register", str(json, "code"));
        User user = new User();
        user.id = ++lastId;
        user.mobile = mobile;
        user.username = mobile;
        user.nickname = mobile.substring(0, 3) + "****" + mobile.substring(7);
        user.password = str(json, "password");
        user.invitation_code = String.format("MN%05d", user.id);
        user.parent_id = inviter == null ? -1 : inviter.id;
        user.token = UUID.randomUUID().toString();
        users.put(mobile, user);
        return ok("注册成功", userData(user));
    }

    private User byInvitationCode(String code) throws Refused {
        for (User user : users.values()) {
            if (code.equals(user.invitation_code)) {
                return user;
            }
        }
        throw new Refused("邀请码不存在");
    }

    private Object login(JsonObject json) throws Refused {
        User user = users.get(str(json, "account"));
        if (user == null || !user.password.equals(str(json, "password"))) {
            throw new Refused("账号或密码不正确");
        }
        user.token = UUID.randomUUID().toString();
        return ok("登录成功", userData(user));
    }

    private Object mobileLogin(JsonObject json) throws Refused {
        User user = users.get(str(json, "mobile"));
        if (user == null) {
            throw new Refused("该手机号未注册");
        }
        checkCaptcha(user.mobile, "mobilelogin", str(json, "captcha"));
        user.token = UUID.randomUUID().toString();
        return ok("登录成功", userData(user));
    }

    private Object resetPassword(JsonObject json) throws Refused {
        User user = users.get(str(json, "mobile"));
        if (user == null) {
            throw new Refused("该手机号未注册");
        }
        if (empty(str(json, "newpassword"))) {
            throw new Refused("密码不能为空");
        }
        checkCaptcha(user.mobile, "changepwd", str(json, "captcha"));
        user.password = str(json, "newpassword");
        return ok("重置密码成功", "重置密码成功");
    }

    private Object profile(User me, JsonObject json) throws Refused {
        String code = str(json, "invitation_code");
        if (!empty(code) && me.parent_id == -1) {
            User inviter = byInvitationCode(code);
            if (inviter == me) {
                throw new Refused("不能填写自己的邀请码");
            }
            me.parent_id = inviter.id;
        }
        if (!empty(str(json, "nickname"))) {
            me.nickname = str(json, "nickname");
        }
        if (!empty(str(json, "avatar"))) {
            me.avatar = str(json, "avatar");
        }
        return ok("修改成功", "");
    }

    private Object feedback(User me, JsonObject json) throws Refused {
        if (empty(str(json, "phone")) || empty(str(json, "comment"))) {
            throw new Refused("请填写完整的反馈信息");
        }
        json.addProperty("id", String.valueOf(feedback.size() + 1));
        json.addProperty("user_id", String.valueOf(me.id));
        json.addProperty("createtime", String.valueOf(now()));
        feedback.add(json);
        return ok("提交成功", json);
    }

    private Object addOrder(User me, JsonObject json) throws Refused {
        Order order = new Order();
        order.type = str(json, "type");
        if ("0".equals(order.type)) {
            Plan plan = plans.stream().filter(p -> p.id.equals(str(json, "vip_id")) && !"0".equals(p.state))
                    .findFirst().orElseThrow(() -> new Refused("会员套餐不存在"));
            order.amount = plan.vipmoney;
            order.memo = "开通" + plan.name;
            order.vip_id = plan.id;
        } else if ("3".equals(order.type) || "5".equals(order.type)) {
            order.amount = "3".equals(order.type) ? "2.00" : "1.00";
            order.memo = "3".equals(order.type) ? "会议记录导出" : "图片转文字导出";
        } else {
            throw new Refused("订单类型不正确");
        }
        order.id = orders.size() + 1;
        order.order_sn = String.format("MN%d%04d", now(), order.id);
        order.user_id = me.id;
        order.timecount = str(json, "timecount");
        order.method = str(json, "method");
        order.createtime = now();
        orders.add(order);
        return ok("下单成功", order);
    }

    private Object pay(User me, JsonObject json) throws Exception {
        Order order = orders.stream().filter(o -> o.order_sn.equals(str(json, "order_sn")) && o.user_id == me.id)
                .findFirst().orElseThrow(() -> new Refused("订单不存在"));
        if (!"created".equals(order.status)) {
            throw new Refused("订单已支付");
        }
        String paytype = str(json, "paytype");
        switch (String.valueOf(paytype)) {
            case "wallet":
                BigDecimal balance = new BigDecimal(me.money), amount = new BigDecimal(order.amount);
                if (balance.compareTo(amount) < 0) {
                    throw new Refused("余额不足");
                }
                me.money = balance.subtract(amount).setScale(2, RoundingMode.HALF_UP).toString();
                break;
            case "vippay":
                if (me.viplevel == 0 || me.vip_time < now()) {
                    throw new Refused("您还不是VIP会员");
                }
                if ("0".equals(order.type)) {
                    throw new Refused("会员套餐不能使用VIP权益支付");
                }
                break;
            case "wechat":
                Map<String, String> prepay = new LinkedHashMap<>();
                prepay.put("appid", "YOUR_WX_APP_ID");
                prepay.put("partnerid", "YOUR_WX_PARTNER_ID");
                prepay.put("prepayid", "wx" + order.order_sn);
                prepay.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
                prepay.put("timestamp", String.valueOf(now()));
                prepay.put("packageStr", "Sign=WXPay");
                // Unlike WeChat Pay, which signs these fields with MD5 or HMAC-SHA256 over the
                // sorted key=value pairs and a merchant key, this sign is only the hex of the map
                // text's hashCode.
                prepay.put("sign", Integer.toHexString(prepay.toString().hashCode()).toUpperCase());
                return ok("", gson.toJson(prepay));
            case "alipay":
                JsonObject biz = new JsonObject();
                biz.addProperty("out_trade_no", order.order_sn);
                biz.addProperty("total_amount", order.amount);
                biz.addProperty("subject", order.memo);
                // Unlike an Alipay app-pay order string, this one carries no sign, charset,
                // timestamp or version parameters, and the order stays "created" because the
                // method returns before the paid steps below.
                return ok("", "app_id=YOUR_ALIPAY_APP_ID&method=alipay.trade.app.pay&biz_content="
                        + URLEncoder.encode(biz.toString(), StandardCharsets.UTF_8));
            default:
                throw new Refused("不支持的支付方式");
        }
        order.status = "paid";
        order.paytype = paytype;
        order.paytime = now();
        if ("0".equals(order.type)) {
            Plan plan = plans.stream().filter(p -> p.id.equals(order.vip_id)).findFirst().get();
            me.viplevel = 1;
            me.vip_time = Math.max(me.vip_time, now()) + Long.parseLong(plan.viptoday) * 86400;
        }
        return ok("支付成功", "支付成功");
    }

    private Object withdraw(User me, JsonObject json) throws Refused {
        BigDecimal amount;
        try {
            amount = new BigDecimal(str(json, "money"));
        } catch (RuntimeException e) {
            throw new Refused("提现金额不正确");
        }
        BigDecimal balance = new BigDecimal(me.money);
        if (amount.signum() <= 0 || amount.compareTo(balance) > 0) {
            throw new Refused("余额不足");
        }
        Withdrawal w = new Withdrawal();
        w.id = withdrawals.size() + 1;
        w.userId = me.id;
        w.money = amount.setScale(2, RoundingMode.HALF_UP).toString();
        w.account = str(json, "account");
        w.name = str(json, "name");
        w.orderid = String.format("TX%d%04d", now(), w.id);
        w.createtime = now();
        withdrawals.add(w);
        me.money = balance.subtract(amount).setScale(2, RoundingMode.HALF_UP).toString();
        return ok("提现申请已提交", "提现申请已提交");
    }

    private StoredFile file(int id) throws Refused {
        return files.stream().filter(f -> f.id == id).findFirst().orElseThrow(() -> new Refused(404, "文件不存在"));
    }

    private StoredFile ownFile(User me, String id) throws Refused {
        StoredFile file = file(Integer.parseInt(id));
        if (file.userId != me.id) {
            throw new Refused(404, "文件不存在");
        }
        return file;
    }

    /**multipart/form-data: field "file" is kept; "id" names a file of this user to replace.*/
    private Object upload(HttpExchange ex, User me, byte[] body) throws Refused {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String name = null;
        String id = null;
        byte[] bytes = null;
        for (int start = indexOf(body, boundary, 0); start >= 0; ) {
            int next = indexOf(body, boundary, start + boundary.length);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            if (head.contains("name=\"file\"")) {
                int f = head.indexOf("filename=\"") + 10;
                name = head.substring(f, head.indexOf('"', f));
                bytes = content;
            } else if (head.contains("name=\"id\"")) {
                id = new String(content, StandardCharsets.UTF_8);
            }
            start = next;
        }
        if (bytes == null) {
            throw new Refused("没有上传文件");
        }
        StoredFile file = null;
        for (StoredFile f : files) {
            if (String.valueOf(f.id).equals(id) && f.userId == me.id) {
                file = f;
            }
        }
        if (file == null) {
            file = new StoredFile();
            file.id = files.size() + 1;
            file.userId = me.id;
            file.orderSn = id;
            file.url = "/uploads/" + file.id;
            files.add(file);
        }
        file.filename = name;
        file.bytes = bytes;
        file.fullurl = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + file.url;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("url", file.url);
        data.put("fullurl", file.fullurl);
        data.put("filename", file.filename);
        data.put("filesize", bytes.length);
        data.put("playtime_seconds", 0);
        return ok("上传成功", data);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private byte[] updateXml() {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                + "  <version>" + latestVersion + "</version>\n"
                + "  <name>meetingnotes.apk</name>\n"
                + "  <isOpen>" + forceUpdate + "</isOpen>\n"
                + "  <description>" + (latestVersion > 2022111702 ? "发现新版本，修复了已知问题" : "") + "</description>\n"
                + "  <downLoadUrl>https://notes-api.example/UpdateApk/meetingnotes.apk</downLoadUrl>\n"
                + "</update>\n").getBytes(StandardCharsets.UTF_8);
    }

    /**The update package: a placeholder archive, since no newer build of the app exists here.*/
    private byte[] apk() {
        byte[] apk = new byte[64 * 1024];
        new Random(latestVersion).nextBytes(apk);
        apk[0] = 'P';
        apk[1] = 'K';
        return apk;
    }

    /**General-text OCR: the picture goes to tesseract, each output line's words come back.*/
    private Object ocr(JsonObject json) throws Exception {
        Map<String, Object> reply = new LinkedHashMap<>();
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("sid", UUID.randomUUID().toString());
        reply.put("header", header);
        File image = File.createTempFile("ocr", ".img");
        File out = File.createTempFile("ocr", "");
        try {
            JsonObject data = json.getAsJsonObject("payload").getAsJsonObject("sf8e6aca1_data_1");
            Files.write(image.toPath(), Base64.getDecoder().decode(data.get("image").getAsString()));
            Process p = new ProcessBuilder("tesseract", image.getPath(), out.getPath(), "-l", "chi_sim+eng")
                    .redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                header.put("code", 10163);
                header.put("message", "image decode failed: " + log.trim());
                return reply;
            }
            JsonArray lines = new JsonArray();
            for (String line : Files.readAllLines(new File(out.getPath() + ".txt").toPath(), StandardCharsets.UTF_8)) {
                JsonArray words = new JsonArray();
                for (String word : line.trim().split("\\s+")) {
                    if (!word.isEmpty()) {
                        JsonObject w = new JsonObject();
                        w.addProperty("content", word);
                        words.add(w);
                    }
                }
                if (words.size() > 0) {
                    JsonObject l = new JsonObject();
                    l.add("words", words);
                    lines.add(l);
                }
            }
            JsonObject page = new JsonObject();
            page.add("lines", lines);
            JsonArray pages = new JsonArray();
            pages.add(page);
            JsonObject text = new JsonObject();
            text.add("pages", pages);
            header.put("code", 0);
            header.put("message", "success");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("compress", "raw");
            result.put("encoding", "utf8");
            result.put("format", "json");
            result.put("text", Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8)));
            reply.put("payload", Map.of("result", result));
            return reply;
        } finally {
            image.delete();
            out.delete();
            new File(out.getPath() + ".txt").delete();
        }
    }
}
