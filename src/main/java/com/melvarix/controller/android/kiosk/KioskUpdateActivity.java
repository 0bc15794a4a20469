/*
 * Runs the update flow opened by KioskActivity: it gets the permissions UpdateChecker needs, then
 * downloads the APK if an update was reported, streaming progress into a scrolling log. Intent
 * extras carry the update base URL and whether an update exists. Permission answers arriving in
 * onRequestPermissionsResult or onActivityResult call checkForPermissions again. A DENIED result
 * from that call leads to abortWithoutPermissions and an ALLOWED result to
 * continueWithPermissions.
 */
package com.melvarix.controller.android.kiosk;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvarix.common.promises.AsyncResult;
import com.melvarix.controller.android.DaggerActivity;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.UpdateChecker;

public class KioskUpdateActivity extends DaggerActivity {
    public static final String EXTRA_UPDATE_BASE_URL = "KioskUpdateBaseUrl";
    public static final String EXTRA_UPDATE_AVAILABLE = "KioskUpdateUpdateAvailable";
    private UpdateChecker updateChecker;
    private boolean updateAvailable;
    private StringBuilder updateLogText;
    private TextView updateLog;
    private ScrollView updateLogScroller;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_kiosk_update);
        statusText = (TextView)findViewById(R.id.kiosk_update_status);
        Button cancelButton = (Button)findViewById(R.id.kiosk_update_canceL_button);
        cancelButton.setOnClickListener((view)->{
            finish();
        });
        updateLogScroller = findViewById(R.id.kiosk_update_log_scroller);
        updateLog = findViewById(R.id.kiosk_update_log);
        updateAvailable = getIntent().getBooleanExtra(EXTRA_UPDATE_AVAILABLE, false);

        String updateBaseUrl = getIntent().getStringExtra(EXTRA_UPDATE_BASE_URL);
        updateChecker = new UpdateChecker("KioskUpdateChecker", this, updateBaseUrl, false);
        // If the non-prompting check is DENIED, an explanation is shown first, and
        // checkForPermissions(true) runs only after the dialog is dismissed.
        if (updateChecker.checkForPermissions(false) == UpdateChecker.PermissionsCheckResult.DENIED) {
            // Show explanation if needed
            new AlertDialog.Builder(KioskUpdateActivity.this)
                    .setMessage("App permissions are needed for automatic software update. Please allow software installation management and external storage permissions when prompted.")
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener((dialog)->{
                        dialog.dismiss();
                        checkForPermissions();
                    })
                    .show();
        } else {
            continueWithPermissions();
        }
    }

    private void checkForPermissions() {
        statusText.setText("Checking for required permissions...");
        UpdateChecker.PermissionsCheckResult result = updateChecker.checkForPermissions(true);
        // Results other than ALLOWED or DENIED do nothing here. The flow waits for the permission
        // callbacks below to call this again.
        if (result == UpdateChecker.PermissionsCheckResult.ALLOWED) {
            continueWithPermissions();
        } else if (result == UpdateChecker.PermissionsCheckResult.DENIED) {
            abortWithoutPermissions();
        }
    }

    private void abortWithoutPermissions() {
        statusText.setText("Failed to obtain required permissions!");
        new AlertDialog.Builder(this)
                .setMessage("Failed to obtain permissions needed for software update! Software installation management and external storage permissions are needed.")
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener((dialog)->{
                    dialog.dismiss();
                    finish();
                })
                .show();
    }

    private void continueWithPermissions() {
        // Without an update the activity closes at once, so a launch made only for permissions
        // ends once they are granted.
        if (!updateAvailable) {
            statusText.setText("No update available");
            finish();
            return;
        }

        statusText.setText("Software update available!");
        updateLogText = new StringBuilder();
        updateLog.setText("");
        // appendToUpdateLog receives progress lines during the download. A true result adds
        // nothing more to the log.
        updateChecker.downloadApk(this::appendToUpdateLog).then((AsyncResult<Boolean> result)->{
            // Checking for null first avoids unboxing a null Boolean in the comparison with false.
            if (result.getResult() != null && result.getResult() == false) {
                appendToUpdateLog("Update failed!");
            } else if (result.getThrowable() != null) {
                appendToUpdateLog("Exception: " + result.getThrowable());
            }
        });
    }

    private void appendToUpdateLog(String line) {
        if (updateLogText.length() > 0) {
            updateLogText.append('\n');
        }
        updateLogText.append(line);
        updateLog.setText(updateLogText);
        // Scrolling to the bottom keeps the newest line visible.
        updateLogScroller.fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == UpdateChecker.REQUEST_PERMISSION_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, the check runs again to reach the next missing permission or to
                // continue.
                checkForPermissions();
            } else {
                abortWithoutPermissions();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // canRequestPackageInstalls exists only from API 26 (O), where the unknown-sources
        // settings screen reports back here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (requestCode == UpdateChecker.REQUEST_MANAGE_UNKNOWN_APP_SOURCES) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    checkForPermissions();
                } else {
                    abortWithoutPermissions();
                }
            }
        }
    }
}
