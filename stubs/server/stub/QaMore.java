/*
 * Stand-in server, Q&A app (not the real service): the "more" tab's routes — a user's profile
 * (userinfo.html) and the search for users by name (usersearch.html). State: QaState.
 */
package stub;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.QaState.User;

public class QaMore {

    static void register() {
        // token, user_id → {error_code, error_msg, user_info}
        StubServer.route("userinfo.html", req -> {
            User me = QaState.byToken(req.get("token"));
            if (me == null) return QaState.result(1, "请先登录");
            User u = QaState.byId(req.get("user_id", ""));
            if (u == null) return QaState.result(1, "用户不存在");
            Map<String, Object> out = QaState.result(0, "");
            Map<String, Object> info = QaState.userInfo(u);
            if (u != me) info.remove("login_name");
            out.put("user_info", info);
            return out;
        });

        // token, user_name → {error_code, error_msg, users: [user_info + relationship to the caller]}
        StubServer.route("usersearch.html", req -> {
            User me = QaState.byToken(req.get("token"));
            List<Map<String, Object>> users = new ArrayList<>();
            Map<String, Object> out = QaState.result(me == null ? 1 : 0, me == null ? "请先登录" : "");
            out.put("users", users);
            if (me == null) return out;
            // the app encodes the name itself before its client encodes the query again
            String name = req.get("user_name", "");
            try { name = URLDecoder.decode(name, "UTF-8"); } catch (IllegalArgumentException e) { /* sent plain */ }
            name = name.trim().toLowerCase();
            if (name.isEmpty()) return out;
            synchronized (QaState.class) {
                for (User u : QaState.users) {
                    if (u == me || !u.name.toLowerCase().contains(name)) continue;
                    Map<String, Object> m = QaState.userInfo(u);
                    m.remove("login_name");
                    m.put("relationship", QaState.relationship(me, u));
                    users.add(m);
                }
            }
            return out;
        });
    }
}
