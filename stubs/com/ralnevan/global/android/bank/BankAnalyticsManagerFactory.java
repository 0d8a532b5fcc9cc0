/*
 * Stand-in for the platform's bank analytics, which can't be had here: its manager only logs each
 * call's name under the tag "BankAnalytics". The README names it.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.util.MLog;

public class BankAnalyticsManagerFactory {

    private static final String TAG = "BankAnalytics";
    private static final BankAnalyticsManagerFactory defaultFactory = new BankAnalyticsManagerFactory();

    public static BankAnalyticsManagerFactory getDefaultFactory() {
        return defaultFactory;
    }

    /** The button asks for newManager(true, false); this stand-in's manager ignores both flags. */
    public IBankAnalyticsManager newManager(boolean first, boolean second) {
        return new IBankAnalyticsManager() {
            public void startVisit() {
                MLog.d(TAG, "startVisit");
            }

            public void reportBankBalanceButtonClick() {
                MLog.d(TAG, "reportBankBalanceButtonClick");
            }
        };
    }
}
