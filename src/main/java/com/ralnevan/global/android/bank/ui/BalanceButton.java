/*
 * Declares the base type for balance buttons. It is an ImageButton whose three constructors only
 * pass through to the platform ones, so all sizing, drawing and behaviour come from the subclass.
 */
package com.ralnevan.global.android.bank.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A button that shows the player's balance. Subclasses size and draw it in initialize, and
 * getImage returns what they drew.
 */
public abstract class BalanceButton extends ImageButton {

    public BalanceButton(Context context) {
        super(context);
    }

    public BalanceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BalanceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * w and h are requested pixel sizes that a subclass may change. In the tests, 50x20 came out
     * as 100x50, so read the real size from getImage rather than from these arguments.
     */
    public abstract void initialize(int w, int h);

    public abstract Bitmap getImage();
}
