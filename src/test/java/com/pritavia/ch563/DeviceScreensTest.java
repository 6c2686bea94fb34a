/*
 * Drives the device settings, condition, channel calibration and test screens through Robolectric,
 * the way a user would. Each test saves a mode and starts MainActivity, then adds a device, either
 * through the add dialog or from the history menu, with a ModuleStub listening at that address. It
 * then opens a screen from the main menu and checks both what the screen shows and what the module
 * got, through lastOrder() or a direct ask(). The main screen only queues an Intent, so opened()
 * pops that Intent and builds the activity itself. Toasts, ArrayModel.deviceList and the main
 * field are shared across the steps of a test.
 */
package com.pritavia.ch563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.ch563.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lan563.ModuleStub;

/** Device settings, conditions, channel calibration and test screens against module stand-ins. */
public class DeviceScreensTest extends AppTestCase {
	/**
	 * Set by startMain or historyDevice; openFromMenu clicks on this activity, so it must be
	 * assigned before any menu is used.
	 */
	private MainActivity main;

	/** Adds a device as a user does: its address in the add-device dialog, against a stand-in. */
	private ModuleStub addDevice(final String ip) throws Exception {
		// The module is created before the add is confirmed, so it is already at the address when
		// the add job connects.
		ModuleStub module = module(ip);
		// dialogView() here is the add-device dialog that a start with a saved mode leaves open.
		type(dialogView(), R.id.editIp, ip);
		click(dialogView(), R.id.positiveButton);
		// The add finishes off the main thread, so this polls for up to 10 seconds until the
		// address appears in deviceList.
		assertTrue(waitFor(() -> ArrayModel.deviceList.containsKey(ip), 10000));
		return module;
	}

	/** Starts the main screen with only ip in the history file and loads it from there, as a user does. */
	private ModuleStub historyDevice(final String ip) throws Exception {
		writeHistory(ip);
		ModuleStub module = module(ip);
		main = startMain();
		// Closes the add-device dialog shown at start; the history menu item then opens a dialog
		// whose positive button loads the saved address.
		click(dialogView(), R.id.negativeButton);
		shadowOf(main).clickMenuItem(R.id.historyDevice);
		click(dialogView(), R.id.positiveButton);
		assertTrue(waitFor(() -> ArrayModel.deviceList.containsKey(ip), 10000));
		return module;
	}

	/** Starts the screen that the main screen asked for, as the phone does. */
	private <T extends Activity> T opened(Class<T> type) {
		// Each call pops one queued Intent, so a second screen started by one action needs a
		// second call. The class check fails the test if the main screen asked for a different
		// screen.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs the create, start and resume steps, so the screen is drawn and filled
		// before it is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private <T extends Activity> T openFromMenu(int item, Class<T> type) {
		shadowOf(main).clickMenuItem(item);
		return opened(type);
	}

	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** The content of the window that opened last (the screens' popups). */
	private static View popup() {
		// Windows are listed in the order they were added, so this must be called after the click
		// that opens the popup.
		List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		return views.get(views.size() - 1);
	}

	/** Clicks the button showing the text. */
	private void clickText(View view, String text) {
		View button = withText(view, text);
		button.performClick();
		idle();
	}

	private static View withText(View view, String text) {
		// Depth-first search that returns the first Button whose text is exactly equal, or null
		// when none matches.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view;
		}
		// The instanceof test sits in the loop condition, so a view that is not a group is never
		// cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the edit button in the settings row of the field. */
	private void edit(Activity screen, int field) {
		// Expects the edit button to be the last child of the row that holds the field.
		ViewGroup row = (ViewGroup) screen.findViewById(field).getParent();
		row.getChildAt(row.getChildCount() - 1).performClick();
		idle();
	}

	/** Each row of the list as the user sees it: the texts of the views, joined by commas. */
	private List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as the convertView inflates a fresh row for each position, so rows that
			// are off screen are read as well.
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder b = new StringBuilder();
			for (int id : ids) {
				// For example, the five channel columns give "T1,1.0,0.0,℃,NTC10K"; an empty last
				// text leaves a trailing comma, as in "A1,1.0,0.0,mV,".
				b.append(b.length() > 0 ? "," : "").append(text(row, id));
			}
			rows.add(b.toString());
		}
		return rows;
	}

	private static void select(android.widget.AdapterView<?> view, String item) {
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Items are compared with equals, so the adapter must hold Strings. A Spinner is
			// selected, while other lists get an item click with no view. No match does nothing.
			if (item.equals(view.getAdapter().getItem(i))) {
				if (view instanceof Spinner) {
					view.setSelection(i);
				} else {
					view.performItemClick(null, i, i);
				}
			}
		}
	}

	@Test
	public void deviceSettingsShowTheModuleAndSaveSendsTheEditsWithAResetLast() throws Exception {
		// A saved mode of 1 skips the mode dialog at start; MainActivityTest shows that choosing
		// heat mode saves 1.
		saveModel(1);
		main = startMain();
		ModuleStub module = addDevice("127.0.5.1");
		DeviceSetActivity set = openFromMenu(R.id.deviceSet, DeviceSetActivity.class);
		View root = root(set);
		assertEquals("127.0.5.1", text(root, R.id.deviceSetIp));
		assertEquals("LAN563", text(root, R.id.editUser));
		assertEquals("00:11:22:33:44:55", text(root, R.id.editMac));
		assertEquals("LAN563V1.0", text(root, R.id.editFirmware));
		assertEquals(string(R.string.dd), text(root, R.id.editCH1));

		// Four edits are queued (user name, gateway, address and CH1 mode) and only the save sends
		// them.
		edit(set, R.id.editUser);
		type(dialogView(), R.id.editUpdate, "Lab");
		click(dialogView(), R.id.positiveButton);
		edit(set, R.id.editGate);
		type(dialogView(), R.id.editUpdate, "192.168.1.254");
		click(dialogView(), R.id.positiveButton);
		edit(set, R.id.editIp);
		type(dialogView(), R.id.editUpdate, "127.0.5.11");
		click(dialogView(), R.id.positiveButton);
		edit(set, R.id.editCH1);
		click(popup(), R.id.radiodiffer);
		click(popup(), R.id.positiveButton);
		assertEquals(string(R.string.cf), text(root, R.id.editCH1));
		clickText(root, string(R.string.save));

		assertTrue(waitFor(() -> "修改成功".equals(lastToast()), 10000));
		// The reset is the last order the module got, so it was sent after every edit.
		assertEquals("Reset Device", module.lastOrder());
		// The module is still asked at the old address, yet it reports every new value, including
		// the new IP.
		String info = ask("127.0.5.1", "ReadDeviceImformation");
		assertTrue(info, info.contains("UserName:Lab\n") && info.contains("Gateway:192.168.1.254\n")
				&& info.contains("IP:127.0.5.11\n") && info.contains("CH1:differential\n"));
		assertEquals("Lab", text(root, R.id.editUser));
		// the reset went with that save: saving again has nothing to send
		clickText(root, string(R.string.save));
		assertEquals(string(R.string.updatetip), lastToast());
		// the device keeps its place in the list under its old address until the list next reads it
		set.onBackPressed();
		// Leaving the screen clears the device's set flag.
		assertFalse(ArrayModel.deviceList.get("127.0.5.1").isSet());
		assertEquals("127.0.5.1", text(root(openFromMenu(R.id.condSet, ConditionActivity.class)), R.id.deviceSetIp));
		main.showChannelWindow(null);
		assertEquals("127.0.5.1", text(root(opened(ChannelActivity.class)), R.id.deviceSetIp));
	}

	@Test
	public void zeroingTheChosenDeviceSendsItsChannelThenShowsTheNewZero() throws Exception {
		saveModel(1);
		main = startMain();
		addDevice("127.0.5.2");
		addDevice("127.0.5.3");
		DeviceSetActivity set = openFromMenu(R.id.deviceSet, DeviceSetActivity.class);
		View root = root(set);
		clickText(root, string(R.string.device));
		// The picker is a ListView, so select clicks the matching item rather than selecting it.
		select((ListView) popup().findViewById(R.id.selList), "127.0.5.3");
		idle();
		assertEquals("127.0.5.3", text(root, R.id.editIp));

		clickText(root, string(R.string.zero));
		View zero = popup();
		// The zero dialog opens showing 0.0 for the first channel.
		assertEquals("0.0", text(zero, R.id.pVal));
		select((Spinner) zero.findViewById(R.id.selChannel), "D2");
		click(zero, R.id.positiveButton);
		assertTrue(waitFor(() -> "调零成功".equals(lastToast()), 10000));

		clickText(root, string(R.string.zero));
		select((Spinner) popup().findViewById(R.id.selChannel), "D2");
		idle();
		assertEquals("12.0", text(popup(), R.id.pVal));
		assertTrue(ask("127.0.5.3", "ReadZero").contains("D2_Zero:12.0\n"));
		assertTrue(ask("127.0.5.2", "ReadZero").contains("D2_Zero:0.0\n"));
	}

	@Test
	public void deviceSettingsRefuseEmptyValuesAndWrongPasswordsAndStopWhenTheDeviceIsGone() throws Exception {
		saveModel(1);
		ModuleStub module = historyDevice("127.0.5.4");
		DeviceSetActivity set = openFromMenu(R.id.deviceSet, DeviceSetActivity.class);
		edit(set, R.id.editMask);
		// Confirming the mask edit with an empty field is refused and the dialog stays open, so
		// the negative button closes it.
		click(dialogView(), R.id.positiveButton);
		assertEquals(string(R.string.notnull), lastToast());
		click(dialogView(), R.id.negativeButton);

		edit(set, R.id.editPass);
		View pass = dialogView();
		// The current password is 123456. Each row pairs with the tip at the same index: an empty
		// old password is refused as empty, 654321 as a wrong old password, a differing
		// confirmation as a mismatch, and 123456 as a new password equal to the old one.
		String[][] cases = {{"", "abcdef", "abcdef"}, {"654321", "abcdef", "abcdef"},
				{"123456", "abcdef", "abcdeg"}, {"123456", "123456", "123456"}};
		int[] tips = {R.string.notnull, R.string.erroldpass, R.string.buyizhi, R.string.passtip};
		for (int i = 0; i < tips.length; i++) {
			type(pass, R.id.editOld, cases[i][0]);
			type(pass, R.id.editNew, cases[i][1]);
			type(pass, R.id.editConfig, cases[i][2]);
			click(pass, R.id.positiveButton);
			assertEquals(string(tips[i]), lastToast());
		}
		// None of the four cases changed the password that the screen shows.
		assertEquals("123456", text(root(set), R.id.editPass));
		click(pass, R.id.negativeButton);

		// a history device has no stored channel mode: confirming none queues nothing
		edit(set, R.id.editCH1);
		click(popup(), R.id.positiveButton);
		assertEquals(string(R.string.notnull), lastToast());
		clickText(root(set), string(R.string.save));
		assertEquals(string(R.string.updatetip), lastToast());

		// One edit is queued, then the module is closed so that the save fails.
		edit(set, R.id.editUser);
		type(dialogView(), R.id.editUpdate, "Lab");
		click(dialogView(), R.id.positiveButton);
		module.close();
		clickText(root(set), string(R.string.save));
		// set.dialog is the screen's progress dialog; it must close within 5 seconds even though
		// the device no longer answers.
		assertTrue(waitFor(() -> !set.dialog.isShowing(), 5000));
		clickText(root(set), string(R.string.save));
		// The failed save left nothing queued, so a second save has nothing to send.
		assertEquals(string(R.string.updatetip), lastToast());
	}

	@Test
	public void conditionsAreListedAddedUpdatedAndDeleted() throws Exception {
		saveModel(1);
		main = startMain();
		addDevice("127.0.5.5");
		ConditionActivity screen = openFromMenu(R.id.condSet, ConditionActivity.class);
		final View root = root(screen);
		final ListView list = (ListView) root.findViewById(R.id.condList);
		// The device starts with no conditions, so the empty notice shows once the first read
		// returns.
		assertTrue(waitFor(() -> root.findViewById(R.id.noCond).getVisibility() == View.VISIBLE, 10000));

		clickText(root, string(R.string.addcond));
		View add = popup();
		// One input (T1, 30) and one output (DA1, 5) are built. The result field shows "DA1 5",
		// and the list later shows it as "If T1>30 Then DA1:5mA".
		select((Spinner) add.findViewById(R.id.spInput), "T1");
		type(add, R.id.inVal, "30");
		click(add, R.id.inAdd);
		select((Spinner) add.findViewById(R.id.spOutput), "DA1");
		type(add, R.id.outVal, "5");
		click(add, R.id.outAdd);
		assertEquals("DA1 5", text(add, R.id.editResult));
		click(add, R.id.positiveButton);
		// The adapter is null until the first read, so it is checked before rows() is called.
		assertTrue(waitFor(() -> list.getAdapter() != null
				&& rows(list, R.id.itemName).equals(Arrays.asList("If T1>30 Then DA1:5mA")), 10000));
		assertEquals(View.GONE, root.findViewById(R.id.noCond).getVisibility());

		// An item click opens a choice dialog: its positive button leads to the update popup and
		// its negative button to the delete confirmation.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(dialogView(), R.id.positiveButton);
		View update = popup();
		assertEquals("If T1>30 Then DA1:5mA", text(update, R.id.editUpdate));
		// "&" joins two inputs in one condition.
		type(update, R.id.editUpdate, "If T1>40 & T2<10 Then DA1:5mA");
		click(update, R.id.positiveButton);
		assertTrue(waitFor(() -> rows(list, R.id.itemName)
				.equals(Arrays.asList("If T1>40 & T2<10 Then DA1:5mA")), 10000));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(dialogView(), R.id.positiveButton);
		// A condition without "Then" is refused as empty.
		type(popup(), R.id.editUpdate, "If T1>40 DA1:5mA");
		click(popup(), R.id.positiveButton);
		assertEquals(string(R.string.notnull), lastToast());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(dialogView(), R.id.negativeButton);
		assertEquals(string(R.string.conddeltip), text(dialogView(), R.id.message));
		click(dialogView(), R.id.positiveButton);
		assertTrue(waitFor(() -> root.findViewById(R.id.noCond).getVisibility() == View.VISIBLE, 10000));
		// The module itself reports no conditions after the delete.
		assertTrue(ask("127.0.5.5", "ReadAllCondition").startsWith("NoCondition\n"));
	}

	@Test
	public void conditionsRefuseEmptyPartsAndNeedHeatMode() throws Exception {
		saveModel(1);
		main = startMain();
		ModuleStub module = addDevice("127.0.5.6");
		ConditionActivity screen = openFromMenu(R.id.condSet, ConditionActivity.class);
		clickText(root(screen), string(R.string.addcond));
		View add = popup();
		// Adding an input with no value is refused.
		click(add, R.id.inAdd);
		assertEquals(string(R.string.notnull), lastToast());
		select((Spinner) add.findViewById(R.id.spOutput), "DA2");
		// An output with no value adds nothing to the result.
		click(add, R.id.outAdd);
		assertEquals("", text(add, R.id.editResult));
		type(add, R.id.editVal, "T1>30");
		// Typing only in editVal leaves the result empty, so the add is refused.
		click(add, R.id.positiveButton);
		assertEquals(string(R.string.notnull), lastToast());
		// Gives any order a moment to arrive; the last order is still the screen's first read, so
		// nothing was sent.
		Thread.sleep(300);
		assertEquals("ReadAllCondition", module.lastOrder());

		// In mode 2 the conditions menu shows a tip instead of starting any screen.
		saveModel(2);
		main = startMain();
		shadowOf(main).clickMenuItem(R.id.condSet);
		assertEquals(string(R.string.condtip), lastToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void channelEditIsSentAndTheTableShowsItOnOk() throws Exception {
		saveModel(1);
		main = startMain();
		// With no device added, a complete edit is still refused as empty.
		main.showChannelWindow(null);
		clickText(root(opened(ChannelActivity.class)), string(R.string.edit));
		for (int field : new int[] {R.id.editTimes, R.id.editCalib, R.id.editUnit, R.id.editModel}) {
			type(popup(), field, "1");
		}
		click(popup(), R.id.positiveButton);
		assertEquals(string(R.string.notnull), lastToast());
		addDevice("127.0.5.7");
		main.showChannelWindow(null);
		ChannelActivity screen = opened(ChannelActivity.class);
		final ListView table = (ListView) root(screen).findViewById(R.id.channelList);
		final int[] columns = {R.id.tongdao, R.id.beichengshu, R.id.jiaozhun, R.id.danwei, R.id.xinghao};
		// The added device's table has 20 channel rows.
		assertEquals(20, rows(table, columns).size());
		assertTrue(rows(table, columns).contains("T1,1.0,0.0,℃,NTC10K"));
		assertTrue(rows(table, columns).contains("A1,1.0,0.0,mV,"));

		clickText(root(screen), string(R.string.edit));
		View add = popup();
		// The edit popup opens with T1's current multiplier.
		assertEquals("1.0", text(add, R.id.editTimes));
		// An empty unit is refused before anything is sent.
		type(add, R.id.editUnit, "");
		click(add, R.id.positiveButton);
		assertEquals(string(R.string.notnull), lastToast());
		type(add, R.id.editUnit, "℃");
		type(add, R.id.editTimes, "2.5");
		click(add, R.id.positiveButton);
		// After OK the table shows the new multiplier, and ReadCalibrate confirms that the module
		// stored it.
		assertTrue(waitFor(() -> rows(table, columns).contains("T1,2.5,0.0,℃,NTC10K"), 10000));
		assertTrue(ask("127.0.5.7", "ReadCalibrate").contains("T1,2.5,0.0,℃,NTC10K\n"));
	}

	@Test
	public void testScreenSendsEachOrderToTheModuleChosenInItsSpinner() throws Exception {
		saveModel(1);
		main = startMain();
		ModuleStub other = addDevice("127.0.5.8");
		final ModuleStub chosen = addDevice("127.0.5.9");
		TestActivity screen = openFromMenu(R.id.deviceTest, TestActivity.class);
		View root = root(screen);
		select((Spinner) root.findViewById(R.id.testSpinner), "127.0.5.9");
		idle();
		// The four arrays run in parallel. Buzzer and relay steps click a radio (values 0), while
		// PWM steps type a value (radios 0).
		int[] radios = {R.id.onB1, R.id.onK1, R.id.offK2, R.id.onK3, R.id.offK4, 0, 0, 0, 0};
		int[] values = {0, 0, 0, 0, 0, R.id.valP1, R.id.valP2, R.id.valP3, R.id.valP4};
		int[] buttons = {R.id.btnB1, R.id.btnK1, R.id.btnK2, R.id.btnK3, R.id.btnK4,
				R.id.btnP1, R.id.btnP2, R.id.btnP3, R.id.btnP4};
		final String[] orders = {"SetBuzzer:ON", "SetRelay1:ON", "SetRelay2:OFF", "SetRelay3:ON",
				"SetRelay4:OFF", "SetPWM1:10", "SetPWM2:20", "SetPWM3:30", "SetPWM4:40"};
		for (int i = 0; i < buttons.length; i++) {
			if (radios[i] != 0) {
				click(root, radios[i]);
			} else {
				// i*10-40 gives 10, 20, 30 and 40 for i = 5 to 8, matching SetPWM1:10 through
				// SetPWM4:40.
				type(root, values[i], String.valueOf(i * 10 - 40));
			}
			click(root, buttons[i]);
			final String order = orders[i];
			assertTrue(order, waitFor(() -> order.equals(chosen.lastOrder()), 10000));
		}
		// The other module's last order is still ReadCalibrate, so none of the test orders reached
		// it.
		assertEquals("ReadCalibrate", other.lastOrder());
	}
}
