/*
 * Draws a clickable balance button into an offscreen bitmap and shows that bitmap as the view
 * background. initialize sizes the button and draws a loading state, then update fetches the
 * balance through Balance.get and redraws with the amount, the currency name and a coin icon.
 * Balance-update notifications and timed retries call update again. The icon comes from a bundled
 * drawable for "MobaCoin", or otherwise from a URL loaded in an AsyncTask. initialize must run
 * before update or any draw, because drawButton and drawImage read mBitmap and mRect, which it
 * creates.
 */
package com.ralnevan.ww.android.bank.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.SocialServiceNotifications;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructors take an Activity because drawButton posts through runOnUiThread and the retries
 * check isFinishing; the lint annotation silences the warning that none takes a plain Context.
 */
@SuppressLint("ViewConstructor")
public class USBalanceButton extends BalanceButton implements View.OnClickListener {
	
	private static final String TAG = "USBalanceButton";
    
    /**
     * Offscreen bitmap of the whole button, created in initialize, repainted in place by every
     * drawButton and handed out by getImage.
     */
    Bitmap mBitmap;
    /**
     * Button bounds at the origin, at least 100x50; drawImage derives every area from it.
     */
    Rect mRect;
    String mCurrencyName;
    /**
     * Icon bitmap and its full source rectangle; both stay null until an icon is loaded, and
     * drawCoinImage skips the icon until then.
     */
    Bitmap mCoinBitmap = null;
    Rect mCoinBitmapRect = null;
    private Activity contextActivity;
    private NotificationCenter.INotificationCenterCallback mBalanceUpdateCallback;
    /**
     * Design width that the pixel sizes in drawImage are written for; drawImage scales them by
     * main width / 148.
     */
    private static final int BASE_WIDTH = 148;
    /**
     * The main drawing area is kept three times wider than tall.
     */
    private static final int ASPECT_RATIO = 3;
    private static final int MIN_WIDTH = 100;
    private static final int MIN_HEIGHT = 50;

    public USBalanceButton(Activity context) {
        super(context);
        this.contextActivity = context;
    }

    public USBalanceButton(Activity context, AttributeSet attrs) {
        super(context, attrs);
        this.contextActivity = context;
    }

    public USBalanceButton(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.contextActivity = context;
    }
    
    @Override
    public void initialize(int w, int h) {
        MLog.v(TAG, "init");

        // Example: initialize(80, 30) yields a 100x50 rect and bitmap.
        w = Math.max(w, MIN_WIDTH);
        h = Math.max(h, MIN_HEIGHT);

        mRect = new Rect(0, 0, w, h);
        this.setFrame(mRect.left, mRect.top, mRect.right, mRect.bottom);
        this.setAlpha(229); //90% opacity

        mBitmap = Bitmap.createBitmap(mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);

        // With a null balance and currency, this first draw shows the background, the loading text
        // and no currency name; update then fetches the real values.
        drawButton(null, null);
        this.update();

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.setOnClickListener(this);
        
        // Redraw whenever a BalanceUpdate notification arrives. A second initialize replaces the
        // observer; leaving the window drops it and coming back adds it again.
        SocialServiceNotifications.BalanceUpdate.removeObserver(mBalanceUpdateCallback);
        mBalanceUpdateCallback = new NotificationCenter.INotificationCenterCallback() {
            public void onNotificationReceived(Notification note) {
                if(note instanceof SocialServiceNotifications.BalanceUpdate) {
                	update();
                }
            }
        };
        SocialServiceNotifications.BalanceUpdate.addObserver(mBalanceUpdateCallback);
        
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before initialize the callback is null, so an early attach registers nothing; initialize
        // adds the observer itself.
        if (mBalanceUpdateCallback != null) {
            SocialServiceNotifications.BalanceUpdate.addObserver(mBalanceUpdateCallback);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        SocialServiceNotifications.BalanceUpdate.removeObserver(mBalanceUpdateCallback);
        super.onDetachedFromWindow();
    }

    /**
     * On success the text is drawn at once with whatever icon is already loaded, and getIconImage
     * redraws again once the icon for this currency is ready.
     */
    public void update() {
    	Balance.get(new Balance.OnGetBalanceComplete() {
			
			@Override
			public void onSuccess(final int balance, final String currency, final String currencyIconURL) {

				drawButton(Integer.toString(balance), currency);
				getIconImage(balance, currency, currencyIconURL);
				
			}
			
			@Override
			public void onError(final com.ralnevan.global.android.lang.Error error) {
				MLog.e(TAG, "getBalance error:" + error.toString());
				// Retries only while the activity is not finishing. A 429 error waits 30 s and any
				// other error waits 5 s; each Timer runs its task once, calls update again and ends.
				if (!contextActivity.isFinishing()) {
					long delay;
					if(error.getCode() == 429){
						delay = 30000;
					}
					else{
						delay = 5000;
					}
					// The retry runs on the Timer's own thread; this works because update only
					// calls Balance.get, and drawing is posted to the UI thread by drawButton.
					final Timer retryTimer = new Timer();
					retryTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							update();
							retryTimer.cancel();
						}
					}, delay);
				}
			}
		});
    }
    
	/**
	 * Loads the currency icon into mCoinBitmap and redraws the button with the given balance and
	 * currency once it is available.
	 */
	private void getIconImage(final int balance, final String currency, final String currencyIconURL) {
		MLog.d(TAG, "getBalance is successed! balance=" + balance + ", currency=" + currency +
                ", currencyIconURL=" + currencyIconURL);
        
        // Handle MobaCoin specially
        if(currency.equals("MobaCoin")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bundled drawable is looked up by name through RalnevanResource and decoded
            // synchronously on the calling thread.
            mCoinBitmap = BitmapFactory.decodeResource(this.getContext().getResources(),
			RalnevanResource.getResourceDrawable("ralnevan_coin_white"), 
			options);
            mCoinBitmapRect = new Rect(0, 0, mCoinBitmap.getWidth(), mCoinBitmap.getHeight());

             drawButton(Integer.toString(balance), currency);
        } else {
            // For non-Mobacoin case, fetch the image and draw it
            
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

    			@Override
    			protected Void doInBackground(Void... params) {
    				InputStream istream = null;
    				try {
    					URL url = new URL(currencyIconURL);
    					istream = url.openStream();
    					// decodeStream returns null for data it cannot decode; that case neither
    					// redraws nor retries, since only an IOException leads to the retry below.
    					Bitmap bitmap = BitmapFactory.decodeStream(istream);                                
    					istream.close();
    					if(bitmap != null) {
    						mCoinBitmap = bitmap;
    						mCoinBitmapRect = new Rect(0, 0, mCoinBitmap.getWidth(), mCoinBitmap.getHeight());
    						// Calling drawButton from the background thread is allowed because
    						// drawButton posts its canvas work to the UI thread.
    						drawButton(Integer.toString(balance), currency);
    					}
    				} catch (IOException e) {
    					MLog.e(TAG, "Fail to get icon!!!", e);
    					if (istream != null) {
    						try {
    							istream.close();
    						} catch (IOException e1) {
    							MLog.e(TAG, "Fail to close stream.", e1);
    						}
    					}
    					
    					// Handle if image is not fetched successfully
    					if(!contextActivity.isFinishing()) {
    						// Each failure schedules one more attempt 5 s later, which starts a
    						// fresh AsyncTask; this repeats until a load succeeds or the activity
    						// is finishing.
    						final Timer retryTimer = new Timer();
    						retryTimer.schedule(new TimerTask() {
    							
    							@Override
    							public void run() {
    								getIconImage(balance, currency, currencyIconURL);
    								retryTimer.cancel();
    							}
    						}, 5000);
    					}
    				}
    				return null;
    			}
            	
            };
            
            asyncTask.execute();
        }
	}
	
    @Override
    public Bitmap getImage() {
        // The bitmap is shared, so later redraws change what a caller already holds.
        return mBitmap;
    }

    private void drawButton(final String balance, final String currency) {
        MLog.d(TAG, "draw button");
        // Update callbacks, timers and the AsyncTask all reach this method, so drawing on mBitmap
        // and setting the background are posted to the main thread.
        contextActivity.runOnUiThread(new Runnable() {
            public void run() {
		Canvas c = new Canvas(mBitmap);
		drawImage(c, balance, currency);
                // A new BitmapDrawable wraps the same mBitmap each time, so the view picks up the
                // repainted pixels.
                setBackgroundDrawable(new BitmapDrawable(USBalanceButton.this.getContext().getResources(), mBitmap));
            }
        });
    }

    /**
     * Example with a 148x50 button and scale 1.0: main is 148x49 at (0,0); cta becomes x 5..90, y
     * 3..43; ia is the 42x42 square at x 93..135, y 3..45; ca is y 3..18 and ba is y 21..43 inside
     * cta.
     */
    private void drawImage(Canvas canvas, String balance, String currency) {
        Styles styles = new Styles();
        styles.textArea.width = 85;
        styles.textArea.height = 40;
        styles.textArea.margin.left = 5;
        styles.textArea.margin.bottom = 2;
        styles.textArea.margin.right = 3;
        styles.textArea.margin.top = 3;

        styles.imageArea.width = 42;
        styles.imageArea.height = 42;
        styles.imageArea.margin.top = 3;
        styles.imageArea.margin.right = 5;
        styles.imageArea.margin.bottom = 1;

        styles.currencyArea.height = 15;
        styles.currencyArea.margin.bottom = 3;
        styles.currencyArea.fontSize = 14;

        styles.balanceArea.fontSize = 14;

        styles.cornerRadius = 6;
        styles.outlineWidth = 2;


        // section 1
        Rect main = getMainRect(mRect);
        // Example: a 300x100 button gives a 300x100 main rect and scale 300/148 ≈ 2.03, so the
        // 85-pixel text width becomes about 172.
        float scale = ((float) main.width()) / BASE_WIDTH;
        styles.scale(scale);

        Rect[] divide;

        // section main
        divide = sliceHorizontal(main, (int) Math.floor(styles.textArea.margin.left + styles.textArea.width + styles.textArea.margin.right));
        // The right-hand part past the text area and its margins holds the icon.
        Rect sy = divide[1]; // to be devided vertical
        // text area
        divide = sliceHorizontal(divide[0], (int) Math.floor(styles.textArea.margin.left + styles.textArea.width));
        divide = sliceVertical(divide[0], (int) Math.floor(styles.textArea.margin.top + styles.textArea.height));
        Rect ta = divide[0];
        divide = sliceHorizontal(ta, (int) Math.floor(styles.textArea.margin.left));
        divide = sliceVertical(divide[1], (int) Math.floor(styles.textArea.margin.top));
        Rect cta = divide[1];

        // section sy
        divide = sliceHorizontal(sy, (int) Math.floor(styles.imageArea.width));
        // image area
        divide = sliceVertical(divide[0], (int) Math.floor(styles.imageArea.margin.top + styles.imageArea.width));
        divide = sliceVertical(divide[0], (int) Math.floor(styles.imageArea.margin.top));
        Rect ia = divide[1];

        // section cta
        // currency area
        divide = sliceVertical(cta, (int) Math.floor(styles.currencyArea.height + styles.currencyArea.margin.bottom));
        Rect ba = divide[1];
        divide = sliceVertical(divide[0], (int) Math.floor(styles.currencyArea.height));
        Rect ca = divide[0];
        // balance area = ba

        // fill rects
        dFillRect(canvas, main, 0xff000000);
        dFillRect(canvas, cta, 0xffff0000);
        dFillRect(canvas, ia, 0xff0000ff);
        dFillRect(canvas, ca, 0xffff6600);
        dFillRect(canvas, ba, 0xffffcc00);
        // draw background
        drawBackground(canvas, mRect, styles.cornerRadius, styles.outlineWidth);

        drawCoinImage(canvas, ia);
        drawCurrencyName(canvas, ca, (int) styles.currencyArea.fontSize, currency);
        drawCurrencyAmount(canvas, ba, (int) styles.balanceArea.fontSize, balance);
    }

    /**
     * Returns the largest 3:1 rectangle centred in the window. Example: 148x50 gives 150 > 148, so
     * mh = 49, mw = 148, top = 0, left = 0; 200x40 gives 120 <= 200, so mh = 40, mw = 120, left =
     * 40.
     */
    private Rect getMainRect(Rect window) {
        int h = window.height();
        int w = window.width();

        int mh;
        int mw;
        Rect main = new Rect();

        if (h * ASPECT_RATIO > w) {
            //  w... top/bottom
            mh = w / ASPECT_RATIO;
            mw = w;
        } else {
            // h... left/right
            mh = h;
            mw = h * ASPECT_RATIO;
        }
        main.top = (h - mh) / 2;
        main.left = (w - mw) / 2;
        main.bottom = main.top + mh;
        main.right = main.left + mw;

        return main;
    }

    private void setWidth(Rect rect, int width) {
        rect.right = rect.left + width;
    }

    private void addWidth(Rect rect, int width) {
        rect.right += width;
    }

    private void setHeight(Rect rect, int height) {
        rect.bottom = rect.top + height;
    }

    private void addHeight(Rect rect, int height) {
        rect.bottom += height;
    }

    // slice horizontal. r1 and r2 are not overlapped
    private Rect[] sliceHorizontal(Rect base, int trunc) {
        Rect r1, r2;

        r1 = new Rect(base);
        r2 = new Rect(base);

        if (trunc < 0) {
            setWidth(r2, -trunc);
            addWidth(r1, trunc);
            r2.offset(r1.width(), 0);
        } else {
            setWidth(r1, trunc);
            r2.offset(trunc, 0);
            addWidth(r2, -trunc);
        }

        Rect[] ret = new Rect[2];
        ret[0] = r1;
        ret[1] = r2;
        return ret;
    }

    // slice vertical. r1 and r2 are not overlapped
    private Rect[] sliceVertical(Rect base, int trunc) {
        Rect r1, r2;

        r1 = new Rect(base);
        r2 = new Rect(base);

        if (trunc < 0) {
            setHeight(r2, -trunc);
            addHeight(r1, trunc);
            r2.offset(0, r1.height());
        } else {
            setHeight(r1, trunc);
            r2.offset(0, trunc);
            addHeight(r2, -trunc);
        }

        Rect[] ret = new Rect[2];
        ret[0] = r1;
        ret[1] = r2;
        return ret;
    }

    private void drawCoinImage(Canvas canvas, Rect rect) {
        Paint paint;
        if (mCoinBitmap != null && mCoinBitmapRect != null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // The whole icon is scaled into the target rect, so an icon that is not square is
            // stretched to fit.
            canvas.drawBitmap(mCoinBitmap, mCoinBitmapRect, rect, paint);
        }
    }

    private void drawCurrencyName(Canvas canvas, Rect rect, int textSize, String currency) {
        int x, y;
        Paint paint;
        // A null or empty currency, as in the first draw from initialize, draws no name.
        if (currency != null && !currency.equals("")) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setColor(0xffffffff);
            paint.setTextSize(textSize);
            Typeface typeface = Typeface.create("DroidSansJapanese", Typeface.NORMAL);
            paint.setTypeface(typeface);
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            x = rect.left;
            // The baseline is raised by the font's bottom extent so that descenders end at the
            // area's bottom edge.
            y = rect.bottom - fontMetrics.bottom;
            canvas.drawText(currency, x, y, paint);
        }
    }
    
    private void drawCurrencyAmount(Canvas canvas, Rect rect, int textSize, String balance) {
        int x, y;
        Paint paint;
        String displayText = balance;

        // Before a balance arrives, a localized loading string from the resources is shown
        // instead.
        if (displayText == null || displayText.equals("")) {
            displayText = contextActivity.getString(RalnevanResource.getResourceString("ralnevan_loading_experience"));
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(0xfff7da10);
        paint.setTextSize(textSize);
        Typeface typeface = Typeface.create("DroidSans-Bold", Typeface.BOLD);
        paint.setTypeface(typeface);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        x = rect.left;
        // fontMetrics.top is negative, so subtracting it places the tallest glyphs flush with the
        // area's top edge.
        y = rect.top - fontMetrics.top;
        canvas.drawText(displayText, x, y, paint);
    }

    private void dFillRect(Canvas canvas, Rect rect, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(0x33);
    }

    private void drawBackground(Canvas canvas, Rect rect, float cornerRadius, int outlineWidth) {
        canvas.drawARGB(0, 0, 0, 0);

        int bodyTop = 0xff2359af;
        int bodyBottom = 0xff1d3760;
        int outlineColor = 0xff000a15;

        GradientDrawable dgr = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{bodyTop, bodyBottom});
        dgr.setCornerRadius(cornerRadius);
        dgr.setStroke(outlineWidth, outlineColor);

        dgr.setBounds(rect);
        dgr.setAlpha(0xff);
        dgr.draw(canvas);
    }


    public void onClick(View view) {
    	// Each click builds a new analytics manager and starts a visit before reporting the click,
    	// then opens the bank dialog.
    	IBankAnalyticsManager bankAnalyticsManager = BankAnalyticsManagerFactory.getDefaultFactory().newManager(true, false);
    	bankAnalyticsManager.startVisit();
    	bankAnalyticsManager.reportBankBalanceButtonClick();
        Service.openBankDialog(contextActivity);
    }

    // Layout sizes of the button parts, scaled to the actual button width
    class Styles {
        public Area textArea = new Area();
        public Area imageArea = new Area();
        public Area currencyArea = new Area();
        public Area balanceArea = new Area();

        public float cornerRadius;
        public int outlineWidth;

        public void scale(float rate) {
            textArea.scale(rate);
            imageArea.scale(rate);
            currencyArea.scale(rate);
            balanceArea.scale(rate);
            cornerRadius *= rate;
            // outlineWidth is an int, so scaling truncates: 2 at rate 2.03 becomes 4.
            outlineWidth *= rate;
        }

        public class Area {
            public float fontSize = 0;
            public float width = 0;
            public float height = 0;
            /**
             * Used as four independent margin sizes, not as rectangle coordinates.
             */
            public RectF margin = new RectF();

            public void scale(float rate) {
                fontSize *= rate;
                width *= rate;
                height *= rate;
                margin.top *= rate;
                margin.left *= rate;
                margin.bottom *= rate;
                margin.right *= rate;
            }
        }
    }

}
