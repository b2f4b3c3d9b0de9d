/*
 * Mutable holder for the init parameters, two status codes and the values parsed from the
 * assistant's scheme. It has no logic beyond getters and setters. Its String fields start as empty
 * strings rather than null.
 */
package com.zalrevio.entity;

import org.json.JSONObject;

/**
 * 初始化参数、状态码与从云助手 scheme 解析出的参数
 */
public class AppData {

    /**
     * appId and appSecret start empty, and nothing in this class checks that they were set before
     * they are read.
     */
    private String appId = "";
    private String appSecret = "";
    /**
     * Both status codes start at their error values, so until a caller records a success, init and
     * scheme parsing both read as failed.
     */
    private int initStatusCode = StatusCode.INIT_ERROR;
    private int parseSchemeStatusCode = StatusCode.PARSE_SCHEME_ERROR;

    /**
     * The fields from here down are filled from the parsed scheme; any that the scheme lacks keep
     * their empty or zero defaults.
     */
    private String appCode = "";
    private String wzsUserId = "";
    private String host = "";
    private String openId = "";
    private String tenantId = "";
    private String tenantCode = "";
    private String tenantName = "";
    private String yzsVersionName = "";
    /**
     * Stays 0 until setYzsBuildNo is called.
     */
    private int yzsBuildNo;
    /**
     * Starts as an empty JSONObject, but setMsgInfo stores whatever it is given, including null,
     * so readers should allow for null.
     */
    private JSONObject msgInfo = new JSONObject();
    private String deviceId = "";

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public int getInitStatusCode() {
        return initStatusCode;
    }

    public void setInitStatusCode(int initStatusCode) {
        this.initStatusCode = initStatusCode;
    }

    public int getParseSchemeStatusCode() {
        return parseSchemeStatusCode;
    }

    public void setParseSchemeStatusCode(int parseSchemeStatusCode) {
        this.parseSchemeStatusCode = parseSchemeStatusCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getWzsUserId() {
        return wzsUserId;
    }

    public void setWzsUserId(String wzsUserId) {
        this.wzsUserId = wzsUserId;
    }

    /**
     * @return 云助手服务地址，接口路径拼接在其后
     */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getYzsVersionName() {
        return yzsVersionName;
    }

    public void setYzsVersionName(String yzsVersionName) {
        this.yzsVersionName = yzsVersionName;
    }

    public int getYzsBuildNo() {
        return yzsBuildNo;
    }

    public void setYzsBuildNo(int yzsBuildNo) {
        this.yzsBuildNo = yzsBuildNo;
    }

    /**
     * @return 透传消息，scheme 中没有 msg_info 对象时为 null
     */
    public JSONObject getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(JSONObject msgInfo) {
        this.msgInfo = msgInfo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
