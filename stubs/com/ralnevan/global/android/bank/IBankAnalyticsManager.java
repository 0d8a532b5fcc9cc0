/*
 * Stand-in for the platform's bank analytics, which can't be had here. The README names it.
 */
package com.ralnevan.global.android.bank;

public interface IBankAnalyticsManager {
    void startVisit();

    void reportBankBalanceButtonClick();
}
