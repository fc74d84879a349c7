/*
 * Calls WSConnector directly against the ServiceStub: restoring the saved login data into a new
 * MainActivity, the Facebook bridge and location calls, logout, and failures from an unknown token
 * or a stopped service.
 */
package scopo.garmebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

import scopo.garmebex.activity.MainActivity;

public class ConnectorTest extends AppTestCase {

	@Test
	public void restoreBringsBackTheStoredData() throws Exception {
		register("ann@example.com", "secret");
		assertTrue(WSConnector.JobsForUser().Success);
		// Clears the static state that a restarted process would lose, so the values asserted
		// below must come from what was stored.
		WSConnector.userId = 0;
		WSConnector.jobs = WSConnector.categories = WSConnector.locations = null;
		WSConnector.organizationName = null;

		// A non-null Bundle makes this look like a screen being re-created rather than opened for
		// the first time. The ServiceStub's data has three jobs, two categories and two locations.
		Robolectric.buildActivity(MainActivity.class).setup(new Bundle());

		assertTrue(WSConnector.isLoggedIn());
		assertEquals("Example Company", WSConnector.organizationName);
		assertEquals(3, WSConnector.jobs.length());
		assertEquals(2, WSConnector.categories.length());
		assertEquals(2, WSConnector.locations.length());
		assertTrue(WSConnector.isJobsAllowLead);
	}

	@Test
	public void otherCalls() throws Exception {
		assertFalse(WSConnector.isLoggedIn());
		assertTrue(WSConnector.CheckForUpdate(MyApplication.context).Success);
		register("ann@example.com", "secret");
		assertTrue(WSConnector.isLoggedIn());

		// The login checked the Facebook bridge: this user has no Facebook link yet.
		assertTrue(WSConnector.isFbBridgeCheck);
		// Links the Facebook id "4242" to the logged-in user; the check that follows should then
		// report that no link is needed.
		WSConnector.FbBrigde("4242", "fb-session");
		WSConnector.FbBrigdeCheck();
		assertFalse(WSConnector.isFbBridgeCheck);
		assertEquals("4242", stub.users.get(0).get("fbid"));

		// The stub records the two values as the user's "cat" and "loc".
		WSConnector.SaveUserLocation_OLD("1", "2");
		assertEquals("1", stub.users.get(0).get("cat"));
		assertEquals("2", stub.users.get(0).get("loc"));

		WSConnector.logout();
		assertFalse(WSConnector.isLoggedIn());
	}

	@Test
	public void anUnknownTokenOrNoServiceIsNoSuccess() {
		// Before any login there is no valid token, so the call reports no success.
		assertFalse(WSConnector.JobsForUser().Success);
		// With the service stopped the call fails to connect, which Register reports as a failed
		// Result rather than throwing.
		stub.stop();
		assertFalse(WSConnector.Register("ann@example.com", "secret", "Ann").Success);
		assertFalse(WSConnector.isLoggedIn());
	}
}
