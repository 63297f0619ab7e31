/*
 * Robolectric test that pins the exact version string, so any release change must update it here.
 */
package com.daldavel.module.tracking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C2STrackingConstantsTest {

	@Test
	public void versionNamesTheTrackingModule() {
		assertEquals("TrackingModule Ver 1.5.1", C2STrackingConstants.getVersion());
	}
}
