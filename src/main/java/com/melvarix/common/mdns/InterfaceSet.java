/*
 * Decides whether an interface name is included, based on a configuration string: "*" returns the
 * shared set that accepts any name, and any other value becomes a fixed set of space-separated
 * names matched exactly.
 */
package com.melvarix.common.mdns;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class InterfaceSet {

  private InterfaceSet() {}

  public abstract boolean isIncluded(String name);

  public static InterfaceSet fromConfiguration(final String configValue) {
    if (configValue.equals("*")) {
      return ALL_INTERFACES;
    }
    // Splits on single spaces, so "eth0 wlan0" gives {eth0, wlan0}, and matching is
    // case-sensitive.
    final HashSet<String> interfaces = new HashSet<>(Arrays.asList(configValue.split(" ")));
    return new WhitelistInterfaceSet(interfaces);
  }

  public static InterfaceSet ALL_INTERFACES = new AllInterfaceSet();

  private static class AllInterfaceSet extends InterfaceSet {

    @Override
    public boolean isIncluded(final String name) {
      return true;
    }
  }

  private static class WhitelistInterfaceSet extends InterfaceSet {

    private final Set<String> interfaces;

    public WhitelistInterfaceSet(final Set<String> interfaces) {
      this.interfaces = interfaces;
    }

    @Override
    public boolean isIncluded(final String name) {
      return interfaces.contains(name);
    }
  }

}
