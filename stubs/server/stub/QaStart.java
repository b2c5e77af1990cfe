/*
 * Stand-in server, Q&A app (not the real service): the routes of the app's start — sign-in,
 * registration, profile completion, version check with its APK, unread counts. State: QaState.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.QaState.User;

public class QaStart {

    static void register() throws Exception {
        // the update the version check offers: a placeholder package, served as media
        String url = QaState.version.getString("url");
        // The version check's download is served from memory under the last path segment of the
        // version url, and its bytes are a placeholder zip built by apk: one text entry and 64 KiB
        // of filler from a Random seeded with 1, so the same bytes on every run. The real service
        // would serve the app's actual installable package.
        StubServer.media.put(url.substring(url.lastIndexOf('/') + 1), apk("the Q&A app"));

        StubServer.route("authorize.html", req -> {
            User u = QaState.byLogin(req.get("user_id"));
            if (u == null || !u.password.equals(req.get("user_pwd"))) return QaState.result(1, "用户名或密码错误");
            Map<String, Object> out = QaState.result(u.complete() ? 0 : 2, "登录成功");
            out.put("access_token", QaState.newToken(u));
            out.put("user_info", QaState.userInfo(u));
            return out;
        });

        StubServer.route("register.html", req -> {
            String login = req.get("user_id", "").trim(), pwd = req.get("user_pwd", "");
            if (login.isEmpty() || pwd.isEmpty()) return QaState.result(1, "用户名和密码不能为空");
            User u;
            synchronized (QaState.class) {
                if (QaState.byLogin(login) != null) return QaState.result(1, "该用户名已被注册");
                u = QaState.addUser(login, pwd);
            }
            Map<String, Object> out = QaState.result(0, "注册成功");
            out.put("access_token", QaState.newToken(u));
            out.put("user_id", u.id);
            return out;
        });

        StubServer.route("updateuserinfo.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            synchronized (QaState.class) {
                if (!req.get("name", "").isEmpty()) u.name = req.get("name");
                if (req.get("grade", "").matches("[0-5]")) u.grade = req.get("grade");
                if (req.get("gender", "").matches("[mfn]")) u.gender = req.get("gender");
                if (!req.get("school", "").isEmpty()) {
                    u.school_id = QaState.school(req.get("school").trim());
                    u.school = QaState.schools.get(u.school_id);
                }
                byte[] img = req.files.get("profile_img");
                if (img != null && img.length > 0) {
                    u.profile_img_small_url = u.profile_img_big_url = StubServer.store(req.fileNames.get("profile_img"), img);
                }
            }
            return QaState.result(0, "个人信息已保存");
        });

        StubServer.route("getversion.html", req -> QaState.version);

        StubServer.route("getcount.html", req -> {
            User u = QaState.byToken(req.get("token"));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("Errorcode", u == null ? "1" : "0");
            out.put("ErrorMsg", u == null ? "请先登录" : "");
            if (u != null) {
                Map<String, Integer> count = new LinkedHashMap<>();
                count.put("reply", u.reply);
                count.put("follow", u.follow);
                count.put("at", u.at);
                out.put("count", count);
            }
            return out;
        });

        // type: 0 mentions read, 2 new fans seen, 3 answers to my questions read
        StubServer.route("resetcount.html", req -> {
            User u = QaState.byToken(req.get("token"));
            if (u == null) return QaState.result(1, "请先登录");
            switch (req.getInt("type", -1)) {
                case 0: u.at = 0; break;
                case 2: u.follow = 0; break;
                case 3: u.reply = 0; break;
                default: return QaState.result(1, "未知类型");
            }
            return QaState.result(0, "");
        });
    }

    /** A small zip standing in for an app package; big enough for the download to report progress. */
    static byte[] apk(String app) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Stand-in update package of " + app + ", not a real APK.\n").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("filler.bin"));
            byte[] filler = new byte[64 * 1024];
            new Random(1).nextBytes(filler);
            zip.write(filler);
        }
        return bytes.toByteArray();
    }
}
