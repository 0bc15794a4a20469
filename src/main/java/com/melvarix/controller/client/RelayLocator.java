package com.melvarix.controller.client;

import com.melvarix.common.mdns.ServerInfo;
import com.melvarix.common.promises.Promise;

/**
 * The callback given to locate receives status detail text while locating runs.
 */
public interface RelayLocator {

	/**
	 * Attempt to locate the relay unit.
	 * 
	 * @param fixedLocatorUrl If not null, the relay must be found by accessing this url. If null, a default approach will be used.
	 * @return Promise with the info of the server that is the relay. Fails if none found.
	 */
	public Promise<ServerInfo> locate(String fixedLocatorUrl, RelayLocatorCallback callback);

}
