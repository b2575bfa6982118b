/*
 * Empties the extras of an intent or bundle if reading them throws, and returns true only when
 * that clearing happened; a null intent or bundle gives false.
 */
package com.obvotix.util;

import android.content.Intent;
import android.os.Bundle;

public final class BundleScrubber {
    public static boolean scrub(Intent intent) {
        return intent == null ? false : scrub(intent.getExtras());
    }

    public static boolean scrub(Bundle bundle) {
        if (bundle != null)
        {
            try {
                // Forces the bundle to unparcel; fails on unknown classes
                bundle.containsKey(null);
            }
            catch (Exception e) {
                bundle.clear();
                return true;
            }
        }
        return false;
    }
}
