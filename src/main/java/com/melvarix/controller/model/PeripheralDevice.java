/*
 * Tracks one peripheral's changing status, error code and update progress, and notifies observers
 * when any of them changes. Id and type are fixed at construction. setPeripheralDeviceInfo applies
 * a full report through three private setters, and each one stores its value and publishes only if
 * the value differs from the current one. The constructor's initial values produce no
 * notifications.
 */
package com.melvarix.controller.model;

import com.melvarix.common.domain.PeripheralErrorCode;
import com.melvarix.common.domain.PeripheralStatus;
import com.melvarix.common.domain.PeripheralType;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObserverChannel;
import com.melvarix.common.util.PublishableObserverChannel;

public class PeripheralDevice implements ObserverChannel<PeripheralDevice.Observer> {
    /**
     * Every change notification goes through this channel, and addObserver and removeObserver
     * delegate to it.
     */
    private final PublishableObserverChannel<Observer> observerChannel = new PublishableObserverChannel<Observer>();

    private final String id;
    private final PeripheralType type;

    private PeripheralStatus status;
    private PeripheralErrorCode errorCode;
    private int updateCompletionPercent;

    public PeripheralDevice(String id, PeripheralType type, PeripheralStatus status, PeripheralErrorCode errorCode,
                            int updateCompletionPercent) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.errorCode = errorCode;
        this.updateCompletionPercent = updateCompletionPercent;
    }

    /**
     * Applies status, error code and percent in that order, and each is compared independently, so
     * one report causes zero to three notifications. Example: if only the percent moves from 40 to
     * 55, observers get only onPeripheralUpdateCompletionPercentChanged.
     */
    public void setPeripheralDeviceInfo(PeripheralStatus status, PeripheralErrorCode errorCode,
                                        int updateCompletionPercent) {
        setStatus(status);
        setErrorCode(errorCode);
        setUpdateCompletionPercent(updateCompletionPercent);
    }

    private void setStatus(final PeripheralStatus status) {
        if (this.status != status) {
            this.status = status;

            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onPeripheralStatusChanged(PeripheralDevice.this);
                }
            });
        }
    }

    private void setErrorCode(final PeripheralErrorCode errorCode) {
        if (this.errorCode != errorCode) {
            this.errorCode = errorCode;

            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onPeripheralErrorCodeChanged(PeripheralDevice.this);
                }
            });
        }
    }

    private void setUpdateCompletionPercent(final int updateCompletionPercent) {
        if (this.updateCompletionPercent != updateCompletionPercent) {
            this.updateCompletionPercent = updateCompletionPercent;

            observerChannel.publish(new Action1<Observer>() {
                @Override
                public void call(Observer observer) {
                    observer.onPeripheralUpdateCompletionPercentChanged(PeripheralDevice.this);
                }
            });
        }
    }

    @Override
    public void addObserver(Observer observer) {
        observerChannel.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observerChannel.removeObserver(observer);
    }

    public PeripheralErrorCode getErrorCode() {
        return errorCode;
    }

    public String getId() {
        return id;
    }

    public PeripheralStatus getStatus() {
        return status;
    }

    public PeripheralType getType() {
        return type;
    }

    public int getUpdateCompletionPercent() {
        return updateCompletionPercent;
    }

    /**
     * Each callback passes only the device, and the setter has already stored the new value, so
     * observers read it through the getters.
     */
    public interface Observer {
        void onPeripheralErrorCodeChanged(PeripheralDevice peripheralDevice);

        void onPeripheralStatusChanged(PeripheralDevice peripheralDevice);

        void onPeripheralUpdateCompletionPercentChanged(PeripheralDevice peripheralDevice);
    }

    /**
     * No-op base, so an observer overrides only the callbacks it needs.
     */
    public static class BaseObserver implements Observer {

        @Override
        public void onPeripheralErrorCodeChanged(PeripheralDevice peripheralDevice) {
        }

        @Override
        public void onPeripheralStatusChanged(PeripheralDevice peripheralDevice) {
        }

        @Override
        public void onPeripheralUpdateCompletionPercentChanged(PeripheralDevice peripheralDevice) {
        }
    }
}
