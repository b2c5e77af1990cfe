/*
 * Stand-in server, Q&A app (not the real service): the state its routes share, in memory, seeded
 * from stubs/qa-data.json ("users", "version", "schools", "questions",
 * "follows", "groups", "positions"; other parts read their own
 * keys from `data`). Sign-in tokens map to users; each user keeps the unread counts getcount.html
 * reports. Questions with their answers and the likes given (routes: QaQuestions); the questions
 * sent to users ("mentions"; routes: QaPublish).
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    /** Follow relations {follower id, followed id}, oldest first ("follows"). */
    public static final List<String[]> follows = new ArrayList<>();
    /** Groups of students ("groups"): id, name, member ids. */
    public static class Group {
        public String group_id, group_name;
        public List<String> members = new ArrayList<>();
    }
    public static final List<Group> groups = new ArrayList<>();
    /** user id → last position {lat, lon, updated (epoch seconds)} ("positions": id → [lat, lon]) */
    public static final Map<String, double[]> positions = new ConcurrentHashMap<>();

    static synchronized void load() throws Exception {
        data = JSON.parseObject(StubServer.data("qa-data.json"));
        users.clear();
        JSONArray us = data.getJSONArray("users");
        for (int i = 0; i < us.size(); i++) users.add(us.getObject(i, User.class));
        schools.clear();
        JSONArray ss = data.getJSONArray("schools");
        for (int i = 0; i < ss.size(); i++) schools.put(ss.getJSONObject(i).getString("id"), ss.getJSONObject(i).getString("name"));
        version = data.getJSONObject("version");
        follows.clear();
        JSONArray fs = data.getJSONArray("follows");
        for (int i = 0; i < fs.size(); i++) follows.add(fs.getJSONArray(i).toArray(new String[0]));
        groups.clear();
        JSONArray gs = data.getJSONArray("groups");
        for (int i = 0; i < gs.size(); i++) groups.add(gs.getObject(i, Group.class));
        positions.clear();
        JSONObject ps = data.getJSONObject("positions");
        for (String id : ps.keySet()) positions.put(id, new double[] {ps.getJSONArray(id).getDoubleValue(0),
                ps.getJSONArray(id).getDoubleValue(1), System.currentTimeMillis() / 1000});
        tokens.clear();
        questions.clear();
        likes.clear();
        JSONArray qs = data.getJSONArray("questions");
        for (int i = 0; qs != null && i < qs.size(); i++) {
            Question q = qs.getObject(i, Question.class);
            q.subject = subjectNames(q.subject_ids);
            questions.add(q);
            nextId = Math.max(nextId, q.id + 1);
            for (Answer a : q.answers) nextId = Math.max(nextId, a.id + 1);
        }
        questions.sort((a, b) -> Long.compare(b.id, a.id));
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
        // one token a user, as the app keys its once-a-day points by token
        for (Map.Entry<String, User> e : tokens.entrySet()) if (e.getValue() == u) return e.getKey();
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

    public static synchronized boolean follows(String follower, String followed) {
        for (String[] f : follows) if (f[0].equals(follower) && f[1].equals(followed)) return true;
        return false;
    }

    /** The viewer's relation to u: 0 none, 1 the viewer follows u, 2 u follows the viewer, 3 both. */
    public static synchronized int relationship(User viewer, User u) {
        return (follows(viewer.id, u.id) ? 1 : 0) + (follows(u.id, viewer.id) ? 2 : 0);
    }

    /** {error_code, error_msg} */
    public static Map<String, Object> result(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", code);
        m.put("error_msg", msg);
        return m;
    }

    /** A question and its answers. subject_ids as publishing sends them ("201,202,"); subject: their names. */
    public static class Question {
        public long id;
        public String user_id, detail = "", subject = "", subject_ids = "", created_at = "", audio_url = "";
        /** the points offered */
        public int value;
        public List<String> img_small_url = new ArrayList<>(), img_url = new ArrayList<>();
        public List<Answer> answers = new ArrayList<>();
    }

    public static class Answer {
        public long id;
        public String user_id, detail = "", created_at = "", audio_url = "", status = "";
        public int liked_count;
        public List<String> img_small_url = new ArrayList<>(), img_url = new ArrayList<>();
    }

    /** All questions, newest first. Lock: QaState.class. */
    public static final List<Question> questions = new ArrayList<>();
    /** Likes given: "userId:answerId". */
    public static final Set<String> likes = new HashSet<>();
    /** The next question or answer id (one sequence for both). */
    private static long nextId = 1;

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** Adds a question of the asker on top of the lists. imgUrl, audioUrl: media urls or null. */
    public static synchronized Question addQuestion(User asker, String detail, String subjectIds, int value,
            String imgUrl, String audioUrl) {
        Question q = new Question();
        q.id = nextId++;
        q.user_id = asker.id;
        q.detail = detail == null ? "" : detail;
        q.subject_ids = subjectIds == null ? "" : subjectIds;
        q.subject = subjectNames(q.subject_ids);
        q.value = value;
        q.created_at = now();
        q.audio_url = audioUrl == null ? "" : audioUrl;
        if (imgUrl != null) { q.img_url.add(imgUrl); q.img_small_url.add(imgUrl); }
        questions.add(0, q);
        return q;
    }

    /** Adds an answer; the asker gets one more unread reply (getcount's "reply") unless he answered himself. */
    public static synchronized Answer addAnswer(User who, Question q, String detail, String imgUrl, String audioUrl) {
        Answer a = new Answer();
        a.id = nextId++;
        a.user_id = who.id;
        a.detail = detail == null ? "" : detail;
        a.created_at = now();
        a.audio_url = audioUrl == null ? "" : audioUrl;
        if (imgUrl != null) { a.img_url.add(imgUrl); a.img_small_url.add(imgUrl); }
        q.answers.add(a);
        User asker = byId(q.user_id);
        if (asker != null && asker != who) asker.reply++;
        return a;
    }

    public static synchronized Question question(long id) {
        for (Question q : questions) if (q.id == id) return q;
        return null;
    }

    /** The question holding the answer, or null. */
    public static synchronized Question questionOfAnswer(long answerId) {
        for (Question q : questions) for (Answer a : q.answers) if (a.id == answerId) return q;
        return null;
    }

    /** Whether the question is about the subject or subject item id (an item belongs to its subject). */
    public static boolean hasSubject(Question q, String subjectId) {
        for (String id : q.subject_ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            if (id.trim().equals(subjectId)) return true;
            JSONObject s = subjectOf(id.trim());
            if (s != null && subjectId.equals(s.getString("subject_id"))) return true;
        }
        return false;
    }

    /** The subject a subject or item id belongs to, from the "subjects" tree. */
    private static JSONObject subjectOf(String id) {
        JSONArray subjects = data.getJSONArray("subjects");
        for (int i = 0; i < subjects.size(); i++) {
            JSONObject s = subjects.getJSONObject(i);
            if (id.equals(s.getString("subject_id"))) return s;
            JSONArray items = s.getJSONArray("subject_detail");
            for (int j = 0; j < items.size(); j++) if (id.equals(items.getJSONObject(j).getString("subject_detail_id"))) return s;
        }
        return null;
    }

    /** "201,202," → "数学·函数 数学·几何" */
    public static String subjectNames(String ids) {
        StringBuilder out = new StringBuilder();
        for (String id : (ids == null ? "" : ids).split(",")) {
            JSONObject s = id.trim().isEmpty() ? null : subjectOf(id.trim());
            if (s == null) continue;
            String name = s.getString("subject_name");
            JSONArray items = s.getJSONArray("subject_detail");
            for (int j = 0; j < items.size(); j++)
                if (id.trim().equals(items.getJSONObject(j).getString("subject_detail_id"))) name += "·" + items.getJSONObject(j).getString("subject_detail_name");
            out.append(out.length() == 0 ? "" : " ").append(name);
        }
        return out.toString();
    }

    /** A question as the app reads it (questions.html items, question.html, messages' "question"): every key, arrays never null. */
    public static synchronized Map<String, Object> questionJson(Question q) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", q.id);
        m.put("detail", q.detail);
        m.put("subject", q.subject);
        m.put("value", q.value);
        m.put("answers_count", q.answers.size());
        m.put("created_at", q.created_at);
        m.put("audio_url", q.audio_url);
        m.put("img_small_url", q.img_small_url);
        m.put("img_url", q.img_url);
        m.put("user_info", userInfoOf(q.user_id));
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Answer a : q.answers) {
            Map<String, Object> am = new LinkedHashMap<>();
            am.put("id", a.id);
            am.put("detail", a.detail);
            am.put("liked_count", a.liked_count);
            am.put("created_at", a.created_at);
            am.put("audio_url", a.audio_url);
            am.put("status", a.status);
            am.put("img_small_url", a.img_small_url);
            am.put("img_url", a.img_url);
            am.put("user_info", userInfoOf(a.user_id));
            answers.add(am);
        }
        m.put("answers_list", answers);
        return m;
    }

    /** A question sent to a user (publish_q.html's sendto_user/sendto_group); messages.html lists them (routes: QaPublish). */
    public static class Mention {
        public String user_id, create_at;
        public long question_id;
    }

    /** Mentions, newest first ("mentions"). Lock: QaState.class. */
    public static final List<Mention> mentions = new ArrayList<>();

    /** Sends the question to the user: a mention on top of his list, one more unread "at" (getcount). */
    public static synchronized void mention(User to, Question q) {
        Mention m = new Mention();
        m.user_id = to.id;
        m.question_id = q.id;
        m.create_at = now();
        mentions.add(0, m);
        to.at++;
    }

    private static Map<String, Object> userInfoOf(String id) {
        User u = byId(id);
        return u == null ? new LinkedHashMap<>() : userInfo(u);
    }
}
