/*
 * Checks the first two starts: the first asks for a mode and saves it, and the next one offers to
 * add a device.
 */
package com.pritavia.ch563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.example.ch563.R;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

	@Test
	public void firstStartAsksForTheModeThenTheNextStartOffersToAddADevice() {
		startMain();
		View modeDialog = dialogView();
		assertNotNull(modeDialog);
		// The mode dialog has no address field, which tells it apart from the add-device dialog.
		assertNull(modeDialog.findViewById(R.id.editIp));
		assertEquals(string(R.string.selheat), text(modeDialog, R.id.positiveButton));

		click(modeDialog, R.id.positiveButton);
		// Choosing heat mode stores 1 under "model" in the "set" preferences.
		assertEquals(1, context().getSharedPreferences("set", 0).getInt("model", 0));

		startMain();
		View addDialog = dialogView();
		assertNotNull(addDialog.findViewById(R.id.editIp));
		assertEquals(string(R.string.adddevice), text(addDialog, R.id.title));
	}
}
