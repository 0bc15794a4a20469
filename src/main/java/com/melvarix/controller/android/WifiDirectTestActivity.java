/*
 * A test screen with four buttons. They run a Wi-Fi SSID scan, a Wi-Fi Direct service scan, a
 * Wi-Fi Direct connect to the first service found, and a relay locate. Each outcome is added as
 * one entry to an on-screen list. Every entry goes through addToList, which posts the change to
 * the injected main dispatcher, so the list and its adapter are changed only on that dispatcher's
 * thread, with the newest entry on top. Because onCreate ends by calling addToList, the dispatcher
 * must already be injected when onCreate runs.
 */
package com.melvarix.controller.android;

import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.mdns.MdnsService;
import com.melvarix.common.mdns.ServerInfo;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Func1;
import com.melvarix.controller.android.service.AndroidRelayLocator;
import com.melvarix.controller.android.service.AndroidWiFiUtils;
import com.melvarix.controller.client.RelayLocatorCallback;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class WifiDirectTestActivity extends DaggerActivity {
    @Inject
    AndroidRelayLocator relayLocator;
    @Inject
    AndroidWiFiUtils androidWiFiUtils;
    /**
     * Backs the adapter aa and is changed only inside runnables posted by addToList.
     */
    private List<String> listItems = new ArrayList<String>();
    private ArrayAdapter aa;
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private ListView listView;
    @Inject
    ThreadPool threadPool;
    @Inject
    Timer timer;
    @Inject
    Dispatcher dispatcher;
    private final IntentFilter intentFilter = new IntentFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button b = new Button(this);
        b.setText("SSID Scan");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only success is handled. A failed scan adds nothing to the list.
                androidWiFiUtils.doWifiScan().thenOnSuccess(new Action1<List<ScanResult>>() {
                    @Override
                    public void call(List<ScanResult> scanResults) {
                        StringBuilder sb = new StringBuilder("SSID Scan finished:");
                        for (ScanResult result : scanResults) {
                            // The \r\n puts each network on its own line inside a single list
                            // entry.
                            sb.append("\r\nSSID = ").append(result.SSID);
                            sb.append(", BSSID = ").append(result.BSSID);
                            sb.append(", rssi = ").append(result.level);
                        }
                        addToList(sb.toString());
                    }
                });
            }
        });
        buttonLayout.addView(b);
        b = new Button(this);
        b.setText("P2P Scan");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The P2P calls need Wi-Fi Direct, so they are made only where it is available.
                if (!androidWiFiUtils.isWifiDirectAvailable()) {
                    addToList("Wi-Fi Direct unavailable");
                    return;
                }
                // Scans for services advertised as MdnsService.LEGACY_RELAY.
                androidWiFiUtils.doWifiDirectServiceScan(MdnsService.LEGACY_RELAY).thenOnSuccess(new Action1<AndroidWiFiUtils.WifiDirectScanResults>() {
                    @Override
                    public void call(AndroidWiFiUtils.WifiDirectScanResults scanResults) {
                        StringBuilder sb = new StringBuilder("P2P Scan finished:");
                        for (AndroidWiFiUtils.WifiDirectServiceInfo result : scanResults.getServiceInfoList()) {
                            sb.append("\r\nInstance = ").append(result.getInstanceName());
                            sb.append(", DNS = ").append(result.getDnsQueryName());
                            sb.append(", Device = ").append(result.getDevice());
                        }
                        addToList(sb.toString());
                        // The results are closed after their service list has been read into the
                        // message.
                        scanResults.close();
                    }
                });
            }
        });
        buttonLayout.addView(b);
        b = new Button(this);
        b.setText("P2P Connect");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!androidWiFiUtils.isWifiDirectAvailable()) {
                    addToList("Wi-Fi Direct unavailable");
                    return;
                }
                // thenAsyncOnSuccess waits on the promise that the function returns, so the chain
                // finishes only when the connect attempt does.
                androidWiFiUtils.doWifiDirectServiceScan(MdnsService.LEGACY_RELAY).thenAsyncOnSuccess(new Func1<AndroidWiFiUtils.WifiDirectScanResults, Promise<WifiP2pInfo>>() {
                    @Override
                    public Promise<WifiP2pInfo> call(AndroidWiFiUtils.WifiDirectScanResults scanResults) {
                        // With no services found, the results are closed and the chain fails, so
                        // the failure handler shows "No device found".
                        if (scanResults.getServiceInfoList().size() == 0) {
                            scanResults.close();
                            return SettablePromise.createFailed(new RuntimeException("No device found"));
                        }
                        // Non-empty results are not closed here but handed to connectToDevice. The
                        // first entry is always used: with three services found, index 0 is the
                        // one connected.
                        return scanResults.connectToDevice(scanResults.getServiceInfoList().get(0));
                    }
                }).thenOnSuccess(new Action1<WifiP2pInfo>() {
                    @Override
                    public void call(WifiP2pInfo t) {
                        addToList("Connected!");
                    }
                }).finallyOnFailure(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        addToList("Unable to connect to P2P: " + e.getMessage());
                    }
                });
            }
        });
        buttonLayout.addView(b);
        b = new Button(this);
        b.setText("ATS Locate");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback ignores status-detail updates, so only the final ServerInfo or the
                // error reaches the list.
                relayLocator.locate(null, new RelayLocatorCallback() {
                    @Override
                    public void onStatusDetailChanged(String detail) {

                    }
                }).thenOnSuccess(new Action1<ServerInfo>() {
                    @Override
                    public void call(ServerInfo serverInfo) {
                        addToList("ServerInfo = " + serverInfo);
                    }
                }).finallyOnFailure(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        addToList("Unable to connect to P2P: " + e.getMessage());
                    }
                });
            }
        });
        buttonLayout.addView(b);
        rootView.addView(buttonLayout);
        listView = new ListView(this);
        // The adapter wraps listItems directly, so entries added to the list appear once
        // notifyDataSetChanged is called. Each entry is shown as one text row.
        aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);
        listView.setAdapter(aa);
        rootView.addView(listView);
        setContentView(rootView);
        // Like every entry, "Started" appears only once the dispatcher runs the posted change.
        addToList("Started");
    }

    private void addToList(final String s) {
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                // Inserting at index 0 puts the newest entry first. For example, after "Started"
                // and then an SSID scan, the scan entry shows above "Started".
                listItems.add(0, s);
                // The notify has to follow each change to the backing list. A ListView that sees
                // the adapter's contents change without a notification throws
                // IllegalStateException.
                aa.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
