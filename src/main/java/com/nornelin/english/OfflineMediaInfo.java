/*
 * A plain holder for a message, a file URL, a last-update time kept as a string, and an integer
 * status, each with a getter and setter. The fields are package-private, so code in the same
 * package can also read them directly.
 */
package com.nornelin.english;

public class OfflineMediaInfo {
    String Message;
    String FileUrl;
    String LastUpdateTime;
    int Status;

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getLastUpdateTime() {
        return LastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        LastUpdateTime = lastUpdateTime;
    }

    public String getFileUrl() {
        return FileUrl;
    }

    public void setFileUrl(String fileUrl) {
        FileUrl = fileUrl;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }
}
