package com.pritavia.ch563;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lan563.ModuleStub;

/**
 * Base of the app's tests: a fresh install each test (no preferences, no process-wide state,
 * the app's files under a temporary folder) and the steps a user takes on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	protected final List<ModuleStub> modules = new ArrayList<ModuleStub>();

	@Before
	public void freshInstall() throws Exception {
		ArrayModel.deviceList.clear();
		ArrayModel.historyList.clear();
		ArrayModel.dataList.clear();
		ArrayModel.channelMap.clear();
		ArrayModel.autoMap.clear();
		ArrayModel.readMap.clear();
		ArrayModel.protMap.clear();
		ArrayModel.alarmMap.clear();
		ArrayModel.isSingle.clear();
		ArrayModel.zeroMap.clear();
		ArrayModel.time = 2000;
		ArrayModel.languageFlag = true;
		ArrayModel.loginUser = null;
		ArrayModel.loginPass = null;
		MainActivity.model = 0;
		String root = sdcard.getRoot().getPath();
		FileOperating.addressPath = root + "/PritaVia/LAN563/Address.txt";
		FileOperating.path = root + "/PCsensor/LAN563/Data/";
	}

	@After
	public void closeModules() {
		for (ModuleStub module : modules) {
			module.close();
		}
	}

	/** Starts a module stand-in on the address, port 5200, with the given sensor values. */
	protected ModuleStub module(String address, String... values) {
		ModuleStub module = new ModuleStub(address, 5200, values);
		module.start();
		modules.add(module);
		return module;
	}

	/** Writes the addresses to the history file, one a line, as adding them does. */
	protected void writeHistory(String... ips) throws Exception {
		File file = new File(FileOperating.addressPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), (String.join("\r\n", ips) + "\r\n").getBytes());
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Saves the mode as the mode dialog does. */
	protected void saveModel(int model) {
		context().getSharedPreferences("set", 0).edit().putInt("model", model).commit();
	}

	/**
	 * Starts the launcher screen as the phone does, following the restart that the first start
	 * makes to apply the language.
	 */
	protected MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (next != null && next.getComponent().getClassName()
				.equals(MainActivity.class.getName())) {
			activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return activity;
	}

	protected <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** The view of the dialog that opened last. */
	protected View dialogView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null
				: dialog.getWindow().getDecorView();
	}

	/** The popup window that opened last. */
	protected PopupWindow popupWindow() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Sends an order to the module at ip as the app does, and returns its reply. */
	protected String ask(String ip, String order) {
		return IpDAL.sendOrder(order, ip, 5200);
	}

	protected void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	protected void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected String string(int id) {
		return context().getString(id);
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time runs out. */
	protected boolean waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(50);
		}
		idle();
		return condition.holds();
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}
}
