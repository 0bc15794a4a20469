package com.melvarix.controller.android.service;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * P2P channel listener. A disconnect is only logged.
 */
class AndroidWiFiUtils$2 implements WifiP2pManager.ChannelListener
{
    final AndroidWiFiUtils utils;

    AndroidWiFiUtils$2(AndroidWiFiUtils utils)
    {
        this.utils = utils;
    }

    @Override
    public void onChannelDisconnected()
    {
        utils.logger.error().mesg("P2P Channel disconnected").end();
    }
}
