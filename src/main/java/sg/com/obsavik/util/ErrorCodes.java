/*
 * Plain int constants grouped into numeric bands: OK at 200, system faults from 201, general
 * client faults from 300, social-login faults from 400, server replies from 500, in-app purchase
 * faults from 2000, and receipt-validation statuses from 21000. Nothing here maps a value back to
 * a name, so code that logs or switches on these must use the raw numbers. Each new constant needs
 * a value that no band already uses.
 */
package sg.com.obsavik.util;

/**
 * Collection of error codes for the game.
 */
public final class ErrorCodes
{
    /**
     * FacebookManager passes this value to native code when a login succeeds.
     */
    public static final int OK = 200;

    /**
     * First value of the 2xx band, which holds only 201 and 202.
     */
    public static final int SYSTEM = 201;
	public static final int SYSTEM_MEMORY_NEW_FAILED = 202;
	
    /**
     * The 3xx band runs without gaps from 300 to 322, so the next general code would be 323.
     */
    public static final int GENERAL = 300;
    public static final int NO_INTERNET = 301;
    public static final int INTERNAL_PARSE_ERROR = 302;
    public static final int NO_USER = 303;
    public static final int FETCH_FILE_FAIL = 304;
    public static final int GET_USER_FAIL = 305;
    public static final int GET_USER_FAIL_BUG = 306;
    public static final int TEXTINPUT_CANCELLED = 307;
    public static final int PARSE_GENERAL = 308;
    public static final int CALLBACK_TIME_INTERVAL_NOT_READY = 309;
    public static final int INVALID_PARAMETERS = 310;
    public static final int SET_PERSONAL_ACCOUNT_FAILED = 311;
    public static final int DOWNLOAD_FILE_FAILED = 312;
    public static final int EVENT_PENDING_FLAG_INVARIANT_BROKEN = 313;
    public static final int RESULT_BUFFER_TOO_BIG = 314;
    public static final int GAMECENTER_NOT_AVAILABLE = 315;
    public static final int GAMECENTER_DISABLED_BY_PLAYER = 316;
    public static final int GAMECENTER_AUTH_FAILED = 317;
    public static final int FAILED_TO_SAVE_BIND_ACCOUNT_FLAG = 318;
    public static final int FAILED_TO_GENERATE_JSON = 319;
    public static final int IMAGE_INVALID = 320;
    public static final int IMAGE_RESIZE_FAIL = 321;
    public static final int HASH_CHECK_FAIL = 322;
    
    // Facebook error codes
    public static final int FACEBOOK_API_CALL_FAILED = 400;
    /**
     * FacebookManager logs the error message and then sends this value to native code when the
     * login library reports an error.
     */
    public static final int FACEBOOK_LOGIN_FAILED = 401;
    public static final int FACEBOOK_GET_SELF_INFO_FAILED = 402;
    public static final int FACEBOOK_GET_FRIEND_INFO_FAILED = 403;
    /**
     * The 400 band also carries codes for other login providers, despite the Facebook heading
     * above it.
     */
    public static final int WEIBO_LOGIN_FAILED = 404;
    /**
     * FacebookManager sends this value when the user cancels the login screen.
     */
    public static final int SNS_LOGIN_CANCELLED = 405;
    
    /**
     * The server band starts here. Its values below are declared out of numeric order and skip 524
     * to 529.
     */
    public static final int SERVER = 500;
    public static final int SERVER_USER_NOT_LOGGED_IN = 501;
    public static final int SERVER_AUTO_SIGN_UP_FAILED = 502;
    public static final int SERVER_SIGN_UP_FAILED = 503;
    public static final int SERVER_USER_FOLLOW_SELF = 504;
    public static final int SERVER_INVALID_USER = 505;
    public static final int SERVER_USER_INVALID_ID = 506;
    public static final int SERVER_USER_STRING_TO_ID_FAILED = 507;
    public static final int SERVER_USER_NOT_FOUND = 508;
    /**
     * 510 is declared before 509, so before adding a code, find the highest value by number, not
     * by which line comes last.
     */
    public static final int SERVER_SAVE_FAILED = 510;
    public static final int SERVER_OBJECT_NOT_FOUND = 509;
    public static final int SERVER_QUERY_FAILED = 511;
    public static final int SERVER_FIND_INPUT_FAILED = 512;
    public static final int SERVER_GET_FILE_FAILED = 513;
    public static final int SERVER_INIT_STRUCT_FAILED = 514;
    public static final int SERVER_INVALID_PARAMETER = 515;
    public static final int SERVER_PREV_QUERY_STILL_RUNNING = 516;
    public static final int SERVER_RESULT_JSON_ERROR = 517;
    public static final int SERVER_TABLE_MULTIPLE_ROWS = 518;
    public static final int SERVER_USER_SIGN_IN_FAILED = 519;
    public static final int SERVER_USER_NAME_FORMAT_INVALID = 520;
    public static final int SERVER_PASSWORD_FORMAT_INVALID = 521;
    public static final int SERVER_PERSONALISE_ACCOUNT_FAILED = 522;
    public static final int SERVER_LOGIN_FAILED = 523;
    /**
     * Values 524 through 529 have no constant. The band resumes at 530 and ends at 537.
     */
    public static final int SERVER_ALREADY_HAVE_PERSONAL_ACCOUNT = 530;
    public static final int SERVER_ALREADY_LOGGED_IN = 531;
    public static final int SERVER_USERNAME_ALREADY_IN_USE = 532;
    public static final int SERVER_SNS_ACCOUNT_NOT_FOUND = 533;
    public static final int SERVER_INVALID_JSON_INPUT = 534;
    public static final int SERVER_NO_MORE_RANDOM = 535;
    public static final int SERVER_PLAYER_LEVEL_CAP_HIGHER = 536;
    public static final int SERVER_SERVER_TIME_INVALID = 537;
    
    /**
     * The purchase band runs from 2000 to 2012 without gaps, although blank lines split it below.
     */
    public static final int IAP_FAILED_TO_QUERY_PRODUCTS = 2000;
    public static final int IAP_FAILED_TO_REFRESH_RECEIPT = 2001;
    public static final int IAP_FAILED_LOCAL_VERIFICATION = 2002;
    public static final int IAP_USER_CANCELLED_PURCHASE = 2003;
    public static final int IAP_FAILED_TO_PURCHASE = 2004;
    public static final int IAP_FAILED_TO_RESTORE = 2005;
    public static final int IAP_OPERATION_IN_PROGRESS = 2006;
    public static final int IAP_FAILED_TO_SAVE_PAYLOAD = 2007;
    
    public static final int IAP_APPLE_RECEIPT_SERVER_HTTP_RESPONSE_ERROR = 2008;
    public static final int IAP_FAILED_TO_PLACE_ORDER = 2009;
    
    public static final int IAP_RECEIPT_SERVER_UNKNOWN_ERROR = 2010;
    
    public static final int IAP_INVALID_PRODUCT_SKU = 2011;
    
    public static final int IAP_CANNOT_MAKE_PAYMENT = 2012;
    
    /**
     * The 21000 values are declared out of order and leave 21001, 21003, 21004 and 21006 without a
     * constant, so an unlisted status in this range has no name here.
     */
    public static final int IAP_APPLE_RECEIPT_DATA_MALFORMED_OR_MISSING = 21002;
    
    public static final int IAP_APPLE_RECEIPT_JSON_INVALID = 21000;
    
    /* Apple's servers are not available. */
    public static final int IAP_APPLE_RECEIPT_SERVER_NOT_AVAILABLE = 21005;
    
    /* The test receipt is sent to apple's live machines. */
    public static final int IAP_APPLE_TEST_RECEIPT_WRONGLY_SENT_TO_LIVE = 21007;
    
    /* The live receipt is sent to apple's test machines. */
    public static final int IAP_APPLE_LIVE_RECEIPT_WRONGLY_SENT_TO_TEST = 21008;
    
    /**
     * This value lies outside every other band, so a check that treats only 2000 to 2012 or 21000
     * and up as purchase errors would miss it.
     */
    public static final int IAP_FAILED_SERVER_VERIFICATION = 31337;
}
