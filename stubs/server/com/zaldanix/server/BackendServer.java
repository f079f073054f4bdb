/*
 * Stand-in for the app's backend (the REST server behind com.zaldanix.common.Config: every endpoint is
 * POST BASE + <Config field name>) and for its SMS gateway (codes are printed to System.out).
 * JDK only (com.sun.net.httpserver). State lives in memory, seeded from stubs/server/seed.txt; images are
 * served at GET /img/<name> from stubs/server/img/ and from uploads. Paths are relative to the repo root.
 * Run from the repo root:  java stubs/server/com/zaldanix/server/BackendServer.java [port]   (default 8080)
 */
package com.zaldanix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Comparator.comparing;
import static java.util.Comparator.comparingDouble;
import static java.util.Comparator.comparingInt;
import static java.util.stream.Collectors.toList;

public class BackendServer implements HttpHandler {
    static final int PAGE_SIZE = 5;
    static final File DIR = new File("stubs/server");
    static final String DATE = "\\d{4}-\\d{2}-\\d{2}";
    static final String[] STAGE_NAMES = {"", "备孕中", "怀孕中", "宝宝已出生"};
    /** Per stage: the keys `stage` stores and the pattern each value must match. */
    static final String[][] STAGE_KEYS = {{}, {"last", DATE, "period", "\\d+", "period_av", "\\d+"},
            {"date_due", DATE}, {"baby_name", ".{1,20}", "baby_sex", "[12]", "baby_birthday", DATE}};

    private final HttpServer http;
    private final Random random = new Random();
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Set<String> listRoutes = new HashSet<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 1000;

    private String banner = "";
    private final Map<String, String> hobbies = new LinkedHashMap<>(), tags = new LinkedHashMap<>(),
            types = new LinkedHashMap<>(), ptags = new LinkedHashMap<>(), services = new LinkedHashMap<>();
    private final List<String[]> sorts = new ArrayList<>(), psorts = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Prof> profs = new LinkedHashMap<>();
    private final Map<String, Course> courses = new LinkedHashMap<>();
    private final Map<String, Circle> circles = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final Map<String, Act> acts = new LinkedHashMap<>();
    private final Map<String, Consult> consults = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Comparator<Course>> courseSorts = new HashMap<>();
    private final Map<String, Comparator<Prof>> profSorts = new HashMap<>();

    private BackendServer(int port) throws IOException {
        load(new File(DIR, "seed.txt"));
        courseSorts.put("view", comparingInt((Course c) -> c.views));
        courseSorts.put("score", comparingDouble((Course c) -> Double.parseDouble(score("cr", c.id, c.score))));
        courseSorts.put("time", comparing((Course c) -> c.time));
        courseSorts.put("cost", comparingDouble((Course c) -> Double.parseDouble(c.cost)));
        profSorts.put("fans", comparingInt((Prof f) -> f.fans.size()));
        profSorts.put("score", comparingDouble((Prof f) -> Double.parseDouble(score("pf", f.id, f.score))));
        profSorts.put("classrooms", comparingInt(this::classrooms));

        obj("sendunlimit", this::send);
        obj("send", this::send);
        obj("nopassword", this::nopassword);
        obj("signup", this::signup);
        obj("userinfo", this::userinfo);
        obj("change", this::change);
        obj("headup", this::headup);
        obj("stage", this::stage);
        obj("stageview", this::stageview);
        obj("hobby", this::hobby);
        obj("hobbysave", this::hobbysave);
        obj("tag", this::tag);
        list("classUrl", this::classUrl);
        list("classsearch", this::classsearch);
        list("hotall", this::hotall);
        list("liveall", this::liveall);
        list("recomall", this::recomall);
        obj("coursePic", this::coursePic);
        obj("classview", this::classview);
        obj("classfocus", this::classfocus);
        list("classfav", this::classfav);
        list("classpay", this::classpay);
        obj("protag", this::protag);
        list("prolist", this::prolist);
        obj("protop", this::protop);
        obj("profocus", this::profocus);
        list("mineprofocus", this::mineprofocus);
        obj("prodesc", this::prodesc);
        list("proclass", this::proclass);
        list("classeva", this::classeva);
        obj("classeva_add", this::classevaAdd);
        list("proeva", this::proeva);
        obj("proeva_add", this::proevaAdd);
        list("activityeva", this::activityeva);
        obj("eva_add", this::evaAdd);
        list("circlelist", this::circlelist);
        list("circlefocus", this::circlefocus);
        obj("circleview", this::circleview);
        obj("memberadd", this::memberadd);
        list("memberall", this::memberall);
        obj("topicadd", this::topicadd);
        obj("topicview", this::topicview);
        obj("topicreply", this::topicreply);
        obj("topiclike", this::topiclike);
        obj("topicfav", this::topicfav);
        list("topicmine", this::topicmine);
        list("topicfocus", this::topicfocus);
        list("activity", this::activity);
        obj("activityview", this::activityview);
        obj("activitydesc", this::activitydesc);
        list("activityapply", this::activityapply);
        obj("getdefault", this::getdefault);
        obj("applysave", this::applysave);
        list("mineactivity", this::mineactivity);
        obj("consult", this::consult);
        obj("consult_add", this::consultAdd);
        list("consult_list", this::consultList);
        obj("consult_view", this::consultView);
        obj("consulteva", this::consulteva);
        obj("findpic", this::findpic);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
    }

    // ---- public API (tests and command line)

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    public synchronized void markPaid(String uid, String crId) {
        if (!users.containsKey(uid) || !courses.containsKey(crId)) {
            throw new IllegalArgumentException("unknown user or course: " + uid + ", " + crId);
        }
        courses.get(crId).paid.add(uid);
    }

    /** A professor's answer, which comes from outside the app. */
    public synchronized void answer(String consultId, String text) {
        Consult c = consults.get(consultId);
        if (c == null) {
            throw new IllegalArgumentException("unknown consultation " + consultId);
        }
        c.recontent = text;
        c.retime = now();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("BackendServer listening on " + s.baseUrl());
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String method = ex.getRequestMethod();
            if (path.startsWith("img/") && method.equals("GET")) {
                image(ex, path.substring(4));
                return;
            }
            Endpoint e = routes.get(path);
            if (e == null) {
                reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                return;
            }
            if (!method.equals("POST")) {
                reply(ex, 405, "text/plain", "POST only".getBytes(UTF_8));
                return;
            }
            byte[] body = read(ex.getRequestBody());
            Object out;
            synchronized (this) {
                try {
                    out = e.call(parse(ex, body));
                } catch (Bad b) {
                    out = env(b.code, b.getMessage(), listRoutes.contains(path) ? new ArrayList<>() : m());
                }
            }
            StringBuilder sb = new StringBuilder();
            json(sb, out);
            reply(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(UTF_8));
        } catch (RuntimeException x) {
            x.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(x).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void image(HttpExchange ex, String name) throws IOException {
        byte[] img;
        synchronized (this) {
            img = uploads.get(name);
        }
        File f = new File(DIR, "img/" + name);
        if (img == null && name.matches("[\\w.-]+") && f.isFile()) {
            img = Files.readAllBytes(f.toPath());
        }
        if (img == null) {
            reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        } else {
            reply(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", img);
        }
    }

    // ---- 1. users: login, register, profile, stage, interests

    private Object send(P p) throws Bad {
        String mobile = mobile(p);
        StringBuilder code = new StringBuilder();
        for (int n = 4 + random.nextInt(3); n > 0; n--) {
            code.append(random.nextInt(10));
        }
        codes.put(mobile, code.toString());
        System.out.println("SMS code for " + mobile + ": " + code);
        return ok(m());
    }

    private Object nopassword(P p) throws Bad {
        String mobile = mobile(p);
        if (!p.s("code").equals(codes.get(mobile))) {
            throw new Bad(3, "invalid code");
        }
        User u = byMobile(mobile);
        if (u == null) {
            u = addUser(mobile, "");
        }
        return ok(m("uid", u.uid, "uname", u.nick));
    }

    private Object signup(P p) throws Bad {
        String mobile = mobile(p), password = p.s("password"), code = p.s("code");
        if (byMobile(mobile) != null) {
            throw new Bad(7, "mobile already registered");
        }
        if (!code.equals(codes.get(mobile))) {
            throw new Bad(3, "invalid code");
        }
        User u = addUser(mobile, password);
        return ok(m("uid", u.uid, "uname", u.nick));
    }

    private Object userinfo(P p) throws Bad {
        User u = user(p);
        String stage = u.stage.get("stage");
        return ok(m("head", url(u.head), "nick_name", u.nick, "gender", u.gender, "mobile", u.mobile,
                "ustage_name", stage == null ? "" : STAGE_NAMES[Integer.parseInt(stage)]));
    }

    private Object change(P p) throws Bad {
        User u = user(p);
        String nick = p.v.get("nick_name"), gender = p.v.get("gender");
        if (nick == null && gender == null || "".equals(nick) || gender != null && !gender.matches("[12]")) {
            throw new Bad(4, "bad nick_name or gender");
        }
        if (nick != null) {
            u.nick = nick;
        }
        if (gender != null) {
            u.gender = gender.equals("1") ? "男" : "女";
        }
        return ok(m());
    }

    private Object headup(P p) throws Bad {
        User u = user(p);
        if (p.file == null) {
            throw new Bad(4, "missing image");
        }
        int dot = p.fileName.lastIndexOf('.');
        String name = "up" + id() + (dot < 0 ? ".jpg" : p.fileName.substring(dot).replaceAll("[^\\w.]", ""));
        uploads.put(name, p.file);
        u.head = name;
        return ok(m("head_url", url(name)));
    }

    private Object stage(P p) throws Bad {
        User u = user(p);
        String stage = p.s("stage");
        if (!stage.matches("[123]")) {
            throw new Bad(4, "bad stage");
        }
        Map<String, String> s = new HashMap<>();
        s.put("stage", stage);
        String[] keys = STAGE_KEYS[Integer.parseInt(stage)];
        for (int i = 0; i < keys.length; i += 2) {
            if (!p.s(keys[i]).matches(keys[i + 1])) {
                throw new Bad(4, "bad " + keys[i]);
            }
            s.put(keys[i], p.s(keys[i]));
        }
        u.stage = s;
        return ok(m());
    }

    private Object stageview(P p) throws Bad {
        User u = user(p);
        Map<String, Object> data = m();
        for (String k : new String[]{"stage", "last", "period", "period_av", "date_due", "baby_name", "baby_sex",
                "baby_birthday"}) {
            data.put(k, u.stage.containsKey(k) ? u.stage.get(k) : "");
        }
        return ok(data);
    }

    private Object hobby(P p) {
        User u = users.get(p.opt("uid"));
        return ok(m("all", hobbies.entrySet().stream().map(e -> m("id", e.getKey(), "hobby", e.getValue())).collect(toList()),
                "user", u == null ? new ArrayList<>() : u.hobbies.stream().map(h -> m("hobby_id", h)).collect(toList())));
    }

    private Object hobbysave(P p) throws Bad {
        User u = user(p);
        String list = p.v.get("hobby");
        if (list == null) {
            throw new Bad(4, "missing hobby");
        }
        Set<String> chosen = new LinkedHashSet<>();
        for (String h : list.split("[^0-9]+")) {
            if (!h.isEmpty() && !hobbies.containsKey(h)) {
                throw new Bad(4, "unknown hobby " + h);
            }
            if (!h.isEmpty()) {
                chosen.add(h);
            }
        }
        u.hobbies = chosen;
        return ok(m());
    }

    // ---- 2. courses

    private Object tag(P p) {
        return ok(m("tag", pairs(tags, "tag_id", "tag_name", true), "type", pairs(types, "cr_type", "type_name", false),
                "sort", sorts(sorts)));
    }

    private Object classUrl(P p) throws Bad {
        String tag = p.opt("tag"), type = p.opt("type");
        return page(p, sort(p, courses.values().stream().filter(c -> (tag.isEmpty() || c.tag.equals(tag))
                && (type.isEmpty() || c.type.equals(type))), courseSorts), this::course);
    }

    private Object classsearch(P p) throws Bad {
        String q = p.s("q").trim().toLowerCase(Locale.ROOT);
        return page(p, courses.values().stream().filter(c -> (c.theme + " " + profs.get(c.pf).name)
                .toLowerCase(Locale.ROOT).contains(q)).collect(toList()), this::course);
    }

    private Object hotall(P p) throws Bad {
        return page(p, hot().collect(toList()), this::course);
    }

    private Object liveall(P p) throws Bad {
        return page(p, live().collect(toList()), this::course);
    }

    /** Recommended courses, those whose tag is one of the user's hobbies first (hobby ids 1-6 are tag ids). */
    private Object recomall(P p) throws Bad {
        User u = users.get(p.opt("uid"));
        Set<String> liked = u == null ? Collections.<String>emptySet() : u.hobbies;
        return page(p, recom().sorted(comparing((Course c) -> !liked.contains(c.tag))).collect(toList()), this::course);
    }

    private Object coursePic(P p) throws Bad {
        Course c = get(courses, p, "cr_id");
        return ok(m("pic", url(c.img), "is_focus", c.fans.contains(p.opt("uid"))));
    }

    private Object classview(P p) throws Bad {
        Course c = get(courses, p, "cr_id");
        Prof f = profs.get(c.pf);
        boolean video = c.type.equals("2");
        return ok(m("pf_head", url(f.head), "pf_name", f.name, "pf_classrooms", classrooms(f),
                "pf_score", score("pf", f.id, f.score), "pf_fans", f.fans.size(), "pf_desc", f.desc,
                "cr_theme", c.theme, "cr_score", score("cr", c.id, c.score), "cr_view_total", c.views,
                "cr_type_name", types.get(c.type), "cr_class_time", c.time, "cr_period_time", c.period,
                "ispay", c.paid.contains(p.opt("uid")), "cr_type", c.type, "cr_url", video ? c.media : "",
                "cr_vid", video ? "" : c.media, "cr_is_free", c.free, "cr_cost", c.cost, "cr_desc", c.desc));
    }

    private Object classfocus(P p) throws Bad {
        Course c = get(courses, p, "cr_id");
        return toggle(c.fans, user(p).uid);
    }

    private Object classfav(P p) throws Bad {
        String uid = user(p).uid;
        return page(p, courses.values().stream().filter(c -> c.fans.contains(uid)).collect(toList()), this::course);
    }

    private Object classpay(P p) throws Bad {
        String uid = user(p).uid;
        return page(p, courses.values().stream().filter(c -> c.paid.contains(uid)).collect(toList()), this::course);
    }

    // ---- 3. professors

    private Object protag(P p) {
        return ok(m("tag", pairs(ptags, "tag_id", "tag_name", true),
                "service", pairs(services, "service_id", "service_name", false), "sort", sorts(psorts)));
    }

    private Object prolist(P p) throws Bad {
        String tag = p.opt("tag"), service = p.opt("service");
        return page(p, sort(p, profs.values().stream().filter(f -> (tag.isEmpty() || f.tag.equals(tag))
                && (service.isEmpty() || f.services.stream().anyMatch(i -> String.valueOf(i).equals(service)))),
                profSorts), this::prof);
    }

    private Object protop(P p) throws Bad {
        Prof f = get(profs, p, "pf_id");
        return ok(m("is_focus", f.fans.contains(p.opt("uid")), "head_url", url(f.head), "service_arr", f.services,
                "pf_name", f.name, "area", f.area, "pf_fans", f.fans.size(), "pf_score", score("pf", f.id, f.score),
                "pf_classrooms", classrooms(f)));
    }

    private Object profocus(P p) throws Bad {
        Prof f = get(profs, p, "pf_id");
        return toggle(f.fans, user(p).uid);
    }

    private Object mineprofocus(P p) throws Bad {
        String uid = user(p).uid;
        return page(p, profs.values().stream().filter(f -> f.fans.contains(uid)).collect(toList()), this::prof);
    }

    private Object prodesc(P p) throws Bad {
        Prof f = get(profs, p, "pf_id");
        return ok(m("pf_desc", f.desc, "field_str", f.field, "edu_str", f.edu, "experience_str", f.exp));
    }

    private Object proclass(P p) throws Bad {
        Prof f = get(profs, p, "pf_id");
        return page(p, courses.values().stream().filter(c -> c.pf.equals(f.id)).collect(toList()), this::course);
    }

    // ---- 4. comments and evaluations

    private Object classeva(P p) throws Bad {
        return page(p, comments("cr", get(courses, p, "cr_id").id), c -> comment(c, "id"));
    }

    private Object classevaAdd(P p) throws Bad {
        return addComment(p, "cr", get(courses, p, "cr_id").id, true);
    }

    private Object proeva(P p) throws Bad {
        return page(p, comments("pf", get(profs, p, "pf_id").id), c -> comment(c, "id"));
    }

    private Object proevaAdd(P p) throws Bad {
        return addComment(p, "pf", get(profs, p, "pf_id").id, true);
    }

    private Object activityeva(P p) throws Bad {
        return page(p, comments("ac", get(acts, p, "acid").id), c -> comment(c, "aeid"));
    }

    private Object evaAdd(P p) throws Bad {
        return addComment(p, "ac", get(acts, p, "acid").id, false);
    }

    private Object addComment(P p, String kind, String target, boolean scored) throws Bad {
        User u = user(p);
        int score = scored ? p.i("score") : 0;
        if (scored && (score < 1 || score > 5)) {
            throw new Bad(4, "bad score");
        }
        comments.add(0, new Comment(id(), kind, target, u.uid, now(), score, p.s("content")));
        return ok(m());
    }

    // ---- 5. circles, topics, members

    private Object circlelist(P p) throws Bad {
        String q = p.opt("q").trim();
        Stream<Circle> s = circles.values().stream().filter(c -> c.name.contains(q));
        if (p.opt("key").equals("hot")) {
            s = s.sorted(comparingInt((Circle c) -> c.members.size()).reversed());
        }
        return page(p, s.collect(toList()), this::circle);
    }

    private Object circlefocus(P p) throws Bad {
        String uid = user(p).uid;
        return page(p, circles.values().stream().filter(c -> c.members.contains(uid)).collect(toList()), this::circle);
    }

    private Object circleview(P p) throws Bad {
        Circle c = get(circles, p, "ccid");
        List<Topic> list = topicsOf(c);
        return ok(m("pic_url", url(c.img), "cc_name", c.name, "cc_members", c.members.size(), "cc_topics", list.size(),
                "is_in", c.members.contains(p.opt("uid")),
                "member", c.members.stream().map(uid -> url(users.get(uid).head)).collect(toList()),
                "topic", list.stream().map(this::topic).collect(toList())));
    }

    private Object memberadd(P p) throws Bad {
        Circle c = get(circles, p, "ccid");
        return once(c.members, user(p).uid, 2);
    }

    private Object memberall(P p) throws Bad {
        return page(p, new ArrayList<>(get(circles, p, "ccid").members), this::member);
    }

    private Object topicadd(P p) throws Bad {
        Circle c = get(circles, p, "ccid");
        User u = user(p);
        if (!c.members.contains(u.uid)) {
            throw new Bad(3, "join the circle first");
        }
        Topic t = new Topic(id(), c.id, u.uid, now(), p.s("ct_title"), p.s("ct_content"));
        topics.put(t.id, t);
        return ok(m());
    }

    private Object topicview(P p) throws Bad {
        Topic t = get(topics, p, "ctid");
        User a = users.get(t.uid);
        return ok(m("nick_name", a.nick, "time", t.time, "ct_title", t.title, "ct_content", t.content,
                "ct_like", t.likes.size(), "ct_reply", t.replies.size(), "ct_favs", t.favs.size(), "user_head", url(a.head),
                "reply_list", t.replies.stream().map(r -> m("id", r[0], "user_head", url(users.get(r[1]).head),
                        "nick_name", users.get(r[1]).nick, "reply_content", r[3], "time", r[2])).collect(toList())));
    }

    private Object topicreply(P p) throws Bad {
        Topic t = get(topics, p, "ctid");
        String uid = user(p).uid, content = p.s("content");
        t.replies.add(new String[]{id(), uid, now(), content});
        return ok(m());
    }

    private Object topiclike(P p) throws Bad {
        Topic t = get(topics, p, "ctid");
        return once(t.likes, user(p).uid, 2);
    }

    private Object topicfav(P p) throws Bad {
        Topic t = get(topics, p, "ctid");
        return once(t.favs, user(p).uid, 2);
    }

    private Object topicmine(P p) throws Bad {
        String uid = user(p).uid;
        return page(p, newest(topics.values()).stream().filter(t -> t.uid.equals(uid)).collect(toList()), this::topic);
    }

    private Object topicfocus(P p) throws Bad {
        String uid = user(p).uid;
        return page(p, newest(topics.values()).stream().filter(t -> t.favs.contains(uid)).collect(toList()), this::topic);
    }

    // ---- 6. activities and applications

    /** key "hot": most applicants first; "area" (nearby): grouped by city and area; q: name or place. */
    private Object activity(P p) throws Bad {
        String q = p.opt("q").trim(), key = p.opt("key");
        Stream<Act> s = acts.values().stream().filter(a -> (a.name + a.city + a.area).contains(q));
        if (key.equals("hot")) {
            s = s.sorted(comparingInt((Act a) -> a.applies.size()).reversed());
        } else if (key.equals("area")) {
            s = s.sorted(comparing((Act a) -> a.city + a.area));
        }
        return page(p, s.collect(toList()), this::act);
    }

    private Object activityview(P p) throws Bad {
        Act a = get(acts, p, "acid");
        return ok(m("pic_url", url(a.img), "ac_name", a.name, "ac_time", a.time, "ac_cost", a.cost, "ac_manage", a.manage,
                "ac_address", a.address, "ac_contact", a.contact, "ac_suit", a.suit, "ac_status", a.status,
                "is_apply", a.applies.containsKey(p.opt("uid")),
                "apply", a.applies.keySet().stream().map(uid -> url(users.get(uid).head)).collect(toList())));
    }

    private Object activitydesc(P p) throws Bad {
        return ok(m("ac_desc", get(acts, p, "acid").desc));
    }

    private Object activityapply(P p) throws Bad {
        return page(p, new ArrayList<>(get(acts, p, "acid").applies.keySet()), this::member);
    }

    private Object getdefault(P p) throws Bad {
        User u = user(p);
        Act a = get(acts, p, "acid");
        return ok(m("ac_name", a.name, "ac_time", a.time, "mobile", u.mobile));
    }

    private Object applysave(P p) throws Bad {
        User u = user(p);
        Act a = get(acts, p, "acid");
        if (p.opt("contact").isEmpty() || p.opt("mobile").isEmpty()) {
            throw new Bad(2, "contact and mobile are needed");
        }
        if (a.applies.containsKey(u.uid)) {
            return env(99, "already applied", m());
        }
        a.applies.put(u.uid, new String[]{p.opt("contact"), p.opt("mobile"), p.opt("remark"), now()});
        return ok(m());
    }

    private Object mineactivity(P p) throws Bad {
        String uid = user(p).uid;
        return page(p, acts.values().stream().filter(a -> a.applies.containsKey(uid))
                .sorted(comparing((Act a) -> a.applies.get(uid)[3]).reversed()).collect(toList()),
                a -> m("acid", a.id, "ac_picurl", url(a.img), "ac_name", a.name, "add_time", a.applies.get(uid)[3]));
    }

    // ---- 7. consultations

    private Object consult(P p) throws Bad {
        if (!p.opt("pf_id").isEmpty()) {
            get(profs, p, "pf_id");
        }
        return ok(m());
    }

    private Object consultAdd(P p) throws Bad {
        User u = user(p);
        String pf = p.opt("pf_id").isEmpty() ? "" : get(profs, p, "pf_id").id;
        Consult c = new Consult(id(), u.uid, pf, p.s("title"), p.s("content"), now());
        consults.put(c.id, c);
        return ok(m());
    }

    private Object consultList(P p) throws Bad {
        String uid = user(p).uid;
        return page(p, newest(consults.values()).stream().filter(c -> c.uid.equals(uid)).collect(toList()),
                c -> m("id", c.id, "title", c.title, "time", c.time, "content", c.content, "pf_name", pfName(c),
                        "head_url", pfHead(c), "recontent", c.recontent, "retime", c.retime));
    }

    private Object consultView(P p) throws Bad {
        Consult c = get(consults, p, "id");
        return ok(m("head_url", pfHead(c), "title", c.title, "time", c.time, "content", c.content, "pf_name", pfName(c),
                "recontent", c.recontent, "retime", c.retime, "is_eva", c.eva > 0));
    }

    private Object consulteva(P p) throws Bad {
        Consult c = get(consults, p, "conid");
        int eva = p.i("eva");
        if (eva < 1 || eva > 3 || c.recontent.isEmpty()) {
            throw new Bad(4, "bad eva or not answered yet");
        }
        if (c.eva > 0) {
            return env(2, "already rated", m());
        }
        c.eva = eva;
        return ok(m());
    }

    // ---- 8. find page

    private Object findpic(P p) {
        return ok(m("pic_url", m("pic_url", url(banner)),
                "tags", tags.entrySet().stream().limit(6).map(e -> m("tag_id", e.getKey(), "tag_name", e.getValue())).collect(toList()),
                "classLive", live().limit(4).map(this::course).collect(toList()),
                "classHot", hot().limit(4).map(this::course).collect(toList()),
                "classRecom", recom().limit(4).map(c -> {
                    Map<String, Object> row = course(c);
                    row.put("cr_type", types.get(c.type));
                    return row;
                }).collect(toList()),
                "professor", profs.values().stream().sorted(comparingInt((Prof f) -> f.fans.size()).reversed())
                        .map(f -> m("pf_id", f.id, "pf_name", f.name, "head", url(f.head))).collect(toList())));
    }

    // ---- rows and queries

    private Map<String, Object> course(Course c) {
        return m("cr_id", c.id, "cr_theme", c.theme, "pf_name", profs.get(c.pf).name, "cr_view_total", c.views,
                "cr_score", score("cr", c.id, c.score), "img_url", url(c.img), "cr_class_time", c.time);
    }

    private Map<String, Object> prof(Prof f) {
        return m("pf_id", f.id, "pf_name", f.name, "field_str", f.field, "head_url", url(f.head), "area", f.area,
                "service_arr", f.services);
    }

    private Map<String, Object> member(String uid) {
        User u = users.get(uid);
        return m("uid", u.uid, "nick_name", u.nick, "user_head", url(u.head));
    }

    private Map<String, Object> comment(Comment c, String idKey) {
        User u = users.get(c.uid);
        return m(idKey, c.id, "head", url(u.head), "nick_name", u.nick, "content", c.content, "time", c.time);
    }

    private Map<String, Object> circle(Circle c) {
        return m("ccid", c.id, "cc_img", url(c.img), "cc_name", c.name, "cc_topics", topicsOf(c).size(),
                "cc_members", c.members.size());
    }

    private Map<String, Object> topic(Topic t) {
        User u = users.get(t.uid);
        return m("ctid", t.id, "ct_title", t.title, "nick_name", u.nick, "ct_time", t.time, "ct_like", t.likes.size(),
                "ct_reply", t.replies.size(), "ct_content", t.content, "user_head", url(u.head));
    }

    private Map<String, Object> act(Act a) {
        return m("acid", a.id, "ac_img", url(a.img), "ac_cost", a.cost, "ac_name", a.name, "city", a.city, "area", a.area,
                "ac_time", a.time);
    }

    private Stream<Course> hot() {
        return courses.values().stream().sorted(comparingInt((Course c) -> c.views).reversed());
    }

    private Stream<Course> live() {
        return courses.values().stream().filter(c -> !c.type.equals("2")).sorted(comparing((Course c) -> c.time));
    }

    private Stream<Course> recom() {
        return courses.values().stream().filter(c -> c.recom);
    }

    private List<Topic> topicsOf(Circle c) {
        return newest(topics.values()).stream().filter(t -> t.cc.equals(c.id)).collect(toList());
    }

    private List<Comment> comments(String kind, String target) {
        return comments.stream().filter(c -> c.kind.equals(kind) && c.target.equals(target)).collect(toList());
    }

    /** The mean of the target's rated comments, or the seeded score while there are none. */
    private String score(String kind, String target, String seeded) {
        double[] s = comments(kind, target).stream().filter(c -> c.score > 0).mapToDouble(c -> c.score).toArray();
        return s.length == 0 ? seeded : String.format(Locale.ROOT, "%.1f", Arrays.stream(s).average().getAsDouble());
    }

    private int classrooms(Prof f) {
        return (int) courses.values().stream().filter(c -> c.pf.equals(f.id)).count();
    }

    private String pfName(Consult c) {
        return c.pf.isEmpty() ? "" : profs.get(c.pf).name;
    }

    private String pfHead(Consult c) {
        return url(c.pf.isEmpty() ? "head.png" : profs.get(c.pf).head);
    }

    private User byMobile(String mobile) {
        return users.values().stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null);
    }

    private User addUser(String mobile, String password) {
        User u = new User(id(), mobile, "用户" + mobile.substring(7), "", "head.png");
        u.password = password;
        users.put(u.uid, u);
        return u;
    }

    // ---- shared helpers: params, lookup, paging, envelopes

    private User user(P p) throws Bad {
        User u = users.get(p.opt("uid"));
        if (u == null) {
            throw new Bad(4, "unknown uid");
        }
        return u;
    }

    private static <T> T get(Map<String, T> map, P p, String key) throws Bad {
        T t = map.get(p.s(key));
        if (t == null) {
            throw new Bad(4, "unknown " + key);
        }
        return t;
    }

    private static String mobile(P p) throws Bad {
        String mobile = p.opt("mobile");
        if (!mobile.matches("1\\d{10}")) {
            throw new Bad(4, "invalid mobile");
        }
        return mobile;
    }

    /** Orders by the `key` param with `sortType` 1 = highest first, 2 = lowest first; no key keeps the order. */
    private static <T> List<T> sort(P p, Stream<T> rows, Map<String, Comparator<T>> keys) throws Bad {
        List<T> list = rows.collect(toList());
        String key = p.opt("key");
        if (key.isEmpty()) {
            return list;
        }
        Comparator<T> c = keys.get(key);
        int type = p.i("sortType");
        if (c == null || type < 1 || type > 2) {
            throw new Bad(4, "bad key or sortType");
        }
        list.sort(type == 1 ? c.reversed() : c);
        return list;
    }

    private static <T> Map<String, Object> page(P p, List<T> rows, Function<T, Object> row) throws Bad {
        int page = p.i("page");
        if (page < 1) {
            throw new Bad(4, "bad page");
        }
        int from = (int) Math.min(rows.size(), (page - 1L) * PAGE_SIZE);
        Map<String, Object> r = ok(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)).stream().map(row).collect(toList()));
        r.put("totalPage", Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        return r;
    }

    private static Map<String, Object> toggle(Set<String> set, String uid) {
        if (set.remove(uid)) {
            return env(2, "off", m());
        }
        set.add(uid);
        return ok(m());
    }

    private static Map<String, Object> once(Set<String> set, String uid, int already) {
        return set.add(uid) ? ok(m()) : env(already, "already done", m());
    }

    private static List<Object> pairs(Map<String, String> map, String key, String value, boolean intKey) {
        return map.entrySet().stream().map(e -> m(key, intKey ? (Object) Integer.valueOf(e.getKey()) : e.getKey(),
                value, e.getValue())).collect(toList());
    }

    private static List<Object> sorts(List<String[]> list) {
        return list.stream().map(s -> m("key", s[0], "sortType", Integer.valueOf(s[1]), "name", s[2])).collect(toList());
    }

    private static <T> List<T> newest(Collection<T> c) {
        List<T> list = new ArrayList<>(c);
        Collections.reverse(list);
        return list;
    }

    private String url(String img) {
        return img.startsWith("http") ? img : baseUrl() + "img/" + img;
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static Map<String, Object> ok(Object data) {
        return env(1, "ok", data);
    }

    private static Map<String, Object> env(int code, String msg, Object data) {
        return m("code", code, "msg", msg, "data", data, "totalPage", 0);
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private void obj(String name, Endpoint e) {
        routes.put(name, e);
    }

    private void list(String name, Endpoint e) {
        routes.put(name, e);
        listRoutes.add(name);
    }

    // ---- seed file: one record a line, fields split by "|", lists inside a field by ","

    private void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] a = line.split("\\|", -1);
            switch (a[0]) {
                case "banner": banner = a[1]; break;
                case "hobby": hobbies.put(a[1], a[2]); break;
                case "tag": tags.put(a[1], a[2]); break;
                case "type": types.put(a[1], a[2]); break;
                case "sort": sorts.add(new String[]{a[1], a[2], a[3]}); break;
                case "ptag": ptags.put(a[1], a[2]); break;
                case "service": services.put(a[1], a[2]); break;
                case "psort": psorts.add(new String[]{a[1], a[2], a[3]}); break;
                case "user": users.put(a[1], new User(a[1], a[2], a[3], a[4], a[5])); break;
                case "prof": profs.put(a[1], new Prof(a)); break;
                case "course": courses.put(a[1], new Course(a)); break;
                case "circle": circles.put(a[1], new Circle(a)); break;
                case "topic": {
                    Topic t = new Topic(a[1], a[2], a[3], a[4], a[5], a[6]);
                    t.likes.addAll(split(a[7]));
                    t.favs.addAll(split(a[8]));
                    topics.put(t.id, t);
                    break;
                }
                case "reply": topics.get(a[1]).replies.add(new String[]{id(), a[2], a[3], a[4]}); break;
                case "act": {
                    Act act = new Act(a);
                    for (String uid : split(a[13])) {
                        act.applies.put(uid, new String[]{users.get(uid).nick, users.get(uid).mobile, "", a[7]});
                    }
                    acts.put(act.id, act);
                    break;
                }
                case "comment": comments.add(0, new Comment(id(), a[1], a[2], a[3], a[4], Integer.parseInt(a[5]), a[6])); break;
                default: throw new IOException("seed.txt: unknown record: " + line);
            }
        }
    }

    private static List<String> split(String list) {
        return list.isEmpty() ? new ArrayList<String>() : Arrays.asList(list.split(","));
    }

    // ---- request parsing, JSON, replies

    private static P parse(HttpExchange ex, byte[] body) throws Bad {
        P p = new P();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        try {
            if (type.startsWith("multipart/form-data")) {
                multipart(p, body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
            } else {
                for (String kv : new String(body, UTF_8).split("&")) {
                    int eq = kv.indexOf('=');
                    if (!kv.isEmpty()) {
                        p.v.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                                eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                    }
                }
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            throw new Bad(4, "malformed body");
        }
        return p;
    }

    private static void multipart(P p, byte[] body, String boundary) {
        byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1), crlf = {'\r', '\n'}, blank = {'\r', '\n', '\r', '\n'};
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        for (int at = indexOf(all, delim, 0); at >= 0; ) {
            int head = indexOf(all, crlf, at + delim.length), next = indexOf(all, delim, at + delim.length);
            int end = head < 0 ? -1 : indexOf(all, blank, head);
            if (next < 0 || end < 0 || end > next) {
                break;
            }
            String headers = new String(all, head + 2, end - head - 2, UTF_8);
            String name = attr(headers, "name"), fileName = attr(headers, "filename");
            byte[] content = Arrays.copyOfRange(all, end + 4, next);
            if ("image".equals(name) && fileName != null) {
                p.file = content;
                p.fileName = fileName;
            } else if (name != null) {
                p.v.put(name, new String(content, UTF_8));
            }
            at = next;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static void json(StringBuilder b, Object o) {
        if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                sep = ",";
                json(b, String.valueOf(e.getKey()));
                b.append(':');
                json(b, e.getValue());
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof Collection) {
            String sep = "[";
            for (Object x : (Collection<?>) o) {
                b.append(sep);
                sep = ",";
                json(b, x);
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            b.append('"');
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }

    // ---- types

    interface Endpoint {
        Object call(P p) throws Bad;
    }

    /** A request that cannot be served: its code goes out in the envelope with empty data. */
    static class Bad extends Exception {
        final int code;

        Bad(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** Request params; the uploaded `image` part of a multipart body, if any. */
    static class P {
        final Map<String, String> v = new HashMap<>();
        byte[] file;
        String fileName;

        String opt(String k) {
            String s = v.get(k);
            return s == null ? "" : s;
        }

        String s(String k) throws Bad {
            if (opt(k).isEmpty()) {
                throw new Bad(4, "missing " + k);
            }
            return opt(k);
        }

        int i(String k) throws Bad {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                throw new Bad(4, "bad " + k);
            }
        }
    }

    static class User {
        final String uid, mobile;
        String password = "", nick, gender, head;
        Map<String, String> stage = new HashMap<>();
        Set<String> hobbies = new LinkedHashSet<>();

        User(String uid, String mobile, String nick, String gender, String head) {
            this.uid = uid;
            this.mobile = mobile;
            this.nick = nick;
            this.gender = gender;
            this.head = head;
        }
    }

    /** prof|pf_id|name|tag|field_str|area|services|head|score|fans|desc|edu|experience */
    static class Prof {
        final String id, name, tag, field, area, head, score, desc;
        final List<Integer> services = new ArrayList<>();
        final Set<String> fans;
        final List<String> edu, exp;

        Prof(String[] a) {
            id = a[1]; name = a[2]; tag = a[3]; field = a[4]; area = a[5]; head = a[7]; score = a[8]; desc = a[10];
            split(a[6]).forEach(s -> services.add(Integer.valueOf(s)));
            fans = new LinkedHashSet<>(split(a[9]));
            edu = split(a[11]);
            exp = split(a[12]);
        }
    }

    /** course|cr_id|theme|pf_id|tag|cr_type|cr_is_free|cost|views|score|class_time|period|img|media|recom|fans|desc */
    static class Course {
        final String id, theme, pf, tag, type, free, cost, score, time, period, img, media, desc;
        final int views;
        final boolean recom;
        final Set<String> fans, paid = new HashSet<>();

        Course(String[] a) {
            id = a[1]; theme = a[2]; pf = a[3]; tag = a[4]; type = a[5]; free = a[6]; cost = a[7];
            views = Integer.parseInt(a[8]); score = a[9]; time = a[10]; period = a[11]; img = a[12]; media = a[13];
            recom = a[14].equals("1");
            fans = new LinkedHashSet<>(split(a[15]));
            desc = a[16];
        }
    }

    /** circle|ccid|name|img|members */
    static class Circle {
        final String id, name, img;
        final Set<String> members;

        Circle(String[] a) {
            id = a[1]; name = a[2]; img = a[3];
            members = new LinkedHashSet<>(split(a[4]));
        }
    }

    static class Topic {
        final String id, cc, uid, time, title, content;
        final Set<String> likes = new HashSet<>(), favs = new HashSet<>();
        final List<String[]> replies = new ArrayList<>();   // id, uid, time, content

        Topic(String id, String cc, String uid, String time, String title, String content) {
            this.id = id; this.cc = cc; this.uid = uid; this.time = time; this.title = title; this.content = content;
        }
    }

    /** act|acid|name|img|cost|city|area|time|manage|address|contact|suit|status|applicants|desc */
    static class Act {
        final String id, name, img, cost, city, area, time, manage, address, contact, suit, status, desc;
        final Map<String, String[]> applies = new LinkedHashMap<>();   // uid -> contact, mobile, remark, time

        Act(String[] a) {
            id = a[1]; name = a[2]; img = a[3]; cost = a[4]; city = a[5]; area = a[6]; time = a[7]; manage = a[8];
            address = a[9]; contact = a[10]; suit = a[11]; status = a[12]; desc = a[14];
        }
    }

    /** kind: cr (course), pf (professor), ac (activity); score 0 = unrated. */
    static class Comment {
        final String id, kind, target, uid, time, content;
        final int score;

        Comment(String id, String kind, String target, String uid, String time, int score, String content) {
            this.id = id; this.kind = kind; this.target = target; this.uid = uid; this.time = time;
            this.score = score; this.content = content;
        }
    }

    static class Consult {
        final String id, uid, pf, title, content, time;
        String recontent = "", retime = "";
        int eva;

        Consult(String id, String uid, String pf, String title, String content, String time) {
            this.id = id; this.uid = uid; this.pf = pf; this.title = title; this.content = content; this.time = time;
        }
    }
}
