/*
 * Tests the main screen's device jobs against local modules: adding a device and its input tips,
 * the history file, rows with units, the reading timer and its CSV log, alarm colours in mode 2,
 * the curve window and the data screen. Reading is driven by the main looper's timer, whose clock
 * Robolectric moves only when told, while module replies arrive on other threads. The tests
 * therefore alternate between advancing the looper and short real sleeps. Most modules listen on
 * port 5200, and one listens on 5300 to exercise the port field.
 */
package com.pritavia.ch563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ch563.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import lan563.ModuleStub;

/** The main screen's device jobs: add, history, rows, reading with its CSV log, curve, data screen. */
public class DeviceListTest extends AppTestCase {

	private MainActivity main;

	/**
	 * Saves the mode before startMain() so the screen starts in it, and keeps the activity for the
	 * row lookups.
	 */
	private MainActivity startWith(int model) {
		saveModel(model);
		return main = startMain();
	}

	/** Types the address into the add-device dialog that is open and confirms it. */
	private void add(String ip) {
		View dialog = dialogView();
		type(dialog, R.id.editIp, ip);
		click(dialog, R.id.positiveButton);
	}

	private View row(int position) {
		ListView list = (ListView) main.findViewById(R.id.deviceList);
		// getChildAt counts only the rows on screen, so the adapter position is shifted by the
		// first visible one; row(0) is the top item of an unscrolled list.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private View row(String ip) {
		ListView list = (ListView) main.findViewById(R.id.deviceList);
		for (int i = 0; i < list.getChildCount(); i++) {
			// The ip view shows the address in brackets, so a row is matched on that text. Null
			// means the row is not shown yet.
			if (text(list.getChildAt(i), R.id.deviceIp).equals("(" + ip + ")")) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private boolean listed(final String ip) throws Exception {
		return waitFor(() -> row(ip) != null, 6000);
	}

	/** Lets the reading timer tick (the looper's clock moves only when told) until the condition holds. */
	private boolean whileReading(Condition condition) throws Exception {
		// At most 60 ticks of one interval each, with 250 ms sleeps so reads on other threads can
		// finish. With time at 200 that is at most 12 s of looper time and about 15 s of real
		// time.
		for (int i = 0; i < 60 && !condition.holds(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ArrayModel.time));
			Thread.sleep(250);
		}
		return condition.holds();
	}

	private List<String> history() throws Exception {
		return Files.readAllLines(new File(FileOperating.addressPath).toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void addDeviceReadsTheModuleListsItAndStoresItsIp() throws Exception {
		module("127.0.3.1");
		startWith(1);
		add("127.0.3.1");
		assertTrue(listed("127.0.3.1"));
		assertEquals("LAN563", text(row("127.0.3.1"), R.id.deviceName));
		// Adding ends with ReadCalibrate, and the unit of each channel lands in channelMap at
		// index 3, such as ℃ for T1.
		assertEquals("ReadCalibrate", modules.get(0).lastOrder());
		assertEquals("℃", ArrayModel.channelMap.get("127.0.3.1").get("T1")[3]);
		assertEquals(List.of("127.0.3.1"), history());
	}

	@Test
	public void addDeviceTipsForAnEmptyFieldABadIpAndNoAnswer() throws Exception {
		startWith(1);
		add("");
		assertEquals(string(R.string.notnull), lastToast());
		// An octet over 255 fails the format check with iptip at once. An address with no module
		// answers addfail only after the connection attempt, hence the wait.
		add("300.1.2.3");
		assertEquals(string(R.string.iptip), lastToast());
		add("127.0.3.2");
		assertTrue(waitFor(() -> string(R.string.addfail).equals(lastToast()), 5000));
		assertTrue(ArrayModel.deviceList.isEmpty());
	}

	@Test
	public void readingFillsEachRowWithUnitsAndLogsCsvUntilPaused() throws Exception {
		ArrayModel.time = 200;
		// The values fill T0 to T4 and then A1. In the row, 25.5 stays bare as t0, 30.1 becomes
		// 30.1℃, NoSensor is shown as is, and 100 becomes 100mV.
		module("127.0.3.3", "25.5", "30.1", "NoSensor", "23.0", "24.0", "100");
		module("127.0.3.4", "26.0", "31.0");
		startWith(1);
		// Starting the timer with no devices only shows the startip tip.
		main.startRead(main.btnStart);
		assertEquals(string(R.string.startip), lastToast());
		add("127.0.3.3");
		assertTrue(listed("127.0.3.3"));
		add("127.0.3.4");
		assertTrue(listed("127.0.3.4"));

		// the log's time in 24-hour form: a zone where it is three in the afternoon now
		TimeZone zone = TimeZone.getDefault();
		// Offset is 15 minus the current UTC hour, so local time reads 15:xx. For example, at
		// 09:30 UTC the zone is UTC+6 and the log line shows 15:30. The regex also accepts 16 in
		// case the hour turns during the test.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		try {
			main.btnStart.performClick();
			assertEquals(string(R.string.pause), main.btnStart.getText().toString());
			assertTrue(whileReading(() -> "30.1℃".equals(text(row("127.0.3.3"), R.id.t1))
					&& "31.0℃".equals(text(row("127.0.3.4"), R.id.t1))));
		} finally {
			// Restores the default zone so later tests see the real one.
			TimeZone.setDefault(zone);
		}
		View first = row("127.0.3.3");
		assertEquals("25.5", text(first, R.id.t0));
		assertEquals("NoSensor", text(first, R.id.t2));
		assertEquals("100mV", text(first, R.id.a1));
		assertEquals("OFF", text(first, R.id.k1));
		assertEquals("0mV,0mA", text(first, R.id.DA1));
		File dir = new File(FileOperating.path + "127.0.3.3");
		// The newest log is named by the number of files in the device's folder, for example 1.csv
		// when the folder holds one file.
		File log = new File(dir, dir.list().length + ".csv");
		List<String> logged = Files.readAllLines(log.toPath());
		// The last line is the date, the 24-hour time, then T1's value without its unit.
		assertTrue(logged.get(logged.size() - 1).matches("\\d+/\\d+/\\d+ 1[56]:\\d\\d:\\d\\d,30.1,.*"));

		main.btnStart.performClick();
		assertEquals(string(R.string.start), main.btnStart.getText().toString());
		// After pausing, one more second of looper time must add no line to the log.
		long lines = Files.lines(log.toPath()).count();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Thread.sleep(300);
		idle();
		assertEquals(lines, Files.lines(log.toPath()).count());
	}

	@Test
	public void devicesAddedWhileReadingOrOnAnotherPortAreReadToo() throws Exception {
		ArrayModel.time = 200;
		module("127.0.3.11");
		ModuleStub other = new ModuleStub("127.0.3.12", 5300, "20", "35.0");
		other.start();
		modules.add(other);
		startWith(1);
		add("127.0.3.11");
		assertTrue(listed("127.0.3.11"));
		main.btnStart.performClick();
		// Typing 5300 into the open dialog's port field makes the next add connect on that port.
		type(dialogView(), R.id.editPort, "5300");
		add("127.0.3.12");
		assertTrue(listed("127.0.3.12"));
		// The device added after reading began is read too, and so is the first device.
		assertTrue(whileReading(() -> "35.0℃".equals(text(row("127.0.3.12"), R.id.t1))
				&& "21.0℃".equals(text(row("127.0.3.11"), R.id.t1))));
	}

	@Test
	public void aReadThatOutlastsTheIntervalFillsItsOwnDevice() throws Exception {
		ArrayModel.time = 200;
		final CountDownLatch answer = new CountDownLatch(1);
		final AtomicBoolean slow = new AtomicBoolean();
		// Once slow is set, this module holds every reply until the latch opens, so its read
		// outlasts the 200 ms interval.
		ModuleStub held = new ModuleStub("127.0.3.13", 5200, "25.0", "31.5") {
			@Override
			protected void serve(Socket s) throws IOException {
				try {
					if (slow.get()) {
						answer.await();
					}
				} catch (InterruptedException e) {
					return;
				}
				super.serve(s);
			}
		};
		held.start();
		modules.add(held);
		module("127.0.3.14");
		startWith(1);
		add("127.0.3.13");
		assertTrue(listed("127.0.3.13"));
		add("127.0.3.14");
		assertTrue(listed("127.0.3.14"));
		slow.set(true);
		main.btnStart.performClick();
		// the held module's read starts, then the timer moves on to the other module, whose read ends
		for (int i = 0; i < 3 && !"127.0.3.13".equals(main.ip); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ArrayModel.time));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ArrayModel.time));
		assertEquals("127.0.3.14", main.ip);
		Thread.sleep(1000);
		answer.countDown();
		Thread.sleep(1000);
		// Each reply fills the device it was asked of: the late answer lands on the held module,
		// not on the device being read when it arrived.
		assertEquals("21.0", ArrayModel.deviceList.get("127.0.3.14").getT1());
		assertEquals("31.5", ArrayModel.deviceList.get("127.0.3.13").getT1());
	}

	@Test
	public void normalModeColoursDByTheAlarmLimits() throws Exception {
		ArrayModel.time = 200;
		// The last four values land in D1 to D4: 150.0, -5.0, 50.0 and NoSensor.
		String[] values = { "25", "1", "2", "3", "4", "1", "2", "3", "4", "150.0", "-5.0", "50.0", "NoSensor" };
		module("127.0.3.5", values);
		startWith(2);
		add("127.0.3.5");
		assertTrue(listed("127.0.3.5"));
		main.btnStart.performClick();
		assertTrue(whileReading(() -> {
			TextView d1 = (TextView) row(0).findViewById(R.id.d1);
			// In mode 2 the D columns carry mV; the three numbers are coloured red, blue and
			// green, and NoSensor keeps its text.
			return d1.getCurrentTextColor() == Color.RED && "150.0mV".equals(d1.getText().toString());
		}));
		assertEquals(Color.BLUE, ((TextView) row(0).findViewById(R.id.d2)).getCurrentTextColor());
		assertEquals(Color.GREEN, ((TextView) row(0).findViewById(R.id.d3)).getCurrentTextColor());
		assertEquals("NoSensor", text(row(0), R.id.d4));
	}

	@Test
	public void curvePlotsWhileReadingAndExitClosesIt() throws Exception {
		ArrayModel.time = 200;
		module("127.0.3.6");
		startWith(1);
		add("127.0.3.6");
		assertTrue(listed("127.0.3.6"));
		View row = row(0);
		// hideImage toggles the row's showLinear panel; the second click at the end hides it
		// again.
		row.findViewById(R.id.hideImage).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.showLinear).getVisibility());
		ArrayList<View> curve = new ArrayList<View>();
		row.findViewsWithText(curve, string(R.string.curve), View.FIND_VIEWS_WITH_TEXT);
		curve.get(0).performClick();
		// The chart is held statically in PubMethod, so its root view is the curve window, titled
		// with the device's address.
		View window = PubMethod.chart.getRootView();
		assertEquals("127.0.3.6", text(window, R.id.ipTitle));
		main.btnStart.performClick();
		// Waits for a second point at 21.0, the default T1, so live plotting is proven; series4
		// then ends at 24.0.
		assertTrue(whileReading(() -> PubMethod.series1.getItemCount() > 1
				&& PubMethod.series1.getY(PubMethod.series1.getItemCount() - 1) == 21.0));
		assertEquals(24.0, PubMethod.series4.getY(PubMethod.series4.getItemCount() - 1), 0);

		click(window, R.id.exitBtn);
		// Exit takes the chart off the screen and clears isCurve.
		assertNull(PubMethod.chart.getParent());
		assertFalse(main.isCurve);
		row.findViewById(R.id.hideImage).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.showLinear).getVisibility());
	}

	@Test
	public void historyLoadsEveryAnsweringAddressAndTheyRead() throws Exception {
		ArrayModel.time = 200;
		// The middle address has no module, so only two of the three answer and get listed.
		writeHistory("127.0.3.7", "127.0.3.8", "127.0.3.9");
		module("127.0.3.7");
		module("127.0.3.9", "20", "33.3");
		startWith(1);
		// The dialog that is open at start is closed with its negative button before the history
		// menu is used.
		dialogView().findViewById(R.id.negativeButton).performClick();
		shadowOf(main).clickMenuItem(R.id.historyDevice);
		View ask = dialogView();
		assertEquals(string(R.string.histoeytip), text(ask, R.id.message));
		click(ask, R.id.positiveButton);
		assertTrue(listed("127.0.3.7") && listed("127.0.3.9"));
		// endBtn leaves the window once the history load has finished.
		assertTrue(waitFor(() -> !main.endBtn.isAttachedToWindow(), 5000));
		assertEquals(2, ArrayModel.deviceList.size());

		main.btnStart.performClick();
		assertTrue(whileReading(() -> "33.3℃".equals(text(row("127.0.3.9"), R.id.t1))
				&& "21.0℃".equals(text(row("127.0.3.7"), R.id.t1))));
		// The firmware comes from the module's settings, read while loading.
		assertEquals("LAN563V1.0", ArrayModel.deviceList.get("127.0.3.9").getFirmware());
	}

	@Test
	public void aRowClickOpensTheDataScreenWithItsIp() throws Exception {
		module("127.0.3.10");
		startWith(1);
		add("127.0.3.10");
		assertTrue(listed("127.0.3.10"));
		ListView list = (ListView) main.findViewById(R.id.deviceList);
		// A row click starts DataActivity with the row's address, and building that activity
		// toasts the address in brackets.
		list.performItemClick(row(0), 0, 0);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DataActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(DataActivity.class, intent).setup();
		assertEquals("(127.0.3.10)", lastToast());
	}
}
