// Small working replacement of the app's backend (in-memory store, JDK HTTP server) - not the original server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import static stubserver.Json.obj;

public final class StubServer implements HttpHandler {
    private static final String OK = "10000", FAIL = "10001";
    private static final long RESEND_WINDOW_MS = 3000;
    /** Add* endpoints whose identical repeat within the window answers the first successful reply (Volley resend). */
    private static final Set<String> ONCE = new HashSet<String>(Arrays.asList(
            "/api/addsecomarket.ashx", "/api/addjob.ashx", "/api/addcompreferential.ashx",
            "/api/addhousesale.ashx", "/api/addloan.ashx", "/api/addfacpeople.ashx", "/api/addlayerforum.ashx"));
    private static final String[] TEXT_KEYS = {"title", "price", "link_man", "link_phone", "address", "description",
            "company_name", "pre_condition", "salary", "job_position", "work_experience", "housearea"};

    private final Store store;
    private HttpServer server;
    private ExecutorService pool;

    private StubServer(Store store) {
        this.store = store;
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(Store.load(seed()));
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }
            });
            s.server.setExecutor(s.pool);
            s.server.createContext("/", s);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server: " + e.getMessage(), e);
        }
    }

    /** Seed file: system property stubserver.seed, else stubs/server/stubserver/seed.txt under the working dir. */
    private static InputStream seed() throws IOException {
        String p = System.getProperty("stubserver.seed");
        File f = new File(p != null ? p : "stubs/server/stubserver/seed.txt");
        if (f.isFile()) {
            return new FileInputStream(f);
        }
        InputStream in = StubServer.class.getResourceAsStream("seed.txt");
        if (in == null) {
            throw new IOException("seed file not found: " + f.getAbsolutePath());
        }
        return in;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println(s.url());
    }

    // ---------------------------------------------------------------- HTTP

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lp = path == null ? "/" : path.toLowerCase(Locale.ROOT);
            byte[] body = readAll(ex.getRequestBody());
            if (lp.equals("/cpi/crash")) {
                synchronized (store) {
                    store.crashes.add(new String(body, Store.UTF8));
                }
                send(ex, 200, "application/json; charset=utf-8", "{\"en\":0}".getBytes(Store.UTF8));
                return;
            }
            byte[] file;
            String type;
            synchronized (store) {
                file = store.files.get(lp);
                type = store.fileTypes.get(lp);
            }
            if (file != null) {
                send(ex, 200, type, file);
                return;
            }
            Map<String, String> p = new TreeMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String text = new String(body, Store.UTF8).trim();
            if (!text.startsWith("{") && !text.startsWith("[")) {
                parseForm(text, p);
            }
            if (lp.equals("/api/lawyerinfo.aspx") || lp.equals("/api/review.aspx")) {
                String html;
                synchronized (store) {
                    html = lp.endsWith("review.aspx") ? reviewPage(p) : lawyerPage(p);
                }
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(Store.UTF8));
                return;
            }
            Object reply;
            synchronized (store) {
                reply = once(lp, p, ex);
            }
            if (reply == null) {
                send(ex, 404, "application/json; charset=utf-8",
                        Json.write(obj("ret_code", "10404", "ret_msg", "接口不存在")).getBytes(Store.UTF8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(Store.UTF8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    Json.write(obj("ret_code", "10500", "ret_msg", "服务器错误: " + t)).getBytes(Store.UTF8));
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store, no-cache");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : b.length);
        if (!head) {
            OutputStream o = ex.getResponseBody();
            o.write(b);
            o.close();
        }
    }

    private static void parseForm(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Answers the stored reply to an identical create resent within the window. */
    private String once(String lp, Map<String, String> p, HttpExchange ex) {
        if (!ONCE.contains(lp)) {
            Object r = api(lp, p, ex);
            return r == null ? null : Json.write(r);
        }
        long now = System.currentTimeMillis();
        for (Iterator<Object[]> it = store.recent.values().iterator(); it.hasNext(); ) {
            if (now - (Long) it.next()[0] > RESEND_WINDOW_MS) {
                it.remove();
            }
        }
        String key = lp + "|" + p;
        Object[] hit = store.recent.get(key);
        if (hit != null) {
            return (String) hit[1];
        }
        Map<String, Object> m = api(lp, p, ex);
        String r = Json.write(m);
        if (OK.equals(m.get("ret_code")) || "1".equals(m.get("res"))) {
            store.recent.put(key, new Object[]{now, r});
        }
        return r;
    }

    // ---------------------------------------------------------------- endpoints

    private Map<String, Object> api(String lp, Map<String, String> p, HttpExchange ex) {
        if (lp.equals("/getappinfo.aspx")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = "127.0.0.1:" + port();
            }
            return obj("ret_code", OK, "ret_msg", "", "version", store.version, "url", "http://" + host + store.download);
        }
        if (!lp.startsWith("/api/")) {
            return null;
        }
        String n = lp.substring(5);
        if (n.equals("login.ashx")) return login(p);
        if (n.equals("register.ashx")) return register(p);
        if (n.equals("updatepassword.ashx")) return updatePassword(p);
        if (n.equals("getuserdetail.ashx")) return userDetail(p);
        if (n.equals("updateuser.ashx")) return updateUser(p);
        if (n.equals("updateuserlogo.ashx")) return updateUserLogo(p);
        if (n.equals("getadlist.ashx")) return adList();
        if (n.equals("getarealist.ashx")) return areaList();
        if (n.equals("getcategory.ashx")) return categoryList(p);
        if (n.equals("addvisitstatistics.ashx")) return visit(p);
        if (n.equals("getcommendlist.ashx")) return commendList(p);
        if (n.equals("getsecmarklist.ashx")) return list(p, 1, "category_id", "secmark_list");
        if (n.equals("getjoblist.ashx")) return list(p, 2, "job_type", "job_list");
        if (n.equals("getcomprelist.ashx")) return list(p, 3, null, "compre_list");
        if (n.equals("gethousesalelist.ashx")) return list(p, 4, "house_type", "housesale_list");
        if (n.equals("getloanlist.ashx")) return list(p, 5, "loan_type", "loan_list");
        if (n.equals("getfacpeoplelist.ashx")) return list(p, 6, "category_id", "facpeople_list");
        if (n.equals("getsecmarkdetail.ashx")) return detail(p, 1, false);
        if (n.equals("getjobdetail.ashx")) return detail(p, 2, false);
        if (n.equals("getcompredetail.ashx")) return detail(p, 3, false);
        if (n.equals("gethousesaledetail.ashx")) return detail(p, 4, false);
        if (n.equals("getloandetail.ashx")) return detail(p, 5, false);
        if (n.equals("getfacpeopledetail.ashx")) return detail(p, 6, false);
        if (n.equals("getfacpeople.ashx")) return detail(p, 6, true);
        if (n.equals("addsecomarket.ashx")) return savePost(p, 1);
        if (n.equals("addjob.ashx")) return savePost(p, 2);
        if (n.equals("addcompreferential.ashx")) return savePost(p, 3);
        if (n.equals("addhousesale.ashx")) return savePost(p, 4);
        if (n.equals("addloan.ashx")) return savePost(p, 5);
        if (n.equals("addfacpeople.ashx")) return savePost(p, 6);
        if (n.equals("addcollection.ashx")) return addCollection(p);
        if (n.equals("mycollection.ashx")) return myCollection(p);
        if (n.equals("deletecollection.ashx")) return deleteCollection(p);
        if (n.equals("myadd.ashx")) return myAdd(p);
        if (n.equals("deletepublish.ashx")) return deletePublish(p);
        if (n.equals("search.ashx")) return search(p);
        if (n.equals("getlawyerlist.ashx")) return lawyerList(p);
        if (n.equals("getlawyerdetail.ashx")) return lawyerDetail(p);
        if (n.equals("addlayerforum.ashx")) return addReview(p);
        if (n.equals("chargediscount.ashx")) return chargeDiscount(p);
        if (n.equals("applycharge.ashx")) return applyCharge(p);
        return null;
    }

    private static Map<String, Object> ok(String msg, Object... kv) {
        Map<String, Object> m = obj("ret_code", OK, "ret_msg", msg);
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> fail(String msg) {
        return obj("ret_code", FAIL, "ret_msg", msg);
    }

    private static Map<String, Object> res(boolean good, String msg, Object... kv) {
        Map<String, Object> m = obj("res", good ? "1" : "0", "msg", msg, "ret_msg", msg);
        m.putAll(obj(kv));
        return m;
    }

    private static String param(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static int intParam(Map<String, String> p, String k) {
        try {
            return Integer.parseInt(param(p, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** Rows of one page: page_index <= 0 is 1, page_size <= 0 is the default. */
    private static <T> List<T> page(List<T> all, Map<String, String> p, int defaultSize) {
        int idx = Math.max(1, intParam(p, "page_index"));
        int size = intParam(p, "page_size");
        if (size <= 0) {
            size = defaultSize;
        }
        long from = (long) (idx - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
    }

    /** Decodes one base64 picture (whitespace and newlines stripped, url-safe letters accepted). */
    private static byte[] base64(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == ' ') {
                b.append('+');
            } else if (c == '-') {
                b.append('+');
            } else if (c == '_') {
                b.append('/');
            } else if (!Character.isWhitespace(c)) {
                b.append(c);
            }
        }
        while (b.length() % 4 != 0) {
            b.append('=');
        }
        byte[] d = Base64.getDecoder().decode(b.toString());
        if (d.length == 0) {
            throw new IllegalArgumentException("empty");
        }
        return d;
    }

    // ---- users

    private Store.User userByPhone(String phone) {
        for (Store.User u : store.users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> register(Map<String, String> p) {
        String phone = param(p, "user_no").trim(), pw = param(p, "password");
        if (!phone.matches("1[0-9]{10}")) return fail("请输入正确的手机号码");
        if (pw.length() < 6) return fail("密码不能少于6位");
        if (userByPhone(phone) != null) return fail("该手机号已注册");
        Store.User u = new Store.User();
        u.id = store.nextUser++;
        u.phone = phone;
        u.password = pw;
        store.users.put(u.id, u);
        return ok("注册成功", "UserID", u.id, "UserPhone", u.phone);
    }

    private Map<String, Object> login(Map<String, String> p) {
        Store.User u = userByPhone(param(p, "user_no").trim());
        if (u == null) return fail("该手机号未注册");
        if (!u.password.equals(param(p, "password"))) return fail("密码错误");
        return ok("登录成功", "UserID", u.id, "UserPhone", u.phone);
    }

    private Map<String, Object> updatePassword(Map<String, String> p) {
        Store.User u = userByPhone(param(p, "telephone").trim());
        if (u == null) return fail("该手机号未注册");
        if (param(p, "new_password").length() < 6) return fail("密码不能少于6位");
        u.password = param(p, "new_password");
        return ok("密码修改成功");
    }

    private Map<String, Object> userDetail(Map<String, String> p) {
        Store.User u = store.users.get(intParam(p, "id"));
        if (u == null) {
            Map<String, Object> m = fail("用户不存在");
            m.putAll(obj("id", 0, "user_name", "", "address", "", "user_phone", "", "user_logo", ""));
            return m;
        }
        return ok("", "id", u.id, "user_name", u.name, "address", u.address, "user_phone", u.phone, "user_logo", u.logo);
    }

    private Map<String, Object> updateUser(Map<String, String> p) {
        Store.User u = store.users.get(intParam(p, "id"));
        if (u == null) return fail("用户不存在");
        if (p.containsKey("user_name")) u.name = param(p, "user_name").trim();
        if (p.containsKey("address")) u.address = param(p, "address").trim();
        return ok("修改成功");
    }

    private Map<String, Object> updateUserLogo(Map<String, String> p) {
        Store.User u = store.users.get(intParam(p, "id"));
        if (u == null) return fail("用户不存在");
        if (param(p, "user_logo").trim().isEmpty()) return fail("请选择头像");
        try {
            u.logo = store.putImage(base64(param(p, "user_logo")));
        } catch (IllegalArgumentException e) {
            return fail("图片数据错误");
        }
        return ok("头像修改成功", "user_logo", u.logo);
    }

    // ---- seed lists

    private Map<String, Object> adList() {
        List<Object> l = new ArrayList<Object>();
        int n = 1;
        for (String[] ad : store.ads) {
            l.add(obj("id", n++, "image", ad[0], "url", ad[1]));
        }
        return ok("", "ad_list", l);
    }

    private Map<String, Object> areaList() {
        List<Object> l = new ArrayList<Object>();
        for (Map.Entry<Integer, String> e : store.areas.entrySet()) {
            l.add(obj("id", e.getKey(), "name", e.getValue()));
        }
        return ok("", "area_list", l);
    }

    private Map<String, Object> categoryList(Map<String, String> p) {
        List<String> names = store.categories.get(intParam(p, "gid"));
        if (names == null) return fail("分类不存在");
        List<Object> l = new ArrayList<Object>();
        for (int k = 0; k < names.size(); k++) {
            l.add(obj("id", k + 1, "category_name", names.get(k)));
        }
        return ok("", "category_list", l);
    }

    private Map<String, Object> visit(Map<String, String> p) {
        int col = intParam(p, "columntype");
        if (col < 1 || col > 8) return fail("栏目类型错误");
        String key = col + "|" + intParam(p, "user_id");
        Integer c = store.visits.get(key);
        int n = c == null ? 1 : c + 1;
        store.visits.put(key, n);
        return ok("访问已记录", "count", n);
    }

    // ---- posts

    /** List row with the keys of every list adapter. */
    private static Map<String, Object> row(Store.Post x) {
        String img = x.image();
        return obj("id", x.id, "action_type", x.type, "user_id", x.userId, "area_id", x.areaId,
                "category_id", x.cat, "title", x.get("title"), "image", img, "images", x.images,
                "head_portrait", x.type == 2 || x.type == 5 ? x.head : img, "price", x.get("price"),
                "address", x.get("address"), "add_time", x.addTime, "company_name", x.get("company_name"),
                "pre_condition", x.get("pre_condition"), "salary", x.get("salary"), "link_man", x.get("link_man"),
                "link_phone", x.get("link_phone"), "telephone", x.get("link_phone"));
    }

    /** Posts newest first, of one type (0 = all) and, when given (> 0), of one area and category. */
    private List<Store.Post> select(int type, int area, int cat) {
        List<Store.Post> l = new ArrayList<Store.Post>();
        for (Store.Post x : store.posts.descendingMap().values()) {
            if ((type == 0 || x.type == type) && (area <= 0 || x.areaId == area) && (cat <= 0 || x.cat == cat)) {
                l.add(x);
            }
        }
        return l;
    }

    private static List<Object> rows(List<Store.Post> l) {
        List<Object> r = new ArrayList<Object>();
        for (Store.Post x : l) {
            r.add(row(x));
        }
        return r;
    }

    private Map<String, Object> list(Map<String, String> p, int type, String catKey, String listKey) {
        int cat = catKey == null ? 0 : intParam(p, catKey);
        return ok("", listKey, rows(page(select(type, intParam(p, "area_id"), cat), p, 10)));
    }

    private Map<String, Object> commendList(Map<String, String> p) {
        if (intParam(p, "area_id") > 0 && !store.areas.containsKey(intParam(p, "area_id"))) return fail("该区域不存在");
        return ok("", "commend_list", rows(page(select(0, intParam(p, "area_id"), 0), p, 20)));
    }

    private boolean collected(int user, int type, int id) {
        List<String> c = store.collections.get(user);
        return c != null && c.contains(type + ":" + id);
    }

    private Map<String, Object> detail(Map<String, String> p, int type, boolean wrapped) {
        Store.Post x = store.posts.get(intParam(p, "id"));
        if (x == null || x.type != type) {
            return wrapped ? res(false, "信息不存在") : fail("信息不存在");
        }
        int col = collected(intParam(p, "user_id"), type, x.id) ? 1 : 0;
        if (wrapped) {
            return res(true, "", "data", obj("id", x.id, "ID", x.id, "UserID", x.userId, "AreaId", x.areaId,
                    "categoryid", x.cat, "CategoryID", x.cat, "Title", x.get("title"), "Telephone", x.get("link_phone"),
                    "Address", x.get("address"), "Description", x.get("description"), "Images", x.images,
                    "AddTime", x.addTime, "is_collection", col));
        }
        if (type == 4) {
            return ok("", "ID", x.id, "id", x.id, "UserID", x.userId, "AreaId", x.areaId, "HouseType", x.cat,
                    "Title", x.get("title"), "Price", x.get("price"), "HouseArea", x.get("housearea"),
                    "LinkMan", x.get("link_man"), "Telephone", x.get("link_phone"), "Address", x.get("address"),
                    "Description", x.get("description"), "Images", x.images, "AddTime", x.addTime, "is_collection", col);
        }
        Map<String, Object> m = ok("", "id", x.id, "user_id", x.userId, "area_id", x.areaId, "title", x.get("title"),
                "address", x.get("address"), "description", x.get("description"), "link_man", x.get("link_man"),
                "link_phone", x.get("link_phone"), "add_time", x.addTime, "is_collection", col);
        if (type == 1) m.putAll(obj("category_id", x.cat, "price", x.get("price"), "images", x.images));
        if (type == 2) m.putAll(obj("job_type", x.cat, "job_position", x.get("job_position"),
                "salary", x.get("salary"), "work_experience", x.get("work_experience"), "head_portrait", x.head));
        if (type == 3) m.putAll(obj("company_name", x.get("company_name"), "pre_condition", x.get("pre_condition"),
                "images", x.images));
        if (type == 5) m.putAll(obj("loan_type", x.cat, "head_portrait", x.head));
        if (type == 6) m.putAll(obj("category_id", x.cat, "telephone", x.get("link_phone"), "images", x.images));
        return m;
    }

    /** Create (no ID) or edit (ID, owner only) a post of the given type. */
    private Map<String, Object> savePost(Map<String, String> p, int type) {
        boolean fac = type == 6, resStyle = type == 4 || type == 6;
        int user = intParam(p, fac ? "userid" : "user_id"), area = intParam(p, fac ? "areaid" : "area_id");
        String catKey = type == 1 ? "category_id" : type == 2 ? "job_type" : type == 4 ? "house_type"
                : type == 5 ? "loan_type" : type == 6 ? "categoryid" : null;
        int cat = catKey == null ? 0 : intParam(p, catKey);
        String error = null;
        Store.Post x = null;
        if (!store.users.containsKey(user)) {
            error = "请先登录";
        } else if (param(p, "title").trim().isEmpty()) {
            error = "请输入标题";
        } else if (!store.areas.containsKey(area)) {
            error = "请选择发布的区域";
        } else if (catKey != null && (cat < 1 || cat > catCount(type))) {
            error = "请选择分类";
        } else if (intParam(p, "ID") > 0) {
            x = store.posts.get(intParam(p, "ID"));
            if (x == null || x.type != type) {
                error = "信息不存在";
            } else if (x.userId != user) {
                error = "只能修改自己发布的信息";
            }
        }
        List<byte[]> pics = new ArrayList<byte[]>();
        if (error == null) {
            try {
                String raw = type == 2 || type == 5 ? param(p, "head_portrait") : param(p, "images");
                for (String b : raw.split(",")) {
                    if (!b.trim().isEmpty()) {
                        pics.add(base64(b));
                    }
                }
            } catch (IllegalArgumentException e) {
                error = "图片数据错误";
            }
        }
        if (error != null) {
            return resStyle ? res(false, error) : fail(error);
        }
        boolean edit = x != null;
        if (!edit) {
            x = new Store.Post();
            x.id = store.nextPost++;
            x.type = type;
            x.userId = user;
            x.addTime = now();
            store.posts.put(x.id, x);
        }
        x.areaId = area;
        x.cat = cat;
        for (String k : TEXT_KEYS) {
            String src = fac && k.equals("link_phone") ? "telphone" : k;
            if (p.containsKey(src)) {
                x.f.put(k, param(p, src).trim());
            }
        }
        if (type == 2 || type == 5) {
            if (!pics.isEmpty()) {
                x.head = store.putImage(pics.get(0));
            }
        } else {
            List<String> paths = new ArrayList<String>();
            if (edit) {
                for (String h : param(p, "hold_images").split(",")) {
                    h = h.trim();
                    int k = h.indexOf("://");
                    if (k >= 0) {
                        int slash = h.indexOf('/', k + 3);
                        h = slash < 0 ? "" : h.substring(slash);
                    }
                    if (!h.isEmpty()) {
                        paths.add(h.startsWith("/") ? h : "/" + h);
                    }
                }
            }
            for (byte[] b : pics) {
                paths.add(store.putImage(b));
            }
            x.images = join(paths);
        }
        String msg = edit ? "修改成功" : "发布成功";
        return resStyle ? res(true, msg, "id", x.id) : ok(msg, "id", x.id);
    }

    private int catCount(int type) {
        if (type == 2 || type == 5) return 2;
        List<String> l = store.categories.get(type == 1 ? 1 : type == 6 ? 2 : 3);
        return l == null ? 0 : l.size();
    }

    private static String join(List<String> l) {
        StringBuilder b = new StringBuilder();
        for (String s : l) {
            if (b.length() > 0) b.append(',');
            b.append(s);
        }
        return b.toString();
    }

    // ---- collections, publishes, search

    private Map<String, Object> addCollection(Map<String, String> p) {
        int user = intParam(p, "user_id"), type = intParam(p, "action_type"), id = intParam(p, "info_id");
        if (!store.users.containsKey(user)) return fail("请先登录");
        Store.Post x = store.posts.get(id);
        if (x == null || x.type != type) return fail("信息不存在");
        List<String> c = store.collections.get(user);
        if (c == null) store.collections.put(user, c = new ArrayList<String>());
        String key = type + ":" + id;
        if (c.remove(key)) {
            return obj("ret_code", FAIL, "ret_msg", "已取消收藏", "is_collection", 0);
        }
        c.add(key);
        return ok("收藏成功", "is_collection", 1);
    }

    private int typeFilter(Map<String, String> p) {
        int t = intParam(p, "action_type");
        return t < 0 || t > 6 ? -1 : t;
    }

    private Map<String, Object> myCollection(Map<String, String> p) {
        int type = typeFilter(p);
        if (type < 0) return fail("类型错误");
        List<Store.Post> l = new ArrayList<Store.Post>();
        List<String> c = store.collections.get(intParam(p, "user_id"));
        if (c != null) {
            for (int k = c.size() - 1; k >= 0; k--) {
                Store.Post x = store.posts.get(Integer.parseInt(c.get(k).split(":")[1]));
                if (x != null && (type == 0 || x.type == type)) l.add(x);
            }
        }
        return ok("", "collection_list", rows(page(l, p, 10)));
    }

    private Map<String, Object> deleteCollection(Map<String, String> p) {
        List<String> c = store.collections.get(intParam(p, "user_id"));
        if (c == null || !c.remove(intParam(p, "action_type") + ":" + intParam(p, "info_id"))) return fail("收藏不存在");
        return ok("删除成功");
    }

    private Map<String, Object> myAdd(Map<String, String> p) {
        int type = typeFilter(p), user = intParam(p, "user_id");
        if (type < 0) return fail("类型错误");
        List<Store.Post> l = new ArrayList<Store.Post>();
        for (Store.Post x : select(type, 0, 0)) {
            if (x.userId == user) l.add(x);
        }
        return ok("", "publish_list", rows(page(l, p, 10)));
    }

    private Map<String, Object> deletePublish(Map<String, String> p) {
        Store.Post x = store.posts.get(intParam(p, "id"));
        if (x == null || x.type != intParam(p, "action_type")) return fail("信息不存在");
        if (x.userId != intParam(p, "user_id")) return fail("只能删除自己发布的信息");
        store.posts.remove(x.id);
        for (List<String> c : store.collections.values()) {
            c.remove(x.type + ":" + x.id);
        }
        return ok("删除成功");
    }

    private Map<String, Object> search(Map<String, String> p) {
        int type = typeFilter(p);
        if (type < 0) return fail("类型错误");
        String kw = param(p, "keyword").trim().toLowerCase(Locale.ROOT);
        List<Store.Post> l = new ArrayList<Store.Post>();
        for (Store.Post x : select(type, 0, 0)) {
            boolean hit = kw.isEmpty();
            for (String v : x.f.values()) {
                hit |= v.toLowerCase(Locale.ROOT).contains(kw);
            }
            if (hit) l.add(x);
        }
        return ok("", "search_list", rows(page(l, p, 10)));
    }

    // ---- lawyers

    private static Map<String, Object> lawyerRow(Store.Lawyer l) {
        return obj("id", l.id, "name", l.name, "image", l.image, "telephone", l.phone, "description", l.description);
    }

    private Map<String, Object> lawyerList(Map<String, String> p) {
        List<Object> l = new ArrayList<Object>();
        for (Store.Lawyer x : page(new ArrayList<Store.Lawyer>(store.lawyers.values()), p, 10)) {
            l.add(lawyerRow(x));
        }
        return ok("", "lawyer_list", l);
    }

    private Map<String, Object> lawyerDetail(Map<String, String> p) {
        Store.Lawyer l = store.lawyers.get(intParam(p, "id"));
        if (l == null) return fail("律师不存在");
        Map<String, Object> m = ok("");
        m.putAll(lawyerRow(l));
        return m;
    }

    private Map<String, Object> addReview(Map<String, String> p) {
        Store.Lawyer l = store.lawyers.get(intParam(p, "lawyerid"));
        String text = param(p, "forumcontent").trim();
        if (!store.users.containsKey(intParam(p, "userid"))) return res(false, "请先登录");
        if (l == null) return res(false, "律师不存在");
        if (text.isEmpty()) return res(false, "评价内容不能为空");
        l.reviews.add(new String[]{"" + intParam(p, "userid"), param(p, "starcount").trim(), text, now()});
        return res(true, "评价成功");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Lawyer page: only two links, tel:PHONE and review.aspx?id=ID. */
    private String lawyerPage(Map<String, String> p) {
        Store.Lawyer l = store.lawyers.get(intParam(p, "id"));
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>律师详情</title></head><body>");
        if (l == null) {
            return b.append("<p>律师不存在</p></body></html>").toString();
        }
        double sum = 0;
        for (String[] r : l.reviews) {
            try {
                sum += Double.parseDouble(r[1]);
            } catch (NumberFormatException ignored) {
                // not counted
            }
        }
        b.append("<img src=\"").append(esc(l.image)).append("\" width=\"120\" height=\"120\">")
                .append("<h2>").append(esc(l.name)).append("</h2><p>").append(esc(l.description)).append("</p>")
                .append("<p>电话：").append(esc(l.phone)).append("</p><p>评价：").append(l.reviews.size()).append(" 条");
        if (!l.reviews.isEmpty()) {
            b.append("，平均 ").append(String.format(Locale.ROOT, "%.1f", sum / l.reviews.size())).append(" 星");
        }
        return b.append("</p><p><a href=\"tel:").append(esc(l.phone)).append("\">拨打电话</a></p>")
                .append("<p><a href=\"review.aspx?id=").append(l.id).append("\">我要评价</a></p></body></html>")
                .toString();
    }

    private String reviewPage(Map<String, String> p) {
        Store.Lawyer l = store.lawyers.get(intParam(p, "id"));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>评价</title></head><body><p>"
                + (l == null ? "律师不存在" : "请在应用中评价 " + esc(l.name)) + "</p></body></html>";
    }

    // ---- recharge

    private Map<String, Object> chargeDiscount(Map<String, String> p) {
        int g = intParam(p, "groupid");
        List<Object> l = new ArrayList<Object>();
        for (Store.Discount d : store.discounts.values()) {
            if (d.group == g) l.add(obj("ID", d.id, "title", d.title, "price", d.price, "groupid", d.group));
        }
        if (l.isEmpty()) return res(false, "充值类型不存在", "data", l);
        return res(true, "", "data", l);
    }

    private Map<String, Object> applyCharge(Map<String, String> p) {
        Store.Discount d = store.discounts.get(intParam(p, "discountid"));
        String target = param(p, "chargeobj").trim();
        if (d == null) return res(false, "充值项目不存在");
        if (target.isEmpty()) return res(false, "请输入充值号码");
        String tn = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%06d", store.nextOrder++);
        store.orders.add(new String[]{tn, param(p, "userid"), target, "" + d.id, d.price, now()});
        return res(true, "下单成功", "tn", tn);
    }
}
