/*
 * Callback passed to RelayLocator.locate that receives text updates of the status detail.
 */
package com.melvarix.controller.client;

public interface RelayLocatorCallback {

	public void onStatusDetailChanged(String detail);

}
