/*
 * Drives OutputActivity under Robolectric the way a user would: it launches the activity through
 * MainActivity, then checks the rendered page, the menu, the ads, the plot limit and the billing
 * paths. The static start and page helpers are shared with StartApp. Tests seed the default
 * SharedPreferences keys wordwrap, unlock and plotCount before start to choose a path, and read
 * them afterwards to see what the activity stored. Interstitial loads from the stub are posted to
 * the main looper, so ShadowLooper.idleMainLooper() must run before any step that depends on an ad
 * being loaded.
 */
package com.solnelin.rprogrammingcompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OutputActivityTest {

    /**
     * Any non-empty URL works here; the tests only compare it as a string.
     */
    private static final String PLOT = "http://127.0.0.1/plot.png";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same default preferences store the activity writes to, so the tests use it both
     * to set up state and to check results.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    // starts the app as its launcher does: MainActivity hands its extras on to OutputActivity
    static OutputActivity start(String output, String imageUrl, boolean rooted) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(app, MainActivity.class).putExtra("OUTPUT", output)
                .putExtra("IMAGE_URL", imageUrl).putExtra("IS_ROOTED", rooted);
        // setup() runs MainActivity's onCreate, which records the OutputActivity intent on the
        // shadow application instead of starting it; the next line builds OutputActivity from that
        // intent, so the extras go through MainActivity's null-to-empty mapping.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        return Robolectric.buildActivity(OutputActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static String page(OutputActivity activity) {
        // Returns the HTML most recently given to loadDataWithBaseURL, so each call reflects the
        // latest rerender, such as after a word-wrap toggle.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Returns the next recorded started intent and consumes it, or null when the press started
     * nothing, as happens when a dialog appears instead.
     */
    private Intent clickPlot(OutputActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Fails the test unless the newest dialog has this title, so a press that did not open the
     * expected dialog is caught.
     */
    private MaterialDialog dialog(String title) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, dialog.getTitleView().getText().toString());
        return dialog;
    }

    @Test
    public void startShowsTitleOutputAndPlotButton() {
        OutputActivity activity = start("<pre>[1] 3</pre>", PLOT, false);
        assertEquals("R 3.4 Output", activity.getTitle().toString());
        assertTrue(page(activity).contains("<pre>[1] 3</pre>"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        // An empty IMAGE_URL makes the button INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, start("", "", false).findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void menuTogglesWordWrapAndHomeCloses() {
        OutputActivity activity = start("", PLOT, false);
        // Each toggle stores the wordwrap preference and rerenders the page right away; the
        // pre-wrap style appears only while wrapping is on.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wordwrap_off));
        assertFalse(prefs.getBoolean("wordwrap", true));
        assertFalse(page(activity).contains("pre-wrap"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wordwrap_on));
        assertTrue(prefs.getBoolean("wordwrap", false));
        assertTrue(page(activity).contains("pre-wrap"));
        // Home finishes the activity instead of navigating up.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeUserSeesInterstitialBeforePlotAndCountsPlotsWithoutOne() {
        OutputActivity activity = start("", PLOT, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // Runs the load the stub posted, so an interstitial is ready before the first press.
        ShadowLooper.idleMainLooper();
        Intent plot = clickPlot(activity);
        assertEquals(ImageViewerActivity.class.getName(), plot.getComponent().getClassName());
        // A press that shows a loaded interstitial still opens the viewer but does not raise
        // plotCount.
        assertEquals(0, prefs.getInt("plotCount", 0));
        // the next interstitial has not loaded yet: straight to the plot, counted
        assertEquals(PLOT, clickPlot(activity).getStringExtra("IMAGE_URL"));
        assertEquals(1, prefs.getInt("plotCount", 0));
        // once it has loaded, the next press shows it and does not count
        ShadowLooper.idleMainLooper();
        assertEquals(PLOT, clickPlot(activity).getStringExtra("IMAGE_URL"));
        assertEquals(1, prefs.getInt("plotCount", 0));
        // Replays the first recorded intent to check that the viewer loads the URL it carries.
        ViewGroup viewer = Robolectric.buildActivity(ImageViewerActivity.class, plot).setup().get().findViewById(android.R.id.content);
        assertEquals(PLOT, shadowOf((WebView) viewer.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void upgradedUserGetsNoAdsAndUncountedPlots() {
        // plotCount 20 is above the 11 that blocks a free user in the next test, so reaching the
        // plot shows that unlock skips the limit.
        prefs.edit().putBoolean("unlock", true).putInt("plotCount", 20).commit();
        OutputActivity activity = start("", PLOT, false);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        ShadowLooper.idleMainLooper();
        // With the stub, isLoaded staying false after idling means loadAd was never called.
        assertFalse(ReflectionHelpers.<InterstitialAd>getField(activity, "mInterstitialAd").isLoaded());
        assertEquals(PLOT, clickPlot(activity).getStringExtra("IMAGE_URL"));
        assertEquals(20, prefs.getInt("plotCount", 0));
    }

    @Test
    public void freeUserOverPlotLimitGetsUpgradeDialogThatAsksBillingAndStaysUnpaid() {
        // a billing service of the test's own: it records what it is asked and answers unpaid
        List<String> billing = new ArrayList<>();
        Binder binder = new Binder();
        // Records each call as its method name plus arguments; int-returning methods answer 1 and
        // all others answer null, so no purchases are ever reported.
        binder.attachInterface((IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IInAppBillingService.class}, (proxy, method, args) -> {
                    billing.add(method.getName() + Arrays.toString(args));
                    return method.getReturnType() == int.class ? 1 : null;
                }), IInAppBillingService.class.getName());
        // Answers any bindService call with this binder, so the activity's billing calls land in
        // the proxy.
        shadowOf(app).setComponentNameAndServiceForBindService(null, binder);
        // Runs AsyncTasks inline, so billing work finishes inside the call that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Eleven counted plots put a free user over the limit, so the press opens a dialog instead
        // of an activity.
        prefs.edit().putInt("plotCount", 11).commit();
        OutputActivity activity = start("", PLOT, false);
        ShadowLooper.idleMainLooper();
        assertNull(clickPlot(activity));
        MaterialDialog dialog = dialog("Upgrade");
        // Drops the calls made while connecting, so index 0 is the first call caused by a dialog
        // button.
        billing.clear();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Positive asks for a buy intent with API version 3, this package and the upgrade product
        // id.
        assertTrue(billing.get(0).startsWith("getBuyIntent[3, " + app.getPackageName() + ", com.solnelin.rprogrammingcompiler.upgrade"));
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Negative queries existing purchases; since the proxy returns none, unlock stays false
        // and nothing is started.
        assertTrue(billing.get(1).startsWith("getPurchases"));
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("unlock", false));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A rooted launch is refused a plot too, under its own dialog title.
        assertNull(clickPlot(start("", PLOT, true)));
        dialog("Device is rooted");
    }

    @Test
    public void purchaseUnlocksAndRestartsAppWhileBillingErrorSaysSo() {
        OutputActivity activity = start("", PLOT, false);
        // Calls the error callback directly; only the title of the resulting dialog is checked.
        activity.onBillingError(6, null);
        dialog("Could not complete purchase");
        // A minimal purchase record naming the upgrade product, just enough for TransactionDetails
        // to parse.
        String json = "{\"productId\":\"com.solnelin.rprogrammingcompiler.upgrade\",\"orderId\":\"1\","
                + "\"purchaseToken\":\"token\",\"purchaseTime\":0}";
        // Invokes the purchase callback directly with the activity's own product_id, bypassing the
        // billing service.
        activity.onProductPurchased(activity.product_id, new TransactionDetails(new PurchaseInfo(json, "")));
        // After this dialog is confirmed, unlock is stored and MainActivity is started again.
        dialog("Upgrade Success").getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(prefs.getBoolean("unlock", false));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TOP makes the relaunched MainActivity drop any activities above it in the task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
