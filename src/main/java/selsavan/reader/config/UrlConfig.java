/*
 * Builds the client's server addresses as static strings: one set from the venue host HOST_BASE
 * and a parallel set from the cloud DOMAIN, each a base plus "/cp/client/" and an endpoint path,
 * along with download paths. All values are computed once when the class loads, in field order.
 * setDomain later recomputes the domain-based set, while the host-based set and the final fields
 * keep their load-time values.
 */
package selsavan.reader.config;

public class UrlConfig {

    // === 主机与域名 ===
    /** The venue host; the system property selsavan.host points it elsewhere (runs and tests). */
    public static String HOST_BASE = System.getProperty("selsavan.host", "http://10.0.0.1");
    /** The cloud domain; the system property selsavan.domain points it elsewhere (runs and tests). */
    public static String DOMAIN = System.getProperty("selsavan.domain", "content.library.example:5005");
    /**
     * Static initializers run top to bottom, so DOMAIN is already read here; assigning DOMAIN
     * directly later leaves this value as it was, and only setDomain rebuilds it.
     */
    public static String BASE_URL = "http://"+DOMAIN;
    public static String BASE_URL_DOMAIN = "http://"+DOMAIN;

    /**
     * 参数CODE_ZERO的值为0
     */
    public static final String CODE_ZERO = "0";
    /**
     * 参数CODE_ONE的值为1
     */
    public static final String CODE_ONE = "1";
    /**
     * 参数CODE_TWO的值为2
     */
    public static final String CODE_TWO = "2";
    /**
     * 参数CODE_FOUR的值为4
     */
    public static final String CODE_FOUR = "4";

    /**
     * 参数FLAG_ONE的值为1
     */
    public static final int FLAG_ONE = 1;

    // === 公共地址 ===
    public static final String HTTP_PREFIX = "http://";
    /**
     * Fixed at load from HOST_BASE; nothing here recomputes it or the URL_* addresses built from
     * it.
     */
    public static String API_BASE = HOST_BASE + "/cp/client/";
    public static String API_BASE_DOMAIN = BASE_URL + "/cp/client/";

    // === 接口路径后缀 ===
    public static String PATH_BOOK = "interfacebook!bookClient.htm";
    public static String PATH_SYSMGR = "interfacesysmgr!sysmgrClient.htm";
    public static String PATH_USER    = "interfaceuser!userClient.htm";
    public static String PATH_VERIFY = "interfacesysmgr!verify.htm";


    public static String PATH_AUDIO = "interfaceaudio!audioClient.htm";
    public static String PATH_COMMENT = "interfacecomment!commentClient.htm";
    public static String PATH_VIDEO   = "interfacevideo!videoClient.htm";
    // === API 全地址（常用） ===
    public static String URL_VERIFY  = API_BASE + PATH_VERIFY;
    public static String URL_BOOK    = API_BASE + PATH_BOOK;
    public static String URL_AUDIO    = API_BASE + PATH_AUDIO;
    public static String URL_VIDEO    = API_BASE + PATH_VIDEO;
    public static String URL_SYSMGR  = API_BASE + PATH_SYSMGR;
    public static String URL_USER    = API_BASE + PATH_USER;
    public static String URL_COMMENT = API_BASE + PATH_COMMENT;




    /**
     * Domain endpoints; setDomain rebuilds each of these.
     */
    public static String DOMAIN_URL_VERIFY  = API_BASE_DOMAIN + PATH_VERIFY;
    public static String DOMAIN_URL_BOOK    = API_BASE_DOMAIN + PATH_BOOK;
    public static String DOMAIN_URL_AUDIO    = API_BASE_DOMAIN + PATH_AUDIO;
    public static String DOMAIN_URL_VIDEO    = API_BASE_DOMAIN + PATH_VIDEO;
    public static String DOMAIN_URL_SYSMGR  = API_BASE_DOMAIN + PATH_SYSMGR;
    public static String DOMAIN_URL_USER    = API_BASE_DOMAIN + PATH_USER;
    public static String DOMAIN_URL_COMMENT = API_BASE_DOMAIN + PATH_COMMENT;

    public static String DOMAIN_URL_USER_ALT   = BASE_URL_DOMAIN + "/cp/client/" + PATH_USER;

    // === 网关/更新等 ===
    public static final String HOST_BASE_ALIAS = HOST_BASE;

    public static String DOMAIN_BASE_URL = BASE_URL;


    /**
     * Final, so these host addresses are fixed at load; only their *_DOMAIN partners are rebuilt.
     */
    public static final String DNU_URL = HOST_BASE + "/dnu";
    public static String DNU_URL_DOMAIN = BASE_URL + "/dnu";
    public static final String DNV_URL = HOST_BASE + "/dnv";
    public static String DNV_URL_DOMAIN = BASE_URL + "/dnv";
    public static final String APK_URL = HOST_BASE + "/dnc/nr.apk";
    public static String APK_URL_DOMAIN = BASE_URL + "/dnc/nr.apk";


    // Other names of the same addresses (the venue's first, the domain's second).
    public static String PRIMARY_API_URL = URL_AUDIO;
    /**
     * The venue-side aliases (PRIMARY_*, *_1) keep their load-time copies; setDomain reassigns the
     * domain-side ones at its end.
     */
    public static String SECONDARY_API_URL = DOMAIN_URL_AUDIO;
    public static String API_URL_1 = URL_AUDIO;
    public static String API_URL_2 = DOMAIN_URL_AUDIO;
    public static String PRIMARY_AUDIO_URL = DNU_URL;
    public static String SECONDARY_AUDIO_URL = DNU_URL_DOMAIN;
    public static String IMAGE_URL_1 = DNU_URL;
    public static String IMAGE_URL_2 = DNU_URL_DOMAIN;
    /**
     * Copies DOMAIN as it stood at class load.
     */
    public static String SERVER_IP_DEFAULT = DOMAIN;

    // === 提供统一的更新入口 ===
    public static void setDomain(String fullDomain) {
        DOMAIN = fullDomain;
        BASE_URL = "http://" + DOMAIN;
        API_BASE_DOMAIN = BASE_URL + "/cp/client/";
        DOMAIN_URL_VERIFY  = API_BASE_DOMAIN + PATH_VERIFY;
        DOMAIN_URL_BOOK    = API_BASE_DOMAIN + PATH_BOOK;
        DOMAIN_URL_AUDIO   = API_BASE_DOMAIN + PATH_AUDIO;
        DOMAIN_URL_VIDEO   = API_BASE_DOMAIN + PATH_VIDEO;
        DOMAIN_URL_SYSMGR  = API_BASE_DOMAIN + PATH_SYSMGR;
        DOMAIN_URL_USER    = API_BASE_DOMAIN + PATH_USER;
        DOMAIN_URL_COMMENT = API_BASE_DOMAIN + PATH_COMMENT;
        DOMAIN_BASE_URL    = BASE_URL;
        DNU_URL_DOMAIN = BASE_URL + "/dnu";
        APK_URL_DOMAIN = BASE_URL + "/dnc/nr.apk";
        DNV_URL_DOMAIN = BASE_URL + "/dnv";
        // Chained assignment gives both aliases the rebuilt value.
        SECONDARY_API_URL = API_URL_2 = DOMAIN_URL_AUDIO;
        SECONDARY_AUDIO_URL = IMAGE_URL_2 = DNU_URL_DOMAIN;
    }

}
