package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

/**
 * a video theatre SDK must extend this class
 *
 */
public abstract class VideoTheatreSdk extends Sdk {

	/**
	 * for internal use by Enhance, do not call
	 *
	 * @return type of SDK as a String (e.g. 'VideoTheatre')
	 */
	@Override
	public final String getSdkType() {
		// The string is fixed, and final stops subclasses from changing the type.
		return "VideoTheatre";
	}

	/**
	 * indicates whether this video theatre SDK should be automatically enabled
	 * keep in mind that SDKs are also enabled or disabled depending on waterfall configuration
	 *
	 * @return automatically enable true/false
	 */
	@Override
	public boolean autoEnable() {
		return true;
	}

}
