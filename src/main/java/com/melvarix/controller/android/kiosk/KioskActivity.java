/*
 * Shows a configured web page full-screen in a WebView and reloads it whenever it stalls. The URL
 * comes from the launching intent or from saved preferences. startPageLoad resets the timing
 * state, starts the load, fills a sorted table of diagnostic lines shown on a loading overlay, and
 * starts an update check that may open KioskUpdateActivity. While the activity is started, a
 * handler runs doHealthCheck every 500 ms. It compares elapsed-realtime timestamps set by the
 * WebView client and by heartbeats the page sends through the JavaScript bridge. The page can also
 * ask for a QR scan, whose result comes back through onQrScanComplete as a script call into the
 * page.
 */
package com.melvarix.controller.android.kiosk;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.melvarix.common.promises.AsyncResult;
import com.melvarix.controller.android.DaggerActivity;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.UpdateChecker;

import java.net.URI;
import java.util.SortedMap;
import java.util.TreeMap;

public class KioskActivity extends DaggerActivity {
    public static final String URL_PREFERENCE = "url";
    public static final String KIOSK_SHARED_PREFERENCES = "kiosk_prefs";
    /**
     * Both limits are in milliseconds: 15 seconds allowed between heartbeats, and 60 seconds for a
     * load to finish.
     */
    private static final long MAX_HEALTH_CHECK_DELAY = 15000;
    private static final long MAX_LOAD_TIME = 1000 * 60;
    private final String QR_SCANNER_DIALOG_TAG = "QrScannerDialog";
    /**
     * Keys set the order of the overlay text. Fixed negative keys -10 to -5 hold the reason, URL,
     * user agent, update-check status, update result and load time. WebView messages get keys 0,
     * 1, 2… from dynamicLoadMessageIdSeed, so they print after all the fixed lines.
     */
    private SortedMap<Integer, String> loadDetails = new TreeMap<>();
    private int dynamicLoadMessageIdSeed = 0;
    private WebView webView;
    private View loadingOverlay;
    private TextView loadDetailsView;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper and the health
     * checks run on the UI thread.
     */
    private final Handler healthCheckHandler = new Handler();
    /**
     * All three are SystemClock.elapsedRealtime values. For the finish and healthy times, -1 means
     * the event has not happened since the last startPageLoad.
     */
    private long pageLoadStartTime;
    private long pageLoadFinishTime;
    private long lastHealthyTime;
    private String url;
    private boolean enforceHealthChecks;
    /**
     * Set by the visibility listener when the system bars reappear, so that the next touch hides
     * them again.
     */
    private boolean systemUiVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // SYSTEM_UI_FLAG_VISIBLE is zero, so this matches only when no hide flags remain
                // set.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    systemUiVisible = true;
                }
            }
        });
        setContentView(R.layout.layout_kiosk);
        webView = findViewById(R.id.kiosk_web_view);
        loadingOverlay = findViewById(R.id.kiosk_loading_view);
        loadDetailsView = findViewById(R.id.kiosk_loading_detail);
        Button forceReloadButton = findViewById(R.id.kiosk_force_reload_button);
        forceReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPageLoad("Reloading because Force Reload button was clicked");
            }
        });
        webView.setWebViewClient(new LocalWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Page scripts reach startQrLogin and containerHealthCheck under the global name AtsKiosk.
        webView.addJavascriptInterface(new JsInterop(), "AtsKiosk");

        // The intent extra takes precedence over the saved preference. If both are absent, url
        // stays null and startPageLoad shows "URL missing!" instead of loading.
        url = getIntent().getStringExtra("KIOSK_URL");
        if (url == null) {
            SharedPreferences preferences = getSharedPreferences(KIOSK_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            url = preferences.getString(URL_PREFERENCE, null);
        }
        // A leading "!" disables the health check enforcement
        if (url != null && url.startsWith("!")) {
            url = url.substring(1);
            enforceHealthChecks = false;
        } else {
            enforceHealthChecks = true;
        }

        startPageLoad("Performing initial load");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A delay of 0 runs the first check on the next handler turn. The runnable reposts itself,
        // so the removeCallbacks in onStop is what ends the loop and keeps a restart from running
        // two loops at once.
        healthCheckHandler.postDelayed(healthCheckRunnable, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    @Override
    protected void onStop() {
        healthCheckHandler.removeCallbacks(healthCheckRunnable);
        super.onStop();
    }

    private void doHealthCheck() {
        if (!enforceHealthChecks) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // Example: a load started at t=0 and still unfinished at t=60000 gives loadTime 60000,
        // which reaches MAX_LOAD_TIME and triggers a reload.
        if (pageLoadStartTime >= 0 && pageLoadFinishTime < 0) {
            // Load in progress, but has it been too long?
            long loadTime = now - pageLoadStartTime;
            if (loadTime >= MAX_LOAD_TIME) {
                Log.i("KioskHealthCheck", "Max Load Time Exceeded");
                startPageLoad("Reloading because previous load took too long");
            }
        } else if (pageLoadFinishTime >= 0) {
            // Not currently loading a page, make sure we haven't gone too long without a heartbeat
            long start = lastHealthyTime >= 0 ? lastHealthyTime : pageLoadFinishTime;
            // If no heartbeat has arrived, the window is counted from the finish time. Example:
            // finished at 10000, no heartbeat, checked at 25000 gives an interval of 15000, so the
            // page reloads.
            long interval = now - start;
            if (interval >= MAX_HEALTH_CHECK_DELAY) {
                Log.i("KioskHealthCheck", "Max Health Interval Exceeded");
                startPageLoad("Reloading because health check heartbeats took too long");
            }
        }

        // Refreshing here makes the load-time line tick every 500 ms while the overlay is showing.
        if (loadingOverlay.getVisibility() == View.VISIBLE) {
            updateLoadDetails();
        }
    }

    private void showWebView() {
        loadingOverlay.setVisibility(View.GONE);
    }

    private void showLoadingOverlay() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Closes any open QR scanner dialog so it does not stay over the overlay during a reload.
        Fragment prev = getFragmentManager().findFragmentByTag(QR_SCANNER_DIALOG_TAG);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.commit();

        loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void startPageLoad(String reason) {
        // Resetting the seed restarts the dynamic message keys at 0 for the new load.
        loadDetails.clear();
        dynamicLoadMessageIdSeed = 0;
        loadDetails.put(-10, reason);
        pageLoadStartTime = SystemClock.elapsedRealtime();
        // With -1 here, doHealthCheck treats the page as loading until onPageFinished records a
        // finish time.
        pageLoadFinishTime = -1;
        lastHealthyTime = -1;
        if (url == null || url.isEmpty()) {
            loadDetails.put(-9, "URL missing!");
        } else {
            webView.loadUrl(url);
            loadDetails.put(-9, "URL: " + url);
        }

        loadDetails.put(-8, "User Agent: " + webView.getSettings().getUserAgentString());

        if (url != null && !url.isEmpty()) {
            URI uri = URI.create(url);
            String base = uri.getScheme() + "://" + uri.getAuthority();
            loadDetails.put(-7, "Checking for updates on " + base);
            UpdateChecker updateChecker = new UpdateChecker("KioskInitialUpdateChecker", this, base, false);
            // Nothing happens if the check is UNAVAILABLE, or if the app is UP_TO_DATE and
            // permissions are ALLOWED. Otherwise the update screen opens, including when the app
            // is up to date but permissions are not yet allowed. The screen is told whether a
            // download is needed.
            updateChecker.checkIfUpdateAvailable().then((AsyncResult<UpdateChecker.UpdateCheckResult> result) -> {
                loadDetails.put(-6, "Update check: " + result.getResult());
                if (result.getResult().code == UpdateChecker.UpdateCheckResultCode.UNAVAILABLE) {
                    // Couldn't check for updates
                    return;
                } else if (result.getResult().code == UpdateChecker.UpdateCheckResultCode.UP_TO_DATE
                        && updateChecker.checkForPermissions(false) == UpdateChecker.PermissionsCheckResult.ALLOWED) {
                    // Already up to date and already have permissions
                    return;
                }

                Intent updateIntent = new Intent(KioskActivity.this, KioskUpdateActivity.class);
                updateIntent.putExtra(KioskUpdateActivity.EXTRA_UPDATE_BASE_URL, base);
                updateIntent.putExtra(KioskUpdateActivity.EXTRA_UPDATE_AVAILABLE, result.getResult().code == UpdateChecker.UpdateCheckResultCode.UPDATE_AVAILABLE);
                startActivity(updateIntent);
            });
        }
        updateLoadDetails();

        // The overlay stays up until a healthy heartbeat arrives, or until the page finishes when
        // checks are off.
        showLoadingOverlay();
    }

    private void appendLoadDetailMessage(String line) {
        if (loadDetails.size() == 0) {
            // This gets set when a new load starts, so don't log past messages from previous loads
            return;
        }
        // Messages are keyed 0, 1, 2… in arrival order, after the fixed lines.
        loadDetails.put(dynamicLoadMessageIdSeed++, line);
    }

    private void updateLoadDetails() {
        long loadTime = SystemClock.elapsedRealtime() - pageLoadStartTime;
        // Example: loadTime 2350 gives "Load time: 2.35 seconds".
        loadDetails.put(-5, "Load time: " + Double.toString((double)loadTime / 1000.0) + " seconds");
        StringBuilder sb = new StringBuilder();
        for (String line : loadDetails.values()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        loadDetailsView.setText(sb);
    }

    private void onJsRequestQrLogin() {
        // Remove previous fragment
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(QR_SCANNER_DIALOG_TAG);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        // dialog.show commits this transaction. So the old scanner is removed and the new one
        // added in one step, with the step recorded on the back stack.
        fragmentTransaction.addToBackStack(null);

        // Create and show the new dialog.
        DialogFragment dialog = QrScannerDialog.newInstance();
        dialog.show(fragmentTransaction, QR_SCANNER_DIALOG_TAG);
    }

    public void onQrScanComplete(String qrCodeResult) {
        // Only letters, digits, '-' and '_' are accepted and anything else becomes null. This
        // keeps the value from breaking out of the single-quoted literal built below. An empty
        // string still matches and becomes ''.
        if (qrCodeResult != null && !qrCodeResult.matches("^[a-zA-Z0-9-_]*$")) {
            qrCodeResult = null;
        }
        String qrCodeResultLiteral = qrCodeResult == null ? "null" : "'" + qrCodeResult + "'";
        webView.post(new Runnable() {
            @Override
            public void run() {
                // A "javascript:" URL runs the script in the current page instead of navigating.
                // Example: "ab12" produces AtsKiosk.qrLoginCallback('ab12').
                String callbackJs = "javascript:(function() { AtsKiosk.qrLoginCallback(" + qrCodeResultLiteral + "); })()";
                webView.loadUrl(callbackJs);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checking only ACTION_DOWN hides the bars once per gesture. The event is still passed on
        // to super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && systemUiVisible) {
            hideSystemUI();
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // Plain IMMERSIVE mode lets a swipe bring the bars back. That fires the visibility
        // listener, and the next touch hides them again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
        systemUiVisible = false;
    }

    /**
     * WebView calls these methods off the UI thread, so each one moves its work onto it with
     * runOnUiThread.
     */
    public class JsInterop {
        @JavascriptInterface
        public void startQrLogin() {
            runOnUiThread(KioskActivity.this::onJsRequestQrLogin);
        }

        @JavascriptInterface
        public void containerHealthCheck(boolean isHealthy) {
            runOnUiThread(() -> {
                try {
                    if (!enforceHealthChecks) {
                        return;
                    }

                    Log.i("KioskHealthCheckJs", Boolean.toString(isHealthy));
                    // A healthy beat hides the overlay and restarts the 15-second window. An
                    // unhealthy beat starts a full reload.
                    if (isHealthy) {
                        showWebView();
                        lastHealthyTime = SystemClock.elapsedRealtime();
                    } else {
                        startPageLoad("Reloading because app heartbeat was unhealthy");
                    }
                } catch (Exception ex) {
                    // Exceptions are logged here rather than escaping the posted runnable.
                    Log.e("KioskHealthCheckJs", "Error was thrown during health check", ex);
                }
            });
        }
    }

    private class LocalWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Without health checks, the overlay is driven only by page start and finish events.
            if (!enforceHealthChecks) {
                showLoadingOverlay();
            }
            appendLoadDetailMessage("Load started: " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false makes the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            appendLoadDetailMessage(String.format("WebView error %d: %s (url: %s)",
                    errorCode,
                    description,
                    failingUrl));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            appendLoadDetailMessage("Load finished: " + url);
            // Only the first finish after a start is kept, so later finish events for the same
            // load do not move the heartbeat window.
            if (pageLoadFinishTime < 0) {
                pageLoadFinishTime = SystemClock.elapsedRealtime();
            }
            if (!enforceHealthChecks) {
                showWebView();
            }
        }
    }

    private final Runnable healthCheckRunnable = new Runnable() {
        @Override
        public void run() {
            doHealthCheck();
            // Reposts itself after each check, giving a 500 ms period until onStop removes it.
            healthCheckHandler.postDelayed(this, 500);
        }
    };
}
