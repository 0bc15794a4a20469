/*
 * Finds a relay server for a group and resolves to its ServerInfo, or to null when none is
 * reachable. locate first checks for a current Wi-Fi Direct group; if that group's owner was
 * recorded by an earlier connection, the connection's group-owner address is returned directly.
 * Otherwise any group is left and locateFromBlankSlate runs an mDNS scan. If the scan finds
 * nothing and Wi-Fi Direct is available, a Wi-Fi scan feeds locateP2PNetwork, which picks the
 * strongest visible lift unit from a Wi-Fi Direct service scan, connects to it and records its
 * group owner in knownP2PStations. Each step is a chained promise stage, so it runs only after the
 * stage before it has finished.
 */
package com.melvarix.controller.android.service;

import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.mdns.MdnsService;
import com.melvarix.common.mdns.MdnsSubscriber;
import com.melvarix.common.mdns.ServerInfo;
import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Boxed;
import com.melvarix.common.util.Func1;
import com.melvarix.controller.client.RelayLocator;
import com.melvarix.controller.client.RelayLocatorCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope keeps a single knownP2PStations set for every injection of the locator within
 * the graph.
 */
@Singleton
public class AndroidRelayLocator implements RelayLocator {

    private final MdnsSubscriber mdnsSubscriber;
    private final AndroidWiFiUtils androidWiFiUtils;
    private final Logger logger;

    /**
     * This app may connect to the same p2p station multiple times;
     * keep record of station addresses so repeated p2p scans can be avoided.
     */
    private final Set<String> knownP2PStations = new HashSet<>();

    @Inject
    public AndroidRelayLocator(CoreLogger logger,
                               MdnsSubscriber mdnsSubscriber,
                               AndroidWiFiUtils androidWiFiUtils) {
        this.logger = logger.createCategoryLogger("AndroidRelayLocator");
        this.mdnsSubscriber = mdnsSubscriber;
        this.androidWiFiUtils = androidWiFiUtils;
    }

    @Override
    public Promise<ServerInfo> locate(final String groupName, final
    RelayLocatorCallback callback) {
        logger.debug().mesg("locate").end();
        logger.info().mesg("Searching for available relays").end();

        // Chaining from an already completed promise lets the first check be written as a stage
        // like all the others.
        return SettablePromise.COMPLETED_NONE.thenAsyncOnSuccess(new Func1<None, Promise<WifiP2pGroup>>() {
            @Override
            public Promise<WifiP2pGroup> call(None none) {
                if (androidWiFiUtils.isWifiDirectAvailable()) {
                    // Check whether we are already connected to a p2p group
                    return androidWiFiUtils.getP2PGroupInfo();
                } else {
                    // A finished null stands for "not in a group". It sends the next stage
                    // straight to the search branch without a disconnect.
                    return SettablePromise.createFinished(null);
                }
            }
        }).thenAsyncOnSuccess(new Func1<WifiP2pGroup, Promise<ServerInfo>>() {
            @Override
            public Promise<ServerInfo> call(final WifiP2pGroup info) {
                // A group whose owner was recorded by an earlier successful connection skips every
                // scan. The address comes from the current connection info, and the port is the
                // legacy relay port.
                if (info != null && isKnownP2PGroup(info)) {
                    return androidWiFiUtils.getP2PConnectionInfo().thenOnSuccess(new Func1<WifiP2pInfo, ServerInfo>() {
                        @Override
                        public ServerInfo call(WifiP2pInfo wifiP2pInfo) {
                            // The final true marks the server as legacy, in line with the legacy
                            // relay port used for every Wi-Fi Direct result.
                            return new ServerInfo(null, wifiP2pInfo.groupOwnerAddress, MdnsService.LEGACY_RELAY.getPort(), true);
                        }
                    });
                } else {
                    Promise<None> result = SettablePromise.COMPLETED_NONE;
                    // Only an actual group is left; with no group, the chain continues from the
                    // already completed value.
                    if (info != null) {
                        // Leave the unknown group before scanning
                        result = androidWiFiUtils.disconnectFromP2PGroup();
                    }

                    // The fresh search starts only after the disconnect succeeds.
                    return result.thenAsyncOnSuccess(new Func1<None, Promise<ServerInfo>>() {
                        @Override
                        public Promise<ServerInfo> call(None none) {
                            return locateFromBlankSlate(groupName, callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * Resolves to the relay found by mDNS for groupName, else to the Wi-Fi Direct result, else to
     * null; callback is not used.
     */
    private Promise<ServerInfo> locateFromBlankSlate(final String groupName, final RelayLocatorCallback callback) {
        // TODO: Handle updates from callback object
        logger.verbose().mesg("Scanning for ATS relay on local network").end();
        return mdnsSubscriber.scan(groupName).thenAsync(new Func1<AsyncResult<ServerInfo>, Promise<ServerInfo>>() {
            @Override
            public Promise<ServerInfo> call(AsyncResult<ServerInfo> serverInfoAsyncResult) {
                // thenAsync receives the scan outcome whether or not the scan succeeded, so any
                // outcome with a null result falls through to the Wi-Fi Direct search.
                if (serverInfoAsyncResult.getResult() != null) {
                    logger.verbose().mesg("ATS relay found on local network")
                            .tag("ServerInfo", serverInfoAsyncResult.getResult()).end();
                    // Server has been found on this local network!
                    return SettablePromise.createFinished(new ServerInfo(null,
                            serverInfoAsyncResult.getResult().getAddress(),
                            serverInfoAsyncResult.getResult().getPort(),
                            serverInfoAsyncResult.getResult().isLegacyServer()));
                } else {
                    // Availability is checked again because locate also reaches this path when its
                    // own check found Wi-Fi Direct unavailable.
                    if (androidWiFiUtils.isWifiDirectAvailable()) {

                        logger.verbose().mesg("ATS relay not found on local network; scanning for available SSIDs").end();

                        // Look at available SSIDs from independent scanning.
                        return androidWiFiUtils.doWifiScan().thenAsyncOnSuccess(new Func1<List<ScanResult>, Promise<ServerInfo>>() {
                            @Override
                            public Promise<ServerInfo> call(List<ScanResult> scanResults) {
                                logger.verbose().mesg("SSID scan finished")
                                        .tag("ssidCount", scanResults.size()).end();
                                return locateP2PNetwork(scanResults);
                            }
                        });
                    } else {
                        // Nothing discovered using mDNS and Wi-Fi Direct unavailable
                        return SettablePromise.createFinished(null);
                    }
                }
            }
        });
    }

    /**
     * Matches Wi-Fi Direct service results against a prior Wi-Fi scan and connects to the best
     * match. Resolves to null when no network is in range, when no unit is found, or when the
     * connection chain fails.
     */
    private Promise<ServerInfo> locateP2PNetwork(final List<ScanResult> wifiScanResults) {
        logger.verbose().mesg("Looking for available Wi-Fi Direct lift units").end();
        // An empty scan returns null without starting the Wi-Fi Direct service scan, so no
        // connection is attempted.
        if (wifiScanResults.size() == 0) {
            logger.verbose().mesg("No Wi-Fi networks in range!").end();
            // If there are NO wifi nodes, there is no UID to choose
            return SettablePromise.createFinished(null);
        }

        // Signal level by BSSID for fast lookup
        final Map<String, Integer> signalStrengths = new HashMap<>();
        // Each unit's device address is later looked up against these BSSID keys. A BSSID that
        // appears twice keeps the level of its last entry.
        for(ScanResult scanResult : wifiScanResults) {
            signalStrengths.put(scanResult.BSSID, scanResult.level);
        }

        return androidWiFiUtils.doWifiDirectServiceScan(MdnsService.LEGACY_RELAY).thenAsyncOnSuccess(new Func1<AndroidWiFiUtils.WifiDirectScanResults, Promise<ServerInfo>>() {
            @Override
            public Promise<ServerInfo> call(final AndroidWiFiUtils.WifiDirectScanResults wifiDirectScanResults) {

                logger.verbose().mesg("Finished scanning for Wi-Fi Direct lift units")
                        .tag("liftUnitCount", wifiDirectScanResults.getServiceInfoList().size()).end();

                // The first unit is taken even if it has no level. A later unit replaces it only
                // if it has a level and the current pick has no level or a lower one. For example,
                // levels null, -70, -60, null select -70 and then -60, ending at -60. A unit
                // missing from the Wi-Fi scan wins only if it comes first and no later unit has a
                // level.
                AndroidWiFiUtils.WifiDirectServiceInfo selectedInfo = null;
                Integer selectedInfoSignalLevel = null;
                // Check each lift unit found by the Wi-Fi Direct service scan
                for (AndroidWiFiUtils.WifiDirectServiceInfo info : wifiDirectScanResults.getServiceInfoList()) {
                    // Is this device visible in the base Wifi scan we did? (the wifiP2P scan may be out of date)
                    Integer signalLevel = signalStrengths.get(info.getDevice().deviceAddress);

                    logger.debug().mesg("Lift unit info")
                            .tag("Instance", info.getInstanceName())
                            .tag("Addr", info.getDevice().deviceAddress)
                            .tag("SignalLevel", signalLevel).end();

                    // Take the lift unit with the strongest signal
                    if (selectedInfo == null ||
                            (signalLevel != null &&
                                    (selectedInfoSignalLevel == null || signalLevel > selectedInfoSignalLevel))) {
                        selectedInfo = info;
                        selectedInfoSignalLevel = signalLevel;
                    }
                }

                // selectedInfo stays null only when the service scan found no units. In that case
                // the scan results are closed before the stage resolves to null.
                if (selectedInfo == null) {
                    logger.verbose().mesg("Wi-Fi direct lift unit unavailable").end();
                    return wifiDirectScanResults.close().thenOnSuccess(new Func1<None, ServerInfo>() {
                        @Override
                        public ServerInfo call(None none) {
                            logger.verbose().mesg("Finished Wi-Fi direct scan").end();
                            // This relay was not found (may no longer exist)
                            return null;
                        }
                    });
                }

                // Track information in lambdas
                final Boxed<WifiP2pInfo> p2pInfo = Boxed.of(null);

                logger.verbose().mesg("Establishing Wi-Fi direct connection with lift unit")
                        .tag("Instance", selectedInfo.getInstanceName())
                        .tag("Addr", selectedInfo.getDevice().deviceAddress)
                        .tag("SignalLevel", selectedInfoSignalLevel).end();

                // Connect to this UID if discovered. Get socket information from Wi-FI direct
                return wifiDirectScanResults.connectToDevice(selectedInfo).thenAsyncOnSuccess(new Func1<WifiP2pInfo, Promise<WifiP2pGroup>>() {
                    @Override
                    public Promise<WifiP2pGroup> call(WifiP2pInfo wifiP2pInfo) {

                        logger.verbose().mesg("Connected to lift unit").end();

                        // Copy the p2p connection details for a later promise stage
                        p2pInfo.set(wifiP2pInfo);

                        // Look up the group to record its owner
                        return androidWiFiUtils.getP2PGroupInfo();
                    }
                }).thenOnSuccess(new Func1<WifiP2pGroup, ServerInfo>() {
                    // Recording the owner lets a later locate on the same group take the reuse
                    // branch instead of scanning again.
                    @Override
                    public ServerInfo call(final WifiP2pGroup wifiP2pGroup) {
                        logger.verbose().mesg("Finished Wi-Fi direct scan").end();
                        // Cache this group owner device, so we can avoid rescanning in the future
                        knownP2PStations.add(wifiP2pGroup.getOwner().deviceAddress);
                        // p2pInfo is always set at this point, because this stage runs only after
                        // the connect stage has succeeded and stored its info.
                        return new ServerInfo(null, p2pInfo.get().groupOwnerAddress, MdnsService.LEGACY_RELAY.getPort(), true);
                    }
                }).then(new Func1<AsyncResult<ServerInfo>, ServerInfo>() {
                    @Override
                    public ServerInfo call(AsyncResult<ServerInfo> asyncResult) {
                        // A failure in connecting, in looking up the group or in building the
                        // result is logged and turned into null. This part of the chain therefore
                        // reports "no relay" rather than an error.
                        if (asyncResult.getThrowable() != null) {
                            logger.error().mesg("Unable to connect to Wi-Fi Direct network")
                                    .err(asyncResult.getThrowable()).end();
                            return null;
                        } else {
                            return asyncResult.getResult();
                        }
                    }
                });
            }
        });
    }

    /**
     * Matches the group owner's device address against addresses recorded after successful
     * connections. Entries are never removed, so they persist across locate calls.
     */
    private boolean isKnownP2PGroup(WifiP2pGroup group) {
        return knownP2PStations.contains(group.getOwner().deviceAddress);
    }
}
