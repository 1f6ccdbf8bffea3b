/*
 * Collects the app's shared string keys, broadcast and intent action names, request and result
 * codes, handler message codes and algorithm settings as static members of one class. Most are
 * static final compile-time constants, which Java copies into each class that reads them, so a
 * changed value takes effect only where callers are recompiled. The rest are plain statics that
 * any code may reassign at run time, and every reader in the process then sees the new value.
 * Numeric codes are unique only within their own group: 0, 1, 2 and 3 each appear under several
 * names.
 */
package com.galtenex.plus.config;

/**
 * Constant values used in the application.
 * 
 */
public class Constants {

	public static final String TAG = "Constants";

	/**
	 * Padding行为
	 */
	public static final String PIN_ACT = "verifyPin";

	public static final String VERIFY_FACE = "verifyFace";

	public static final String ENROLL_FACE = "enrollFace";

	public static final String VERIFY_FINGER = "verifyFinger";

	/**
	 * Factor-type names, separate from the action strings above: PIN_ACT is "verifyPin" while PIN
	 * is "Pin", so a value from one set never equals a value from the other.
	 */
	public static final String PIN = "Pin";

	public static final String FACE = "Face";

	public static final String FINGER = "Finger";

	public static final String VOICE = "Vocie";

	/**
	 * Hardware PKI request codes are 2 and 13 to 17, with 18 as the result code for a successful
	 * delete; all seven values differ, so none can be mistaken for another within this set.
	 */
	public static final int REQUEST_PKI_HARDWARE_OPEN_BULE = 2;

	public static final int REQUEST_PKI_HARDWARE_CERT_DOWNLOAD = 13;
	public static final String HARD_PKI_INFO = "com.galtenex.easy.hard_pki_info";

	public static final int REQUEST_PKI_HARDWARE_CERT_LOGIN = 14;
	public static final String HARD_PKI_LOGIN_INFO = "com.galtenex.easy.hard_pki_login";

	public static final int REQUEST_PKI_HARDWARE_CERT_TRANS = 15;
	public static final String HARD_PKI_TRAN_INFO = "com.galtenex.easy.hard_pki_tran_info";
	public static final String HARD_PKI_TRAN_GET_CERT = "com.galtenex.easy.hard_pki_tran_get_cert";

	public static final int REQUEST_PKI_HARDWARE_MODIFY_PIN = 16;

	public static final int REQUEST_PKI_HARDWARE_DELETE = 17;
	public static final int RESULT_PKI_HARDWARE_DELETE_SUCCESSFUL = 18;
	public static final String STAR_TTOKENINFOFRAGMENT="STAR_TTOKENINFOFRAGMENT";

	public static final String HARD_PKI_LOGIN_RESULT = "com.galtenex.easy.hard_pki_result";
	public static final String HARD_PKI_FRAGMENT_LOGIN_SUCCESSFUL = "HARD_PKI_FRAGMENT_LOGIN_SUCCESSFUL";

	public static final String TRAN_CONFIRM_INFO = "com.galtenex.easy.tran.comfirm.info";
	/**
	 * 验证签名结果
	 */
	public static final String TRAN_CONFIRM_RESUT = "com.galtenex.easy.tran.comfirm.result";

	public static final String SSL_URL_TO_DISTRUST = "SSL_URL_TO_DISTRUST";
	/**
	 * A complete address with scheme, port and query in a single literal, unlike GET_EASYLOGIN_URL
	 * below, which holds only a relative path and a partial query.
	 */
	public static final String SSLCertPath = "https://token-server.example:18082/YESsafeToken3Server/download?act=getCerts";
	/**
	 * SSL_UPDATE_SUCCESS (20010) and REFUSED (20001) sit far above the small request codes, so
	 * they do not overlap with them; HTTPS_CHECK_CUSTOM is a separate value of 1.
	 */
	public static final int SSL_UPDATE_SUCCESS = 20010;
	public static final int HTTPS_CHECK_CUSTOM = 1;
	public static final int REFUSED = 20001;
	public static final String EXPIRETOKEN_USERLIST_SHOW_USERLISTDELDIALOG = "EXPIRETOKEN_USERLIST_SHOW_USERLISTDELDIALOG";
	public static final String START_USERLISTACTIVITY = "START_USERLISTACTIVITY";

	public static final String LOGIN_SUCCESS = "com.galtenex.calnoro.LoginSuccessAction";

	public static final String EASY_LOGIN = "com.galtenex.easy.login";

	public static final String EASY_LOGIN_RESULT_ACTIVITY = "com.galtenex.easy.login.result.activity";

	public static final String EASY_LOGIN_RESULT_FRAGMENT = "com.galtenex.easy.login.result.fragment";
	public static final String EASY_SCAN_LOGIN="com.galtenex.easy.scanlogin";

	/**
	 * A fixed host literal; as a compile-time constant its value is copied into each class that
	 * reads it, so a new host needs those classes rebuilt, not just this one.
	 */
	public static final String HOST = "172.16.10.187";



	public static final String EXPIRETOKEM_DEL_MSG = "EXPIRETOKEM_DEL_MSG";

	/**
	 * Name of the shared-preferences file; most keys that follow, such as DEVICE_ID and XMPP_HOST,
	 * are strings equal to their own constant name.
	 */
	public static final String SHARED_PREFERENCE_NAME = "client_preferences"; // 共享配置文件名称


	/**
	 * 是否调试模式
	 */
	public static final boolean DEBUG_BOOL = true;


	public static final String DEVICE_ID = "DEVICE_ID";


	public static final String XMPP_HOST = "XMPP_HOST";

	public static final String XMPP_HOST_SET = "XMPP_HOST_SET";


	public static final String XMPP_PORT = "XMPP_PORT";


	public static final String XMPP_USERNAME = "XMPP_USERNAME";


	public static final String XMPP_PASSWORD = "XMPP_PASSWORD";


	/**
	 * The Android API Key to be used to authenticate with the AndroidPNS
	 * server.
	 */
	public static final String API_KEY = "API_KEY";


	public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";


	/**
	 * Action to be used for notification broadcasts. 接收push消息的Action NOTIFICATION_CLICKED
	 * BroadcastReceiver will receive these notificaitons.
	 */
	public static final String ACTION_SHOW_NOTIFICATION = "org.androidpn.client.token.SHOW_NOTIFICATION.EJABBERD";

	/**
	 * BROADCAST_LOCKPWDMAXNUM and BROADCAST_STARTLOCKPWDMAXNUM are different strings, as are
	 * BROADCAST_VERIFY_RESTARLIVENESS and BROADCAST_RESTARLIVENESS, so an action matched against
	 * one of each pair does not match the other.
	 */
	public static final String BROADCAST_LOCKPWDMAXNUM = "BROADCAST_LOCKPWDMAXNUM";


	public static final String BROADCAST_VERIFY_RESTARLIVENESS = "BROADCAST_VERIFY_RESTARLIVENESS";

	public static final String RE_AUTHENTICATION_RESULT_NULL = "RE_AUTHENTICATION_RESULT_NULL";


	/**
	 * Held as the text "4001" rather than an int, so a result code must be compared as a string;
	 * "4001".equals with an Integer argument is false.
	 */
	public static final String RE_AUTHENTICATION_USERID_NOT_EXIST = "4001";

	public static final String RE_CAMARA = "com.galtenex.re.camare";


	/**
	 * The value 0 is shared with LIST, HMAC_PASSWORD, ON_PROGRESS_DIALOG and ALGORITHM_TYPE, so it
	 * identifies this request only within its own handler's set of codes.
	 */
	public static final int GETREAUTHENTICATIONINFO = 0;

	public static final String START_REAUTHEN = "showprogreszsToReAuthen";

	public static final String TRANREAUTHEN = "TRANREAUTHEN";

	/**
	 * These flags are not final: each starts false and keeps the last value any code assigns until
	 * the process ends, and every reader shares it, so code that sets one must also clear it.
	 */
	public static boolean LOGIN_AFTER_REGISTER = false;
	public static boolean RESET_PASS=false;
	public static boolean RESET_GESTUREPASSWORD=false;
	public static boolean LOGIN_AFTER_RESET_PASS = false;


	public static final String TRANSACTIONCON_SUCCESSFUL = "TRANSACTIONCON_SUCCESSFUL";

	public static final String TRANSACTION_SUCCESSFUL_MSG = "TRANSACTION_SUCCESSFUL_MSG";

	/**
	 * Notification title.
	 * 设置通知栏标题
	 */
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";

	/**
	 * Notification message.
	 * 设置通知栏内容
	 */
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";

	/**
	 * Notification uri, which is optional.
	 * 设置消息点击后会调整到的内容URL
	 */
	public static final String NOTIFICATION_URI = "NOTIFICATION_URI";

	/**
	 * Notification API key.
	 * API key 一定不能用错
	 */
	public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";

	/**
	 * Notification ID.
	 * Notification的标识
	 */
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

	/**
	 * Callback activity package name.
	 */
	public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";

	/**
	 * Used with CALLBACK_ACTIVITY_PACKAGE_NAME above; naming an Android activity as a component
	 * takes both a package and a class name.
	 */
	public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";

	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";

	/**
	 * The click and clear actions share the prefix of ACTION_SHOW_NOTIFICATION but end
	 * differently, so all three are distinct action strings.
	 */
	public static final String ACTION_NOTIFICATION_CLICKED = "org.androidpn.client.token.NOTIFICATION_CLICKED";

	public static final String ACTION_NOTIFICATION_CLEARED = "org.androidpn.client.token.NOTIFICATION_CLEARED";

	public static final String BROADCAST_STARTLOCKPWDMAXNUM = "BROADCAST_STARTLOCKPWDMAXNUM";

	public static final String BROADCAST_RESTARLIVENESS = "BROADCAST_RESTARLIVENESS";

	public static final String VERSION = "VERSION";

	/**
	 * Settings keys whose values are their own names; four separate keys let notification, sound,
	 * vibration and toast be switched independently.
	 */
	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";

	public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";

	public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";

	public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";

	public static final String DOWNLOAD_HTTPS_CERT_REFUSED = "DOWNLOAD_HTTPS_CERT_REFUSED";

	/**
	 * Key for the layout choice; LIST (0) and GRID (1) below are the two values defined for it.
	 */
	public static final String LIST_OR_GRID = "list_or_grid";
	/**
	 * list
	 */
	public static final int LIST = 0;

	/**
	 * grid
	 */
	public static final int GRID = 1;

	/**
	 * OCRA
	 */
	public static final String OCRA = "OCRA";
	/**
	 * TOTP
	 */
	public static final String TOTP = "TOTP";
	/**
	 * 默认的算法类型（国际）
	 */
	public static final String HMACTYPE ="hmac";
	/**
	 * 默认的算法类型（国密）
	 */
	public static final String SMTYPE ="sm";
	/**
	 * 国密sm3的类型
	 */
	public static final String SM3TYPE ="sm3";
	/**
	 * 国密sm4的类型
	 */
	public static final String SM4TYPE ="sm4";
	/**
	 * aes 256的类型
	 */
	public static int AES256 =256;
	/**
	 * 国密PBKDF2_AUTHENTICATION_KEYITER
	 */
	public static int DEFAULT_KEYITER = 27692;
	/**
	 * Both counts are non-final and start at 27692; reassigning KEYITER leaves DEFAULT_KEYITER at
	 * the starting count unless it is reassigned too.
	 */
	public static int KEYITER = 27692;
	/**
	 * 国密sha256的类型
	 */
	public static final String SHA256TYPE ="SHA256";
	/**
	 * 默认的算法类型（HMAC）
	 */
	public static final int HMAC_PASSWORD = 0;
	/**
	 * 默认的算法类型（SM）
	 */
	public static final int SM_PASSWORD = 1;
	/**
	 * 默认的算法类型（SM3）
	 */
	public static final int SM3_PASSWORD = 2;
	/**
	 * 默认的算法类型（SM4）
	 */
	public static final int SM4_PASSWORD = 3;
	/**
	 * 默认的算法类型（SHA256）
	 */
	public static final int SHA256_PASSWORD = 4;

	/**
	 * 阿里云推送ID的key
	 */
	public static String ALIYUN_PUSH_ID="ALIYUN_PUSH_ID";
	/**
	 * 设置token的sharedpref的key
	 */
	public static String MX_PUSH_TOKEN_SHAREDPREFS="MX_PUSH_TOKEN_SHAREDPREFS";
	/**
	 * 设置appKEY的sharedpref的key
	 */
	public static String MX_PUSH_APPKEY_SHAREDPREFS="MX_PUSH_APPKEY_SHAREDPREFS";
	/**
	 * 设置port的sharedpref的key
	 */
	public static String MX_PUSH_REGISTER_SPORT_SHAREDPREFS="MX_PUSH_REGISTER_SPORT_SHAREDPREFS";
	/**
	 * 启动MXpush服务的广播action
	 */
	public  static String MX_PUSH_START_SERVICE_BROADCAST="MX_PUSH_START_SERVICE_BROADCAST";
	/**
	 *
	 *  protocol ssl
	 */
	public static String MX_PUSH_SSL="ssl://";
	/**
	 * protocol http
	 */
	public static String MX_PUSH_HTTP="http://";
	/**
	 * protocol MX https
	 */
	public static String MX_PUSH_HTTPS="https";

	/**
	 * 软件PKI下载 广播名称
	 */
	public static String BROADCAST_SOFT_PKI_DOWNLOAD="BROADCAST_SOFT_PKI_DOWNLOAD";
	/**
	 * 软件PKI 接口请求成功
	 */
	public static boolean BROADCAST_SOFT_PKI_DOWNLOADSUCCESS=true;
	/**
	 * 软件PKI 接口请求失败
	 */
	public static boolean BROADCAST_SOFT_PKI_DOWNLOADFAILED=false;
	/**
	 * 硬件PKI下载 广播名称
	 */
	public static String BROADCAST_HARD_PKI_DOWNLOAD="BROADCAST_HARD_PKI_DOWNLOAD";
	/**
	 * 硬件PKI 接口请求成功
	 */
	public static boolean BROADCAST_HARD_PKI_DOWNLOADSUCCESS=true;
	/**
	 * 硬件PKI 接口请求失败
	 */
	public static boolean BROADCAST_HARD_PKI_DOWNLOADFAILED=false;

	/**
	 * token下载中
	 */
	public static String TOKENDOWNING= "TOKENDOWNING";
	/**
	 * token下载成功
	 */
	public static String TOKENDOWNINGSUCC= "TOKENDOWNINGSUCC";
	/**
	 * 云测中错误状态码---人脸验证错误
	 */
	public static String FACE_RESULT_CODE_FACE_WRONG="1001";
	/**
	 * 云测中错误状态码---其他错误（所有错误）
	 */
	public static String FACE_RESULT_CODE_OTHERS="1000";
	/**
	 * 云测中错误状态码---验证失败
	 */
	public static String FACE_RESULT_CODE_VERIFY_WRONG="1002";
	/**
	 * 云测中错误状态码---该设备不支持
	 */
	public static String FACE_RESULT_CODE_TYPE_NOT_SUPPORT="1003";

	/**
	 * 云测中错误状态码---成功
	 */
	public static String FACE_RESULT_CODE_SUCCESS="0";




	public static final String URL = "url";
	public static final String OTHER_TYPE = "other_type";
	public static final String ALGORITHM = "algorithm";
	public static final String DEFAULT_TYPE = "default_type";
	public static final String IS_CANCEL = "is_cancel";

	/**
	 * A relative path with a partial query that ends in '&', so further pairs are appended
	 * directly: adding "id=7" gives "getLoginInfo.do?type=2&id=7".
	 */
	public static final String GET_EASYLOGIN_URL="getLoginInfo.do?type=2&";
	public static final String OTPAUTH = "otpauth";
	public static final String DEVICE_NAME = "device_name";
	public static final String STATE_CODE = "state_code";
	/**
	 * Holds the text "refused", not a time value, and is unrelated to the int REFUSED (20001)
	 * above; the two must not be swapped.
	 */
	public static final String TIME_OUT = "refused";
	public static final String ACTIVATE_TIMES = "activate_times";
	public static final String PASSWORD_ENCYPYT = "password_encrpyt";
	public static final String PASSWORD_HASH = "password_hash";
	/**
	 * PKI_CONNECT is 3, as are RESTARLIVENESS, UPDATE_UI and SM4_PASSWORD below, so the context
	 * decides which meaning a 3 carries.
	 */
	public static final int PKI_CONNECT = 3;

	/**
	 * 特征化模型正常
	 */
	public static final int LIVENESSSUCCESS = 100001;
	/**
	 * 特征化模型异常
	 */
	public static final int LIVENESSFAILED = 100002;
	/**
	 * 锁屏时间到
	 */
	public static final int RESTARLIVENESS = 3;

	/**
	 * 显示网络连接失败
	 */
	public static final int SHOW_EXCEPTION = 2;
	/**
	 * mHandler handleMessage传过来的值
	 * 更新UI
	 */
	public static final int UPDATE_UI = 3;
	/**
	 * 显示带进度条的loading
	 */
	public static final int SHOW_LOADING_PROGRESS = 1;
	/**
	 * 显示加载的样式(旋转的)
	 */
	public static final int SHOW_LOADING = 4;
	/**
	 * 弹起进度条，用于 PKI
	 */
	public static final int SHOW_PROGRESS_DIALOG = 222;
	/**
	 * 结束进度条，用于 PKI
	 */
	public static final int DISMISS_PROGRESS_DIALOG = 223;
	/**
	 * 关闭输入法，用于 PKI
	 */
	public static final int CLOSED_INPUT = 224;
	/**
	 * 打开输入法，用于 PKI
	 */
	public static final int OPEN_INPUT = 225;
	/**
	 * 弹出提示框，不支持该种功能，用于PKi
	 */
	public static final int NOTSUPPORT_DIALOG = 226;
	/**
	 * 扫码按钮
	 */
	public static final int SCAN_BTN = 233333;

	/**
	 * 当mHandler 的what为1时，显示带进度条的loading
	 */
	public static final int ON_PROGRESS_DIALOG = 0;
	/**
	 * 当mHandler 的what为1时,Close带进度条的loading
	 */
	public static final int OFF_PROGRESS_DIALOG = 1;
	/**
	 * 参考类，异常，错误
	 */
	private static final int MSG_ERROR=1;
	/**
	 * 开始人脸录入
	 */
	public static final int START_ENROLL_FACE = 1;
	/**
	 * 表示验证成功
	 */
	public static final int VERIFY_FACE_SUCCESSFULLY = 2;
	/**
	 * 录入人脸请求成功
	 */
	public static final int ENROLL_FACE_SUCCESSFULLY = 1001;
	/**
	 * 发起验证人脸请求
	 */
	public static final int START_VERIFY_FACE = 1002;
	/**
	 * 交易鉴证重认证
	 */
	public static final int START_VERIFY_FACE_TRANREAUTHEN = 1004;
	/**
	 * 推送的内容
	 */
	public static final String PUSH_MESSAGE = "push_message";
	/**
	 * 扫码返回结果
	 */
	public static final String QRCODE_RESULT_KEY = "qrtext";


	/**
	 * ALGORITHM_TYPE is 0, equal to HMAC_PASSWORD, the first of the numbered algorithm choices 0
	 * to 4.
	 */
	public static final int ALGORITHM_TYPE = 0;


}
