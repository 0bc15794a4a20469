/*
 * Holds what is known about a discovered server: its tag, optional group, address and port, and
 * whether it is a legacy server, all fixed at construction. The relay count is the only field that
 * changes afterwards, rising by one per incrementRelayCount call.
 */
package com.melvarix.common.mdns;

import java.net.InetAddress;

/**
 * Encapsulates an {@link InetAddress}, and associated host and port metadata for a server.
 */
public class ServerInfo {
  private final String serverTag;

  private final String serverGroup;

  private final InetAddress address;

  private final int port;

  private final boolean isLegacyServer;

  /**
   * Starts at 0 from the four- and five-argument constructors; the six-argument one stores
   * whatever value it is given.
   */
  private int relayCount;

  public ServerInfo(
      final String serverName,
      final InetAddress address,
      final int port,
      final boolean isLegacyServer) {
    // Leaves the group null, so callers of getServerGroup must handle null for servers built this
    // way.
    this(serverName, null, address, port, isLegacyServer);
  }

  public ServerInfo(
      final String serverTag,
      final String serverGroup,
      final InetAddress address,
      final int port,
      final boolean isLegacyServer) {
    this.serverTag = serverTag;
    this.serverGroup = serverGroup;
    this.address = address;
    this.port = port;
    this.isLegacyServer = isLegacyServer;

    relayCount = 0;
  }

  public ServerInfo(
      final String serverTag,
      final String serverGroup,
      final InetAddress address,
      final int port,
      final boolean isLegacyServer,
      final int relayCount) {
    this.serverTag = serverTag;
    this.serverGroup = serverGroup;
    this.address = address;
    this.port = port;
    this.isLegacyServer = isLegacyServer;
    this.relayCount = relayCount;
  }

  public InetAddress getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  public int getRelayCount() {
    return relayCount;
  }

  public String getServerGroup() {
    return serverGroup;
  }

  public String getServerTag() {
    return serverTag;
  }

  public void incrementRelayCount() {
    ++relayCount;
  }

  public boolean isLegacyServer() {
    return isLegacyServer;
  }

  @Override
  public String toString() {
    // A null tag prints as "unknown", for example "Tag {unknown} Address {...:31447} Legacy {true}
    // Relay Count {0}".
    return String.format("Tag {%s} Address {%s:%d} Legacy {%s} Relay Count {%d}",
        serverTag == null ? "unknown" : serverTag,
        address.toString(),
        port,
        Boolean.toString(isLegacyServer),
        relayCount);
  }
}
