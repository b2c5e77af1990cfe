/*
 * Stand-in server, Q&A app (not the real service): the state its routes share, in memory, seeded
 * from stubs/qa-data.json ("users", "version", "schools"; other parts read their own keys from
 * `data`). Sign-in tokens map to users; each user keeps the unread counts getcount.html reports.
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class QaState {

    /** The subjects of study_ability, in the order the app reads them. */
    public static final String[] ABILITY_SUBJECTS = {"语文", "数学", "英语", "物理", "化学", "生物", "历史", "地理", "政治"};

    public static class User {
        public String id, login_name, password;
        public String name = "", school = "", school_id = "", grade = "", gender = "";
        public String profile_img_small_url = "", profile_img_big_url = "";
        public int coins, exp;
        /** subject name → score */
        public Map<String, Integer> study_ability = new LinkedHashMap<>();
        /** unread counts: reply (new answers to my questions), follow (new fans), at (new mentions) */
        public int reply, follow, at;

        /** The sign-in answers error_code 2 until name, grade, gender and school are set. */
        public boolean complete() {
            return !name.isEmpty() && !grade.isEmpty() && !gender.isEmpty() && !school.isEmpty();
        }
    }

    /** The whole data file, for the keys other parts seed from. */
    public static JSONObject data;
    public static final List<User> users = new ArrayList<>();
    /** school id → name */
    public static final Map<String, String> schools = new LinkedHashMap<>();
    public static final Map<String, User> tokens = new ConcurrentHashMap<>();
    /** what getversion.html answers: url, appVersion, appCode */
    public static JSONObject version;

    static synchronized void load() throws Exception {
        data = JSON.parseObject(StubServer.data("qa-data.json"));
        users.clear();
        JSONArray us = data.getJSONArray("users");
        for (int i = 0; i < us.size(); i++) users.add(us.getObject(i, User.class));
        schools.clear();
        JSONArray ss = data.getJSONArray("schools");
        for (int i = 0; i < ss.size(); i++) schools.put(ss.getJSONObject(i).getString("id"), ss.getJSONObject(i).getString("name"));
        version = data.getJSONObject("version");
        tokens.clear();
    }

    public static synchronized User byLogin(String login) {
        for (User u : users) if (u.login_name != null && u.login_name.equalsIgnoreCase(login == null ? "" : login.trim())) return u;
        return null;
    }

    public static synchronized User byId(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    /** The user a token was handed to, or null. */
    public static User byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public static String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u);
        return t;
    }

    public static synchronized User addUser(String login, String password) {
        int max = 0;
        for (User u : users) max = Math.max(max, Integer.parseInt(u.id));
        User u = new User();
        u.id = String.valueOf(max + 1);
        u.login_name = login;
        u.password = password;
        users.add(u);
        return u;
    }

    /** The school named by id, or by name (a new name adds a school); answers its id. */
    public static synchronized String school(String idOrName) {
        if (schools.containsKey(idOrName)) return idOrName;
        for (Map.Entry<String, String> e : schools.entrySet()) if (e.getValue().equals(idOrName)) return e.getKey();
        String id = String.valueOf(schools.size() + 1);
        while (schools.containsKey(id)) id = id + "0";
        schools.put(id, idOrName);
        return id;
    }

    /** 1 + the number of users with more exp. */
    public static synchronized int rank(User u) {
        int r = 1;
        for (User o : users) if (o.exp > u.exp) r++;
        return r;
    }

    /** A user as the app's user_info object. */
    public static Map<String, Object> userInfo(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("login_name", u.login_name);
        m.put("name", u.name);
        m.put("school", u.school);
        m.put("school_id", u.school_id);
        m.put("grade", u.grade);
        m.put("gender", u.gender);
        m.put("coins", u.coins);
        m.put("exp", u.exp);
        m.put("rank", rank(u));
        m.put("profile_img_small_url", u.profile_img_small_url);
        m.put("profile_img_big_url", u.profile_img_big_url);
        List<Map<String, Integer>> ability = new ArrayList<>();
        for (String s : ABILITY_SUBJECTS) {
            Map<String, Integer> one = new LinkedHashMap<>();
            one.put(s, u.study_ability.getOrDefault(s, 0));
            ability.add(one);
        }
        m.put("study_ability", ability);
        return m;
    }

    /** {error_code, error_msg} */
    public static Map<String, Object> result(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", code);
        m.put("error_msg", msg);
        return m;
    }
}
