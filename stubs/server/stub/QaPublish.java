/*
 * Stand-in server, Q&A app (not the real service): asking a question (publish_q.html, multipart,
 * with its picture, voice and the friends and groups it is sent to) and the signed-in user's
 * mentions (messages.html: the questions sent to him). A mention adds one to his unread "at"
 * count that getcount.html reports. State: QaState (questions, mentions, users, groups); seed
 * mentions: "mentions" of stubs/qa-data.json.
 */
package stub;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.QaState.Mention;
import stub.QaState.Question;
import stub.QaState.User;

public class QaPublish {

    static void register() {
        JSONArray seed = QaState.data.getJSONArray("mentions");
        synchronized (QaState.class) {
            QaState.mentions.clear();
            for (int i = 0; seed != null && i < seed.size(); i++) QaState.mentions.add(seed.getObject(i, Mention.class));
        }

        // token in the query; multipart detail, subject ("201,202,"), value, sendto_user ("@2@5"),
        // sendto_group ("@1"); files img_data, audio_data
        StubServer.route("publish_q.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            String detail = req.get("detail", "");
            if (detail.trim().isEmpty()) return QaState.result(1, "问题不能为空");
            int value;
            try {
                value = Integer.parseInt(req.get("value", "0").trim());
            } catch (NumberFormatException e) {
                return QaState.result(1, "参数错误");
            }
            String img = upload(req, "img_data"), audio = upload(req, "audio_data");
            Question q;
            synchronized (QaState.class) {
                q = QaState.addQuestion(u, detail, req.get("subject", ""), value, img, audio);
                for (User to : recipients(u, req.get("sendto_user", ""), req.get("sendto_group", ""))) QaState.mention(to, q);
            }
            Map<String, Object> out = QaState.result(0, "发布成功");
            out.put("id", q.id);
            return out;
        });

        // the questions sent to me, newest first, from start_at on, count of them (10)
        StubServer.route("messages.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            int start = Math.max(0, req.getInt("start_at", 0)), count = Math.max(0, req.getInt("count", 10));
            List<Map<String, Object>> msgs = new ArrayList<>();
            synchronized (QaState.class) {
                int skipped = 0;
                for (Mention m : QaState.mentions) {
                    if (msgs.size() >= count) break;
                    Question q = QaState.question(m.question_id);
                    if (!u.id.equals(m.user_id) || q == null || skipped++ < start) continue;
                    Map<String, Object> one = new LinkedHashMap<>();
                    one.put("objId", q.id);
                    one.put("create_at", m.create_at);
                    one.put("question", QaState.questionJson(q));
                    msgs.add(one);
                }
            }
            Map<String, Object> out = QaState.result(0, "");
            out.put("msgs", msgs);
            return out;
        });
    }

    /** The users named by "@id@id" and the members of the groups named by "@id", without the sender. */
    private static Set<User> recipients(User sender, String users, String groups) {
        Set<User> out = new LinkedHashSet<>();
        for (String id : users.split("[@,;\\s]+")) {
            User to = id.isEmpty() ? null : QaState.byId(id);
            if (to != null && to != sender) out.add(to);
        }
        for (String id : groups.split("[@,;\\s]+")) {
            for (QaState.Group g : QaState.groups) {
                if (id.isEmpty() || !id.equals(g.group_id)) continue;
                for (String member : g.members) {
                    User to = QaState.byId(member);
                    if (to != null && to != sender) out.add(to);
                }
            }
        }
        return out;
    }

    /** An uploaded file kept as media: its url, or null when none came. */
    private static String upload(StubServer.Req req, String name) {
        byte[] b = req.files.get(name);
        return b == null || b.length == 0 ? null : StubServer.store(req.fileNames.get(name), b);
    }
}
