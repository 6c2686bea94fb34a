/*
 * Checks the popups that a device row's controls open on the main screen, plus the mode switch.
 * openRow saves a mode, adds a device at ip against a ModuleStub, closes the add dialog and
 * expands the row. It keeps the activity and the module in fields for the later helpers. choose()
 * and the assertions then compare the module's last order, or its answer to ask(), with what the
 * popup sent. readUntil() advances the main looper by the reading interval to drive the row's
 * timed reads.
 */
package com.pritavia.ch563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ch563.R;

import java.time.Duration;

import org.junit.Test;

import lan563.ModuleStub;

/** The row's relay, DA and alarm dialogs, and the mode switch that redraws the rows. */
public class SettingsDialogTest extends AppTestCase {
	/**
	 * Both fields are set by openRow and read by the helpers, so openRow must run first in each
	 * test.
	 */
	private MainActivity activity;
	private ModuleStub module;

	/** Adds the device at ip through the add dialog and opens its row; returns the row. */
	private View openRow(int model, String ip) throws Exception {
		saveModel(model);
		activity = startMain();
		module = module(ip);
		View dialog = dialogView();
		type(dialog, R.id.editIp, ip);
		click(dialog, R.id.positiveButton);
		ListView list = (ListView) activity.findViewById(R.id.deviceList);
		// The add dialog stays open after a successful add; the test waits for the row, then
		// closes the dialog.
		assertTrue(waitFor(() -> list.getChildCount() == 1, 5000));
		click(dialog, R.id.negativeButton);
		// Clicking hideImage expands the row so that its relay, DA and alarm controls can be
		// clicked.
		click(list.getChildAt(0), R.id.hideImage);
		return list.getChildAt(0);
	}

	private View openDialog(View row, int control) {
		click(row, control);
		return popupWindow().getContentView();
	}

	private void choose(View dialog, int button, String order) throws Exception {
		((CompoundButton) dialog.findViewById(button)).setChecked(true);
		assertTrue(order, waitFor(() -> order.equals(module.lastOrder()), 3000));
	}

	/** Lets the reading timer run until the condition holds. */
	private boolean readUntil(Condition condition) throws Exception {
		// Up to 40 rounds, each one firing the reading timer once by advancing the main looper by
		// ArrayModel.time. The 100 ms sleep gives the background reply time to reach the row.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ArrayModel.time));
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void relayDialogShowsTheModuleStateAndSendsEachChoice() throws Exception {
		View dialog = openDialog(openRow(1, "127.0.4.1"), R.id.k1);
		assertEquals("K1", text(dialog, R.id.title));
		// The popup opens with rbtn2 and rbtn5 checked, matching the module's state.
		assertTrue(((CompoundButton) dialog.findViewById(R.id.rbtn2)).isChecked());
		assertTrue(((CompoundButton) dialog.findViewById(R.id.rbtn5)).isChecked());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.relayLayout).getVisibility());

		choose(dialog, R.id.rbtn3, "SetRelay1:ON");
		assertTrue(ask("127.0.4.1", "ReadALL").contains("Relay1:ON"));
		// rbtn6 sends DisControl:K1 and rbtn1 sends SetAutoControl:K1. In auto mode the recovery
		// options are hidden, and the module reports K1 as AUTO,unread.
		choose(dialog, R.id.rbtn6, "DisControl:K1");
		choose(dialog, R.id.rbtn1, "SetAutoControl:K1");
		assertEquals(View.GONE, dialog.findViewById(R.id.recoveyLayout).getVisibility());
		assertTrue(ask("127.0.4.1", "ReadControlModel").contains("K1:AUTO,unread"));
		click(dialog, R.id.positiveButton);
		assertFalse(popupWindow().isShowing());
	}

	@Test
	public void relayAndDaDialogsClosedByATouchOutsideLetTheRowReadAgain() throws Exception {
		View row = openRow(1, "127.0.4.7");
		openDialog(row, R.id.k1);
		// Dismissing each popup from outside, as a touch outside does, must still let the row show
		// its next reading.
		popupWindow().dismiss();
		openDialog(row, R.id.DA1);
		popupWindow().dismiss();
		click(activity.getWindow().getDecorView(), R.id.btnStart);
		assertTrue(readUntil(() -> "21.0℃".equals(text(row, R.id.t1))));
	}

	@Test
	public void daDialogSendsProtectAndTheManualVoltage() throws Exception {
		View dialog = openDialog(openRow(1, "127.0.4.2"), R.id.DA1);
		assertEquals("DA1", text(dialog, R.id.title));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.rLayout3).getVisibility());
		// The protect radio sends SetDAErr:DA1, and OK sends the typed 5000 as SetmV1. The module
		// then reports the value and MANUAL,read,protect.
		choose(dialog, R.id.rbtn7, "SetDAErr:DA1");
		type(dialog, R.id.editDAVal, "5000");
		click(dialog, R.id.positiveButton);
		assertTrue(waitFor(() -> "SetmV1:5000".equals(module.lastOrder()), 3000));
		assertFalse(popupWindow().isShowing());
		assertTrue(ask("127.0.4.2", "ReadALL").contains("DA1:5000,0"));
		assertTrue(ask("127.0.4.2", "ReadControlModel").contains("DA1:MANUAL,read,protect"));
	}

	@Test
	public void daDialogRefusesAnEmptyValueAndSendsCurrentInMilliamps() throws Exception {
		View dialog = openDialog(openRow(1, "127.0.4.3"), R.id.DA2);
		// An empty value is refused and the popup stays open.
		click(dialog, R.id.positiveButton);
		assertEquals(string(R.string.notnull), lastToast());
		assertTrue(popupWindow().isShowing());
		((CompoundButton) dialog.findViewById(R.id.rbtn4)).setChecked(true);
		assertEquals(string(R.string.range1), text(dialog, R.id.editRange));
		type(dialog, R.id.editDAVal, "12");
		click(dialog, R.id.positiveButton);
		assertTrue(waitFor(() -> "SetmA2:12".equals(module.lastOrder()), 3000));
	}

	@Test
	public void alarmLimitsAreSentAndTheRowColoursFollowThem() throws Exception {
		// Rows drawn in mode 2 have the D1 control. Its popup opens with the module's limits of
		// 100.0 and 0.0.
		View row = openRow(2, "127.0.4.4");
		View dialog = openDialog(row, R.id.d1);
		assertEquals("100.0", text(dialog, R.id.editUpper));
		assertEquals("0.0", text(dialog, R.id.editLower));
		type(dialog, R.id.editUpper, "50");
		type(dialog, R.id.editLower, "20");
		click(dialog, R.id.positiveButton);
		assertFalse(popupWindow().isShowing());
		assertTrue(waitFor(() -> ask("127.0.4.4", "ReadLimit")
				.contains("D1_Upper:50\nD1_Lower:20\n"), 3000));

		click(activity.getWindow().getDecorView(), R.id.btnStart);
		TextView d1 = (TextView) row.findViewById(R.id.d1);
		// Once reading starts, D1 reads 11.0mV. That is below the new lower limit of 20, so the
		// row draws it blue.
		assertTrue(readUntil(() -> d1.getCurrentTextColor() == Color.BLUE));
		assertEquals("11.0mV", d1.getText().toString());
	}

	@Test
	public void alarmLimitsMustBeNumbersWithTheUpperNotBelowTheLower() throws Exception {
		View dialog = openDialog(openRow(2, "127.0.4.5"), R.id.d2);
		// Each case gives the resource name of the expected tip: an empty upper limit, a
		// non-numeric lower limit, and an upper limit of 1 below a lower limit of 2. getIdentifier
		// turns each name into a string id.
		String[][] cases = { { "", "1", "notnull" }, { "1", "x", "errnum" }, { "1", "2", "alarmtip" } };
		for (String[] c : cases) {
			type(dialog, R.id.editUpper, c[0]);
			type(dialog, R.id.editLower, c[1]);
			click(dialog, R.id.positiveButton);
			assertEquals(string(context().getResources().getIdentifier(c[2], "string",
					context().getPackageName())), lastToast());
		}
		assertTrue(popupWindow().isShowing());
		// After the three refusals the popup is still open, and the module keeps its limits of
		// 100.0 and 0.0.
		assertTrue(ask("127.0.4.5", "ReadLimit").contains("D2_Upper:100.0\nD2_Lower:0.0\n"));
	}

	@Test
	public void modeSwitchStopsReadingAndRedrawsTheRows() throws Exception {
		openRow(1, "127.0.4.6");
		View main = activity.getWindow().getDecorView();
		click(main, R.id.btnStart);
		// Reading has started, so the button shows pause.
		assertEquals(string(R.string.pause), text(main, R.id.btnStart));
		shadowOf(activity).clickMenuItem(R.id.heatModel);
		assertEquals(string(R.string.changed), lastToast());
		// Switching to normal mode stops reading, so the button shows start again. It stores mode
		// 2 and redraws the list, whose one row now has the D1 control.
		shadowOf(activity).clickMenuItem(R.id.normalModel);
		assertEquals(string(R.string.normaled), lastToast());
		assertEquals(string(R.string.start), text(main, R.id.btnStart));
		assertEquals(2, context().getSharedPreferences("set", 0).getInt("model", 0));
		ListView list = (ListView) activity.findViewById(R.id.deviceList);
		assertTrue(waitFor(() -> list.getChildCount() == 1, 2000));
		assertNotNull(list.getChildAt(0).findViewById(R.id.d1));
	}
}
