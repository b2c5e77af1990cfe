/* Stand-in server, course app (com.Jalvilio): its routes, XML answers, state seeded from stubs/course-data.json. */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stub.StubServer.Req;
import stub.StubServer.Resp;

public class CourseApi {

    /** The course side's state: sites, version, banner images, users, course tree, lessons, bulletins, chat replies. */
    public static JSONObject data;

    static void register() throws Exception {
        data = JSON.parseObject(StubServer.data("course-data.json"));
        chat();
        bulletins();
        registration();
        lessons();

        // Site sign-in by serial: 1 + the site's base url, 2 + the new apk when the client is older than the site allows.
        StubServer.route("xmlaction!mainloginxml.do", req -> {
            JSONObject site = site(req);
            if (site == null) return fail("序列号无效");
            if (older(req.get("tqpadver", "0"), site.getString("minver")))
                return ok("<randserial value=\"" + esc(site.getString("apk")) + "\"/>", "2");
            return ok("<randserial value=\"" + esc(site.getString("url")) + "\"/>", "1");
        });

        // The update package of each site's apk url (what the update prompt downloads): a placeholder, kept as media.
        for (JSONObject site : list("sites")) {
            String apk = site.getString("apk"), name = apk.substring(apk.lastIndexOf('/') + 1);
            StubServer.media.put(name, QaStart.apk("the course app"));
            StubServer.route(new URL(apk).getPath(), req -> new Resp("application/vnd.android.package-archive", StubServer.media.get(name)));
        }

        // The newest app version, a bare integer.
        StubServer.route("update.aspx", req -> StubServer.text(String.valueOf(data.getIntValue("version"))));

        // The banner images, served as media.
        StubServer.route("adv.aspx", req -> {
            StringBuilder sb = new StringBuilder();
            for (Object name : data.getJSONArray("advs"))
                if (StubServer.media.containsKey(name)) sb.append("<adv photo=\"").append(esc(StubServer.MEDIA_HOST + name)).append("\"/>");
            return xml("<advs>" + sb + "</advs>");
        });

        // The free (demo) lessons of the site.
        StubServer.route("xmlaction!demoxml.do", req -> {
            if (site(req) == null) return fail("序列号无效");
            StringBuilder sb = new StringBuilder();
            for (JSONObject l : list("demoLessons"))
                sb.append("<lesson _id=\"").append(l.getIntValue("_id")).append("\" url=\"").append(esc(l.getString("url")))
                        .append("\" name=\"").append(esc(l.getString("name"))).append("\" photo=\"").append(esc(media(l.getString("photo"))))
                        .append("\"/>");
            return xml("<lessons>" + sb + "</lessons>");
        });
    }

    /** The questions asked in the chat, each with its user, the client's id (mobile_qid), the teacher's reply and its date. */
    public static final List<JSONObject> questions = new ArrayList<>();
    static long lastDateline;

    static void chat() {
        // A question of a signed-in user: kept, and answered by the teacher's next reply of the data file (in turn per user).
        StubServer.route("question.aspx", req -> {
            JSONObject u = user(req.get("username"), req.get("password"));
            if (u == null) return fail("用户名或密码错误");
            String content = req.get("content", "").trim();
            JSONArray replies = data.getJSONArray("chatReplies");
            synchronized (questions) {
                int asked = 0;
                for (JSONObject q : questions) if (q.getString("username").equals(u.getString("username"))) asked++;
                JSONObject q = new JSONObject(true);
                q.put("username", u.getString("username"));
                q.put("qid", lnum(req.get("mobile_qid")));
                q.put("content", content);
                q.put("reply", replies.getJSONObject(asked % replies.size()));
                // the reply is dated after the question, one second apart at least (the client keeps one reply a date)
                lastDateline = Math.max(lastDateline + 1, System.currentTimeMillis() / 1000 + 1);
                q.put("dateline", lastDateline);
                questions.add(q);
            }
            return ok("", "1");
        });

        // The teacher's replies to the user's questions from mobile_qid (the client's last question) on, pictures as media.
        StubServer.route("answer.aspx", req -> {
            JSONObject u = user(req.get("username"), req.get("password"));
            if (u == null) return fail("用户名或密码错误");
            long from = lnum(req.get("mobile_qid"));
            StringBuilder sb = new StringBuilder();
            synchronized (questions) {
                for (JSONObject q : questions) {
                    if (!q.getString("username").equals(u.getString("username")) || q.getLongValue("qid") < from) continue;
                    JSONObject r = q.getJSONObject("reply");
                    sb.append("<chat content=\"").append(esc(r.getString("content"))).append("\" dateline=\"")
                            .append(q.getLongValue("dateline")).append("\" photo=\"").append(esc(media(r.getString("photo"))))
                            .append("\"/>");
                }
            }
            return ok(sb.toString(), "1");
        });
    }

    static void bulletins() {
        // The bulletins of the data file, newest first.
        StubServer.route("bulletin.aspx", req -> {
            List<JSONObject> list = list("bulletins");
            list.sort((a, b) -> b.getString("date").compareTo(a.getString("date")));
            StringBuilder sb = new StringBuilder();
            for (JSONObject b : list)
                sb.append("<bulletin title=\"").append(esc(b.getString("title"))).append("\" date=\"")
                        .append(esc(b.getString("date"))).append("\"/>");
            return ok(sb.toString(), "1");
        });
    }

    static void registration() {
        // Registration of the device (tqpadmac) by mobile number: a new user named by the number, with a new password.
        StubServer.route("xmlaction!registerxml.do", req -> {
            if (site(req) == null) return fail("序列号无效");
            String mobile = req.get("mobile", "").trim();
            if (!mobile.matches("1\\d{10}")) return fail("手机号码格式不正确");
            JSONArray users = data.getJSONArray("users");
            synchronized (users) {
                int last = 0;
                for (JSONObject u : list("users")) {
                    if (mobile.equals(u.getString("mobile"))) return fail("该手机号码已注册");
                    last = Math.max(last, u.getIntValue("userid"));
                }
                JSONObject u = new JSONObject(true);
                u.put("userid", last + 1);
                u.put("username", mobile);
                u.put("password", String.format("%06d", new Random().nextInt(1000000)));
                u.put("mobile", mobile);
                u.put("mac", req.get("tqpadmac", ""));
                u.put("loginid", "s" + (last + 1));
                users.add(u);
                return ok(userXml(u), "1");
            }
        });

        // Sign-in of the device: its user is the last one registered on it (tqpadmac).
        StubServer.route("xmlaction!loginxml.do", req -> {
            JSONObject site = site(req);
            if (site == null) return fail("序列号无效");
            JSONObject user = null;
            for (JSONObject u : list("users"))
                if (u.getString("mac").equals(req.get("tqpadmac"))) user = u;
            if (user == null) return fail("本机尚未注册，请先注册");
            String serial = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
            return ok("<randserial value=\"" + serial + "\" weibo=\"" + esc(site.getString("weibo")) + "\"/>" + userXml(user), "1");
        });
    }

    static JSONObject user(String username, String password) {
        for (JSONObject u : list("users"))
            if (u.getString("username").equals(username) && u.getString("password").equals(password)) return u;
        return null;
    }

    static String userXml(JSONObject u) {
        return "<user userid=\"" + u.getIntValue("userid") + "\" username=\"" + esc(u.getString("username")) + "\" password=\""
                + esc(u.getString("password")) + "\" loginid=\"" + esc(u.getString("loginid")) + "\"/>";
    }

    static long lnum(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    static final String[] LESSON_LISTS = {"lessons", "demoLessons"};

    static void lessons() {
        // The lesson files: a placeholder for each lesson's media, made at start (see lessonFile).
        for (String key : LESSON_LISTS)
            for (JSONObject l : list(key)) StubServer.media.computeIfAbsent(l.getString("media"), CourseApi::lessonFile);

        // The course tree and its lessons, the free ones alike: those the client lacks (see tree).
        StubServer.route("getbklesson.aspx", req -> tree(req, "courses", "lessons"));
        StubServer.route("getbkfreelesson.aspx", req -> tree(req, "demoCourses", "demoLessons"));

        // The file url of a lesson, named by the lesson's url attribute (lessonid).
        StubServer.route("xmlaction!lessoncheckxml.do", req -> {
            for (String key : LESSON_LISTS)
                for (JSONObject l : list(key))
                    if (l.getString("url").equals(req.get("lessonid")))
                        return ok("<downurl value=\"" + esc(StubServer.MEDIA_HOST + l.getString("media")) + "\"/>", "1");
            return fail("课件不存在");
        });
    }

    /**
     * Courses and lessons with ids above the largest the client holds (courseid, lessonid; a value that is no
     * number counts as 0, i.e. all), plus the fixed groups (negative ids). userid "null" is a guest; any other
     * must be a user.
     */
    static Resp tree(Req req, String courses, String lessons) {
        String userid = req.get("userid", "null");
        boolean known = "null".equals(userid);
        for (JSONObject u : list("users")) known |= userid.equals(u.getString("userid"));
        if (!known) return fail("用户不存在");
        int courseid = num(req.get("courseid", "0")), lessonid = num(req.get("lessonid", "0"));
        StringBuilder sb = new StringBuilder();
        for (JSONObject c : list(courses)) {
            int id = c.getIntValue("_id");
            if (id > courseid || id < 0)
                sb.append("<course _id=\"").append(id).append("\" info=\"").append(esc(c.getString("info")))
                        .append("\" leaf=\"").append(c.getIntValue("leaf")).append("\" name=\"").append(esc(c.getString("name")))
                        .append("\" parentid=\"").append(c.getIntValue("parentid")).append("\" path=\"").append(esc(c.getString("path")))
                        .append("\" sort_order=\"").append(c.getIntValue("sort_order")).append("\" teacherid=\"")
                        .append(esc(c.getString("teacherid"))).append("\"/>");
        }
        for (JSONObject l : list(lessons)) {
            int id = l.getIntValue("_id");
            if (id > lessonid)
                sb.append("<lesson _id=\"").append(id).append("\" url=\"").append(esc(l.getString("url")))
                        .append("\" name=\"").append(esc(l.getString("name"))).append("\" sort_order=\"")
                        .append(l.getIntValue("sort_order")).append("\" course_id=\"").append(l.getIntValue("course_id"))
                        .append("\" photo=\"").append(esc(media(l.getString("photo")))).append("\" lessonid=\"")
                        .append(l.getIntValue("lessonid")).append("\"/>");
        }
        return ok(sb.toString(), "1");
    }

    /** A stand-in lesson video (not a real one): 12 KiB of text, its first 8 KiB XORed with 0x05 as MyVideoDec restores them. */
    static byte[] lessonFile(String name) {
        byte[] line = ("stand-in lesson video " + name + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[12 * 1024];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (line[i % line.length] ^ (i < 8192 ? 0x05 : 0));
        return b;
    }

    static JSONObject site(Req req) {
        for (JSONObject s : list("sites"))
            if (s.getString("sn").equals(req.get("tqpadsn"))) return s;
        return null;
    }

    /** The objects of a list of the data file. */
    public static List<JSONObject> list(String name) {
        JSONArray a = data.getJSONArray(name);
        return a == null ? new ArrayList<>() : a.toJavaList(JSONObject.class);
    }

    /** "1.0.9" older than "1.1.0", by numeric parts. */
    static boolean older(String v, String min) {
        String[] a = v.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String media(String name) {
        return name == null || name.isEmpty() || name.startsWith("http") ? (name == null ? "" : name) : StubServer.MEDIA_HOST + name;
    }

    static Resp xml(String body) {
        return StubServer.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + body + "</root>");
    }

    /** The envelope: <SUCCESS value="v"/> then the body. */
    static Resp ok(String body, String value) {
        return xml("<SUCCESS value=\"" + value + "\"/>" + body);
    }

    static Resp fail(String msg) {
        return xml("<SUCCESS value=\"0\"/><errormsg emsg=\"" + esc(msg) + "\"/>");
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
