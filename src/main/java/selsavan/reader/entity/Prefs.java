/*
 * Groups preference keys and in-memory value holders into four static nested classes for app,
 * login, data update and reader settings. Each KEY_ constant is the string key for a setting, and
 * the public fields hold values; nothing in these classes reads or writes storage, and no field
 * checks its range. Field names do not always match their keys: by their comments,
 * KEY_TURN_PAGE_EFFECT goes with pageAnimation, KEY_AUTO_SCROLL_SPEED with autoScrollDelay and
 * KEY_AUTO_SCROLL_SPEED_PIXELS with autoScrollStep. Fields start at Java defaults except
 * sourceFlag, which starts at 1.
 */
package selsavan.reader.entity;

/**
 * 首选项配置文件
 *
 */
public abstract class Prefs {

    /**
     * AppPrefs 应用相关配置
     */
    public static class AppPrefs {

        /**
         * 版本检查
         */
        public static final String KEY_VERSION_CHECKING = "versionChecking";

        /**
         * 应用加密密码
         */
        public static final String KEY_APPS_ENCRYPT_PASSWD = "appsEncryptPasswd";

        /**
         * 签到
         */
        public static final String KEY_CHECK_IN = "check_in";

        /**
         * 消息推送
         */
        public static final String KEY_MSG_PUSH = "msg_push";

        /**
         * 是否有初始化数据
         */
        public static final String KEY_INIT_DATA = "init_data";

        /**
         * 教程
         */
        public static final String KEY_ENCHIRIDION = "enchiridion";

        /**
         * 欢迎动画
         */
        public static final String KEY_WELCOME_ANIMATION = "welcome_animation";

        /**
         * Value for KEY_VERSION_CHECKING; false until assigned.
         */
        public boolean versionChecking;

        /**
         * Value for KEY_ENCHIRIDION, stored under "enchiridion".
         */
        public boolean enchiridion;

        /**
         * Value for KEY_CHECK_IN, stored under "check_in".
         */
        public boolean checkIn;

        /**
         * Value for KEY_APPS_ENCRYPT_PASSWD, kept as a plain String; null until assigned.
         */
        public String appsEncryptPasswd;

        /**
         * Value for KEY_INIT_DATA; false until assigned.
         */
        public boolean initData;

        /**
         * 消息推送的标记
         */
        public boolean msgPush;

    }

    /**
     * LoginPrefs 登录信息的配置
     */
    public static class LoginPrefs {

        /**
         * 是否自动登录
         */
        public static final String KEY_AUTO_SIGN_IN = "isAutoSignIn";

        /**
         * 用户名
         */
        public static final String KEY_MEMBER_NAME = "saveMemberName";

        /**
         * 密码
         */
        public static final String KEY_MEMBER_PASSWD = "saveMemberPasswd";

        /**
         * Value for KEY_AUTO_SIGN_IN, whose stored key is "isAutoSignIn".
         */
        public boolean autoSignIn;

        /**
         * Value for KEY_MEMBER_NAME, whose stored key is "saveMemberName"; null until assigned.
         */
        public String memberName;

        /**
         * Value for KEY_MEMBER_PASSWD, held as a plain String like the name above it.
         */
        public String memberPasswd;

    }

    /**
     * UpdatePrefs 网络数据更新配置
     */
    public static class UpdatePrefs {

        /**
         * 通知列表更新时间
         */
        public static final String KEY_UPDATE_NOTICE_LIST_TIME = "updateNoticeListTime";

        /**
         * 每月的表单更新时间
         */
        public static final String KEY_UPDATE_MONTHLY_LIST_TIME = "updateMonthlyListTime";

        /**
         * 分类更新时间
         */
        public static final String KEY_UPDATE_SORT_TIME = "updateSortTime";

        /**
         * 更新推荐时间
         */
        public static final String KEY_UPDATE_RECOMMEND_TIME = "updateRecommendTime";

        /**
         * 热词上次更新时间
         */
        public static final String KEY_UPDATE_HOTKEY_TIME = "updateHotkeyTime";

        /**
         * 热门关键词
         */
        public static final String KEY_HOT_KEYWORD = "HotKeyword";

        /**
         * 成就更新时间
         */
        public static final String KEY_UPDATE_ACHIEVEMENT_TIME = "updateAchievementTime";

        /**
         * 最近一次通知时间
         */
        public static final String KEY_LAST_NOTICE_TIME = "last_notice_time";

        /**
         * 来源标记
         */
        public static final String KEY_SOURCE_FLAG = "sourceFlag";

        /**
         * 通知列表更新时间
         */
        public long updateNoticeListTime;

        /**
         * 每月的表单更新时间
         */
        public long updateMonthlyListTime;

        /**
         * 分类更新时间
         */
        public long updateSortTime;

        /**
         * 更新推荐时间
         */
        public long updateRecommendTime;

        /**
         * 热词上次更新时间
         */
        public long updateHotkeyTime;

        /**
         * 热门关键词
         */
        public String hotKeyword;

        /**
         * 成就更新时间
         */
        public long updateAchievementTime;

        /**
         * 最近一次通知时间
         */
        public String lastNoticeTime;

        /**
         * 来源标记
         */
        public int sourceFlag = 1;

    }

    /**
     * ReaderPrefs 阅读相关配置
     */
    public static class ReaderPrefs {

        /**
         * 屏幕方向
         */
        public static final String KEY_SCREEN_ORIENTATION = "screenOrientaion";

        /**
         * 夜间模式
         */
        public static final String KEY_NIGHT_MODE = "isNightMode";

        /**
         * 锁屏的亮度
         */
        public static final String KEY_LOCK_SCREEN_BRIGHT = "lockScreenBright";

        /**
         * 翻页效果
         */
        public static final String KEY_TURN_PAGE_EFFECT = "turnReadingPageEffect";

        /**
         * 自定义字体
         */
        public static final String KEY_CUSTOM_FONT_NAME = "customize_font_name";

        /**
         * 直接阅读的书籍Id
         */
        public static final String KEY_DIRECTLY_READER_BOOK_ID = "directlyReaderBookId";

        /**
         * 正文字体大小
         */
        public static final String KEY_TEXT_SIZE = "textSize";

        /**
         * Upper bound for textSize; nothing in this class clamps textSize to it, so any code that
         * sets the field must check it.
         */
        public static final int MAX_TEXT_SIZE = 100;

        /**
         * Default text size; the textSize field does not start at this value but at 0, so it must
         * be assigned explicitly.
         */
        public static final int DEFAULT_TEXT_SIZE = 20;

        /**
         * 配色方案
         */
        public static final String KEY_COLOR_SCHEME_INDEX = "colorSchemeIndex";

        /**
         * 亮度
         */
        public static final String KEY_BRIGHTNESS = "brightness";

        /**
         * 自动滚屏的速度
         */
        public static final String KEY_AUTO_SCROLL_SPEED = "autoScrollSpeed";

        /**
         * 自动滚屏的速度（像素）
         */
        public static final String KEY_AUTO_SCROLL_SPEED_PIXELS = "autoScrollSpeedPixels";

        /**
         * 是否显示阅读指南
         */
        public static final String KEY_SHOW_READING_GUIDE = "showReadingGuide";

        /**
         * 段前距
         */
        public static final String KEY_PARAGRAPH_SPACING = "paragraphSpacing";

        /**
         * 行间距
         */
        public static final String KEY_LINE_SPACING = "lineSpacing";

        /**
         * 章节预加载数量
         */
        public static final String KEY_CHAPTER_PRELOAD_QUANTIFY = "chapterPreloadQuantify";

        /**
         * 咪咕cookies
         */
        public static final String KEY_CMREAD_COOKIES = "cmreadCookies";

        /**
         * 联通cookies
         */
        public static final String KEY_UNICOM_COOKIES = "unicomCookies";

        /**
         * Value for KEY_CMREAD_COOKIES, kept as one raw String; null until assigned.
         */
        public String cmreadCookies;

        /**
         * Value for KEY_UNICOM_COOKIES, in the same form as the field above.
         */
        public String unicomCookies;

        /**
         * 章节预加载数量
         */
        public int chapterPreloadQuantify;

        /**
         * 行间距
         */
        public int lineSpacing;

        /**
         * 段落段前距
         */
        public int paragraphSpacing;

        /**
         * 翻页效果
         */
        public boolean pageAnimation;

        /**
         * 自定义字体
         */
        public String fontName;

        /**
         * 直接阅读的书籍Id
         */
        public int directlyReaderBookId;

        /**
         * 正文字体大小
         */
        public int textSize;

        /**
         * 配色方案
         */
        public int colorSchemeIndex;

        /**
         * 亮度
         */
        public float brightness;

        /**
         * 自动滚屏的速度
         */
        public int autoScrollDelay;

        /**
         * 自动滚屏的速度（像素）
         */
        public int autoScrollStep;

        /**
         * 夜间模式
         */
        public boolean nightMode;

        /**
         * 阅读状态是否为夜间模式
         */
        public boolean readingNightMode;

        /**
         * 是否显示阅读指南
         */
        public boolean readingGuideShown;

        /** the reading guide is being shown (not saved) */
        public boolean guideMode;

        /**
         * 屏幕方向
         */
        public int screenOrientation;

        /**
         * 锁屏的亮度
         */
        public boolean lockScreenBright;

    }

}
