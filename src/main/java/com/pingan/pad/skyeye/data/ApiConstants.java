package com.pingan.pad.skyeye.data;

/**
 * Addresses, keys and preference names of the SDK. The original hosts, tokens and keys are not in
 * this tree: the hosts come from the app's SKYEYE_HOST meta-data (CommonUtils.ensureInitialized),
 * the tokens and hidden reflection names stay empty, and the names and the payload key below are
 * this app's own.
 */
public class ApiConstants {
    public static String httpsHost;
    public static String httpHost;
    public static String[] hostNames = new String[]{""};
    public static String tokenValue = "";
    public static String[] tokenNames = new String[]{""};
    public static String keySeed = "";

    public static final String PAYLOAD_KEY = "SkyEyePayload";

    public static final String tdidKey = "tdid";
    public static final String newCookieKey = "tdid_new";
    public static final String uuidKey = "uuid";

    public static final String settingsClassKey = "";
    public static final String settingsMethodKey = "";
    public static final String settingsNameKey = "";
    public static final String wrapperClassKey = "";
    public static final String wrapperMethodKey = "";

    public static final String FLAG_KEY = "flag";
    public static final String VALUE_KEY = "session_id";
    public static final String SHORT_STRING_KEY = "short_string";
    public static final String LONG_TIME_KEY = "exit_time";
    public static final String LONG_TIME_KEY2 = "last_run_time";
    public static final String LONG_TIME_KEY3 = "session_start_sent";
    public static final String EXTRA_KEY = "extra";
    public static final String SHORT_TIME_KEY = "session_end_time";
    public static final String SPARE_KEY = "spare";
    public static final String RESERVED_KEY = "reserved";
    public static final String SHORT_TIME_KEY2 = "last_response_time";
    public static final String SHORT_INT_KEY = "next_time";
    public static final String CIPHER_KEY = "cipher";
    public static final String SHORT_INT_KEY2 = "up_to_where";
    public static final String LONG_STRING_KEY = "long_string_o";
    public static final String ADDITIONAL_KEY = "additional";
    public static final String LONG_STRING_KEY2 = "long_string_q";
    public static final String LONG_STRING_KEY3 = "long_string_e";
    public static final String LONG_INT_KEY = "long_int_r";
    public static final String PROFILE_KEY = "profile";
}
