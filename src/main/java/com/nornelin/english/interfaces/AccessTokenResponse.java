/*
 * Callback that receives one string; RetrieveTokenTask passes an access token or null.
 */
package com.nornelin.english.interfaces;

public interface AccessTokenResponse {
    void processFinish(String output);
}
