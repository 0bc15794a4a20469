/*
 * Runs an administrative session with one lift unit by way of a relay. The constructor starts a
 * ControllerClient connection, and adminClientObserver advances State as the client reports
 * progress: relay up, tunnel to the unit's mesh node, then an optional PIN through tryPin.
 * onConnectionReady then opens a detail subscription, and its first response marks the session
 * CONNECTED. Each subscription update replaces latestDetail and is published to registered
 * Observers. The try* setters compare their argument with latestDetail and send a request only
 * when CONNECTED and the value differs. Factory builds sessions with per-instance loggers, and
 * both disconnect and a client-side drop end in DISCONNECTED.
 */
package com.melvarix.controller;

import com.melvarix.common.logging.CoreLogger;
import com.melvarix.common.logging.Logger;
import com.melvarix.common.mdns.ServerInfo;
import com.melvarix.common.promises.AsyncResult;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.session.ProtoClientRequest;
import com.melvarix.common.session.ProtoClientRequestState;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Func0;
import com.melvarix.common.util.Func1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;
import com.melvarix.common.util.PublishableObserverChannelFactory;
import com.melvarix.controller.model.LiftUnitSoftwareUpdater;
import com.melvarix.controller.model.ObservedLiftUnit;
import com.melvarix.controller.net.ControllerClient;
import com.melvarix.protobuf.AtsProtos.PBEsp32MBCSMode;
import com.melvarix.protobuf.AtsProtos.PBEsp32NetworkType;
import com.melvarix.protobuf.AtsProtos.PBEsp32Sensor;
import com.melvarix.protobuf.AtsProtos.PBNetworkType;
import com.melvarix.protobuf.AtsProtos.PBOptionalBool;
import com.melvarix.protobuf.AtsProtos.PBRequest;
import com.melvarix.protobuf.AtsProtos.PBResponse;
import com.melvarix.protobuf.AtsProtos.PBResponse.DigitalPotUpdate;
import com.melvarix.protobuf.AtsProtos.PBResponseCode;
import com.melvarix.protobuf.AtsProtos.PBTargetTechnologyType;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class LiftUnitAdminSession
        implements ObserverChannel<LiftUnitAdminSession.Observer> {
    /**
     * Session lifecycle, moved forward by adminClientObserver, tryPin and onConnectionReady.
     * WAITING_FOR_PIN and AUTHENTICATING are skipped when the lift unit has no admin PIN, and
     * DISCONNECTED is entered from any stage when the client drops.
     */
    public enum State {
        CONNECTING_TO_RELAY,
        CONNECTING_TO_LIFT_UNIT,
        WAITING_FOR_PIN,
        AUTHENTICATING,
        CONNECTED,
        DISCONNECTED,
    }

    /**
     * Callbacks arrive through the observer channel. onStateChanged fires only when setState sees
     * a real change, and onLatestDetailChanged fires after each subscription response that carries
     * detail.
     */
    public interface Observer {
        void onStateChanged(LiftUnitAdminSession session);

        void onLatestDetailChanged(LiftUnitAdminSession session);
    }

    /**
     * Has empty bodies, so an observer overrides only the callback it needs.
     */
    @SuppressWarnings("unused")
    public abstract static class BaseObserver implements Observer {
        @Override
        public void onStateChanged(LiftUnitAdminSession session) {
        }

        @Override
        public void onLatestDetailChanged(LiftUnitAdminSession session) {
        }
    }

    /**
     * Scoped as a singleton, so instanceCount keeps counting across every create call made through
     * the injected instance.
     */
    @Singleton
    public static class Factory {
        @Inject
        Factory(LiftUnitSoftwareUpdater softwareUpdater, PublishableObserverChannelFactory observerChannelFactory, Provider<ControllerClient> controllerClientProvider, CoreLogger logger) {
            this.softwareUpdater = softwareUpdater;
            this.observerChannelFactory = observerChannelFactory;
            this.controllerClientProvider = controllerClientProvider;
            // All sessions log under one category logger, and each session gets its own child
            // logger from create.
            parentLogger = logger.createCategoryLogger("LiftUnitAdminSession");
        }

        /**
         * Builds a session that starts connecting at once, as the constructor shows. The child
         * logger name joins the running count with the unit's target tag. For example, the third
         * call for a unit tagged T7 logs as "3-T7", which separates repeated sessions with the
         * same unit.
         */
        public LiftUnitAdminSession create(ObservedLiftUnit liftUnit, ServerInfo serverInfo) {
            ++instanceCount;
            Logger logger = parentLogger.createChildLogger(instanceCount + "-" + liftUnit.getTargetTag());
            return new LiftUnitAdminSession(logger, liftUnit, serverInfo, softwareUpdater, observerChannelFactory, controllerClientProvider);
        }

        private final LiftUnitSoftwareUpdater softwareUpdater;
        private final PublishableObserverChannelFactory observerChannelFactory;
        private final Provider<ControllerClient> controllerClientProvider;
        private final Logger parentLogger;
        private int instanceCount = 0;
    }

    /**
     * Starts the connection as a side effect of construction. A fresh client comes from the
     * provider, so sessions do not share one. adminClientObserver is already assigned here,
     * because field initializers run before the constructor body. It is registered before
     * connectToRelay, so it is in place for every state change the attempt reports.
     */
    private LiftUnitAdminSession(Logger logger, final ObservedLiftUnit liftUnit, ServerInfo serverInfo, final LiftUnitSoftwareUpdater softwareUpdater, PublishableObserverChannelFactory observerChannelFactory, Provider<ControllerClient> controllerClientProvider) {
        this.logger = logger;
        this.liftUnit = liftUnit;
        this.softwareUpdater = softwareUpdater;
        // Each session gets its own observer channel, so observers of one session never hear about
        // another.
        observerChannel = observerChannelFactory.create();

        adminClient = controllerClientProvider.get();
        adminClient.init(logger, "");
        adminClient.addObserver(adminClientObserver);
        adminClient.connectToRelay(serverInfo.getAddress(), serverInfo.getPort(), serverInfo.isLegacyServer());
    }

    /**
     * Publishes only on a real transition. onConnectionReady calls this with CONNECTED on every
     * subscription response, and observers still hear CONNECTED once.
     */
    private void setState(final State newState) {
        if (this.state != newState) {
            this.state = newState;
            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onStateChanged(LiftUnitAdminSession.this);
                }
            });
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void disconnect() {
        adminClient.disconnect();
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    /**
     * Like every try* setter, this does nothing unless the session is CONNECTED and at least one
     * detail update has arrived. It passes a null request state, so no response is handled.
     * latestDetail is never changed locally, so observers see a new value only through a later
     * subscription update.
     */
    @SuppressWarnings("unused")
    public void trySetCurrentNetworkInfo() {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        // Calling the builder getter is what marks SetCurrentNetworkInfo as present on the
        // request, which is otherwise empty.
        request.getSetCurrentNetworkInfoBuilder();
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void trySetAlias(String newAlias) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        // Skipped when the alias already equals the one the unit last reported.
        if (latestDetail.getAlias().equals(newAlias)) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetAlias.Builder setAlias = request.getSetAliasBuilder();
        setAlias.setNewAlias(newAlias);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * SetWifiParams carries SSID, PSK, network type and mesh group together, so the network type
     * and mesh group are copied from latestDetail. Unlike the other wifi setters, this one has no
     * equality check and always sends.
     */
    @SuppressWarnings("unused")
    public void trySetWirelessClientAP(String ssid, String psk) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetWifiParams.Builder setWifiParams = request.getSetWifiParamsBuilder();
        setWifiParams.setWirelessClientPsk(psk);
        setWifiParams.setNetworkType(latestDetail.getNetworkType());
        setWifiParams.setWirelessClientSsid(ssid);
        setWifiParams.setMeshGroup(latestDetail.getMeshGroup());
        request.setSetWifiParams(setWifiParams);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Changes only the network type. The SSID, PSK and mesh group are refilled from latestDetail
     * because the wifi message carries all four fields.
     */
    @SuppressWarnings("unused")
    public void trySetNetworkType(PBNetworkType newNetworkType) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (latestDetail.getNetworkType() == newNetworkType) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetWifiParams.Builder setWifiParams = request.getSetWifiParamsBuilder();
        setWifiParams.setNetworkType(newNetworkType);
        setWifiParams.setWirelessClientSsid(latestDetail.getWirelessClientSsid());
        setWifiParams.setWirelessClientPsk(latestDetail.getWirelessClientPsk());
        setWifiParams.setMeshGroup(latestDetail.getMeshGroup());
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Changes only the mesh group and copies the other three wifi fields from latestDetail, as
     * trySetNetworkType does.
     */
    @SuppressWarnings("unused")
    public void trySetMeshGroup(String newMeshGroup) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (latestDetail.getMeshGroup().equals(newMeshGroup)) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetWifiParams.Builder setWifiParams = request.getSetWifiParamsBuilder();
        setWifiParams.setWirelessClientSsid(latestDetail.getWirelessClientSsid());
        setWifiParams.setWirelessClientPsk(latestDetail.getWirelessClientPsk());
        setWifiParams.setNetworkType(latestDetail.getNetworkType());
        setWifiParams.setMeshGroup(newMeshGroup);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Uses its own request type rather than SetWifiParams, so only the new value is sent.
     */
    @SuppressWarnings("unused")
    public void trySetEsp32NetworkType(PBEsp32NetworkType newEsp32NetworkType) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (latestDetail.getEsp32NetworkType() == newEsp32NetworkType) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetEsp32NetworkType.Builder setEsp32NetworkType = request.getSetEsp32NetworkTypeBuilder();
        setEsp32NetworkType.setEsp32NetworkType(newEsp32NetworkType);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void trySetTargetTechnologyType(PBTargetTechnologyType newTargetTechnologyType) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (latestDetail.getTargetTechnologyType() == newTargetTechnologyType) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetTargetTechnologyType.Builder setTargetTechnologyType = request.getSetTargetTechnologyTypeBuilder();
        setTargetTechnologyType.setTargetTechnologyType(newTargetTechnologyType);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * reset is sent along with the value and also turns off the equality skip.
     * trySetMinDowntime(500, true) is sent even when latestDetail already reports 500, while (500,
     * false) returns early. The other setters that take a reset flag follow this pattern.
     */
    public void trySetMinDowntime(int minDowntimeMs, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getMinDowntimeMs() == minDowntimeMs) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetMinDowntime.Builder setMinDowntime = request.getSetMinDowntimeBuilder();
        setMinDowntime.setMinDowntimeMs(minDowntimeMs);
        setMinDowntime.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Same value-plus-reset pattern as trySetMinDowntime.
     */
    public void trySetSolenoidLiftDuration(int solenoidLiftDurationMs, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getSolenoidLiftDurationMs() == solenoidLiftDurationMs) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetSolenoidLiftDuration.Builder setSolenoidLiftDuration = request.getSetSolenoidLiftDurationBuilder();
        setSolenoidLiftDuration.setSolenoidLiftDurationMs(solenoidLiftDurationMs);
        setSolenoidLiftDuration.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    public void trySetSolenoidFallDuration(int solenoidFallDurationMs, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getSolenoidFallDurationMs() == solenoidFallDurationMs) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetSolenoidFallDuration.Builder setSolenoidFallDuration = request.getSetSolenoidFallDurationBuilder();
        setSolenoidFallDuration.setSolenoidFallDurationMs(solenoidFallDurationMs);
        setSolenoidFallDuration.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Boolean settings take no reset flag and are sent only when they differ from the reported
     * value.
     */
    public void trySetSolenoidInverted(boolean solenoidInverted) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (latestDetail.getSolenoidInverted() == solenoidInverted) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetSolenoidInverted.Builder setSolenoidInverted = request.getSetSolenoidInvertedBuilder();
        setSolenoidInverted.setInverted(solenoidInverted);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    public void trySetTriggerInverted(boolean triggerInverted) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (latestDetail.getTriggerInverted() == triggerInverted) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetTriggerInverted.Builder setTriggerInverted = request.getSetTriggerInvertedBuilder();
        setTriggerInverted.setInverted(triggerInverted);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Checks only the state, not latestDetail. The new PIN is compared with the PIN used to unlock
     * this session, which stays "" when the unit needed none, so any non-empty PIN is sent in that
     * case. unlockPin is not updated after sending.
     */
    @SuppressWarnings("unused")
    public void trySetPin(String newPin) {
        if (state != State.CONNECTED) {
            return;
        }
        if (this.unlockPin.equals(newPin)) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetPin.Builder setPin = request.getSetPinBuilder();
        setPin.setNewPin(newPin);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Accepted only in WAITING_FOR_PIN. The pin is stored before sending, so getUnlockPin and
     * trySetPin see it. The move to AUTHENTICATING makes a second tryPin return early while this
     * one is pending.
     */
    public void tryPin(String pin) {
        if (state != State.WAITING_FOR_PIN) {
            return;
        }

        this.unlockPin = pin;
        setState(State.AUTHENTICATING);
        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.AdminUnlock.Builder adminUnlock = request.getAdminUnlockBuilder();
        adminUnlock.setAdminPin(pin);
        // An OK response starts the detail subscription. Any other code leaves the state at
        // AUTHENTICATING, which the finish callback treats as a rejected PIN.
        adminClient.getProtoClientSession().openRequest(request, new ProtoClientRequestState() {
            @Override
            public void onResponseReady(ProtoClientRequest request, PBResponse response) {
                if (response.getResponseCode() == PBResponseCode.PB_RESPONSE_OK) {
                    onConnectionReady();
                }
            }

            @Override
            public void onRequestFinished(ProtoClientRequest request) {
                if (state == State.AUTHENTICATING) {
                    setState(State.WAITING_FOR_PIN);
                    unlockPin = "";
                } else {
                    disconnect();
                }
            }
        });
    }

    /**
     * wiperNumber is used as an index into the reported wiper list, so values at or beyond
     * getWiperCount are ignored. The skip needs the wiper's number, value and enabled flag all to
     * match. For example, if wiper 1 reports value 40 enabled, a request for value 40 enabled
     * sends nothing unless reset is true.
     */
    @SuppressWarnings("unused")
    public void trySetDigitalPot(int wiperNumber, int wiperValue, boolean wiperEnabled, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (wiperNumber >= latestDetail.getDigitalPotUpdateOrBuilder().getWiperCount()) {
            return;
        }
        DigitalPotUpdate.WiperInfo wiperInfo = latestDetail.getDigitalPotUpdateOrBuilder().getWiper(wiperNumber);
        if (wiperInfo == null) {
            return;
        }

        if (!reset && wiperInfo.getWiperNumber() == wiperNumber &&
                wiperInfo.getWiperValue() == wiperValue &&
                wiperInfo.getWiperEnabled() == wiperEnabled) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetDigitalPot.Builder setDigitalPot = request.getSetDigitalPotBuilder();
        setDigitalPot.setWiperNumber(wiperNumber);
        setDigitalPot.setWiperValue(wiperValue);
        setDigitalPot.setWiperEnabled(wiperEnabled);
        setDigitalPot.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void trySetEsp32Sensor(PBEsp32Sensor newEsp32Sensor) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (latestDetail.getEsp32Sensor() == newEsp32Sensor) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetEsp32Sensor.Builder setEsp32Sensor = request.getSetEsp32SensorBuilder();
        setEsp32Sensor.setEsp32Sensor(newEsp32Sensor);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Same value-plus-reset pattern as trySetMinDowntime, against the first reference voltage.
     */
    @SuppressWarnings("unused")
    public void trySetReferenceVoltage1(int referenceVoltage1, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getReferenceVoltage1() == referenceVoltage1) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetReferenceVoltage1.Builder setReferenceVoltage1 = request.getSetReferenceVoltage1Builder();
        setReferenceVoltage1.setReferenceVoltage1(referenceVoltage1);
        setReferenceVoltage1.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void trySetReferenceVoltage2(int referenceVoltage2, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getReferenceVoltage2() == referenceVoltage2) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetReferenceVoltage2.Builder setReferenceVoltage2 = request.getSetReferenceVoltage2Builder();
        setReferenceVoltage2.setReferenceVoltage2(referenceVoltage2);
        setReferenceVoltage2.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * The MBCS threshold travels in the reference-voltage-3 fields: it is compared with
     * getReferenceVoltage3 and sent as SetReferenceVoltage3.
     */
    @SuppressWarnings("unused")
    public void trySetMbcsThreshold(int mbcsThreshold, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getReferenceVoltage3() == mbcsThreshold) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetReferenceVoltage3.Builder setReferenceVoltage3 = request.getSetReferenceVoltage3Builder();
        setReferenceVoltage3.setReferenceVoltage3(mbcsThreshold);
        setReferenceVoltage3.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void trySetBucketSize(int bucketSize, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getBucketSize() == bucketSize) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetBucketSize.Builder setBucketSize = request.getSetBucketSizeBuilder();
        setBucketSize.setBucketSize(bucketSize);
        setBucketSize.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void trySetPulsesForHit(int pulsesForHit, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getPulsesForHit() == pulsesForHit) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetPulsesForHit.Builder setPulsesForHit = request.getSetPulsesForHitBuilder();
        setPulsesForHit.setPulsesForHit(pulsesForHit);
        setPulsesForHit.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void trySetGoDeadDuration(int goDeadDurationMs, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getGoDeadDurationMs() == goDeadDurationMs) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetGoDeadDuration.Builder setGoDeadDuration = request.getSetGoDeadDurationBuilder();
        setGoDeadDuration.setGoDeadDurationMs(goDeadDurationMs);
        setGoDeadDuration.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Setting the mode on the nested builder also marks SetEsp32MbcsMode as present on the
     * request.
     */
    @SuppressWarnings("unused")
    public void trySetEsp32MbcsMode(PBEsp32MBCSMode newEsp32MbcsMode) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (latestDetail.getEsp32MbcsMode() == newEsp32MbcsMode) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        request.getSetEsp32MbcsModeBuilder().setMbcsMode(newEsp32MbcsMode);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void trySetMbcsDeltaT(int mbcsDeltaT, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getMbcsDeltaT() == mbcsDeltaT) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetMbcsDeltaT.Builder setMbcsDeltaT = request.getSetMbcsDeltaTBuilder();
        setMbcsDeltaT.setMbcsDeltaT(mbcsDeltaT);
        setMbcsDeltaT.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void trySetHitDurationSensitivity(int hitDurationSensitivity, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getHitDurationSensitivity() == hitDurationSensitivity) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetHitDurationSensitivity.Builder setHitDurationSensitivity = request.getSetHitDurationSensitivityBuilder();
        setHitDurationSensitivity.setHitDurationSensitivity(hitDurationSensitivity);
        setHitDurationSensitivity.setReset(reset);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * The reported flag is a PBOptionalBool, and only PB_OPTIONAL_BOOL_TRUE counts as enabled.
     * enabled=false therefore sends nothing when any other value is reported, while enabled=true
     * sends TRUE unless TRUE is already reported.
     */
    public void trySetPulseResetTimerEnabled(boolean enabled) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (enabled == (latestDetail.getPulseResetTimerEnabled() == PBOptionalBool.PB_OPTIONAL_BOOL_TRUE)) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetPulseResetTimerEnabled.Builder setPulseResetTimerEnabled = request.getSetPulseResetTimerEnabledBuilder();
        setPulseResetTimerEnabled.setPulseResetTimerEnabled(enabled ? PBOptionalBool.PB_OPTIONAL_BOOL_TRUE : PBOptionalBool.PB_OPTIONAL_BOOL_FALSE);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    public void trySetPulseResetTimerDelayUs(int delayUs, boolean reset) {
        if (state != State.CONNECTED) {
            return;
        }
        if (latestDetail == null) {
            return;
        }
        if (!reset && latestDetail.getPulseResetTimerDelayUs() == delayUs) {
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        PBRequest.SetPulseResetTimerDelayUs.Builder setPulseResetTimerDelayUs = request.getSetPulseResetTimerDelayUsBuilder();
        setPulseResetTimerDelayUs.setPulseResetTimerDelayUs(delayUs);
        // Unlike the other reset flags, this one is encoded as a PBOptionalBool rather than a
        // plain boolean.
        setPulseResetTimerDelayUs.setReset(reset ? PBOptionalBool.PB_OPTIONAL_BOOL_TRUE : PBOptionalBool.PB_OPTIONAL_BOOL_FALSE);
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Returns an already-failed promise when the session is not CONNECTED or no local package
     * exists. Otherwise it uploads the package, reboots the unit once the upload succeeds, and
     * completes the returned promise with the reboot's result or the first failure along the way.
     */
    @SuppressWarnings("unused")
    public Promise<None> updateSoftware() {
        if (state != State.CONNECTED) {
            logger.info().mesg("Ignoring lift unit update request").tag("state", state).end();
            return SettablePromise.createFailed(new RuntimeException("Not connected to server"));
        }

        if (!softwareUpdater.hasSoftware()) {
            logger.info().mesg("Ignoring lift unit update request; software not present").end();
            return SettablePromise.createFailed(new RuntimeException("Local software package not present"));
        }

        final SettablePromise<None> promise = SettablePromise.create();
        // A single-element array, so the anonymous callbacks can change a flag captured from this
        // method. It records that the upload succeeded, after which a disconnect, such as the one
        // a reboot can cause, no longer fails the promise.
        final boolean[] updateFinished = new boolean[]{false};
        final ControllerClient.BaseObserver clientObserver = new ControllerClient.BaseObserver() {
            @Override
            public void onStateChanged(ControllerClient client) {
                if (client.getState() == ControllerClient.State.DISCONNECTED) {
                    if (!updateFinished[0]) {
                        // A drop before the upload succeeded fails the promise, and this observer
                        // removes itself because it exists only for this one update.
                        promise.trySetException(new RuntimeException("Disconnected from relay"));
                        LiftUnitAdminSession.this.adminClient.removeObserver(this);
                    }
                }
            }
        };
        adminClient.addObserver(clientObserver);
        // The stream is handed over as a Func0, so readUpdateFile runs when the client calls it
        // rather than here.
        adminClient.uploadUpdateBinary(softwareUpdater.getUpdateFileName(), new Func0<InputStream>() {
            @Override
            public InputStream call() {
                return softwareUpdater.readUpdateFile();
            }
        }).thenAsyncOnSuccess(new Func1<None, Promise<None>>() {
            @Override
            public Promise<None> call(None none) {
                updateFinished[0] = true;
                return adminClient.reboot();
            }
        }).then(new Action1<AsyncResult<None>>() {
            @Override
            public void call(AsyncResult<None> result) {
                promise.trySetAsyncResult(result);
                adminClient.removeObserver(clientObserver);
            }
        });
        return promise;
    }

    @SuppressWarnings("unused")
    public void reboot() {
        if (state != State.CONNECTED) {
            logger.info().mesg("Ignoring reboot request").tag("state", state).end();
            return;
        }
        adminClient.reboot();
    }

    @SuppressWarnings("unused")
    public void powerOff() {
        if (state != State.CONNECTED) {
            logger.info().mesg("Ignoring power off request").tag("state", state).end();
            return;
        }

        // Sends only the PowerOff marker field and handles no response. factoryReset and
        // synchronizeI2CDevices have the same shape.
        PBRequest.Builder request = PBRequest.newBuilder();
        request.getPowerOffBuilder();
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void factoryReset() {
        if (state != State.CONNECTED) {
            logger.info().mesg("Ignoring factor reset request").tag("state", state).end();
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        request.getFactoryResetBuilder();
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    @SuppressWarnings("unused")
    public void synchronizeI2CDevices() {
        if (state != State.CONNECTED) {
            logger.info().mesg("Ignoring synchronize I2C devices request").tag("state", state).end();
            return;
        }

        PBRequest.Builder request = PBRequest.newBuilder();
        request.getResynchronizeI2CDevicesBuilder();
        adminClient.getProtoClientSession().openRequest(request, null);
    }

    /**
     * Reached either after a successful PIN unlock or directly when the unit has no admin PIN. It
     * opens a detail subscription, and the session counts as CONNECTED from the subscription's
     * first response rather than from the unlock.
     */
    private void onConnectionReady() {
        PBRequest.Builder request = PBRequest.newBuilder();
        request.getAdminDetailSubscriptionBuilder();
        adminClient.getProtoClientSession().openRequest(request, new ProtoClientRequestState() {
            @Override
            public void onResponseReady(ProtoClientRequest request, PBResponse response) {
                // Runs on every response. setState ignores repeats, so observers hear CONNECTED
                // once.
                setState(State.CONNECTED);
                // A unit that does not know this request type still leaves the session CONNECTED,
                // but latestDetail stays null. Every try* setter except trySetPin then does
                // nothing, while trySetPin, updateSoftware, reboot, powerOff, factoryReset and
                // synchronizeI2CDevices still act.
                if (response.getResponseCode() == PBResponseCode.PB_RESPONSE_REQUEST_TYPE_UNKNOWN) {
                    detailSubscriptionUnsupported = true;
                    return;
                }
                if (response.hasAdminDetailSubscriptionUpdate()) {
                    latestDetail = response.getAdminDetailSubscriptionUpdate();
                    observerChannel.publish(new Action1<Observer>() {
                        @Override
                        public void call(Observer observer) {
                            observer.onLatestDetailChanged(LiftUnitAdminSession.this);
                        }
                    });
                }
            }

            @Override
            public void onRequestFinished(ProtoClientRequest request) {
                // The end of the subscription is treated as losing the unit and disconnects,
                // except when it ended because the unit rejected the request type.
                if (detailSubscriptionUnsupported) {
                    return;
                }
                disconnect();
            }
        });
    }

    /**
     * Null until the first subscription update, and for the whole session when the subscription is
     * unsupported.
     */
    public PBResponse.AdminDetailSubscriptionUpdate getLatestDetail() {
        return latestDetail;
    }

    public ObservedLiftUnit getLiftUnit() {
        return liftUnit;
    }

    public State getState() {
        return state;
    }

    /**
     * Returns the PIN passed to tryPin, or "" before any attempt, after a rejected attempt, or
     * when no PIN was needed.
     */
    public String getUnlockPin() {
        return unlockPin;
    }

    /**
     * Drives the connection sequence from the client's state reports. A CONNECTED report is read
     * through the session's current state: in CONNECTING_TO_RELAY it means the relay link is up,
     * and in CONNECTING_TO_LIFT_UNIT that the tunnel to the unit is up.
     */
    private final ControllerClient.Observer adminClientObserver = new ControllerClient.BaseObserver() {
        @Override
        public void onStateChanged(ControllerClient controllerClient) {
            // A client drop ends the session at whatever stage it was in.
            if (controllerClient.getState() == ControllerClient.State.DISCONNECTED) {
                setState(State.DISCONNECTED);
                return;
            }

            if (controllerClient.getState() == ControllerClient.State.CONNECTED && state == State.CONNECTING_TO_RELAY) {
                // The state changes before tunnelToMeshNode, so the next CONNECTED report falls to
                // the branch below instead of tunnelling again.
                setState(State.CONNECTING_TO_LIFT_UNIT);
                controllerClient.tunnelToMeshNode(liftUnit.getTargetTag());
                return;
            }

            if (controllerClient.getState() == ControllerClient.State.CONNECTED && state == State.CONNECTING_TO_LIFT_UNIT) {
                // Units with an admin PIN wait for tryPin, and the others go straight to the
                // detail subscription.
                if (liftUnit.hasAdminPin()) {
                    setState(State.WAITING_FOR_PIN);
                } else {
                    onConnectionReady();
                }
                return;
            }
        }
    };

    private final ObservedLiftUnit liftUnit;
    private final LiftUnitSoftwareUpdater softwareUpdater;
    private final PublishableObserverChannel<Observer> observerChannel;
    private final Logger logger;

    /**
     * Created per session by the provider. Every request in this class goes through its proto
     * client session.
     */
    private final ControllerClient adminClient;

    /**
     * Starts at CONNECTING_TO_RELAY because the constructor begins the relay connection at once.
     */
    private State state = State.CONNECTING_TO_RELAY;
    private PBResponse.AdminDetailSubscriptionUpdate latestDetail;
    private String unlockPin = "";
    /**
     * Set when the unit answers the subscription with PB_RESPONSE_REQUEST_TYPE_UNKNOWN, and it
     * keeps the subscription's end from disconnecting the session.
     */
    private boolean detailSubscriptionUnsupported;
}
