/* Stand-in server, course app (com.Jalvilio): its routes, XML answers, state seeded from stubs/course-data.json. */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stub.StubServer.Req;
import stub.StubServer.Resp;

public class CourseApi {

    /** The course side's state: sites, version, banner images, users, course tree, lessons, bulletins, chat replies. */
    public static JSONObject data;

    static void register() throws Exception {
        data = JSON.parseObject(StubServer.data("course-data.json"));

        // Site sign-in by serial: 1 + the site's base url, 2 + the new apk when the client is older than the site allows.
        StubServer.route("xmlaction!mainloginxml.do", req -> {
            JSONObject site = site(req);
            if (site == null) return fail("序列号无效");
            if (older(req.get("tqpadver", "0"), site.getString("minver")))
                return ok("<randserial value=\"" + esc(site.getString("apk")) + "\"/>", "2");
            return ok("<randserial value=\"" + esc(site.getString("url")) + "\"/>", "1");
        });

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

    static JSONObject site(Req req) {
        for (JSONObject s : list("sites"))
            if (s.getString("sn").equals(req.get("tqpadsn"))) return s;
        return null;
    }

    /** The objects of a list of the data file. */
    public static java.util.List<JSONObject> list(String name) {
        JSONArray a = data.getJSONArray(name);
        return a == null ? new java.util.ArrayList<>() : a.toJavaList(JSONObject.class);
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
