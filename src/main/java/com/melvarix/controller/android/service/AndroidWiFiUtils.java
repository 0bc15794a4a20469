/*
 * Wraps the platform WifiManager and a Wi-Fi Direct manager behind promise-returning calls and one
 * observer channel. The constructor registers a broadcast receiver that logs Wi-Fi, Wi-Fi Direct
 * and NSD broadcasts, and republishes scan results and P2P connection changes to the channel's
 * observers. doWifiScan and WifiDirectScanResults.connectToDevice each add a temporary observer to
 * that same channel. They race it against a Timer deadline and remove it when either side finishes
 * first. doWifiDirectServiceScan chains three steps: clear old service requests, add a DNS-SD
 * request, then run timed discovery. It resolves to a WifiDirectScanResults that allows exactly
 * one follow-up, either close or connectToDevice.
 */
package com.melvarix.controller.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;

import com.melvarix.common.concurrent.CancellationToken;
import com.melvarix.common.concurrent.CancelledException;
import com.melvarix.common.concurrent.Timer;
import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.mdns.MdnsService;
import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Boxed;
import com.melvarix.common.util.Func1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class that provides services to perform local Wi-fi (WLAN) and Wi-fi Direct operations. The class can be also
 * used to monitor state changes in these layers.
 */
@Singleton
public class AndroidWiFiUtils implements ObserverChannel<AndroidWiFiUtils.Observer> {

    //we should stop waiting for service discovery responses at some point
    private static final int P2P_SCAN_TIMEOUT_MS = 5000;
    //after the first service is found, the scan ends early at this multiple of the elapsed time
    private static final float P2P_SCAN_EARLY_TIMEOUT_RATIO = 1.25f;
    /**
     * Deadline for doWifiScan. If no scan-results broadcast arrives within 5000 ms, the promise
     * fails with TimeoutException.
     */
    private static final int WIFI_SCAN_TIMEOUT_MS = 5000;
    /**
     * Deadline for connectToDevice to see a CONNECTED P2P broadcast before it cancels the connect
     * request and fails the promise.
     */
    private static final int P2P_CONNECTION_TIMEOUT_MS = 15000;

    /**
     * Observer interface for monitoring changes in Wi-Fi state
     */
    @SuppressWarnings({"UnusedParameters"})
    public interface Observer {
        /**
         * Raised when Wi-Fi scan results are available
         *
         * @param scanResults scan results
         */
        void onWifiManagerScanResultsAvailable(List<ScanResult> scanResults);

        /**
         * Raised when Wi-Fi direct connection state changes
         *
         * @param networkInfo Network info
         * @param p2pInfo     P2P Connection info
         */
        void onP2PConnectionStateChange(NetworkInfo networkInfo, WifiP2pInfo p2pInfo);
    }

    /**
     * No-op Observer, so the temporary observers in doWifiScan and connectToDevice can override
     * only the single callback each one needs.
     */
    public static class BaseObserver implements Observer {
        @Override
        public void onWifiManagerScanResultsAvailable(List<ScanResult> scanResults) {
        }

        @Override
        public void onP2PConnectionStateChange(NetworkInfo networkInfo, WifiP2pInfo p2pInfo) {
        }
    }

    private final Timer timer;
    /**
     * Package-private rather than private so P2pChannelListener can log through the owning
     * instance.
     */
    final Logger logger;
    private final Context appContext;
    private final Dispatcher dispatcher;
    /**
     * Fan-out point for broadcast events. External observers and the internal one-shot observers
     * all register on this one channel.
     */
    private final PublishableObserverChannel<Observer> observerChannel;
    private final WifiManager wifiManager;
    /**
     * The constructor sets this and p2pChannel to null, and sets wifiDirectAvailable to false.
     */
    private final WifiP2pManager p2pManager;
    private final WifiP2pManager.Channel p2pChannel;
    /**
     * Set to false by the constructor and returned unchanged by isWifiDirectAvailable.
     */
    private final boolean wifiDirectAvailable;

    @Inject
    public AndroidWiFiUtils(CoreLogger coreLogger, Context appContext, PublishableObserverChannelFactory publishableObserverChannelFactory,
                            Dispatcher dispatcher, Timer timer) {
        // One category logger, shared by the receiver, every promise callback and
        // P2pChannelListener.
        this.logger = coreLogger.createCategoryLogger("AndroidWiFiUtils");
        this.appContext = appContext;
        this.dispatcher = dispatcher;
        this.timer = timer;

        // Used by the receiver to read scan results, by doWifiScan to start a scan, and by
        // isWifiEnabled.
        this.wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        this.wifiDirectAvailable = false;

        logger.info().mesg("Wifi Direct is unavailable on this device").end();
        this.p2pManager = null;
        this.p2pChannel = null;

        // Must be assigned before registerReceiver below, because the receiver publishes through
        // this channel.
        this.observerChannel = publishableObserverChannelFactory.create();

        // Some actions are only logged, such as network IDs, supplicant, and P2P discovery, state
        // and this-device changes. Any action without its own case falls through to the default
        // log line.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(NsdManager.ACTION_NSD_STATE_CHANGED);

        // From Android 13 (TIRAMISU), a receiver registered at runtime must declare whether it is
        // exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from the system and this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            appContext.registerReceiver(wifiResultsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            appContext.registerReceiver(wifiResultsReceiver, intentFilter);
    }

    /**
     * This is an instance field initializer, so it already exists when the constructor body
     * registers it. It is registered without a Handler, so onReceive runs on the app's main
     * thread.
     */
    private final BroadcastReceiver wifiResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // The broadcast carries no list, so the latest cached results are read from
                    // WifiManager at this point.
                    final List<ScanResult> scanResults = wifiManager.getScanResults();

                    logger.info().mesg("Wifi scan finished")
                            .tag("Networks found", scanResults.size())
                            .end();

                    // Every current observer receives the same list instance, including
                    // doWifiScan's one-shot observer.
                    observerChannel.publish(new Action1<Observer>() {
                        @Override
                        public void call(Observer observer) {
                            observer.onWifiManagerScanResultsAvailable(scanResults);
                        }
                    });
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // EXTRA_BSSID and EXTRA_WIFI_INFO are read only in the CONNECTED state. In
                    // every other state both are logged as null.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    String bssid = null;
                    WifiInfo wifiInfo = null;

                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    }

                    logger.info().mesg("Network state changed")
                            .tag("NetworkInfo", networkInfo)
                            .tag("BSSID", bssid)
                            .tag("WifiInfo", wifiInfo)
                            .end();
                    break;
                case NsdManager.ACTION_NSD_STATE_CHANGED:
                    // Falls back to NSD_STATE_DISABLED when the extra is absent.
                    int nsdState = intent.getIntExtra(NsdManager.EXTRA_NSD_STATE, NsdManager.NSD_STATE_DISABLED);
                    logger.info().mesg("NSD state changed")
                            .tag("NsdState", nsdState)
                            .end();
                    break;
                case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                    logger.info().mesg("Wi-Fi Direct Peers changed").end();
                    break;
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    // Both extras are captured as finals so the anonymous Action1 can hand them to
                    // each observer.
                    final WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    final NetworkInfo networkInfo1 = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    logger.info().mesg("Wi-Fi Direct connection state changed").tag("P2PInfo", p2pInfo).tag("NetworkInfo", networkInfo1).end();

                    // connectToDevice's local observer receives this and waits for the CONNECTED
                    // state.
                    observerChannel.publish(new Action1<Observer>() {
                        @Override
                        public void call(Observer observer) {
                            observer.onP2PConnectionStateChange(networkInfo1, p2pInfo);
                        }
                    });
                    break;
                default:
                    // Catch-all for filtered actions that have no case of their own. These are
                    // only logged, with their action string.
                    logger.info().mesg("wifiResultsReceiver.onReceive").tag("Action", intent.getAction()).end();
                    break;
            }
        }
    };

    @Override
    public void addObserver(Observer observer) {
        // Delegates to the shared channel, so external observers and the internal one-shot
        // observers live in one list.
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        // Returns whatever the channel reports for the removal.
        return observerChannel.removeObserver(observer);
    }

    /**
     * Performs a single Wi-Fi scan
     *
     * @return a promise holding scan results
     */
    public Promise<List<ScanResult>> doWifiScan() {
        // Returned to the caller at once. Registration, scanning and the timeout are all set up
        // later on the dispatcher.
        final SettablePromise<List<ScanResult>> promise = SettablePromise.create();

        // Posting to the dispatcher puts observer registration, startScan and the timer hookup on
        // the dispatcher's thread, which is also where the result and timeout are applied.
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                // Cancelling this token stops the timeout from firing once results have arrived.
                final CancellationToken timeoutToken = new CancellationToken();

                final Observer scanObserver = new BaseObserver() {
                    @Override
                    public void onWifiManagerScanResultsAvailable(final List<ScanResult> scanResults) {
                        //we are done, remove timeout and keep the results
                        timeoutToken.requestCancel();
                        // Removing itself makes the observer one-shot, so a later scan broadcast
                        // cannot reach this promise.
                        observerChannel.removeObserver(this);

                        // The result is set on the dispatcher, the same thread the timeout branch
                        // uses. With trySet, whichever of result or timeout comes first wins, and
                        // the other has no effect.
                        dispatcher.dispatch(new Runnable() {
                            @Override
                            public void run() {
                                promise.trySet(scanResults);
                            }
                        });
                    }
                };

                // Registered before startScan so that a fast results broadcast is not missed.
                observerChannel.addObserver(scanObserver);

                // The boolean returned by startScan is ignored. If no broadcast follows, the
                // timeout below fails the promise.
                wifiManager.startScan();

                // Unless timeoutToken was cancelled first, after 5000 ms this branch runs on the
                // dispatcher. It detaches the observer and fails the promise with
                // TimeoutException. If results were already set, trySetException leaves them in
                // place.
                timer.submit(WIFI_SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS, timeoutToken).thenOnDispatcher(dispatcher).thenOnSuccess(new Action1<None>() {
                    @Override
                    public void call(None param) {
                        observerChannel.removeObserver(scanObserver);
                        promise.trySetException(new TimeoutException("Wi-fi scan timed out"));
                    }
                });
            }
        });

        return promise;
    }

    /**
     * Does a scan for services exposed over WiFi direct
     *
     * @param serviceType service type to look for
     * @return a promise holding scan results
     */
    public Promise<WifiDirectScanResults> doWifiDirectServiceScan(final MdnsService serviceType) {
        // Each stage is chained with thenAsyncOnSuccess, so a failure to clear requests or to add
        // the request rejects the returned promise without starting discovery.
        return clearP2PServiceRequests().thenAsyncOnSuccess(new Func1<None, Promise<None>>() {
            @Override
            public Promise<None> call(None param) {
                final SettablePromise<None> promise = SettablePromise.create();
                // The query uses the service type string that includes the transport.
                p2pManager.addServiceRequest(p2pChannel, WifiP2pDnsSdServiceRequest.newInstance(serviceType.getServiceTypeWithTransport()), new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        logger.info().mesg("Added service request").end();
                        // Resolving this promise lets the chain move on to the discovery stage.
                        promise.set(None.INSTANCE);
                    }

                    @Override
                    public void onFailure(int reason) {
                        final String msg = "Failed to add service request, err = " + reason;
                        logger.error().mesg(msg).end();
                        // trySetException has no effect if the promise has already completed.
                        promise.trySetException(new RuntimeException(msg));
                    }
                });

                return promise;
            }
        }).thenAsyncOnSuccess(new Func1<None, Promise<WifiDirectScanResults>>() {
            @Override
            public Promise<WifiDirectScanResults> call(None param) {
                // Acts as both a flag and a lock. Response callbacks check it under its monitor,
                // and the cancel handler sets it first, so responses arriving after the result is
                // handed out are dropped.
                final Boxed<Boolean> doneScanning = Boxed.of(false);
                // One results object is shared by the listener and the promise. It becomes the
                // resolved value, not a copy.
                final WifiDirectScanResults scanResults = new WifiDirectScanResults();

                final SettablePromise<WifiDirectScanResults> promise = SettablePromise.create();
                final CancellationToken timeoutToken = new CancellationToken();
                // Wall-clock start time. The hard deadline is this value plus 5000 ms.
                final long startTimeMs = System.currentTimeMillis();
                final long hardTimeoutMs = startTimeMs + P2P_SCAN_TIMEOUT_MS;

                // Both timers end the scan only by cancelling this token. Whichever cancels first
                // marks scanning done and resolves the promise with whatever has been collected,
                // which may be an empty list.
                timeoutToken.onCancel(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (doneScanning) {
                            doneScanning.set(true);
                        }

                        promise.trySet(scanResults);
                    }
                });

                // Only the service-response listener is set. The TXT-record listener argument is
                // null.
                p2pManager.setDnsSdResponseListeners(p2pChannel, new WifiP2pManager.DnsSdServiceResponseListener() {
                    @Override
                    public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
                        synchronized (doneScanning) {
                            if (doneScanning.get()) {
                                return;
                            }

                            // Responses are appended in arrival order. A device that answers more
                            // than once gets more than one entry.
                            scanResults.addToList(new WifiDirectServiceInfo(instanceName, registrationType, srcDevice));

                            // The early deadline is computed only on the first response. Example:
                            // a first response 2000 ms after start gives 2000 × 1.25 = 2500, so a
                            // timer fires 500 ms from now. A first response at 4500 ms gives 5625,
                            // which is past the 5000 ms hard deadline, so no early timer is set.
                            if (scanResults.getServiceInfoList().size() == 1) {
                                long currentTimeMs = System.currentTimeMillis();

                                //adjust timeout
                                long estimatedEarlyTimeoutMs = startTimeMs + (long) ((currentTimeMs - startTimeMs) * P2P_SCAN_EARLY_TIMEOUT_RATIO);
                                if (estimatedEarlyTimeoutMs < hardTimeoutMs) {
                                    // Fires after the remaining early delay and ends the scan by
                                    // cancelling the shared token.
                                    timer.submit(new Runnable() {

                                        @Override
                                        public void run() {
                                            timeoutToken.requestCancel();
                                        }
                                    }, estimatedEarlyTimeoutMs - currentTimeMs, TimeUnit.MILLISECONDS);
                                }
                            }
                        }
                    }
                }, null);

                // A discovery failure rejects the promise. The timers still run afterwards, but
                // their trySet on the already-rejected promise then has no effect.
                p2pManager.discoverServices(p2pChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        logger.info().mesg("Sent service discovery request").end();
                    }

                    @Override
                    public void onFailure(int reason) {
                        final String msg = "Failed to discover services, err = " + reason;
                        logger.error().mesg(msg).end();
                        promise.trySetException(new RuntimeException(msg));
                    }
                });

                // Hard deadline, always scheduled, so the scan ends even when no service replies.
                timer.submit(new Runnable() {
                    @Override
                    public void run() {
                        timeoutToken.requestCancel();
                    }
                }, P2P_SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS);

                // Resolves with the live results object. No entries are added after it resolves,
                // because doneScanning is set before trySet.
                return promise;
            }
        });
    }

    /**
     * Clears P2P service discovery requests
     *
     * @return a promise indicating operation completion
     */
    public Promise<None> clearP2PServiceRequests() {
        // Turns the callback-based platform call into a promise. A failure code becomes a logged
        // RuntimeException that carries the code.
        final SettablePromise<None> promise = SettablePromise.create();
        p2pManager.clearServiceRequests(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                promise.set(None.INSTANCE);
            }

            @Override
            public void onFailure(int i) {
                final RuntimeException e = new RuntimeException("Failed to clear service requests, err = " + i);
                logger.error().err(e).end();
                promise.setException(e);
            }
        });

        return promise;
    }

    /**
     * Returns Wifi Direct connection info
     *
     * @return a promise that resolves to connection info
     */
    public Promise<WifiP2pInfo> getP2PConnectionInfo() {
        // The listener has no failure callback, so this promise settles only when the platform
        // delivers connection info, and it is never rejected.
        final SettablePromise<WifiP2pInfo> promise = SettablePromise.create();
        p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
                promise.set(wifiP2pInfo);
            }
        });

        return promise;
    }

    /**
     * Disconnects from the current Wifi direct group
     *
     * @return a promise indicating operation completion
     */
    public Promise<None> disconnectFromP2PGroup() {
        // Leaves the current group. A failure rejects the promise with the platform reason code in
        // the message.
        final SettablePromise<None> promise = SettablePromise.create();
        p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                promise.set(None.INSTANCE);
            }

            @Override
            public void onFailure(int i) {
                final RuntimeException e = new RuntimeException("Failed to disconnect from P2P Group, err = " + i);
                logger.error().err(e).end();
                promise.setException(e);
            }
        });

        return promise;
    }

    /**
     * Returns Wi-Fi Direct group information
     *
     * @return a promise that resolves to wifi direct group info
     */
    public Promise<WifiP2pGroup> getP2PGroupInfo() {
        // Resolves with whatever group object the listener receives, passed through unchanged.
        // There is no failure path.
        final SettablePromise<WifiP2pGroup> promise = SettablePromise.create();
        p2pManager.requestGroupInfo(p2pChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                promise.set(wifiP2pGroup);
            }
        });

        return promise;
    }

    /**
     * Whether Wi-fi is currently enabled by user
     *
     * @return whether Wi-fi is enabled
     */
    public boolean isWifiEnabled() {
        // Reads the state from WifiManager on every call. Nothing is cached.
        return wifiManager.isWifiEnabled();
    }

    /**
     * Whether Wi-fi direct is available
     *
     * @return whether Wi-fi direct is available
     */
    public boolean isWifiDirectAvailable() {
        return wifiDirectAvailable;
    }

    /**
     * Immutable record of one DNS-SD response: the instance name, the registration type (stored as
     * dnsQueryName) and the responding device.
     */
    public static class WifiDirectServiceInfo {
        private final String instanceName;
        private final String dnsQueryName;
        private final WifiP2pDevice device;

        public WifiDirectServiceInfo(String instanceName, String dnsQueryName, WifiP2pDevice device) {
            this.instanceName = instanceName;
            this.dnsQueryName = dnsQueryName;
            this.device = device;
        }

        /**
         * Devices information object
         *
         * @return device info
         */
        public WifiP2pDevice getDevice() {
            return device;
        }

        /**
         * Service registration type
         *
         * @return registration type
         */
        public String getDnsQueryName() {
            return dnsQueryName;
        }

        /**
         * Instance/host name
         *
         * @return Instance/host name
         */
        public String getInstanceName() {
            return instanceName;
        }
    }

    /**
     * A non-static inner class, so it can use the outer p2pManager, p2pChannel, timer and observer
     * methods. It holds the services found by one scan and allows exactly one follow-up, close or
     * connectToDevice. Any second call throws.
     */
    public class WifiDirectScanResults {
        /**
         * Set by whichever of close or connectToDevice runs first.
         */
        private boolean completed = false;
        private final List<WifiDirectServiceInfo> serviceInfoList = new ArrayList<>();

        /**
         * Private. Only the scan's response listener adds entries, and it does so while holding
         * doneScanning's lock.
         */
        private void addToList(WifiDirectServiceInfo wifiDirectServiceInfo) {
            this.serviceInfoList.add(wifiDirectServiceInfo);
        }

        public SettablePromise<None> close() {
            if (completed) {
                throw new RuntimeException("Already completed");
            }

            completed = true;
            // Closing only stops peer discovery. The returned promise reports whether the platform
            // accepted that.
            return stopPeerDiscovery();
        }

        public Promise<WifiP2pInfo> connectToDevice(final WifiDirectServiceInfo device) {
            if (completed) {
                throw new RuntimeException("Already completed");
            }

            // Marked completed before any work starts, so even a failed attempt cannot be retried
            // on this instance.
            completed = true;

            final SettablePromise<WifiP2pInfo> connectPromise = new SettablePromise<>();
            // Three paths can end the attempt: a CONNECTED broadcast, the timeout, or a connect
            // failure. Each checks and flips this flag under its lock, so only the first one
            // completes connectPromise.
            final Boxed<Boolean> doneConnecting = Boxed.of(false);

            final CancellationToken timerToken = new CancellationToken();

            final Observer localObserver = new BaseObserver() {
                @Override
                public void onP2PConnectionStateChange(NetworkInfo networkInfo, WifiP2pInfo p2pInfo) {
                    // Any CONNECTED P2P broadcast counts. The device address is not compared with
                    // the requested device.
                    if (networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                        return;
                    }

                    synchronized (doneConnecting) {
                        if (doneConnecting.get()) {
                            return;
                        }

                        doneConnecting.set(true);
                    }

                    // Detaching and cancelling the timer happen outside the lock, after the flag
                    // already shuts out the other paths.
                    AndroidWiFiUtils.this.removeObserver(this);
                    timerToken.requestCancel();

                    connectPromise.set(p2pInfo);
                }
            };

            AndroidWiFiUtils.this.addObserver(localObserver);

            // Timeout path, after 15000 ms without cancellation. It cancels the pending connect,
            // then stops peer discovery whatever the cancel result was (thenAsync runs on any
            // outcome), and finally fails with CancelledException.
            timer.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (doneConnecting) {
                        if (doneConnecting.get()) {
                            return;
                        }

                        doneConnecting.set(true);
                    }

                    AndroidWiFiUtils.this.removeObserver(localObserver);

                    cancelConnect().thenAsync(new Func1<AsyncResult<None>, Promise<None>>() {
                        @Override
                        public Promise<None> call(AsyncResult<None> param) {
                            return stopPeerDiscovery();
                        }
                    }).then(new Action1<AsyncResult<None>>() {
                        @Override
                        public void call(AsyncResult<None> param) {
                            connectPromise.setException(new CancelledException());
                        }
                    });
                }
            }, P2P_CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS, timerToken);

            final WifiP2pConfig config = new WifiP2pConfig();
            // Push-button WPS. A groupOwnerIntent of 0, the lowest on the platform's 0 to 15
            // scale, makes this device least inclined to become group owner.
            config.wps.setup = WpsInfo.PBC;
            config.groupOwnerIntent = 0;
            // Targets the address of the device that answered the scan.
            config.deviceAddress = device.getDevice().deviceAddress;

            // onSuccess only means the request was accepted. Completion waits for the CONNECTED
            // broadcast or the timer.
            p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    logger.info().mesg("P2P Group connect request sent").end();
                }

                @Override
                public void onFailure(int i) {
                    // The failure is logged even if another path already finished. Only the first
                    // path to flip the flag rejects the promise.
                    final RuntimeException e = new RuntimeException("Unable to connect to P2P group, err = " + i);
                    logger.error().err(e).end();
                    synchronized (doneConnecting) {
                        if (doneConnecting.get()) {
                            return;
                        }

                        doneConnecting.set(true);
                    }

                    AndroidWiFiUtils.this.removeObserver(localObserver);
                    timerToken.requestCancel();
                    connectPromise.setException(e);
                }
            });

            return connectPromise;
        }

        /**
         * Used only by the timeout path. It rejects if the platform cannot cancel, but the caller
         * continues on any result.
         */
        private SettablePromise<None> cancelConnect() {
            final SettablePromise<None> completionPromise = new SettablePromise<>();
            p2pManager.cancelConnect(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    logger.debug().mesg("Connection cancelled").end();
                    completionPromise.set(None.INSTANCE);
                }

                @Override
                public void onFailure(int i) {
                    final String msg = "Failed to cancel connection; err = " + i;
                    logger.error().mesg(msg).end();
                    completionPromise.setException(new RuntimeException(msg));
                }
            });

            return completionPromise;
        }

        /**
         * Shared by close and the timeout path in connectToDevice.
         */
        private SettablePromise<None> stopPeerDiscovery() {
            final SettablePromise<None> completionPromise = new SettablePromise<>();
            p2pManager.stopPeerDiscovery(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    logger.debug().mesg("Peer discovery stopped").end();
                    completionPromise.set(None.INSTANCE);
                }

                @Override
                public void onFailure(int i) {
                    logger.error().mesg("Failed to stop peer discovery").tag("code", i).end();
                    completionPromise.setException(new RuntimeException("Failed to stop peer discovery; err = " + i));
                }
            });

            return completionPromise;
        }

        /**
         * Information about services found during scan
         *
         * @return list of services found
         */
        public List<WifiDirectServiceInfo> getServiceInfoList() {
            // Returns the internal list itself, not a copy.
            return this.serviceInfoList;
        }
    }

    /**
     * Logs channel disconnection through the logger of the instance passed to its constructor.
     */
    static class P2pChannelListener implements WifiP2pManager.ChannelListener
    {
        final AndroidWiFiUtils utils;

        P2pChannelListener(AndroidWiFiUtils utils)
        {
            this.utils = utils;
        }

        @Override
        public void onChannelDisconnected()
        {
            utils.logger.error().mesg("P2P Channel disconnected").end();
        }
    }
}
