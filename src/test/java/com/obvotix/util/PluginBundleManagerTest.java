/*
 * Checks that a bundle from generateBundle passes isBundleValid and holds the given level, device
 * id and activator flag plus the app's version code, and that dropping any one key, or passing
 * null, makes it invalid.
 */
package com.obvotix.util;

import android.os.Bundle;

import com.obvotix.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class PluginBundleManagerTest {

	@Test
	public void generatedBundlesAreValidUntilAKeyIsMissing() {
		Bundle bundle = PluginBundleManager.generateBundle(RuntimeEnvironment.getApplication(), false, true, null, "101", true, 60);
		assertTrue(PluginBundleManager.isBundleValid(bundle));
		assertEquals(60, bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_DEVICELEVEL));
		assertEquals("101", bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_DEVICEID));
		assertTrue(bundle.getBoolean(PluginBundleManager.BUNDLE_EXTRA_BOOL_DEVICEACTIVATOR));
		assertEquals(Constants.getVersionCode(RuntimeEnvironment.getApplication()), bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE));
		// Each key is removed from a copy in turn, so every key generateBundle writes is covered,
		// and the failing key names the assertion.
		for (String key : bundle.keySet()) {
			Bundle partial = new Bundle(bundle);
			partial.remove(key);
			assertFalse(key, PluginBundleManager.isBundleValid(partial));
		}
		assertFalse(PluginBundleManager.isBundleValid(null));
	}
}
