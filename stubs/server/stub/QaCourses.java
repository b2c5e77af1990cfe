/*
 * Stand-in server, Q&A app (not the real service): the course albums and their videos.
 * videos.html lists albums (type all / recommend / bought, optional subject = subject_detail_id,
 * paging by start_at and albums_count); courses.html lists an album's videos, can_play 1 only for
 * users who bought the album. Seeded from the "courses" key of stubs/qa-data.json; the video files
 * are small generated placeholders served as media (with Range, so downloads resume).
 */
package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import stub.QaState.User;

public class QaCourses {

    public static class Album {
        public long id;
        public String name, author, price, description, album_url, subject;
        public int buyers_count;
        public float stars;
        /** video names, in order */
        public List<String> videos = new ArrayList<>();
    }

    public static final List<Album> albums = new ArrayList<>();
    /** user id → ids of the albums the user bought */
    public static final Map<String, Set<Long>> bought = new ConcurrentHashMap<>();

    static void register() throws Exception {
        JSONObject data = QaState.data.getJSONObject("courses");
        albums.clear();
        JSONArray as = data.getJSONArray("albums");
        for (int i = 0; i < as.size(); i++) {
            Album a = as.getObject(i, Album.class);
            albums.add(a);
            for (int n = 0; n < a.videos.size(); n++) StubServer.media.put(file(a, n), placeholder(a, n));
        }
        bought.clear();
        JSONObject b = data.getJSONObject("bought");
        for (String user : b.keySet()) bought.put(user, new TreeSet<>(b.getJSONArray(user).toJavaList(Long.class)));

        StubServer.route("videos.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            String type = req.get("type", "all"), subject = req.get("subject", "");
            List<Album> found = new ArrayList<>();
            synchronized (albums) {
                for (Album a : albums) {
                    if (type.equals("bought") && !boughtBy(u, a)) continue;
                    if (!subject.isEmpty() && !subject.equals(a.subject)) continue;
                    found.add(a);
                }
            }
            int start = Math.max(0, req.getInt("start_at", 0)), count = Math.max(0, req.getInt("albums_count", 10));
            List<Map<String, Object>> page = new ArrayList<>();
            for (int i = start; i < found.size() && i < start + count; i++) page.add(info(found.get(i)));
            Map<String, Object> out = QaState.result(0, "");
            out.put("albums", page);
            return out;
        });

        StubServer.route("courses.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            Album a = byId(req.get("id"));
            List<Map<String, Object>> page = new ArrayList<>();
            if (a != null) {
                int start = Math.max(0, req.getInt("start_at", 0)), count = Math.max(0, req.getInt("albums_count", 10));
                for (int n = start; n < a.videos.size() && n < start + count; n++) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("name", a.videos.get(n));
                    v.put("url", StubServer.MEDIA_HOST + file(a, n));
                    v.put("can_play", boughtBy(u, a) ? 1 : 0);
                    page.add(v);
                }
            }
            Map<String, Object> out = QaState.result(0, "");
            out.put("courses", page);
            return out;
        });
    }

    public static boolean boughtBy(User u, Album a) {
        Set<Long> ids = bought.get(u.id);
        return ids != null && ids.contains(a.id);
    }

    public static Album byId(String id) {
        synchronized (albums) {
            for (Album a : albums) if (String.valueOf(a.id).equals(id)) return a;
        }
        return null;
    }

    /** The media name of an album's n-th video. */
    public static String file(Album a, int n) {
        return "qa-album" + a.id + "-" + (n + 1) + ".mp4";
    }

    private static Map<String, Object> info(Album a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("name", a.name);
        m.put("author", a.author);
        m.put("price", a.price);
        m.put("buyers_count", a.buyers_count);
        m.put("stars", a.stars);
        m.put("description", a.description);
        m.put("album_url", a.album_url);
        return m;
    }

    /** 12 KiB standing in for a video: a line naming it, then a pattern that differs per video. */
    private static byte[] placeholder(Album a, int n) {
        byte[] b = new byte[12 * 1024];
        byte[] head = ("Stand-in video (not a real video): " + a.name + " / " + a.videos.get(n) + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 7 + a.id * 13 + n);
        System.arraycopy(head, 0, b, 0, Math.min(head.length, b.length));
        return b;
    }
}
