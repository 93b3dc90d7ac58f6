package com.geetest.gt3unbindsdk.Bind;

/**
 * What the gettype/get/ajax replies say about the captcha to show; GT3BindDialog.setBindInfo
 * builds the page address from it.
 */
public class BindInfo {
    private final String gt;
    private final String challenge;
    private final String apiServer;
    private final String staticServers;
    private final String paramName;
    private final String paramValue;
    private final int heightRatio;

    /**
     * @param staticServers "[a,b]"-style list of static servers
     * @param paramName     captcha type, e.g. "slide"
     * @param paramValue    path of that type's script on the static servers
     * @param heightRatio   page height as a percentage of its width, 0 if unknown
     */
    public BindInfo(String gt, String challenge, String apiServer, String staticServers, String paramName,
                    String paramValue, int heightRatio) {
        this.gt = gt;
        this.challenge = challenge;
        this.apiServer = apiServer;
        this.staticServers = staticServers;
        this.paramName = paramName;
        this.paramValue = paramValue;
        this.heightRatio = heightRatio;
    }

    public String getGt() {
        return gt;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getStaticServers() {
        return staticServers;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public int getHeightRatio() {
        return heightRatio;
    }
}
