/*
 * Shows a dialog that scans one QR code with the camera, preferring a front camera, and hands the
 * text to KioskActivity when it closes. The first decoded code is stored and dismisses the dialog.
 * onDismiss then passes that text to onQrScanComplete, or null if the dialog was closed without a
 * scan. onResume, onPause and the permission result share the resumed and
 * permissionRequestOutstanding flags. Together they start the camera preview only when permission
 * is held and the dialog is in the foreground.
 */
package com.melvarix.controller.android.kiosk;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.melvarix.controller.android.R;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.Arrays;
import java.util.List;

public class QrScannerDialog extends DialogFragment {
    private DecoratedBarcodeView barcodeView;
    private String qrCodeResult = null;
    private boolean resumed = false;
    private boolean permissionRequestOutstanding = false;
    public final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    private final BarcodeCallback qrScanCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // The text is kept for onDismiss, which reports it after the dialog closes.
            qrCodeResult = result.getText();
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        barcodeView = new DecoratedBarcodeView(getActivity());

        // Use the front camera if available
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Picks the first front-facing camera. If none exists, the view keeps its default camera
        // settings.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                CameraSettings settings = new CameraSettings();
                settings.setRequestedCameraId(i );
                barcodeView.setCameraSettings(settings);
                break;
            }
        }

        // Restricting the decoder to QR_CODE stops other barcode formats from being reported.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.decodeContinuous(qrScanCallback);
        return barcodeView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setTitle(getResources().getString(R.string.kiosk_qr_scanner_title));
    }

    @Override
    public void onResume() {
        super.onResume();

        // While waiting for permission the preview is not started. It starts either on the next
        // resume with permission held, or from the permission callback.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            if (!permissionRequestOutstanding) {
                // Asked through the fragment, so that the answer comes back to
                // onRequestPermissionsResult below. Below API 23 the permission is always held.
                requestPermissions(
                        new String[]{android.Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE);

                // If we go away while the permission dialog is up, don't start the barcode view,
                // wait until we get the callback or the user gives us permission
                permissionRequestOutstanding = true;
            }
        } else {
            barcodeView.resume();
        }
        // Set even while permission is pending, so a grant that arrives while visible can start
        // the preview.
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        // The preview was never resumed while a request was outstanding, so it is only paused when
        // no request is pending.
        if (!permissionRequestOutstanding) {
            barcodeView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            permissionRequestOutstanding = false;
            // Requires both a grant and a visible dialog. If the dialog was paused meanwhile, the
            // next onResume sees the permission and starts the preview.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && resumed) {
                barcodeView.resume();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity parent = getActivity();
        // Only a KioskActivity host gets the result. A dismissal without a scan passes null.
        if (parent instanceof KioskActivity) {
            ((KioskActivity)parent).onQrScanComplete(qrCodeResult);
        }
    }

    public static QrScannerDialog newInstance() {
        QrScannerDialog dialog = new QrScannerDialog();
        return dialog;
    }
}
