package scopo.garmebex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import garmebex.sony.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import scopo.garmebex.AppTestCase;

public class SendLeadTest extends AppTestCase {

	@Test
	public void leadIsSentForTheJob() throws Exception {
		register("ann@example.com", "secret");
		Intent intent = new Intent().putExtra("job_id", "101")
				.putExtra("job_title", "Java Developer").putExtra("location", "North Office");
		SendLeadActivity activity = Robolectric.buildActivity(SendLeadActivity.class, intent)
				.setup().get();
		assertEquals("Java Developer", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());

		((EditText) activity.findViewById(R.id.etFirstName)).setText("Dan");
		((EditText) activity.findViewById(R.id.etEmail)).setText("dan@example.net");
		activity.findViewById(R.id.btnSend).performClick();
		assertEquals(text(R.string.error_required_fields_missing), errorShown());

		((EditText) activity.findViewById(R.id.etLastName)).setText("Brown Jr");
		activity.findViewById(R.id.btnSend).performClick();
		waitFor(activity::isFinishing);
		Map<String, String> lead = stub.leads.get(0);
		assertEquals("101", lead.get("leadJobID"));
		assertEquals("Brown Jr", lead.get("LastName"));
		assertEquals("dan@example.net", lead.get("Email"));

		// Nothing reaches a stopped service: the screen says so and stays.
		stub.stop();
		SendLeadActivity again = Robolectric.buildActivity(SendLeadActivity.class, intent).setup().get();
		((EditText) again.findViewById(R.id.etFirstName)).setText("Eve");
		((EditText) again.findViewById(R.id.etLastName)).setText("Lane");
		((EditText) again.findViewById(R.id.etEmail)).setText("eve@example.net");
		ShadowAlertDialog.reset();
		again.findViewById(R.id.btnSend).performClick();
		assertEquals(text(R.string.error_connecting_to_server), errorShown());
		assertFalse(again.isFinishing());
	}
}
