package com.geetest.gt3unbindsdk;

/**
 * Where the captcha page and its api server live. The bind dialog reads BIND_PAGE_URL and
 * DEFAULT_API_SERVER, GtCaptchaDialog reads baseUrl and defaultApiServer: two spellings of the same
 * pair. Both point at the local captcha service on this machine (stubs/localserver/CaptchaServer).
 */
public class ApiConfig {
    public static final String baseUrl = "http://127.0.0.1:18085/static/appweb/app3-index.html";
    public static final String defaultApiServer = "127.0.0.1:18085";
    public static final String BIND_PAGE_URL = baseUrl;
    public static final String DEFAULT_API_SERVER = defaultApiServer;
}
