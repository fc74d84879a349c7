/*
 * Tests the jobs list: fetching on open, filtering by location and category, the per-row action
 * menu, sharing, starting a lead, and help. Each test starts from a registered user and a
 * JobsActivity that has built its three rows. row() finds a row by title, select() changes a
 * spinner and lets the list rebuild, and tap() sends one touch.
 */
package scopo.garmebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import garmebex.sony.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import scopo.garmebex.AppTestCase;
import scopo.garmebex.WSConnector;

public class JobsTest extends AppTestCase {

	JobsActivity activity;
	LinearLayout holItems;

	@Before
	public void openJobs() throws Exception {
		register("ann@example.com", "secret");
		// The login brought no jobs; the screen fetches them.
		WSConnector.jobs = new JSONArray();
		activity = Robolectric.setupActivity(JobsActivity.class);
		holItems = (LinearLayout) activity.findViewById(R.id.holItems);
		// The fetch runs off the UI thread, so the rows appear only after the looper has run.
		waitFor(() -> holItems.getChildCount() == 3);
	}

	private View row(String title) {
		for (int i = 0; i < holItems.getChildCount(); i++) {
			View row = holItems.getChildAt(i);
			TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
			// Rows without a title view, such as the empty-result row, are skipped.
			if (tvTitle != null && tvTitle.getText().toString().equals(title))
				return row;
		}
		return null;
	}

	private void select(int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// The spinner's selection callback is posted, so the list is rebuilt only when the looper
		// idles.
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void jobsAreFetchedOnceInSixHoursAndFiltered() throws Exception {
		// The toast from the one fetch in openJobs; the same count is checked at the end to show
		// that the second screen does not fetch.
		assertEquals(1, ShadowToast.shownToastCount());
		// A nonzero time marks when the jobs were last fetched.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
				.getLong("JobsForUser_LastUpdate", 0) > 0);
		// Lead controls only where the job allows leads.
		assertEquals(View.VISIBLE, row("Java Developer").findViewById(R.id.tvLead).getVisibility());
		assertEquals(View.GONE, row("Test Engineer").findViewById(R.id.tvLead).getVisibility());
		assertEquals(View.GONE, row("Test Engineer").findViewById(R.id.ivLead).getVisibility());

		// Location and category filters combine. South Office leaves 2 rows, adding Engineering
		// leaves Test Engineer, and switching to North Office leaves Java Developer.
		select(R.id.spLocations, 2); // South Office
		assertEquals(2, holItems.getChildCount());
		select(R.id.spCategories, 1); // Engineering
		assertEquals(1, holItems.getChildCount());
		assertTrue(row("Test Engineer") != null);
		select(R.id.spLocations, 1); // North Office
		assertEquals(1, holItems.getChildCount());
		assertTrue(row("Java Developer") != null);
		// No job matches Sales in North Office, so the one child is the empty row and no job title
		// is found.
		select(R.id.spCategories, 2); // Sales: the empty row
		assertEquals(1, holItems.getChildCount());
		assertNull(row("Java Developer"));

		// Within 6 hours a new list screen does not fetch again.
		JobsActivity again = Robolectric.setupActivity(JobsActivity.class);
		// Gives a fetch, if one started, time to finish and post its toast before the count is
		// checked.
		Thread.sleep(500);
		shadowOf(again.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void tapTogglesTheRowsActionMenu() {
		View row = row("Java Developer");
		View menu = row.findViewById(R.id.holActionMenu);
		assertEquals(View.GONE, menu.getVisibility());
		tap(row);
		assertEquals(View.VISIBLE, menu.getVisibility());
		tap(row);
		assertEquals(View.GONE, menu.getVisibility());
	}

	private static void tap(View row) {
		// A down followed by an up at the same point counts as one tap; the same pair again
		// toggles the menu back.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void rowSharesTheJobAndOpensTheLeadScreen() {
		View row = row("Account Manager");
		row.findViewById(R.id.tvShare).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Example Company is hiring in South Office",
				share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The title in the link is encoded twice: the space becomes %20, and its % becomes %25,
		// giving %2520.
		assertEquals("A job at Example Company in South Office: \nhttp://localhost:8642/en/job/1/"
				+ WSConnector.userId + "/103/Account%2520Manager",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// The three extras asserted below are the ones SendLeadActivity reads.
		row.findViewById(R.id.ivLead).performClick();
		Intent lead = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendLeadActivity.class.getName(), lead.getComponent().getClassName());
		assertEquals("103", lead.getStringExtra("job_id"));
		assertEquals("Account Manager", lead.getStringExtra("job_title"));
		assertEquals("South Office", lead.getStringExtra("location"));
	}

	@Test
	public void helpShowsItsTextAndCloses() {
		// The help dialog's text starts with "Open jobs", and its close button dismisses it.
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.tvContent)).getText().toString()
				.startsWith("Open jobs"));
		dialog.findViewById(R.id.btnClose).performClick();
		assertFalse(dialog.isShowing());
	}
}
