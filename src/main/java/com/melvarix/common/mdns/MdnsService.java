package com.melvarix.common.mdns;

/**
 * MelvaRix MDNS service
 *
 */
public enum MdnsService {

  LEGACY_RELAY("_atsrelay", 31447),
  /**
   * AP is declared with port -1, so getPort cannot be taken as a usable TCP port for every
   * constant.
   */
  AP("_melvarix-ap", -1);

  private final int port;

  private final String serviceType;

  MdnsService(final String serviceType, final int port) {
    this.port = port;
    this.serviceType = serviceType;
  }

  public int getPort() {
    return port;
  }

  /**
   * For example, LEGACY_RELAY gives "_atsrelay._tcp.local.".
   */
  public String getServiceTypeWithDomain() {
    return serviceType + "._tcp.local.";
  }

  public String getServiceTypeWithTransport() {
    return serviceType + "._tcp";
  }

  /**
   * Returns the given mDNS service name unchanged.
   */
  public static String getServiceName(final String s) {
    return s;
  }

  /**
   * Parses the tag portion of a combined TAG@GROUP mDNS record.
   */
  public static String parseTagFromServiceName(final String s) {
    // Splits at the first '@', so "a@b@c" gives tag "a". A name without '@' is returned whole.
    final int idx = s.indexOf('@');
    if (idx < 0) {
      return s;
    }
    return s.substring(0, idx);
  }

  /**
   * Parses the group portion of a combined TAG@GROUP mDNS record.
   */
  public static String parseGroupFromServiceName(final String s) {
    // Returns everything after the first '@', so "a@b@c" gives "b@c". Without '@' the group is
    // empty, never null.
    final int idx = s.indexOf('@');
    if (idx < 0) {
      return "";
    }
    return s.substring(idx + 1, s.length());
  }

  @Override
  public String toString() {
    return "MdnsService{" +
        "serviceType='" + serviceType + '\'' +
        ", port=" + port +
        '}';
  }
}
