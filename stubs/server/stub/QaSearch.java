/* Stand-in server, Q&A app: the subject tree (subjects.html) and feedback (feedback.html). */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QaSearch {

    /** The subject tree, from the "subjects" of stubs/qa-data.json. */
    public static JSONArray subjects;
    /** Feedback received: token, content, contact. */
    public static final List<Map<String, String>> feedback = new ArrayList<>();

    static void register() throws Exception {
        subjects = JSON.parseObject(StubServer.data("qa-data.json")).getJSONArray("subjects");
        StubServer.route("subjects.html", req -> StubServer.json(subjects.toJSONString()));
        StubServer.route("feedback.html", req -> {
            Map<String, Object> out = new LinkedHashMap<>();
            String content = req.get("content", ""), contact = req.get("contact", "");
            if (content.trim().isEmpty() || contact.trim().isEmpty()) {
                out.put("error_code", "1");
                out.put("error_msg", "意见和联系方式不能为空");
                return out;
            }
            Map<String, String> f = new LinkedHashMap<>();
            f.put("token", req.get("token"));
            f.put("content", content);
            f.put("contact", contact);
            synchronized (feedback) { feedback.add(f); }
            out.put("error_code", "0");
            out.put("error_msg", "");
            return out;
        });
    }
}
