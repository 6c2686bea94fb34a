/*
 * Tests the account flow behind the home icon: registration checks, login with and without
 * remembering the password, logout, and uploading and loading devices. Each test runs against a
 * web service and a relay started on the loopback address before it. The server address and mode 1
 * are written to the "set" preferences before the main screen starts, so every account call goes
 * to those local servers. Closing either server partway through a test makes the app get no
 * answer.
 */
package com.pritavia.ch563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.example.ch563.R;

import java.net.Socket;

import lan563.ModuleStub;
import lan563.RelayStub;
import lan563.WebServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The account behind the action bar's home icon, against the web service and relay stand-ins. */
public class AccountTest extends AppTestCase {
	static final String SERVER = "127.0.6.1";

	private final WebServiceStub web = new WebServiceStub(SERVER, 80);
	private final RelayStub relay = new RelayStub(SERVER, 16000);
	private MainActivity main;

	@Before
	public void startServers() {
		web.start();
		relay.start();
		// The app reads its server from the key "server" in the "set" preferences; commit() writes
		// it before startMain() so the screen starts with it.
		context().getSharedPreferences("set", 0).edit().putString("server", SERVER).commit();
		saveModel(1);
		main = startMain();
	}

	@After
	public void stopServers() {
		web.close();
		relay.close();
	}

	/** Clicks the home icon: the account dialog. */
	private View account() {
		shadowOf(main).clickMenuItem(android.R.id.home);
		idle();
		return dialogView();
	}

	private View loginWindow() {
		click(account(), R.id.positiveButton);
		// The account dialog's positive button opens the login form as a popup window, not a
		// dialog, so its view is taken from the latest popup.
		return shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
	}

	private void register(String user, String pass, String again, String phone) {
		// While logged out, the account dialog's negative button opens registration. Once logged
		// in, the same button loads the account's devices, as the later tests use it.
		click(account(), R.id.negativeButton);
		View v = dialogView();
		type(v, R.id.registUser, user);
		type(v, R.id.registPass, pass);
		type(v, R.id.registAgain, again);
		type(v, R.id.registName, "Ann");
		type(v, R.id.registPhone, phone);
		type(v, R.id.registCompany, "Acme");
		click(v, R.id.positiveButton);
	}

	private boolean toast(int id) throws Exception {
		// Polls for up to 5 s, because the answer arrives on another thread. The toast is compared
		// with the resource string, so the check holds in either language.
		return waitFor(() -> string(id).equals(lastToast()), 5000);
	}

	private void logIn(String user, String pass, boolean remember) {
		View v = loginWindow();
		type(v, R.id.editUser, user);
		type(v, R.id.editPass, pass);
		if (remember) {
			// Ticking cbRember keeps the user and password; the first test checks they are filled
			// in again after logout.
			click(v, R.id.cbRember);
		}
		click(v, R.id.positiveButton);
	}

	private void registerAndLogIn() throws Exception {
		register("alice_1", "secret1", "secret1", "012345678");
		assertTrue(toast(R.string.registsucces));
		logIn("alice_1", "secret1", true);
		// The action bar title becomes the user name once login succeeds, and returns to the
		// R.string.user text on logout.
		assertTrue(waitFor(() -> "alice_1".equals(title()), 5000));
	}

	private String title() {
		return main.getActionBar().getTitle().toString();
	}

	@Test
	public void registerLogInRememberedAndLogOut() throws Exception {
		registerAndLogIn();
		click(account(), R.id.logoutButton);
		assertEquals(string(R.string.user), title());
		View login = loginWindow();
		assertEquals("alice_1", text(login, R.id.editUser));
		assertEquals("secret1", text(login, R.id.editPass));
	}

	@Test
	public void aWrongPasswordFailsAndForgetsTheRememberedLogin() throws Exception {
		registerAndLogIn();
		click(account(), R.id.logoutButton);
		logIn("alice_1", "wrong12", false);
		assertTrue(toast(R.string.loginfail));
		assertEquals(string(R.string.user), title());
		// A failed login leaves no logout button and clears the password remembered by the earlier
		// successful login.
		assertNull(account().findViewById(R.id.logoutButton));
		assertEquals("", text(loginWindow(), R.id.editPass));
	}

	@Test
	public void noAnswerFromTheRelayOrTheWebServiceIsAFailure() throws Exception {
		registerAndLogIn();
		// With the relay closed, loading devices must fail with addfail and must still close the
		// progress dialog. Closing the web service afterwards makes the login itself fail.
		relay.close();
		click(account(), R.id.negativeButton);
		assertTrue(toast(R.string.addfail));
		assertFalse(main.progressDialog.isShowing());
		click(account(), R.id.logoutButton);
		web.close();
		logIn("alice_1", "secret1", false);
		assertTrue(toast(R.string.loginfail));
		assertEquals(string(R.string.user), title());
		assertNull(account().findViewById(R.id.logoutButton));
	}

	@Test
	public void registerChecksItsFieldsAndRefusesAnExistingUser() throws Exception {
		// Each call breaks one rule while the other fields stay valid: a blank phone gives
		// notnull, a hyphen in the user gives userrule, a 5-character password gives passlength,
		// mismatched passwords give buyizhi, and a 7-digit phone gives errphone. These toasts are
		// checked at once, without waiting.
		register("alice_1", "secret1", "secret1", " ");
		assertEquals(string(R.string.notnull), lastToast());
		register("al-ce", "secret1", "secret1", "012345678");
		assertEquals(string(R.string.userrule), lastToast());
		register("alice_1", "12345", "12345", "012345678");
		assertEquals(string(R.string.passlength), lastToast());
		register("alice_1", "secret1", "secret2", "012345678");
		assertEquals(string(R.string.buyizhi), lastToast());
		register("alice_1", "secret1", "secret1", "0123456");
		assertEquals(string(R.string.errphone), lastToast());
		register("alice_1", "secret1", "secret1", "012345678");
		assertTrue(toast(R.string.registsucces));
		// Registering the same user name again gives isexist, even with a different password.
		register("alice_1", "other12", "other12", "012345678");
		assertTrue(toast(R.string.isexist));
	}

	@Test
	public void localDevicesUploadedToTheAccountComeBackAsInternetDevices() throws Exception {
		// Module a reports 25.0 and 31.5 as its first two values; b uses the default values.
		ModuleStub a = module("127.0.6.11", "25.0", "31.5"), b = module("127.0.6.12");
		for (String ip : new String[] {"127.0.6.11", "127.0.6.12"}) {
			shadowOf(main).clickMenuItem(R.id.addDevice);
			type(dialogView(), R.id.editIp, ip);
			click(dialogView(), R.id.positiveButton);
			assertTrue(waitFor(() -> ArrayModel.deviceList.containsKey(ip), 5000));
		}
		registerAndLogIn();
		// Once logged in, the account dialog's positive button uploads the local devices, and each
		// module then receives SetClientPassWord followed by the account password.
		click(account(), R.id.positiveButton);
		assertEquals(string(R.string.uploadfinish), lastToast());
		for (ModuleStub m : new ModuleStub[] {a, b}) {
			assertTrue(waitFor(() -> "SetClientPassWord:secret1".equals(m.lastOrder()), 3000));
		}
		click(account(), R.id.negativeButton);
		// Loaded devices are listed under the module's address prefixed with R:, beside the local
		// entries.
		assertTrue(waitFor(() -> ArrayModel.deviceList.containsKey("R:127.0.6.11")
				&& ArrayModel.deviceList.containsKey("R:127.0.6.12"), 10000));
		// loading again starts the account's list from its first module (ResetLogin)
		Socket first = ArrayModel.deviceList.get("R:127.0.6.11").getSocket();
		click(account(), R.id.negativeButton);
		assertTrue(waitFor(() -> ArrayModel.deviceList.get("R:127.0.6.11").getSocket() != first, 10000));
		Device remote = ArrayModel.deviceList.get("R:127.0.6.11");
		// The remote device's socket stays open for orders: ReadALL sent on it reaches module a,
		// and the reply carries its T1 value of 31.5.
		assertTrue(IpDAL.sendOrder("ReadALL", remote.getSocket()).contains("T1:31.5"));
		assertEquals("ReadALL", a.lastOrder());
	}
}
