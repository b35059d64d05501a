/*
 * Holds the text the app shows to users: network and authorization prompts, fallbacks for a
 * missing introduction or author, select-all and download button labels, and HTML and plain
 * line-break and indent fragments.
 */
package selsavan.reader.config;

public class Messages {
    public static final String MSG_NETWORK_OFF = "请开启网络再试~";
    public static final String MSG_NETWORK_UNSTABLE = "网络不稳定,请稍候再试~";
    public static final String MSG_CONNECT_WIFI = "请连接专属wifi或扫描大屏二维码~";
    public static final String MSG_WIFI_ONLY = "数字阅读专属wifi下方可使用~";
    public static final String MSG_WRONG_NETWORK = "请连接正确的网络~";
    public static final String MSG_NOT_AUTHORIZED = "云资源未授权或已过期~";
    public static final String MSG_LATEST_VERSION = "当前已是最新版本!";

    // === 简介空内容兜底 ===
    public static final String MSG_NO_INTRO = "暂无简介。";
    // === 默认作者兜底 ===
    public static final String MSG_ANONYMOUS = "佚名";

    public static final String MSG_SELECT_ALL = "全选";
    public static final String MSG_DESELECT_ALL = "取消全选";
    /**
     * A format pattern; String.format with 3 gives 确定下载（3）.
     */
    public static final String MSG_DOWNLOAD_COUNT = "确定下载（%s）";
    public static final String MSG_DOWNLOAD = "确定下载";

    public static final String MSG_NO_HOST_ADDRESS = "No address associated with hostname";

    public static final String HTML_BR = "<br/>";

    public static final String NEWLINE = "\n";
    /**
     * Two tabs followed by a space.
     */
    public static final String TAB_INDENT = "\t\t ";

    /**
     * Not final, so any code can reassign it at run time and every later reader sees the new
     * value.
     */
    public static String PLAYER_FILE_NAME = "nrPlayer.txt";

}
