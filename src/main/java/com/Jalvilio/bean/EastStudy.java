/*
 * Holds the app-wide constants: server paths and URL format strings, preference keys, table and
 * column names, and download status codes. When the class loads, the static initializer chooses a
 * storage root and derives DOWNLOAD_PATH from it. It also creates that directory if it does not
 * exist yet. The build*Where methods share one static StringBuilder, clearing it on entry and
 * returning a new String each time.
 */
package com.Jalvilio.bean;

import android.os.Environment;
import android.os.StatFs;

import com.Jalvilio.util.SdCardUtils;

import java.io.File;

public final class EastStudy {

    /**
     * 存储路径
     */
    public static String STORAGE_PATH;


    /**
     * REG_URL, MAIN_LOGIN_URL and REDUCECNT_URL start with HOST; the other paths here are relative
     * and must be joined to a host by the caller.
     */
    public static final String HOST = "http://mobile.studyhub.example";

    public static final String REDIRECT_URL = "http://wen.studyhub.example";

    public static final String IMEI = "1";

    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

    //更新
    public static final String updateUrl = "updateurl";

    /**
     * The values of this key and of updateUrl equal their own names; DemoListTask passes updateUrl
     * to Utils.get.
     */
    public static final String url = "url";

    public static final String CONNECTIVITY_SERVICE = "connectivity";

    public static String bulletinUrl = "/xmlaction!noticexml.do?tqpadsn=wendu";

    public static String ImagePath = "/mnt/sdcard/eastdownloads";


    public static String APK_WEB_PATH = "/statics/houda.apk";
    public static String APK_NAME = "jalvilioMEStudy.apk";

    /**
     * 更新地址需要的参数 tqpadmac tqpadsn tqpadsr 课时ID 课程ID
     */
    public static final String UPGRADE_URL_FORMAT = "/xmlaction!sourcexml.do?tqpadsn=%s&"
            + "tqpadmac=%s&tqpadsr=%s&courseid=%d&lessonid=%d";

    /**
     * 注册地址需要的参数 tqpadmac tqpadsn mobile
     */
    public static final String REG_URL = HOST + "/xmlaction!registerxml.do?tqpadsn=%s&"
            + "tqpadmac=%s&mobile=%s";

    /**
     * 登录地址需要的参数 tqpadver tqpadmac tqpadsn
     */
    public static final String LOGIN_URL = "/xmlaction!loginxml.do?tqpadver=%s&"
            + "tqpadmac=%s&tqpadsn=%s";

    /**
     * 首次登陆主地址
     */
    public static final String MAIN_LOGIN_URL = HOST + "/xmlaction!"
            + "mainloginxml.do?tqpadsn=%s&tqpadver=%s";

    /**
     * Its three %s slots are filled in order as lid, uid and sid.
     */
    public static final String REDUCECNT_URL = HOST + "/xmlaction!ReduceCnt.do?lid=%s&uid"
            + "=%s&sid=%s";

    /**
     * 在线答疑 参数tqpadsn
     */
    public static final String questionxml = "/xmlaction!questionxml.do?tqpadsn=%s&"
            + "ajax=yes&tqpadmac=%s&content=%s&mobile_qid=%s";

    /**
     * This URL writes the host out in full rather than reusing HOST, so changing HOST does not
     * change it.
     */
    public static final String demoxml = "http://mobile.studyhub.example/xmlaction!demoxml"
            + ".do?tqpadsn=%s";
    /**
     * 答疑反馈 跳转页地址 参数tqpadsn
     */
    public static final String answerxml = "/xmlaction!answerxml.do?tqpadsn=%s&"
            + "tqpadmac=%s&mobile_qid=%s";

    /**
     * 方便修改产品名称
     */
    public static final String tqpadsn = "wendu";

    /**
     * 上传问答地址 需要 tqpadsn tqpadmac content mobile_qid
     */
    public static final String CHAT_UPLOAD_URL = "/xmlaction!questionxml.do?tqpadsn=%s"
            + "&tqpadmac=%s&content=%s&mobile_qid=%s";


    /**
     * 连接超时时间
     */
    public static final int CONNECTION_TIMEOUT = 5000;

    /**
     * 课时类型 课时
     */
    public static final int LESSON_TYPE_MP4 = 0;

    /**
     * 课时类型 案例
     */
    public static final int LESSON_TYPE_HTML = 1;

    // ------------------------------------
    // preferences相关定义
    // ------------------------------------
    /**
     * Shared preferences 名字.
     */
    public static final String PREFERENCES_NAME = "eaststudy";


    // ------------------------------------
    // packages
    // ------------------------------------
    public static final String DOWNLOAD_DIRECTOTY = "eastdownloads";


    /**
     * 我的课程信息存储用 课程ID
     */
    public static final String MY_COURSE_ID = "MyCourseId";


    public static final String MY_COURSE_PATH = "MyCoursePath";


    public static final String MY_COURSE_POS = "MyCoursePos";


    /**
     * 全部课程信息存储用 课程ID
     */

    public static final String ALL_COURSE_ID = "AllCourseId";


    public static final String ALL_COURSE_PATH = "AllCoursePath";


    public static final String ALL_COURSE_POS = "AllCoursePos";


    /**
     * 是否开启自动旋转
     */
    public static final String AUTO_ORIENTATION = "autoOrientation";


    /**
     * 用户点击播放视频 Save playing Uri
     */
    public static final String PLAYING_URI = "playingUri";


    /**
     * 用户点击播放视频 Save playing LESSONID
     */
    public static int PLAYING_LESSON_ID = 0;

    /**
     * 是否更新检测
     */

    public static boolean ISUPDATE = false;

    /**
     * 第一次加载demo
     */

    public static boolean ISDEMO = false;

    public static String ASK_TITLE = "";

    public static String ASK_TEACHER = "";

    /**
     * 是否开启在线提问下载的apk
     */
    public static final String DOWNLOAD_CONFIRM = "downloadConfirm";
    /**
     * 保存路径
     */
    public static final String SAVE_PATH = "savePath";
    /**
     * 已经开始下载的id
     */
    public static final String SAVE_DOWNLOAD = "saveDownload";

    /**
     * The largest number of download threads.
     */
    public static final int maxThreadCount = 5;

    /**
     * 下载失败
     */
    public static final int STATUS_FAILED = 0;

    /**
     * 已暂停
     */
    public static final int STATUS_PAUSED = 1;

    /**
     * 等待下载
     */
    public static final int STATUS_PENDING = 2;

    /**
     * 下载中
     */
    public static final int STATUS_RUNNING = 3;

    /**
     * 下载成功
     */
    public static final int STATUS_SUCCESSFUL = 4;



    /**
     * The _id, name and sort_order column names shared by the grade, subject, version, course and
     * lesson tables.
     */
    public static interface BaseColumns {
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "sort_order ASC";

        /**
         * Unique ID of the row
         */
        public static final String COLUMN_ID = "_id";

        /**
         * Name of the row
         */
        public static final String COLUMN_NAME = "name";

        /**
         * Sort order
         */
        public static final String COLUMN_SORT_ORDER = "sort_order";

        public static final String[] COLUMNS = { COLUMN_ID, COLUMN_NAME };

        /**
         * These indexes must match the order of COLUMNS: 0 is _id and 1 is name.
         */
        public static final int COLUMN_ID_INDEX = 0;
        public static final int COLUMN_NAME_INDEX = 1;
    }

    /**
     * Each join_table row links a grade, a subject and a version; the where-builders below select
     * through these links.
     */
    public static interface Join {
        /**
         * The table name
         */
        public static final String TABLE_NAME = "join_table";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_GRADE_ID = "grade_id";
        public static final String COLUMN_SUBJECT_ID = "subject_id";
        public static final String COLUMN_VERSION_ID = "version_id";
    }

    public static interface Grade extends BaseColumns {
        /**
         * The table name
         */
        public static final String TABLE_NAME = "grade";
    }

    public static interface Subject extends BaseColumns {
        /**
         * The table name
         */
        public static final String TABLE_NAME = "subject";
    }

    public static interface Version extends BaseColumns {
        /**
         * The table name
         */
        public static final String TABLE_NAME = "version";

    }

    public static interface Course extends BaseColumns {
        /**
         * The table name
         */
        public static final String TABLE_NAME = "course";

        /**
         * This column holds a join_table _id; buildCourseWhere and buildMyCourseWhere join on it.
         */
        public static final String COLUMN_JOIN_ID = "join_id";
    }

    public static interface Lesson extends BaseColumns {
        /**
         * The table name
         */
        public static final String TABLE_NAME = "lesson";

        /**
         * This array hides BaseColumns.COLUMNS. Its order, from _id at 0 to course_id at 6, must
         * match the index constants below.
         */
        public static final String[] COLUMNS = { COLUMN_ID, COLUMN_NAME, Lesson.COLUMN_URL,
                Lesson.COLUMN_TYPE, Lesson.COLUMN_STATUS, COLUMN_SORT_ORDER, Lesson.COLUMN_COURSE_ID };

        public static final int COLUMN_ID_INDEX = 0;
        public static final int COLUMN_NAME_INDEX = 1;
        public static final int COLUMN_URL_INDEX = 2;
        public static final int COLUMN_TYPE_INDEX = 3;
        public static final int COLUMN_STATUS_INDEX = 4;
        public static final int COLUMN_SORT_ORDER_INDEX = 5;
        public static final int COLUMN_COURSE_ID_INDEX = 6;

        public static final String COLUMN_URL = "url";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_COURSE_ID = "course_id";
    }

    /**
     * Only the table name and the _id column are declared for downloaded items.
     */
    public static interface Downloaded {
        /**
         * The table name
         */
        public static final String TABLE_NAME = "downloaded";

        public static final String COLUMN_ID = "_id";
    }

    /**
     * All the builders write into this buffer, and each one resets its length to 0 before
     * appending.
     */
    private static final StringBuilder where = new StringBuilder();

    /**
     * This field is assigned once, in the static initializer.
     */
    public static final String DOWNLOAD_PATH;


    // 做课程树中　联级查询使用

    public static final String BASE_WHERE = "_id IN (SELECT DISTINCT ";

    /**
     * Gives "_id IN (SELECT DISTINCT grade_id FROM join_table);", which limits grade rows to the
     * grades used in join_table.
     */
    public static final String GRADE_WHERE = BASE_WHERE + Join.COLUMN_GRADE_ID +
            " FROM " + Join.TABLE_NAME + ");";

    /**
     * For id 7 it gives "_id IN (SELECT DISTINCT subject_id FROM join_table WHERE grade_id=7);".
     */
    public static String buildSubjectWhere(long id) {
        where.setLength(0);
        return where.append(BASE_WHERE).append(Join.COLUMN_SUBJECT_ID).append(" FROM ")
                .append(Join.TABLE_NAME).append(" WHERE ").append(Join.COLUMN_GRADE_ID)
                .append('=').append(id).append(");").toString();
    }

    /**
     * For grade 7 and subject 3 it gives "_id IN (SELECT DISTINCT version_id FROM join_table WHERE
     * grade_id=7 AND subject_id=3);".
     */
    public static String buildVersionWhere(long grade_id, long subject_id) {
        where.setLength(0);
        return where.append(BASE_WHERE).append(Join.COLUMN_VERSION_ID).append(" FROM ")
                .append(Join.TABLE_NAME).append(" WHERE ").append(Join.COLUMN_GRADE_ID)
                .append('=').append(grade_id).append(" AND ").append(Join.COLUMN_SUBJECT_ID)
                .append('=').append(subject_id).append(");").toString();
    }

    /**
     * Filters course rows by join_id instead of _id. For 7 and 3 it gives "join_id IN (SELECT
     * DISTINCT _id FROM join_table WHERE grade_id=7 AND subject_id=3);".
     */
    public static String buildCourseWhere(long grade_id, long subject_id) {
        where.setLength(0);
        return where.append(Course.COLUMN_JOIN_ID).append(" IN (SELECT DISTINCT ")
                .append(Join.COLUMN_ID).append(" FROM ").append(Join.TABLE_NAME)
                .append(" WHERE ").append(Join.COLUMN_GRADE_ID).append('=').append(grade_id)
                .append(" AND ").append(Join.COLUMN_SUBJECT_ID).append('=').append(subject_id)
                .append(");").toString();
    }

    /**
     * Unlike the other builders, this one returns a whole SELECT, with no trailing semicolon. It
     * finds the distinct grade ids and names reached from lessons through course, join_table and
     * grade, so only grades that have lessons appear.
     */
    public static String buildMyCourseWhere() {
        where.setLength(0);
        return where.append("SELECT DISTINCT ").append("g.").append(Grade.COLUMN_ID)
                .append(",").append("g.").append(Grade.COLUMN_NAME).append(" FROM ")
                .append(Lesson.TABLE_NAME).append(" l").append(",").append(Course
                        .TABLE_NAME)
                .append(" c").append(",").append(Join.TABLE_NAME)
                .append(" j").append(",").append(Grade.TABLE_NAME).append(" g ")
                .append(" where ").append(" l.").append(Lesson.COLUMN_COURSE_ID)
                .append('=').append("c.").append(Course.COLUMN_ID).append(" and ")
                .append( " c.").append(Course.COLUMN_JOIN_ID).append('=').append("j.")
                .append(Join.COLUMN_ID).append(" and ").append(" j.").append(Join
                .COLUMN_GRADE_ID)
                .append('=').append("g.").append(Grade.COLUMN_ID)
                .toString();
    }

    /**
     * 从课时表中过滤出　课时ID　(第四级)
     *
     * @param id course_id
     */
    public static String buildLessonWhere(long id) {
        where.setLength(0);
        // For course id 12 it gives "course_id=12", without the semicolon the other clauses end
        // with.
        return where.append(Lesson.COLUMN_COURSE_ID).append('=').append(id).toString();
    }

    /**
     * @return available space in bytes
     */
    public static final synchronized long getExternalStorageFreeSpace() {
        final StatFs tmpStats = new StatFs(STORAGE_PATH);
        // Both factors are widened to long before multiplying, because the int product overflows.
        // For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000.
        return ((long) tmpStats.getAvailableBlocks() * (long) tmpStats.getBlockSize());
    }

    static {
        // 获取存储路径
        if (SdCardUtils.isSecondSDcardMounted()) {
            // A mounted second SD card wins, then mounted primary external storage, then the fixed
            // path in the else branch.
            STORAGE_PATH = SdCardUtils.getSecondExterPath();
        } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
        } else {
            STORAGE_PATH = "/mnt/sdcard";
        }

        // 得到downloads路径
        DOWNLOAD_PATH = STORAGE_PATH + File.separator + DOWNLOAD_DIRECTOTY;
        // 检查是否有这个路径 ， 没有则新建
        final File dcimDirtrory = new File(DOWNLOAD_PATH);
        // mkdir creates only the last directory, not any missing parents.
        if (!dcimDirtrory.exists()) {
            dcimDirtrory.mkdir();
        }
    }

    /**
     * The private constructor stops the class from being instantiated.
     */
    private EastStudy() {
    }

}
