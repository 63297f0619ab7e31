/*
 * Robolectric tests for ModuleEngagement, which holds engagement schemes until a login is reported
 * and then hands them on. They also cover C2SModuleEngagement.ProcessScheme, which parses a JSON
 * request and answers a completion handler. Engagements handed on are counted from ModuleManager
 * log lines, and handler answers are kept in two parallel lists. ModuleEngagement keeps static
 * state across tests, so setUp flushes it first.
 */
package com.daldavel.module.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleEngagementTest {

	private static final String CALLBACK = "ModuleEngagement interwork processScheme callback.";

	/**
	 * The handler fills both lists together, so args.get(i) and errors.get(i) belong to the same
	 * call.
	 */
	private final List<C2SModuleArgument> args = new ArrayList<>();
	private final List<C2SModuleError> errors = new ArrayList<>();
	private final C2SModuleCompletionHandler handler = new C2SModuleCompletionHandler() {
		@Override
		public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
			args.add(arg);
			errors.add(error);
		}
	};

	@Before
	public void setUp() {
		ModuleEngagement.setIsLoggedIn(true);	// hands on whatever an earlier test left waiting
		// Then logged out again, so each test starts with nothing held and no login.
		ModuleEngagement.setIsLoggedIn(false);
		// Cleared after the flush, so the flush's callback lines are not counted.
		ShadowLog.clear();
	}

	private static long callbacks() {
		// Counts only exact callback messages under the ModuleManager tag, one per engagement
		// handed on.
		return ShadowLog.getLogsForTag("ModuleManager").stream().filter(log -> log.msg.equals(CALLBACK)).count();
	}

	@Test
	public void anEngagementWaitsForTheLoginThenReachesItsHandler() {
		assertTrue(ModuleEngagement.processHiveEngagement("hivePromotion", "interwork://promotion/show?pid=7"));
		assertEquals(0, callbacks());

		ModuleEngagement.setIsLoggedIn(true);
		assertEquals(1, callbacks());
		// A repeated login report delivers nothing new: a held engagement is handed on once.
		ModuleEngagement.setIsLoggedIn(true);
		assertEquals(1, callbacks());
	}

	@Test
	public void onlyInterworkAndIntentSchemesAreEngagements() {
		ModuleEngagement.setIsLoggedIn(true);
		assertTrue(ModuleEngagement.processHiveEngagement("game", "intent://promotion/show"));
		assertTrue(ModuleEngagement.processHiveEngagement("game", "interwork://promotion"));	// no path
		assertTrue(ModuleEngagement.processHiveEngagement("game", "intent:promotion"));	// opaque: null path
		assertFalse(ModuleEngagement.processHiveEngagement("game", "https://promo.example/"));
		// Scheme matching is case-sensitive.
		assertFalse(ModuleEngagement.processHiveEngagement("game", "Interwork://promotion/show"));
		assertFalse(ModuleEngagement.processHiveEngagement("game", "no scheme"));
		// Only the three accepted schemes reached the callback, including the two without a usable
		// path.
		assertEquals(3, callbacks());
	}

	@Test
	public void processSchemeHandsBackTheSchemesPartsOrAnError() {
		// Logged out here, so this request waits for the login below. 'api' then comes from the
		// path '/show', not from the host 'promotion'.
		C2SModuleEngagement.ProcessScheme("{\"scheme\":\"interwork://promotion/show?pid=7\",\"immediately\":false,\"from\":\"game\"}", handler);
		ModuleEngagement.setIsLoggedIn(true);
		assertEquals(1, args.size());
		assertEquals(C2SModuleError.Code.Success, errors.get(0).getCode());
		assertEquals("game", args.get(0).get("from"));
		assertEquals("interwork", args.get(0).get("scheme"));
		assertEquals("show", args.get(0).get("api"));
		assertEquals("pid=7", args.get(0).get("query"));

		// while logged in, "immediately" hands it on at once; otherwise it waits for the next try
		C2SModuleEngagement.ProcessScheme("{\"scheme\":\"intent://a/b\",\"immediately\":true,\"from\":\"x\"}", handler);
		assertEquals(2, args.size());
		// Without the key, 'immediately' is taken as false.
		C2SModuleEngagement.ProcessScheme("{\"scheme\":\"intent://a/c\",\"from\":\"x\"}", handler);
		assertEquals(2, args.size());
		// An explicit try hands the held scheme on as the third handler call.
		C2SModuleEngagement.tryToProcessHiveEngagement();
		assertEquals("c", args.get(2).get("api"));

		// Bad JSON still answers the handler, with a null argument.
		C2SModuleEngagement.ProcessScheme("not json", handler);
		assertNull(args.get(3));
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, errors.get(3).getCode());
		C2SModuleEngagement.ProcessScheme("{\"immediately\":true,\"from\":\"x\"}", handler);
		assertEquals(C2SModuleError.Code.InvalidArg, errors.get(4).getCode());
		assertEquals("Invalid argument.", errors.get(4).getMessage());
	}
}
