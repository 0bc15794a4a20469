package com.melvarix.controller.model;

import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;

public interface AppManager {

	/**
	 * Keys accepted by getPreference.
	 */
	static final String KEY_KIOSK_URL = "KioskUrl";
	static final String KEY_LIFT_UNIT_BINDING = "LiftUnitBinding";

	/** Initialize the app. */
	public Promise<None> init();

	/** Get a preference stored by the application. */
	public String getPreference(String key);

}
