/*
 * Stand-in for the platform's bank, which can't be had here: one account kept in memory. It is
 * not the real service; the README names it.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.SocialServiceNotifications;

public class Balance {

    public interface OnGetBalanceComplete {
        void onSuccess(int balance, String currency, String currencyIconURL);

        void onError(Error error);
    }

    private static int balance = 0;
    private static String currency = "MobaCoin";
    private static String currencyIconURL = null;
    private static Error error = null;

    /** Answers on a background thread with the account as it is at the time of the call. */
    public static synchronized void get(final OnGetBalanceComplete callback) {
        final int answeredBalance = balance;
        final String answeredCurrency = currency;
        final String answeredIconURL = currencyIconURL;
        final Error answeredError = error;
        new Thread(new Runnable() {
            public void run() {
                if (answeredError != null) {
                    callback.onError(answeredError);
                } else {
                    callback.onSuccess(answeredBalance, answeredCurrency, answeredIconURL);
                }
            }
        }).start();
    }

    /** Changes the account, ends a failure that fail began, and posts a BalanceUpdate. */
    public static void set(int balance, String currency, String currencyIconURL) {
        synchronized (Balance.class) {
            Balance.balance = balance;
            Balance.currency = currency;
            Balance.currencyIconURL = currencyIconURL;
            Balance.error = null;
        }
        NotificationCenter.post(new SocialServiceNotifications.BalanceUpdate());
    }

    /** Makes each get answer this error until the next set. */
    public static synchronized void fail(Error error) {
        Balance.error = error;
    }
}
