package com.melvarix.controller.android;

import android.app.Activity;

import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Action1;
import com.melvarix.controller.ControllerManager;

/**
 * Every operation here returns a fixed result. There is no network access, no download and no
 * permission request.
 */
public final class UpdateChecker {
    public static final int REQUEST_PERMISSION_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_MANAGE_UNKNOWN_APP_SOURCES = 2;

    // TODO: Remove the unused parameters
    public UpdateChecker(String updateUrl, Activity activity, ControllerManager controllerManager) {
    }

    // TODO: Remove the unused parameters
    public UpdateChecker(String updateUrl, Activity activity, String androidUpdateManifestEntryName, boolean useVersionCode) {
    }

    /**
     * Check if an update is available. In this build the self-managed update feature is unavailable, so the
     * returned promise is already finished with an UNAVAILABLE result.
     *
     * @return Promise
     */
    public Promise<UpdateCheckResult> checkIfUpdateAvailable() {
        // The promise is already finished, and its code is always UNAVAILABLE.
        return SettablePromise.createFinished(new UpdateCheckResult(UpdateCheckResultCode.UNAVAILABLE,
                "Self-managed update feature unavailable in store-distributed app."));
    }

    /**
     * Download the latest APK. In this build downloading is unavailable, so the returned promise is already
     * finished with false.
     *
     * @return Promise
     */
    public Promise<Boolean> downloadApk(Action1<String> onDownloadStopped) {
        // The promise is always false, and onDownloadStopped is never called.
        return SettablePromise.createFinished(false);
    }

    public void autoUpdate() {
    }

    public enum PermissionsCheckResult {
        DENIED,
        ALLOWED
    }

    /**
     * Because this is a non-static inner class, creating one needs an enclosing UpdateChecker
     * instance.
     */
    public class UpdateCheckResult {
        public final UpdateCheckResultCode code;
        public final String detail;

        public UpdateCheckResult(UpdateCheckResultCode value) {
            code = value;
            detail = null;
        }

        public UpdateCheckResult(UpdateCheckResultCode code, String description) {
            this.code = code;
            this.detail = description;
        }

        @Override
        public String toString() {
            // An empty detail is treated like null. For example, the result gives "UNAVAILABLE:
            // Self-managed update…" when detail is set, or just "UP_TO_DATE" when it is not.
            if (detail != null && detail.length() > 0)
                return code + ": " + detail;
            else
                return code.toString();
        }
    }

    public enum UpdateCheckResultCode {
        UNAVAILABLE, UP_TO_DATE, UPDATE_AVAILABLE
    }

    /**
     * Always returns DENIED and shows no dialog, whatever launchSystemDialog is.
     */
    public PermissionsCheckResult checkForPermissions(boolean launchSystemDialog) {
        return PermissionsCheckResult.DENIED;
    }
}
