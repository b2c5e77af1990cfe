/*
 * Stand-in server, Q&A app (not the real service): contacts — the users one follows and one's fans
 * (friends.html), following and unfollowing (follow.html), one's groups (groups.html), and the
 * users nearest to one's last position (api/location/update, api/location/nearest).
 * State: QaState.follows, groups, positions.
 */
package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.QaState.Group;
import stub.QaState.User;

public class QaContacts {

    /** How many users location/nearest answers at most. */
    static final int NEAREST_COUNT = 10;

    static void register() {
        // type 0: the users I follow, 1: my fans; newest relation first; start_at/count page them
        StubServer.route("friends.html", req -> {
            User me = QaState.byToken(req.get("token"));
            if (me == null) return QaState.result(1, "请先登录");
            int type = req.getInt("type", 0);
            List<Map<String, Object>> users = new ArrayList<>();
            synchronized (QaState.class) {
                for (int i = QaState.follows.size() - 1; i >= 0; i--) {
                    String[] f = QaState.follows.get(i);
                    String other = type == 1 ? (f[1].equals(me.id) ? f[0] : null) : (f[0].equals(me.id) ? f[1] : null);
                    User u = other == null ? null : QaState.byId(other);
                    if (u == null) continue;
                    Map<String, Object> m = QaState.userInfo(u);
                    m.put("relationship", QaState.relationship(me, u));
                    users.add(m);
                }
            }
            Map<String, Object> out = QaState.result(0, "");
            out.put("users", page(users, req));
            return out;
        });

        // type 0: follow, 1: unfollow; a new fan counts in the followed user's "follow" (getcount.html)
        StubServer.route("follow.html", req -> {
            User me = QaState.byToken(req.get("token"));
            if (me == null) return QaState.result(1, "请先登录");
            User u = QaState.byId(req.get("user_tobefollowed_id", ""));
            if (u == null) return QaState.result(1, "该用户不存在");
            if (u == me) return QaState.result(1, "不能关注自己");
            synchronized (QaState.class) {
                boolean following = QaState.follows(me.id, u.id);
                switch (req.getInt("type", -1)) {
                    case 0:
                        if (following) return QaState.result(1, "已经关注过" + u.name);
                        QaState.follows.add(new String[] {me.id, u.id});
                        u.follow++;
                        return QaState.result(0, "已关注" + u.name);
                    case 1:
                        if (!following) return QaState.result(1, "还没有关注" + u.name);
                        QaState.follows.removeIf(f -> f[0].equals(me.id) && f[1].equals(u.id));
                        return QaState.result(0, "已取消关注" + u.name);
                    default:
                        return QaState.result(1, "未知类型");
                }
            }
        });

        // the groups I belong to, with their size
        StubServer.route("groups.html", req -> {
            User me = QaState.byToken(req.get("token"));
            if (me == null) return QaState.result(1, "请先登录");
            List<Map<String, Object>> groups = new ArrayList<>();
            synchronized (QaState.class) {
                for (Group g : QaState.groups) {
                    if (!g.members.contains(me.id)) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("group_id", g.group_id);
                    m.put("group_name", g.group_name);
                    m.put("group_count", g.members.size());
                    groups.add(m);
                }
            }
            Map<String, Object> out = QaState.result(0, "");
            out.put("groups", page(groups, req));
            return out;
        });

        StubServer.route("/api/location/update", req -> {
            User me = QaState.byId(req.get("user_id", ""));
            double[] at = latLon(req);
            if (me == null || at == null) return QaState.result(1, "位置更新失败");
            QaState.positions.put(me.id, new double[] {at[0], at[1], System.currentTimeMillis() / 1000});
            return QaState.result(0, "");
        });

        // an array of the other users with a known position, nearest first, with their distance in metres
        StubServer.route("/api/location/nearest", req -> {
            User me = QaState.byToken(req.get("token"));
            double[] at = latLon(req);
            if (at == null && me != null) at = QaState.positions.get(me.id);
            List<Map<String, Object>> near = new ArrayList<>();
            if (me == null || at == null) return StubServer.json(near);
            for (Map.Entry<String, double[]> e : QaState.positions.entrySet()) {
                User u = QaState.byId(e.getKey());
                if (u == null || u == me) continue;
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("name", u.name);
                info.put("school", u.school);
                info.put("profile_img_small_url", u.profile_img_small_url);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("user_id", Long.parseLong(u.id));
                m.put("updated", (long) e.getValue()[2]);
                m.put("dist", String.valueOf(Math.round(metres(at[0], at[1], e.getValue()[0], e.getValue()[1]))));
                m.put("userinfo", info);
                near.add(m);
            }
            near.sort((a, b) -> Long.compare(Long.parseLong((String) a.get("dist")), Long.parseLong((String) b.get("dist"))));
            return StubServer.json(near.subList(0, Math.min(NEAREST_COUNT, near.size())));
        });
    }

    /** The rows from start_at, at most count (default 10). */
    private static <T> List<T> page(List<T> all, StubServer.Req req) {
        int start = Math.max(0, req.getInt("start_at", 0)), count = Math.max(0, req.getInt("count", 10));
        return start >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(start, Math.min(all.size(), start + count)));
    }

    /** lat and lon of the request, or null. */
    private static double[] latLon(StubServer.Req req) {
        try {
            return new double[] {Double.parseDouble(req.get("lat", "")), Double.parseDouble(req.get("lon", ""))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
