/*
 * Checks each job on the main menu against a started MainActivity. main() saves mode 1 and closes
 * the add-device dialog, so every test starts on a plain main screen. Results are read from the
 * popup or dialog the item opens, from the last toast, from ArrayModel.time, or from whether the
 * activity is finishing.
 */
package com.pritavia.ch563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.example.ch563.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The main menu's jobs: usual settings, language, about, help, find device, back. */
public class MenuTest extends AppTestCase {

	/**
	 * Mode 1 skips the mode dialog, and the negative button closes the add-device dialog that is
	 * left.
	 */
	private MainActivity main() {
		saveModel(1);
		MainActivity activity = startMain();
		dialogView().findViewById(R.id.negativeButton).performClick();
		return activity;
	}

	@Test
	public void usualSettingsSetTheReadingIntervalInSeconds() {
		shadowOf(main()).clickMenuItem(R.id.usualSet);
		View v = popupWindow().getContentView();
		// The interval is shown in seconds and kept in milliseconds: 2 shows for 2000, and 5 sets
		// 5000.
		assertEquals("2", text(v, R.id.editInterval));
		type(v, R.id.editInterval, "5");
		click(v, R.id.positiveButton);
		assertEquals(5000, ArrayModel.time);
		assertFalse(popupWindow().isShowing());
	}

	@Test
	public void intervalThatIsNoWholeNumberIsRefused() {
		shadowOf(main()).clickMenuItem(R.id.usualSet);
		View v = popupWindow().getContentView();
		// Empty, decimal and non-numeric entries are each refused. The interval stays at 2000 and
		// the popup stays open.
		for (String bad : new String[] { "", "1.5", "x" }) {
			type(v, R.id.editInterval, bad);
			click(v, R.id.positiveButton);
			assertEquals(string(R.string.notnull), lastToast());
		}
		assertEquals(2000, ArrayModel.time);
		assertTrue(popupWindow().isShowing());
	}

	@Test
	public void languageSwitchRedrawsTheMainScreenAndIsKeptForTheNextStart() {
		MainActivity activity = main();
		// The app starts in English. The dialog's negative button is labelled English, so its
		// positive button switches to Chinese.
		assertEquals("Start", text(activity.getWindow().getDecorView(), R.id.btnStart));
		shadowOf(activity).clickMenuItem(R.id.languageSet);
		View dialog = dialogView();
		assertEquals("English", text(dialog, R.id.negativeButton));
		click(dialog, R.id.positiveButton);
		// Switching languages finishes the activity and queues a fresh start, which shows Chinese
		// text and title.
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		MainActivity chinese = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("开始", text(chinese.getWindow().getDecorView(), R.id.btnStart));
		assertEquals("未登录", chinese.getActionBar().getTitle());

		// With the flag set and the phone's locale English, a new start still shows Chinese, so
		// the choice was kept.
		ArrayModel.languageFlag = true;
		RuntimeEnvironment.setQualifiers("en");
		View again = startMain().getWindow().getDecorView();
		assertEquals("开始", text(again, R.id.btnStart));
	}

	@Test
	public void aboutShowsTheVersionAndHelpItsText() {
		MainActivity activity = main();
		shadowOf(activity).clickMenuItem(R.id.aboutSet);
		View about = dialogView();
		assertEquals(string(R.string.about), text(about, R.id.title));
		assertEquals("LAN563 1.0", text(about, R.id.message));
		click(about, R.id.positiveButton);
		// Confirming closes the dialog, so no dialog view is left.
		assertNull(dialogView());
		shadowOf(activity).clickMenuItem(R.id.helpSet);
		assertEquals(string(R.string.help), text(dialogView(), R.id.title));
		assertEquals("Stay tuned for", text(dialogView(), R.id.message));
	}

	@Test
	public void findDeviceDialogOpensAndCloses() {
		shadowOf(main()).clickMenuItem(R.id.selectDevice);
		View dialog = dialogView();
		assertEquals(string(R.string.fnddevice), text(dialog, R.id.title));
		click(dialog, R.id.positiveButton);
		assertNull(dialogView());
	}

	@Test
	public void backTwiceWithinTwoSecondsEndsTheApp() {
		MainActivity activity = main();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// No time passes between the two presses, so they fall within two seconds: the first only
		// shows the exit tip and the second finishes the activity.
		activity.dispatchKeyEvent(back);
		assertEquals(string(R.string.exitagain), lastToast());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}
}
