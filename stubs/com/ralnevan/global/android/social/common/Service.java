/*
 * Stand-in for the platform's bank dialog, which sells through a billing service that can't be had
 * here: it shows a plain dialog titled "Bank" and sells nothing. The README names it.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.app.AlertDialog;

public class Service {

    public static void openBankDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Bank")
                .setMessage("This stand-in bank sells nothing.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
