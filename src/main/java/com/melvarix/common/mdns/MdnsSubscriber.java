package com.melvarix.common.mdns;

import com.melvarix.common.promises.Promise;

/**
 * Allows scanning for an {@link MdnsService}.
 */
public interface MdnsSubscriber {

  /**
   * Looks up the named service; the result arrives through the returned promise.
   */
  public Promise<ServerInfo> scan(final String name);

  public void startDiscovery();

  public void stopDiscovery();
}
