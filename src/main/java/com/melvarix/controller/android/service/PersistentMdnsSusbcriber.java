/*
 * Discovers two kinds of mDNS service through Android's NsdManager and picks the best match when
 * scan is called. Discovery has one DiscoveryService per service type. Each has its own listeners,
 * a map of found services and a small state machine. startDiscovery and stopDiscovery only
 * dispatch work to the thread pool, where connect and disconnect start or stop discovery. NSD
 * callbacks then move the state on. Each found service is stored under its name with a null
 * placeholder. It is then resolved, one at a time, under a fair single-permit semaphore that the
 * resolve listener releases. The outer instance's monitor guards every map and state shared by
 * pool threads, NSD callbacks and scan.
 */
package com.melvarix.controller.android.service;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.melvarix.common.concurrent.ThreadPool;
import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.mdns.MdnsService;
import com.melvarix.common.mdns.MdnsSubscriber;
import com.melvarix.common.mdns.ServerInfo;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistentMdnsSusbcriber implements MdnsSubscriber {

    private final Logger logger;
    private final ThreadPool threadPool;
    private final Context appContext;
    /**
     * Null until the startDiscovery task runs. disconnect only calls into it from CONNECTING or
     * CONNECTED, which connect reaches after it is set.
     */
    private NsdManager nsdManager;
    private DiscoveryService legacyDiscoveryService;
    private DiscoveryService melvarixDiscoveryService;
    // Serializes resolveService calls; released by the resolve listener
    private Semaphore semaphore = new Semaphore(1, true);

    @Inject
    public PersistentMdnsSusbcriber(CoreLogger coreLogger, ThreadPool threadPool, Context appContext) {
        this.threadPool = threadPool;
        this.appContext = appContext;
        this.logger = coreLogger.createCategoryLogger("PersistentMdnsSusbcriber");
        logger.debug().mesg("Construct PersistentMdnsSusbcriber()").end();
        // The two instances are independent: each tracks its own state, reconnect flag and map for
        // one service type.
        legacyDiscoveryService = new DiscoveryService(MdnsService.LEGACY_RELAY.getServiceTypeWithTransport());
        melvarixDiscoveryService = new DiscoveryService(MdnsService.AP.getServiceTypeWithTransport());
        logger.verbose().mesg("Constructor end").end();
    }

    @Override
    public void startDiscovery() {
        logger.verbose().mesg("startDiscovery()").end();
        // Runs asynchronously, so startDiscovery returns before discovery has begun. The system
        // service lookup happens outside the lock.
        threadPool.dispatch(new Runnable() {
            @Override
            public void run() {
                logger.verbose().mesg("Getting NsdManager").end();
                NsdManager manager = (NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
                logger.verbose().mesg("Acquired NsdManager").end();
                // Assigning the manager and calling connect under the lock keeps callbacks and
                // scan from seeing a half-started state.
                synchronized (PersistentMdnsSusbcriber.this) {
                    logger.verbose().mesg("Starting service discovery").end();
                    nsdManager = manager;
                    legacyDiscoveryService.connect();
                    melvarixDiscoveryService.connect();
                    logger.verbose().mesg("Service discovery started").end();
                }
            }
        });

        logger.verbose().mesg("startDiscovery() end").end();
    }

    @Override
    public void stopDiscovery() {
        logger.verbose().mesg("Stop()").end();
        // This task takes no lock itself; disconnect acquires the outer monitor on its own.
        threadPool.dispatch(new Runnable() {
            @Override
            public void run() {
                logger.verbose().mesg("Stopping service discovery").end();
                legacyDiscoveryService.disconnect();
                melvarixDiscoveryService.disconnect();
                logger.verbose().mesg("Service discovery Stopped").end();
            }
        });
        logger.verbose().mesg("Stop() end").end();
    }

    @Override
    public synchronized Promise<ServerInfo> scan(String serverGroup) {
        ServerInfo serverInfo = null;
        if(legacyDiscoveryService.state == ServiceState.CONNECTED)
        {
            // Candidates are filtered and ranked as follows. Null placeholders (not yet resolved)
            // and group mismatches are skipped; a null serverGroup accepts all. A non-legacy
            // server beats a legacy one. Between two servers with the same legacy flag, the lower
            // relay count wins, and ties keep the earlier one. Example: legacy with count 2, then
            // non-legacy with 5, then non-legacy with 1. The first is taken, then the second
            // replaces it by type, then the third replaces it by 5 > 1. Iteration order of a
            // HashMap is unspecified, so which tie wins can vary.
            for (ServerInfo s : legacyDiscoveryService.foundServices.values()) {
                if (s == null)
                    continue;
                if (serverGroup != null && !serverGroup.equals(s.getServerGroup())) {
                    continue;
                }

                if (serverInfo == null || (!s.isLegacyServer() && serverInfo.isLegacyServer())) {
                    serverInfo = s;
                }

                if (serverInfo.isLegacyServer() == s.isLegacyServer()) {
                    if (serverInfo.getRelayCount() > s.getRelayCount()) {
                        serverInfo = s;
                    }
                }
            }
        }

        // The same ranking continues across the second map, so the result is the best over both
        // service types.
        if(melvarixDiscoveryService.state == ServiceState.CONNECTED)
        {
            for (ServerInfo s : melvarixDiscoveryService.foundServices.values()) {
                if (s == null)
                    continue;

                if (serverGroup != null && !serverGroup.equals(s.getServerGroup())) {
                    continue;
                }

                if (serverInfo == null || (!s.isLegacyServer() && serverInfo.isLegacyServer())) {
                    serverInfo = s;
                }

                if (serverInfo.isLegacyServer() == s.isLegacyServer()) {
                    if (serverInfo.getRelayCount() > s.getRelayCount()) {
                        serverInfo = s;
                    }
                }
            }
        }




        // Bumping the count makes a later scan over the same candidates favour one with a lower
        // count.
        if (serverInfo != null) {
            serverInfo.incrementRelayCount();
        }

        logger.verbose().mesg("Scan method returning " + serverInfo + " relay locater").end();
        // Returns an already-completed promise, holding null when nothing matched or neither
        // discovery is connected.
        return SettablePromise.createFinished(serverInfo);
    }

    /**
     * connect moves INIT or DISCONNECTED to CONNECTING, and onDiscoveryStarted moves it to
     * CONNECTED. disconnect moves CONNECTING or CONNECTED to DISCONNECTING, and onDisconnected
     * ends in DISCONNECTED.
     */
    private enum ServiceState {
        INIT,
        DISCONNECTING,
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    private class DiscoveryService {
        /**
         * Keyed by service name; a null value means found but not yet resolved.
         */
        private final Map<String, ServerInfo> foundServices = new HashMap<>();
        private String relayType;
        private ServiceState state = ServiceState.INIT;
        /**
         * Set when connect arrives during DISCONNECTING. It is cleared by disconnect, or consumed
         * by onDisconnected.
         */
        private boolean reconnect = false;

        private DiscoveryService(String relayType) {
            this.relayType = relayType;
            logger.verbose().mesg("Constructed").tag("RelayType", relayType).end();
        }

        private void connect() {
            logger.verbose().mesg("connect()").tag("RelayType", relayType).end();
            // A start while the previous stop is pending runs once that stop completes.
            if (this.state == ServiceState.DISCONNECTING) {
                reconnect = true;
                return;
            }
            // Ignoring CONNECTING and CONNECTED keeps a repeated start from registering the same
            // listener twice.
            if (this.state != ServiceState.INIT && this.state != ServiceState.DISCONNECTED) {
                return;
            }
            // The state changes before the request, so a disconnect issued before
            // onDiscoveryStarted still sends a stop.
            this.state = ServiceState.CONNECTING;
            nsdManager.discoverServices(relayType, NsdManager.PROTOCOL_DNS_SD, serviceListener);
            logger.verbose().mesg("connect() - end").tag("RelayType", relayType).end();
        }


        private final NsdManager.DiscoveryListener serviceListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                logger.error().mesg("Failed to start service discovery")
                        .tag("serviceType", serviceType)
                        .tag("errorCode", errorCode)
                        .end();
                // The manager has already dropped the listener, so there is nothing to stop.
                onDisconnected();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                logger.error().mesg("Failed to stop service discovery")
                        .tag("serviceType", serviceType)
                        .tag("errorCode", errorCode)
                        .end();
                // The state is already DISCONNECTING here, so disconnect only clears a pending
                // reconnect and sends no second stop.
                DiscoveryService.this.disconnect();
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                logger.verbose().mesg("Service discovery started")
                        .tag("serviceType", serviceType)
                        .end();

                onConnected();
            }


            @Override
            public void onDiscoveryStopped(String serviceType) {
                logger.verbose().mesg("Service discovery stopped")
                        .tag("serviceType", serviceType)
                        .end();
                onDisconnected();
            }

            @Override
            public void onServiceFound(final NsdServiceInfo currentServiceInfo) {
                logger.verbose().mesg("Service found")
                        .tag("serviceInfo", currentServiceInfo)
                        .end();

                synchronized (PersistentMdnsSusbcriber.this) {

                    // The reported service type ends with a dot, so each known type is compared
                    // with a dot appended, ignoring case.
                    if (currentServiceInfo.getServiceType().equalsIgnoreCase(MdnsService.AP.getServiceTypeWithTransport() + ".") ||
                            currentServiceInfo.getServiceType().equalsIgnoreCase(MdnsService.LEGACY_RELAY.getServiceTypeWithTransport() + ".")) {
                        logger.verbose().mesg("Verified service " + currentServiceInfo.getServiceName() + " is an ats service").tag("serviceInfo", currentServiceInfo).end();
                        // An existing entry is kept as is, so a resolved value and its relay count
                        // survive until the new resolve replaces it.
                        if (!foundServices.containsKey(currentServiceInfo.getServiceName())) {
                            logger.verbose().mesg("Adding service " + currentServiceInfo.getServiceName() + " to map").tag("serviceInfo", currentServiceInfo).end();
                            foundServices.put(currentServiceInfo.getServiceName(), null);
                        }
                        // A new thread blocks on the semaphore instead of the callback thread, so
                        // resolves run one at a time.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    semaphore.acquire();
                                    logger.verbose().mesg("Thread for service " + currentServiceInfo.getServiceName() + " acquired semaphore").end();
                                    logger.verbose().mesg("Resolving service for " + currentServiceInfo.getServiceName()).end();
                                    nsdManager.resolveService(currentServiceInfo, resolveListener);
                                } catch (InterruptedException e) {
                                    logger.warning().mesg("Thread for service " + currentServiceInfo.getServiceName() + " waiting for previous thread to finish").end();
                                }
                            }
                        }.start();
                    } else {
                        logger.warning().mesg("Unknown service type found: " + currentServiceInfo.getServiceType()).end();
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                logger.warning().mesg("Service lost for " + info.getServiceName()).tag("serviceInfo", info).end();
                synchronized (PersistentMdnsSusbcriber.this) {
                    logger.warning().mesg("Removing service " + info.getServiceName() + " from map").tag("serviceInfo", info).end();
                    // Removing the entry also makes a later resolve for this name be ignored.
                    foundServices.remove(info.getServiceName());
                }
            }
        };

        private void onConnected() {
            logger.verbose().mesg("onConnected()").tag("RelayType", relayType).end();
            synchronized (PersistentMdnsSusbcriber.this) {
                this.state = ServiceState.CONNECTED;
                // Clearing on start drops entries left over from an earlier discovery session.
                foundServices.clear();
            }
        }

        private void disconnect() {
            logger.verbose().mesg("disconnect()").tag("RelayType", relayType).end();
            synchronized (PersistentMdnsSusbcriber.this) {
                reconnect = false;
                if (this.state == ServiceState.CONNECTING || this.state == ServiceState.CONNECTED) {
                    this.state = ServiceState.DISCONNECTING;
                    // On success, onDiscoveryStopped follows and calls onDisconnected.
                    nsdManager.stopServiceDiscovery(serviceListener);
                }
            }
        }

        private void onDisconnected() {
            logger.verbose().mesg("onDisconnected()").tag("RelayType", relayType).end();
            synchronized (PersistentMdnsSusbcriber.this) {
                this.state = ServiceState.DISCONNECTED;
                foundServices.clear();
                // The pending start runs here. The caller's lock is still held and the manager is
                // already set.
                if (reconnect) {
                    reconnect = false;
                    connect();
                }
            }
        }


        private final NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                logger.warning()
                        .mesg("Failed to resolve service " + info.getServiceName())
                        .tag("serviceInfo", info)
                        .tag("errorCode", errorCode)
                        .end();
                // The switch only adds a specific log line; other codes fall through to the shared
                // cleanup.
                switch (errorCode) {
                    case NsdManager.FAILURE_INTERNAL_ERROR:
                        logger.warning()
                                .mesg("Failed to resolve service " + info.getServiceName() + " - Failure internal error")
                                .tag("serviceInfo", info.toString())
                                .end();
                        break;

                    case NsdManager.FAILURE_ALREADY_ACTIVE:
                        logger.warning()
                                .mesg("Failed to resolve service " + info.getServiceName() + " - Failure already active")
                                .tag("serviceInfo", info.toString())
                                .end();
                        break;

                    case NsdManager.FAILURE_MAX_LIMIT:
                        logger.warning()
                                .mesg("Failed to resolve service " + info.getServiceName() + " - Failure max limit")
                                .tag("serviceInfo", info.toString())
                                .end();
                        break;
                }
                // Dropping the entry keeps scan from ever picking an unresolved service; a later
                // onServiceFound adds it back.
                synchronized (PersistentMdnsSusbcriber.this) {
                    foundServices.remove(info.getServiceName());
                }
                // Every resolve callback must release the permit, or all later resolver threads
                // block forever.
                semaphore.release();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                logger.verbose().mesg("Service  " + info.getServiceName() + " resolved")
                        .tag("serviceInfo", info.toString())
                        .end();

                String serviceName = info.getServiceName();
                synchronized (PersistentMdnsSusbcriber.this) {
                // Only entries still in the map are updated, so a late resolve does not bring back
                // a service that was lost or cleared.
                if (foundServices.containsKey(serviceName)) {
                    int relayCount = 0;
                    // Carries the count from an earlier resolve. Example: an entry picked by three
                    // scans has count 3, and after re-resolving it is rebuilt with 3.
                    if (foundServices.get(serviceName) != null) {
                        relayCount = foundServices.get(serviceName).getRelayCount();
                    }

                    // The legacy flag comes from whether the reported type contains the legacy
                    // service type; tag and group are parsed from the service name.
                    foundServices.put(serviceName, new ServerInfo(MdnsService.parseTagFromServiceName(serviceName), MdnsService.parseGroupFromServiceName(serviceName), info.getHost(), info.getPort(), info.getServiceType().contains(MdnsService.LEGACY_RELAY.getServiceTypeWithTransport()), relayCount));
                }
                }
                // Released after the map update, so the next resolve starts only once this result
                // is stored.
                semaphore.release();
            }
        };
    }
}
