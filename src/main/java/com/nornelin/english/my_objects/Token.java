/*
 * Serializable holder for a token record: code, token id, app id, user id, expiry and creation
 * strings, and scope. The no-arg constructor leaves UserId at 0 and TokenId null, whereas
 * Token(String) sets UserId to -99 and TokenId to "". Accessors store values unchanged.
 */
package com.nornelin.english.my_objects;

import java.io.Serializable;

public class Token implements Serializable {
    private String Code;
    private String TokenId;
    private String AppId;
    private int UserId;
    /**
     * Expiry is a raw string; nothing here compares it with the clock.
     */
    private String ExpiredOn;
    private String CreatedOn;
    private String Scope;

    /**
     * UserId here is 0 and TokenId null, unlike Token(String), so code that tests for -99 or ""
     * will not match this form.
     */
    public Token(){}

    /**
     * Code-only token with UserId -99, the same placeholder NorneLinProfile(name, courseId) uses;
     * AppId and the date fields stay null.
     */
    public Token(String code) {
        this.UserId = -99;
        this.Code = code;
        this.TokenId = "";
    }

    /**
     * Parameters run tokenId, appId, userId, then code, so code comes fourth here even though it
     * is the only argument of Token(String); swapping these strings compiles silently.
     */
    public Token(String tokenId, String appId, int userId, String code, String expiredOn, String createdOn, String scope) {
        TokenId = tokenId;
        AppId = appId;
        UserId = userId;
        Code = code;
        ExpiredOn = expiredOn;
        CreatedOn = createdOn;
        Scope = scope;
    }

    public String getTokenId() {
        return TokenId;
    }

    public void setTokenId(String tokenId) {
        TokenId = tokenId;
    }

    public String getAppId() {
        return AppId;
    }

    public void setAppId(String appId) {
        AppId = appId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getExpiredOn() {
        return ExpiredOn;
    }

    public void setExpiredOn(String expiredOn) {
        ExpiredOn = expiredOn;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        CreatedOn = createdOn;
    }

    public String getScope() {
        return Scope;
    }

    public void setScope(String scope) {
        Scope = scope;
    }
}
