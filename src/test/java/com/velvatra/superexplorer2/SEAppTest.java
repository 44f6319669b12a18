/*
 * Checks the application object Robolectric builds from the manifest: SEApp.get returns it, its
 * preferences keep a written string, its handler runs posted work and its resources give the app
 * name.
 */
package com.velvatra.superexplorer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SEAppTest {

	@Test
	public void manifestApplicationStartsWithPreferencesHandlerAndResources() {
		assertSame(RuntimeEnvironment.getApplication(), SEApp.get());

		SEApp.getPreferences().edit().putString("probe", "kept").commit();
		assertEquals("kept", SEApp.getPreferences().getString("probe", null));

		AtomicBoolean ran = new AtomicBoolean();
		SEApp.handler().post(() -> ran.set(true));
		// The handler's work runs only once the main looper is idled, so the flag is checked after
		// that.
		ShadowLooper.idleMainLooper();
		assertTrue(ran.get());

		Resources res = SEApp.getRes();
		assertEquals("Super Explorer", res.getString(R.string.app_name));
	}
}
