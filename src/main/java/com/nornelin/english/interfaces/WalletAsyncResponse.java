/*
 * Callback that receives a list of Wallet objects through processFinishWallet.
 */
package com.nornelin.english.interfaces;

import com.nornelin.english.Wallet;

import java.util.ArrayList;

public interface WalletAsyncResponse {
    void processFinishWallet(ArrayList<Wallet> output);
}
