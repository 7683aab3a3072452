/*
 * Shows the HTML result of a run in a WebView and gates opening the plot image behind a free-use
 * counter, ads and an in-app purchase. onCreate reads the output, image URL and rooted flag from
 * the starting intent, sets up billing and ads, and wires the floating button. That button goes to
 * the image viewer through openBrowser or the interstitial's close callback, or offers an upgrade
 * once more than ten plots have been counted. The "unlock", "plotCount", "wordwrap" and "fontSize"
 * preferences are shared state, read again at each decision so a purchase takes effect without
 * recreating the activity.
 */
package com.solnelin.rprogrammingcompiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.kaopiz.kprogresshud.KProgressHUD;

public class OutputActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * HTML fragment taken from the OUTPUT extra and inserted unescaped into the page body by
     * refreshWebView.
     */
    String output;
    WebView webView;
    /**
     * Created in onCreate and released in onDestroy; purchases, restores and onActivityResult all
     * go through it.
     */
    BillingProcessor bp;
    private KProgressHUD hud;
    SharedPreferences sharedPref;
    /**
     * Single product id used both to buy and to look up an existing purchase on restore.
     */
    String product_id = "com.solnelin.rprogrammingcompiler.upgrade";
    private AdView mAdView;
    /**
     * Kept from onCreateOptionsMenu so onOptionsItemSelected can swap which word-wrap item is
     * visible.
     */
    private Menu menu;
    /**
     * Taken from the IS_ROOTED extra; when true the upgrade dialog is replaced by a message that
     * the store cannot be reached.
     */
    boolean isRooted;
    private InterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_output);

        //initialize billing processor
        bp = BillingProcessor.newBillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", OutputActivity.this);
        bp.initialize();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(android.R.color.transparent);
        actionBar.setHomeAsUpIndicator(R.drawable.back);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no saved version the title reads "R 3.4 Output".
        String cVersion = sharedPref.getString("compilerVersion", "3.4");

        setTitle("R " + cVersion + " Output");

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2);

        webView = findViewById(R.id.webView);
        // Both extras must be read before refreshWebView, which renders output.
        isRooted = getIntent().getBooleanExtra("IS_ROOTED", false);
        output = getIntent().getStringExtra("OUTPUT");
        refreshWebView();

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        // Read once here for ad setup; the button handler reads the flag again so a later purchase
        // is seen.
        Boolean isUnlocked = sharedPref.getBoolean("unlock", false);
        if (!isUnlocked) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Queues the next interstitial, then opens the viewer; this route does not
                // increase plotCount.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                Intent intent = new Intent(OutputActivity.this, ImageViewerActivity.class);
                intent.putExtra("IMAGE_URL", getIntent().getStringExtra("IMAGE_URL"));
                startActivity(intent);
            }
        });

        mAdView = findViewById(R.id.adView);

        if (!isUnlocked) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            // Unlocked users get no banner request and the view is removed from layout.
            mAdView.setVisibility(View.GONE);
        }

        FloatingActionButton fab = findViewById(R.id.fab);

        if (getIntent().getStringExtra("IMAGE_URL").length() == 0) {
            // INVISIBLE hides the button but keeps its space in the layout.
            fab.setVisibility(View.INVISIBLE);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-read on every click so an upgrade or a count raised by openBrowser applies at
                // once.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Boolean isUnlocked = sharedPref.getBoolean("unlock", false);
                int plotCount = sharedPref.getInt("plotCount", 0);
                if (!isUnlocked) {
                    // The count rises by one per openBrowser call, so after 11 counted plots (11 >
                    // 10) every further click shows a dialog instead of the image.
                    if (plotCount > 10) {
                        if (isRooted) {
                            new MaterialDialog.Builder(OutputActivity.this)
                                    .title("Device is rooted")
                                    .content("Cannot connect to Google Play Store.")
                                    .negativeText("OK")
                                    .show();
                        } else {
                            new MaterialDialog.Builder(OutputActivity.this)
                                    .title("Upgrade")
                                    .content("By upgrading, you benefit from the following:\n" +
                                            "\n" +
                                            "➡ \tNo Ads   \t\t✅\n" +
                                            "➡ \tUnlimited plots\t\t✅\n" +
                                            "➡ \tInstall packages\t✅\n" +
                                            "➡ \tLatest compilers\t✅")
                                    .positiveText("Upgrade now!")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            bp.purchase(OutputActivity.this, product_id);
                                        }
                                    })
                                    .negativeText("Restore Purchase")
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // Only when the owned purchases were refreshed is the
                                            // product looked up; a found transaction reuses the
                                            // same success flow as a new purchase.
                                            if (bp.loadOwnedPurchasesFromGoogle()) {
                                                TransactionDetails purchase = bp.getPurchaseTransactionDetails(product_id);
                                                if (purchase != null) {
                                                    onProductPurchased(product_id, purchase);
                                                }
                                            }
                                        }
                                    })
                                    .neutralText("Cancel")
                                    .show();
                        }
                    } else {
                        // If no interstitial is ready, the image opens directly and is counted.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            openBrowser();
                        }
                    }
                } else {
                    openBrowser();
                }
            }
        });
    }

    /**
     * Counts a viewed plot for users who have not unlocked, committing it synchronously so the
     * limit check on the next click sees it, then opens the image viewer with the same IMAGE_URL
     * extra.
     */
    void openBrowser() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean isUnlocked = sharedPref.getBoolean("unlock", false);
        if (!isUnlocked) {
            int plotCount = sharedPref.getInt("plotCount", 0);
            plotCount++;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("plotCount", plotCount);
            editor.commit();
        }
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("IMAGE_URL", getIntent().getStringExtra("IMAGE_URL"));
        startActivity(intent);
    }

    /**
     * Rebuilds the whole page from the current preferences and reloads it, so toggling word wrap
     * or changing font size only needs another call.
     */
    void refreshWebView() {
        String wordWrapCSS = "";
        if (sharedPref.getBoolean("wordwrap", true)) {
            // Appended to the style block so long lines inside pre elements wrap instead of
            // scrolling sideways.
            wordWrapCSS = " pre { overflow-x: auto;white-space: pre-wrap;white-space: -moz-pre-wrap;white-space: -pre-wrap;white-space: -o-pre-wrap;word-wrap: break-word;}";
        }

        int textSize = sharedPref.getInt("fontSize", 15);
        // With the default size the body rule ends in font-size:15px; the dark background and
        // green text apply to the whole output.
        String input = "<!doctype html> <html> <head> <meta charset=\"UTF-8\" name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=1, user-scalable=0\" /> <style> body {margin:0;padding:2px; background-color:#21221C;color:#32CD32;font-size:" + String.valueOf(textSize) + "px} " + wordWrapCSS + " </style> <body> " + output + " </body> </html>";
        webView.loadDataWithBaseURL("", input, "text/html", "UTF-8", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so onOptionsItemSelected can find the items; that method relies on this having
        // run first.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_output, menu);
        MenuItem wordWrapOn = menu.findItem(R.id.action_wordwrap_on);
        MenuItem wordWrapOff = menu.findItem(R.id.action_wordwrap_off);
        // Only the item that would change the current state is shown, so with wrap on the menu
        // offers turning it off.
        if (sharedPref.getBoolean("wordwrap", true)) {
            wordWrapOn.setVisible(false);
            wordWrapOff.setVisible(true);
            Toast.makeText(this, "Word wrap is enabled", Toast.LENGTH_SHORT).show();
        } else {
            wordWrapOn.setVisible(true);
            wordWrapOff.setVisible(false);
            Toast.makeText(this, "Word wrap is disabled", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The editor is opened up front; the home branch adds no change, so its commit and refresh
        // below do nothing visible.
        SharedPreferences.Editor editor = sharedPref.edit();

        MenuItem wordWrapOn = menu.findItem(R.id.action_wordwrap_on);
        MenuItem wordWrapOff = menu.findItem(R.id.action_wordwrap_off);

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_wordwrap_on) {
            wordWrapOn.setVisible(false);
            wordWrapOff.setVisible(true);
            editor.putBoolean("wordwrap", true);
        } else if (id == R.id.action_wordwrap_off) {
            wordWrapOn.setVisible(true);
            wordWrapOff.setVisible(false);
            editor.putBoolean("wordwrap", false);
        } else {
            // Unhandled items return here, skipping the commit and refresh.
            return super.onOptionsItemSelected(item);
        }
        // Committed before refreshWebView so the page is rebuilt with the new wrap setting.
        editor.commit();
        refreshWebView();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Purchase results are given to the billing processor first; only requests it does not
        // claim reach the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reached both from the billing callback and from the restore button; the unlock flag is
     * written only when the user confirms the dialog.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        new MaterialDialog.Builder(this)
                .title("Upgrade Success")
                .content("Thank you for upgrading! App will be restarted.")
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("unlock", true);
                        editor.commit();
                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        // Relaunches the app's launcher activity with CLEAR_TOP so screens pick up
                        // the unlocked state.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);
                    }
                })
                .show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Any billing error shows the same message; the code and throwable are not shown to the
        // user.
        new MaterialDialog.Builder(this)
                .title("Could not complete purchase")
                .content("The purchase could not be completed. Please try again.")
                .positiveText("OK")
                .show();
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onDestroy() {
        // Guarded because onDestroy can run without bp having been set.
        if (bp != null)
            bp.release();

        super.onDestroy();
    }
}
