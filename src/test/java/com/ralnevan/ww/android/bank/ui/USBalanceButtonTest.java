/*
 * Drives USBalanceButton under Robolectric with native graphics, so its bitmap holds real pixels,
 * and checks what was drawn by colour. Yellow marks the loading or balance text, white the
 * currency name and default coin, and green a downloaded icon. Balance answers arrive on
 * background threads, so tests poll with waitFor, which idles the main looper between checks so
 * that work posted there runs. Retry timing is judged by counting logged getBalance errors across
 * real sleeps. tearDown resets the static account so one test's balance or failure does not reach
 * the next.
 */
package com.ralnevan.ww.android.bank.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.lang.Error;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class USBalanceButtonTest {

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // setup() moves the activity through create, start and resume, so buttons built in the
        // tests belong to a live activity.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Each test starts from 250 MobaCoin with a null icon URL, which the tests expect to show
        // as the white default coin.
        Balance.set(250, "MobaCoin", null);
    }

    @After
    public void tearDown() {
        // set also clears any error begun by fail, so a failing bank does not carry over into the
        // next test.
        Balance.set(0, "MobaCoin", null);
        activity.finish();
    }

    // At 296x100 the main rect is 296x98 at top 1 (scale 2): currency text in (10,7)-(180,37),
    // balance text in (10,43)-(180,87), icon in (186,7)-(270,91).
    private static boolean isYellow(int c) {
        // The thresholds are loose to allow for anti-aliased edges. (255,200,0) passes, and white
        // fails on its blue channel.
        return Color.red(c) > 200 && Color.green(c) > 150 && Color.blue(c) < 100;
    }

    private static boolean isWhite(int c) {
        // All three channels must exceed 220, so yellow text, whose blue is under 100, is never
        // counted as white.
        return Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 220;
    }

    private static boolean isGreen(int c) {
        // Matches the 0xff00c000 test icon, which is (0,192,0), and rejects both white (red too
        // high) and yellow.
        return Color.green(c) > 150 && Color.red(c) < 80 && Color.blue(c) < 80;
    }

    /** The rightmost column in the band of rows [top, bottom) with a yellow pixel, or -1. */
    private static int yellowRight(Bitmap b, int top, int bottom) {
        // Scans columns from the right and returns at the first hit, so wider text gives a larger
        // x. That is how loading text, 250 and 1200 are told apart.
        for (int x = b.getWidth() - 1; x >= 0; x--) {
            for (int y = top; y < bottom; y++) {
                if (isYellow(b.getPixel(x, y))) return x;
            }
        }
        // -1 means no yellow in the band, which every "> 10" check rejects.
        return -1;
    }

    private static boolean anyWhite(Bitmap b, int left, int top, int right, int bottom) {
        // Checks the half-open rectangle [left,right) by [top,bottom) and stops at the first white
        // pixel.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (isWhite(b.getPixel(x, y))) return true;
            }
        }
        return false;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times with 20 ms sleeps, so about 6 s plus idle time. It idles the main
        // looper before each check and returns false instead of throwing, so the caller's
        // assertTrue message is what reports a timeout.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private USBalanceButton newButton(int w, int h) {
        // initialize is called straight after construction. The button is not in any view tree
        // unless a test sets it as the content view.
        USBalanceButton button = new USBalanceButton(activity);
        button.initialize(w, h);
        return button;
    }

    private static long balanceErrors() {
        // Each failed balance request logs one line under this tag starting "getBalance error:",
        // so the count shows how many requests, including retries, have failed.
        return ShadowLog.getLogsForTag("USBalanceButton").stream()
                .filter(l -> l.msg.startsWith("getBalance error:")).count();
    }

    @Test
    public void showsLoadingThenBalanceCurrencyAndCoin() throws Exception {
        USBalanceButton button = newButton(296, 100);
        Bitmap image = button.getImage();
        // The bitmap is the background itself, so later redraws show up in image without fetching
        // it again.
        assertSame(image, ((BitmapDrawable) button.getBackground()).getBitmap());
        // Taken before the looper is idled, while the loading text is still showing.
        int loadingRight = yellowRight(image, 43, 87);
        assertTrue("loading text drawn", loadingRight > 10);
        assertFalse("no currency yet", anyWhite(image, 10, 7, 180, 37));

        // (228,49) lies inside the icon rect (186,7)-(270,91), so white there means the coin has
        // been drawn.
        assertTrue("coin drawn", waitFor(() -> isWhite(image.getPixel(228, 49))));
        assertTrue("currency name drawn", anyWhite(image, 10, 7, 180, 37));
        int balanceRight = yellowRight(image, 43, 87);
        // "250" ends left of the loading text, so a smaller right edge shows that the balance
        // replaced it.
        assertTrue("250 is narrower than the loading text", balanceRight > 10 && balanceRight < loadingRight);
    }

    @Test
    public void downloadsOtherCurrencyIconAndRetriesAFailedOne() throws Exception {
        // A 16x16 solid green PNG is served as the Gold icon, so green at the icon sample point
        // proves the download was drawn.
        Bitmap green = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xff00c000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicBoolean serving = new AtomicBoolean(false);
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gold.png", exchange -> {
            boolean ok = serving.get();
            // While serving is false, the icon request gets status 500 and a length of -1, which
            // means no body.
            exchange.sendResponseHeaders(ok ? 200 : 500, ok ? png.size() : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (ok) png.writeTo(body);
            }
        });
        server.start();
        try {
            Balance.set(1200, "Gold", "http://127.0.0.1:" + server.getAddress().getPort() + "/gold.png");
            Bitmap image = newButton(296, 100).getImage();
            assertTrue("balance drawn", waitFor(() -> yellowRight(image, 43, 87) > 10));
            // Gives the first, failing download time to finish before checking that nothing green
            // was drawn.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("failed icon not drawn", isGreen(image.getPixel(228, 49)));
            serving.set(true);
            // About 4 s after the failure the server starts answering. waitFor's further 6 s or so
            // covers a retry 5 s after the failure, so green proves a second request was made.
            Thread.sleep(3000);
            assertTrue("icon drawn after the 5 s retry", waitFor(() -> isGreen(image.getPixel(228, 49))));
        } finally {
            // Stops the server even when an assertion fails, which frees the port.
            server.stop(0);
        }
    }

    @Test
    public void retriesAFailedBalanceAfterFiveSeconds() throws Exception {
        // fail makes every get answer with this error until the next set, so both the first
        // request and its retry fail.
        Balance.fail(new Error(500, "bank down"));
        Bitmap image = newButton(296, 100).getImage();
        int loadingRight = yellowRight(image, 43, 87);
        assertTrue(waitFor(() -> balanceErrors() == 1));
        // 5.5 s after the first error, a retry after 5 s has logged a second error, and a third
        // would need another 5 s.
        Thread.sleep(5500);
        assertEquals(2, balanceErrors());
        // The right edge is unchanged because no success has arrived, so the loading text is still
        // drawn.
        assertEquals("still loading", loadingRight, yellowRight(image, 43, 87));

        Balance.set(250, "MobaCoin", null);
        // The balance may arrive through the BalanceUpdate that set posts or through the next
        // retry, and this check accepts either.
        assertTrue("balance shown once the bank answers",
                waitFor(() -> yellowRight(image, 43, 87) < loadingRight));
    }

    @Test
    public void waitsLongerOnCode429() throws Exception {
        Balance.fail(new Error(429, "too many requests"));
        newButton(296, 100);
        assertTrue(waitFor(() -> balanceErrors() == 1));
        // The same 5.5 s that shows a retry after a 500 must show none here, so code 429 has to
        // wait longer.
        Thread.sleep(5500);
        assertEquals("no retry before 30 s", 1, balanceErrors());
    }

    @Test
    public void noRetryOnceTheActivityIsFinishing() throws Exception {
        // The activity is finishing before the button exists, so after the first error no retry
        // may be logged.
        activity.finish();
        Balance.fail(new Error(500, "bank down"));
        newButton(296, 100);
        assertTrue(waitFor(() -> balanceErrors() == 1));
        Thread.sleep(5500);
        assertEquals(1, balanceErrors());
    }

    @Test
    public void balanceUpdateRedrawsInitializedButtonUntilItsActivityIsDestroyed() throws Exception {
        USBalanceButton button = newButton(296, 100);
        // The button joins the activity's view tree, which ties it to the activity that is
        // destroyed below.
        activity.setContentView(button);
        Bitmap image = button.getImage();
        assertTrue(waitFor(() -> isWhite(image.getPixel(228, 49))));
        int before = yellowRight(image, 43, 87);

        // set posts BalanceUpdate synchronously on this thread. 1200 has more digits than 250, so
        // a redraw pushes the yellow edge right.
        Balance.set(1200, "MobaCoin", null);
        assertTrue("1200 is wider than 250", waitFor(() -> yellowRight(image, 43, 87) > before));

        int wide = yellowRight(image, 43, 87);
        controller.destroy();
        Balance.set(7, "MobaCoin", null);
        // The sleep followed by an idle gives any background fetch and posted redraw time to run,
        // so an unchanged edge means none happened.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no redraw once the activity is destroyed", wide, yellowRight(image, 43, 87));
    }

    @Test
    public void clickReportsToAnalyticsThenOpensBank() {
        // performClick calls the click listener synchronously, so the log entries and the dialog
        // already exist when the checks below run.
        newButton(296, 100).performClick();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BankAnalytics")) {
            calls.add(item.msg);
        }
        // The order is part of the check: startVisit has to be logged before the click report.
        assertEquals(List.of("startVisit", "reportBankBalanceButtonClick"), calls);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bank", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void clampsSizeAndFitsAThreeToOneMainRect() throws Exception {
        USBalanceButton small = newButton(50, 20);
        // The minimum size shows here: 50x20 grows to 100x50, and the view's width follows the
        // grown image, not the request.
        assertEquals(100, small.getImage().getWidth());
        assertEquals(50, small.getImage().getHeight());
        assertEquals(100, small.getWidth());

        // At 600x100 the main rect is 300x100 centred at left 150: the icon moves to (338,6)-(423,91).
        Bitmap wide = newButton(600, 100).getImage();
        // At 600x100 the main rect is 300 = 3 × 100 wide, and (600 - 300) / 2 = 150 puts its left
        // edge at 150. (380,48) falls inside the moved icon rect.
        assertTrue(waitFor(() -> isWhite(wide.getPixel(380, 48))));
        // The old icon point is no longer white, which proves the icon moved with the centred
        // rect.
        assertFalse(isWhite(wide.getPixel(228, 49)));
    }
}
