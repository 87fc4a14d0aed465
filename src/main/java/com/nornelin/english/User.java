/*
 * Plain bean for a user account: avatar url, CDN, display name, numeric id, user name and an
 * authentication flag, each stored and returned by a getter and setter without checks.
 */
package com.nornelin.english;

public class User {
    private String AvatarUrl, CDN;
    /**
     * Exposed as isAuthenticated and setAuthenticated, dropping the Is prefix of the field; it is
     * false until set.
     */
    private boolean IsAuthenticated;
    private String Name;
    private int UserId;
    private String UserName;

    public String getAvatarUrl() {
        return AvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        AvatarUrl = avatarUrl;
    }

    public String getCDN() {
        return CDN;
    }

    public void setCDN(String CDN) {
        this.CDN = CDN;
    }

    public boolean isAuthenticated() {
        return IsAuthenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        IsAuthenticated = authenticated;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }
}
