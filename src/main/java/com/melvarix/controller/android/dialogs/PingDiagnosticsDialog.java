/*
 * Shows a dialog that collects ping diagnostic results from every lift unit session the controller
 * manager reports, and lets the user export them as a text file. onCreate injects dependencies and
 * onCreateDialog builds the views. onStart registers one shared observer on each session and marks
 * its target tag as pending; onStop removes the observer and onDestroy disconnects the sessions.
 * The observer appends a result or a lost-subscription banner to one growing text view, and once
 * the pending map empties it hides the progress bar and reveals the share button. Sharing writes
 * that text on the thread pool, then opens a send chooser on the main dispatcher.
 */
package com.melvarix.controller.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.PromiseUtils;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Func1;
import com.melvarix.controller.ControllerManager;
import com.melvarix.controller.LiftUnitPingDiagnosticSession;
import com.melvarix.controller.android.R;
import com.melvarix.controller.android.core.DaggerApplication;
import com.melvarix.protobuf.AtsProtos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

public class PingDiagnosticsDialog extends DialogFragment
{
    private final static String TAG = "PingDiagnosticsDialog";

    @Inject Dispatcher mainDispatcher;
    @Inject ControllerManager controllerManager;
    /**
     * Filled in onStart and reused by onStop and onDestroy, so they detach from and disconnect the
     * same sessions.
     */
    private Collection<LiftUnitPingDiagnosticSession> liftUnitPingDiagnosticSessions;
    @Inject ThreadPool threadPool;
    private View dialogTitleView;
    private TextView dialogTitleTextView;
    private ImageButton dialogTitleShareButton;
    private View dialogInnerView;
    private TextView dialogInnerTextView;
    private ProgressBar dialogInnerProgressBar;
    /**
     * True from pressing OK in the export prompt until the main-dispatcher step finishes, so
     * repeated share taps cannot start a second export.
     */
    private boolean fileExportInProgress = false;

    /**
     * One instance is registered on every session in onStart, so its callbacks tell sessions apart
     * only by target tag or host serial.
     */
    private final LiftUnitPingDiagnosticSession.Observer pingDiagnosticSessionObserver = new LiftUnitPingDiagnosticSession.BaseObserver()
    {
        @Override
        public void onStateChanged(LiftUnitPingDiagnosticSession session)
        {
            Log.d(TAG, "onStateChanged() for " + session.getLiftUnit().getTargetTag() + " to " + session.getState());

            // Only a unit that is still pending counts here. A session that disconnects after its
            // result already arrived has no key left, so it neither changes the count nor adds a
            // lost banner.
            if (session.getState() == LiftUnitPingDiagnosticSession.State.DISCONNECTED &&
                    pendingLiftUnitResults.containsKey(session.getLiftUnit().getTargetTag()))
            {
                pendingLiftUnitResults.remove(session.getLiftUnit().getTargetTag());
                Log.d(TAG, "onStateChanged() pendingLiftUnitResults decreased to " + pendingLiftUnitResults.size());

                // With two sessions, the first disconnect leaves size 1 and the progress bar
                // stays; the second makes it 0 and the share button appears.
                if (pendingLiftUnitResults.size() <= 0)
                {
                    Log.d(TAG, "onStateChanged() - pendingLiftUnitResults reached zero");
                    dialogInnerProgressBar.setVisibility(View.GONE);
                    dialogTitleShareButton.setVisibility(View.VISIBLE);
                }

                // Called after the count check, so the lost banner is appended even when this was
                // the last pending unit.
                onDisconnectedWhileWaitingForResults(session.getLiftUnit().getTargetTag());
            }
        }

        @Override
        public void onDiagnosticResultReceived(LiftUnitPingDiagnosticSession session)
        {
            AtsProtos.PBResponse.PingDiagnosticSubscriptionUpdate result = session.getDiagnosticResult();

            Log.d(TAG, "onDiagnosticResultReceived()");

            if (result != null)
            {
                // The pending entry is cleared only when the host serial equals a key that onStart
                // stored from a session's target tag.
                if (pendingLiftUnitResults.containsKey(result.getHostSerial()))
                {
                    pendingLiftUnitResults.remove(result.getHostSerial());
                    Log.d(TAG, "onResultReceived() result is not null and pendingLiftUnitResults decreased to " + pendingLiftUnitResults.size());

                    if (pendingLiftUnitResults.size() <= 0)
                    {
                        Log.d(TAG, "onResultReceived() - Pending responses reached zero");

                        dialogInnerProgressBar.setVisibility(View.GONE);
                        dialogTitleShareButton.setVisibility(View.VISIBLE);
                    }
                }

                // Appended whether or not the unit was still pending, so a repeated update for the
                // same host adds another block.
                PingDiagnosticsDialog.this.addResults(result.getHostSerial(), result.getPingDiagnosticResult());
            }
        }
    };

    /**
     * Keys are target tags still waiting for a result or a disconnect. The value is always true
     * and only key presence matters, so duplicate tags count once.
     */
    private final Map<String, Boolean> pendingLiftUnitResults = new HashMap<>();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Fills the @Inject fields before onCreateDialog and onStart use them.
        DaggerApplication.getInstance().getObjectGraph().inject(this);
    }

    @Override public void onResume() {
        Log.d(TAG, "onResume()");

        Window window = getDialog().getWindow();
        Point size = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(size);

        // The width is three quarters of the display, truncated: a 1080-pixel-wide display gives
        // 810. The height follows the content.
        window.setLayout((int) (size.x * 0.75), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        dialogTitleView = inflater.inflate(R.layout.layout_ping_diagnostics_dialog_title, null);
        dialogTitleTextView = (TextView) dialogTitleView.findViewById(R.id.ping_diagnostics_title);
        dialogTitleShareButton = (ImageButton) dialogTitleView.findViewById(R.id.ping_diagnostics_share_button);
        // Stays hidden until every pending unit has reported or disconnected.
        dialogTitleShareButton.setVisibility(View.GONE);
        dialogInnerView = inflater.inflate(R.layout.layout_ping_diagnostics_dialog_inner, null);
        dialogInnerTextView = (TextView) dialogInnerView.findViewById(R.id.ping_diagnostics_inner_text);
        dialogInnerProgressBar = (ProgressBar) dialogInnerView.findViewById(R.id.ping_diagnostics_inner_progress_bar);

        dialogTitleShareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap during an export is ignored. The flag is set only once OK is pressed, so a
                // prompt that is open but not yet confirmed does not block another tap.
                if (fileExportInProgress)
                    return;

                final EditText et = new EditText(getActivity());
                et.setSingleLine(true);
                // Default base name. It is preselected so that typing replaces it.
                et.setText("ping_diagnostics_result");
                et.selectAll();

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getResources().getString(R.string.ping_diagnostics_export_title))
                    .setView(et).setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                fileExportInProgress = true;

                                // The file write runs on the thread pool; the share intent is
                                // built after hopping back to the main dispatcher.
                                PromiseUtils.startOnDispatcher(threadPool).then(new Func1<AsyncResult<None>, Uri>()
                                {
                                    @Override
                                    public Uri call(AsyncResult<None> r)
                                    {
                                        try {
                                            // Locale.US keeps the timestamp digits fixed whatever
                                            // the device locale. The name becomes
                                            // base_yyyy_MM_dd_HH_mm_ss.txt, so exports with the
                                            // same base sort by time.
                                            String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
                                            File exportDirectory = new File(getActivity().getFilesDir(), "export");
                                            // Creates filesDir/export on first use; when the
                                            // directory already exists this does nothing.
                                            exportDirectory.mkdirs();
                                            File exportFile = new File(exportDirectory, et.getText() + "_" + timestamp + ".txt");

                                            PrintStream ps = new PrintStream(new FileOutputStream(exportFile));
                                            ps.append(dialogInnerTextView.getText().toString());
                                            ps.close();

                                            // The authority string must match a FileProvider
                                            // declared for the app, and the export directory must
                                            // fall under its configured paths, or getUriForFile
                                            // throws.
                                            return FileProvider.getUriForFile(getActivity(),
                                                "com.melvarix.controller.android.fileprovider", exportFile);
                                        } catch(FileNotFoundException fileNotFoundException) {
                                            // A failed open yields a null Uri, which the next step
                                            // treats as nothing to share.
                                            return null;
                                        }
                                    }
                                }).thenOnDispatcher(mainDispatcher).then(new Action1<AsyncResult<Uri>>()
                                {
                                    @Override
                                    public void call(AsyncResult<Uri> r)
                                    {
                                        // Cleared before the null check, so a failed write still
                                        // allows a new export.
                                        fileExportInProgress = false;
                                        if (r.getResult() == null)
                                            return;

                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, r.getResult());

                                        String extension = "txt";
                                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                        // The MIME type is looked up from the txt extension rather
                                        // than written as a literal.
                                        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                                        shareIntent.setType(mimeType);

                                        startActivity(Intent.createChooser(shareIntent, "Send to"));
                                    }
                                });
                            }
                        }).setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    }).show();
            }
        });

        return builder.setCustomTitle(dialogTitleView).setView(dialogInnerView).create();
    }

    @Override public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");

        // Disconnects every session fetched in onStart. onStop has already removed the observer,
        // so these disconnects add no lost banners.
        for (LiftUnitPingDiagnosticSession session : liftUnitPingDiagnosticSessions) {
            if (session != null) {
                Log.d(TAG, "onDestroy() calling disconnect for " + session.getLiftUnit().getTargetTag());
                session.disconnect();
            }
        }
    }

    @Override public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart()");

        liftUnitPingDiagnosticSessions = controllerManager.getPingDiagnosticSessions();

        // With no sessions there is nothing to wait for. dismissAllowingStateLoss avoids the
        // exception a plain dismiss throws after state has been saved.
        if (liftUnitPingDiagnosticSessions.size() == 0)
        {
            Log.d(TAG, "No diagnostic sessions available, dismissing...");
            dismissAllowingStateLoss();
            return;
        }

        for (LiftUnitPingDiagnosticSession session : liftUnitPingDiagnosticSessions) {
            if (session != null) {
                // The tag is marked pending before subscribing, so a result delivered right after
                // addObserver already finds its key.
                pendingLiftUnitResults.put(session.getLiftUnit().getTargetTag(), true);
                session.addObserver(pingDiagnosticSessionObserver);
                Log.d(TAG, "onStart() adding observer for " + session.getLiftUnit().getTargetTag() + " and increasing pendingLiftUnitResults to " + pendingLiftUnitResults.size());
            }
        }
    }

    @Override public void onStop() {
        super.onStop();

        Log.d(TAG, "onStop()");

        // Stopping detaches the observer, so updates that arrive while the dialog is stopped are
        // neither counted nor shown.
        for (LiftUnitPingDiagnosticSession pingDiagnosticSession : liftUnitPingDiagnosticSessions) {
            if (pingDiagnosticSession != null) {
                Log.d(TAG, "onStop() removing observer for " + pingDiagnosticSession.getLiftUnit().getTargetTag());
                pingDiagnosticSession.removeObserver(pingDiagnosticSessionObserver);
            }
        }
    }

    private void addResults(String hostSerial, String resultString)
    {
        Log.d(TAG, "addResults for " + hostSerial);

        String diagnosticsText = dialogInnerTextView.getText().toString();
        // Each block is a banner with the host serial, then the result text, then a blank line,
        // appended to the existing text. For example, serial A1 gives the A1 Results banner, two
        // newlines, the result and two more newlines.
        String resultStringToAdd = "********************** " + hostSerial + " Results **********************\n\n";
        resultStringToAdd = resultStringToAdd.concat(resultString).concat("\n\n");

        dialogInnerTextView.setText(diagnosticsText.concat(resultStringToAdd));
    }

    private void onDisconnectedWhileWaitingForResults(String hostSerial)
    {
        Log.d(TAG, "onDisconnectedWhileWaitingForResults for " + hostSerial);

        String diagnosticsText = dialogInnerTextView.getText().toString();
        String resultStringToAdd = "********************** " + hostSerial + " PING SUBSCRIPTION LOST **********************\n\n";
        // The banner already ends with two newlines, so this adds a second pair and the block ends
        // in four.
        resultStringToAdd = resultStringToAdd.concat("\n\n");

        dialogInnerTextView.setText(diagnosticsText.concat(resultStringToAdd));
    }
}
