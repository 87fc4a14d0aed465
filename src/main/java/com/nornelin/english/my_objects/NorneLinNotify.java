package com.nornelin.english.my_objects;

/**
 * One received push message, as kept in the local notification history.
 */
public class NorneLinNotify {
    private String Id;
    private String Body;
    private String Url;

    public NorneLinNotify(String id, String body, String url) {
        this.Id = id;
        this.Body = body;
        this.Url = url;
    }
}
