/*
 * Callback that receives a list of Subscription objects through processFinishSubscription.
 */
package com.nornelin.english.interfaces;

import com.nornelin.english.Subscription;

import java.util.ArrayList;

public interface SubsAsyncResponse {
    void processFinishSubscription(ArrayList<Subscription> output);
}
