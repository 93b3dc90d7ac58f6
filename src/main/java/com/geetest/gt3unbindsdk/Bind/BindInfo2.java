/*
 * Holds user and binding strings in private static fields behind instance getters and setters, so
 * every BindInfo2 object reads and writes one shared copy. A value set through any instance is
 * returned by every other instance, including ones created later. Until its setter runs, each
 * getter returns the value its field was declared with.
 */
package com.geetest.gt3unbindsdk.Bind;

public class BindInfo2 {
    /**
     * Each static field starts as "0" except sessionId, which starts empty. No accessor checks its
     * argument, so a null passed to a setter is stored and later returned as is.
     */
    private static String userId = "0";
    private static String bindKey = "0";
    private static String token = "0";
    private static String deviceId = "0";
    private static String phone = "0";
    private static String email = "0";
    private static String nickname = "0";
    private static String avatar = "0";
    private static String sessionId = "";

    public String getUserId() {
        return BindInfo2.userId;
    }

    public void setUserId(String userId) {
        BindInfo2.userId = userId;
    }

    public String getSessionId() {
        return BindInfo2.sessionId;
    }

    public void setSessionId(String sessionId) {
        BindInfo2.sessionId = sessionId;
    }

    public String getBindKey() {
        return BindInfo2.bindKey;
    }

    public void setBindKey(String bindKey) {
        BindInfo2.bindKey = bindKey;
    }

    public String getToken() {
        return BindInfo2.token;
    }

    public void setToken(String token) {
        BindInfo2.token = token;
    }

    public String getDeviceId() {
        return BindInfo2.deviceId;
    }

    public String getPhone() {
        return BindInfo2.phone;
    }

    public String getEmail() {
        return BindInfo2.email;
    }

    public String getNickname() {
        return BindInfo2.nickname;
    }

    public String getAvatar() {
        return BindInfo2.avatar;
    }

    public void setDeviceId(String deviceId) {
        BindInfo2.deviceId = deviceId;
    }

    public void setPhone(String phone) {
        BindInfo2.phone = phone;
    }

    public void setEmail(String email) {
        BindInfo2.email = email;
    }

    public void setNickname(String nickname) {
        BindInfo2.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        BindInfo2.avatar = avatar;
    }
}
