/*
 * Robolectric shadow of AssetManager for SDK 34 and up that forwards identifier lookups to the
 * binary-resources implementation after stripping one leading '@'.
 */
package com.daldavel.module.testing;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Gives the host Android's getIdentifier behaviour: a name such as "@layout/name" is found with its
 * leading '@' dropped, as a device does.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAndroidAssetManager extends ShadowArscAssetManager14 {

	@Implementation
	protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
		// Plain names pass through unchanged; only the first character is checked.
		return ShadowArscAssetManager10.nativeGetResourceIdentifier(ptr, name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
	}
}
