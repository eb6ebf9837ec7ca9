package com.syvilia.bridges.ea.core.internal.lic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;

import com.syvilia.bridges.ea.core.internal.utils.LInfo;

import org.junit.Test;

/**
 * The licence server stand-in refuses every request: the licence state callers see is the refusal
 * message, never null (null would mean licensed), and no trial.
 */
public class LHelperTest {

	@Test
	public void licenceIsRefusedWithTheServersMessage() {
		String message = LHelper.isV(true);
		assertNotNull(message);
		assertEquals(message, LInfo.isV());
		assertFalse(LHelper.isT());
		assertFalse(LInfo.isT());
	}
}
