/*
 * Stand-in server, Q&A app (not the real service): questions and answers — the lists
 * (questions.html: latest, all, mine, answered by me), search.html, one question (question.html),
 * answering (publish_a.html), liking an answer (like.html) and coins/exp (updatecoin.html).
 * State: QaState (questions, answers, likes, users).
 */
package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stub.QaState.Answer;
import stub.QaState.Question;
import stub.QaState.User;

public class QaQuestions {

    static void register() {
        // type: new / all (every question), my_q (asked by me), my_a (answered by me); subject: an id
        StubServer.route("questions.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            String type = req.get("type", "new");
            Predicate<Question> match;
            switch (type) {
                case "new": case "all": match = q -> true; break;
                case "my_q": match = q -> u.id.equals(q.user_id); break;
                case "my_a": match = q -> q.answers.stream().anyMatch(a -> u.id.equals(a.user_id)); break;
                default: return QaState.result(1, "未知类型");
            }
            return page(req, match);
        });

        // keyword: in the question's text or subject (none: every question); subject: an id
        StubServer.route("search.html", req -> {
            if (QaState.byToken(req.get("token")) == null) return QaState.result(1, "请先登录");
            String keyword = req.get("keyword", "").trim().toLowerCase();
            return page(req, q -> (q.detail + " " + q.subject).toLowerCase().contains(keyword));
        });

        StubServer.route("question.html", req -> {
            if (QaState.byToken(req.get("token")) == null) return QaState.result(1, "请先登录");
            Question q = QaState.question(parseId(req.get("id")));
            if (q == null) return QaState.result(1, "问题不存在");
            return QaState.questionJson(q);
        });

        // multipart: detail, replyto_question; files img_data, audio_data
        StubServer.route("publish_a.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            Question q = QaState.question(parseId(req.get("replyto_question")));
            if (q == null) return QaState.result(1, "问题不存在");
            String img = upload(req, "img_data"), audio = upload(req, "audio_data");
            String detail = req.get("detail", "");
            if (detail.trim().isEmpty() && img == null && audio == null) return QaState.result(1, "回答不能为空");
            Answer a = QaState.addAnswer(u, q, detail, img, audio);
            Map<String, Object> out = QaState.result(0, "回答成功");
            out.put("id", a.id);
            return out;
        });

        StubServer.route("like.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            long id = parseId(req.get("answer_id"));
            synchronized (QaState.class) {
                Question q = QaState.questionOfAnswer(id);
                if (q == null) return QaState.result(1, "回答不存在");
                Answer a = q.answers.stream().filter(x -> x.id == id).findFirst().get();
                if (u.id.equals(a.user_id)) return QaState.result(1, "自己不能赞自己");
                if (!QaState.likes.add(u.id + ":" + id)) return QaState.result(1, "已赞过");
                a.liked_count++;
            }
            return QaState.result(0, "赞成功");
        });

        // coin, exp: changes (coins never below 0)
        StubServer.route("updatecoin.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            int coin, exp;
            try {
                coin = Integer.parseInt(req.get("coin", "0").trim());
                exp = Integer.parseInt(req.get("exp", "0").trim());
            } catch (NumberFormatException e) {
                return QaState.result(1, "参数错误");
            }
            synchronized (QaState.class) {
                u.coins = Math.max(0, u.coins + coin);
                u.exp += exp;
            }
            return QaState.result(0, "");
        });
    }

    /** {"questions": [...]}: the matching questions of the subject asked (if any), newest first, from start_at (or start) on, count of them (10). */
    private static Map<String, Object> page(StubServer.Req req, Predicate<Question> match) {
        String subject = req.get("subject", "").trim();
        int start = Math.max(0, req.getInt("start_at", req.getInt("start", 0)));
        int count = Math.max(0, req.getInt("count", 10));
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (QaState.class) {
            int skipped = 0;
            for (Question q : QaState.questions) {
                if (out.size() >= count) break;
                if (!match.test(q) || (!subject.isEmpty() && !QaState.hasSubject(q, subject))) continue;
                if (skipped++ < start) continue;
                out.add(QaState.questionJson(q));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("questions", out);
        return m;
    }

    private static long parseId(String s) {
        try { return Long.parseLong(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** An uploaded file kept as media: its url, or null when none came. */
    private static String upload(StubServer.Req req, String name) {
        byte[] b = req.files.get(name);
        return b == null || b.length == 0 ? null : StubServer.store(req.fileNames.get(name), b);
    }
}
