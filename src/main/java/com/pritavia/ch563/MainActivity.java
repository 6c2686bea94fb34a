/*
 * Runs the main screen of an app that watches and drives networked devices. It keeps the display
 * mode and language in SharedPreferences and lists devices from the shared ArrayModel.deviceList.
 * Devices are added by typed address, by replaying the saved history list, or through a relay
 * server after an encrypted web-service login. Once started, a timer on the main thread walks the
 * visible rows one per tick: a ReadThread fetches that device's readings over a socket while
 * getTempAndVol redraws the row, appends a CSV log line and feeds the live curve. Worker threads
 * and AsyncTasks report back through the handler's numeric message codes, so the view updates they
 * trigger run on the main thread. Popups for relays, analog outputs and alarm limits mark a device
 * as being set, which makes polling skip it until the popup closes, and send their orders through
 * doOrder.
 */
package com.pritavia.ch563;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ch563.R;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity {
	/**
	 * Start/pause button for polling; the mode-switch menu entries tap it programmatically to stop
	 * a running poll.
	 */
	Button btnStart;
	/**
	 * Its rows map to deviceList keys in map iteration order, and its visible range bounds the
	 * polling walk done by runnable.
	 */
	ListView deviceView;
	TextView noDevice;
	/**
	 * Holds the last ReadDeviceImformation reply written by the add-device and history-loading
	 * threads; each thread reads it back right after writing it.
	 */
	String data = "";
	/**
	 * Row data for the SimpleAdapter, rebuilt by showDevices; each map has deviceName and deviceIP
	 * keys, the latter wrapped in parentheses that getTempAndVol and hideLinear strip off again.
	 */
	List<Map<String, Object>> deviceMap = new ArrayList<Map<String, Object>>();
	// ActionBar
	ActionBar actionBar;
	/**
	 * Only reassigned when model is 1 or 2, so with model 0 showDevices reattaches whatever
	 * adapter was built last, or null.
	 */
	SimpleAdapter adapter;

	/**
	 * Created in a field initializer on the main thread, so it is bound to the main looper and its
	 * cases may touch views; worker threads post numeric codes here. Any exception inside a case
	 * is swallowed, so a bad message never crashes the activity but also leaves no trace.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// Sent once per polling tick by runnable; redraws the row at index.
				case 3:
					getTempAndVol();
					break;
				// Sent by addDevice's worker after a device was read; the address goes into the
				// history file only if it is not recorded there yet, then the list is rebuilt.
				case 1: {
					String ip = msg.getData().getString("ip");
					if (!FileOperating.isRecord(ip)) {
						FileOperating.addRecord(ip);
						ArrayModel.historyList.add(ip);
					}
					showDevices();
					break;
				}
				// Sent by loadDevice when an address was skipped or failed; arg1 already holds the
				// next history index, so loading continues down the list.
				case 18:
					loadDevice(msg.arg1);
					break;
				// Sent by connServer when the relay chain ends or fails, closing the progress
				// dialog opened in loadInternetDevice.
				case 17:
					progressDialog.dismiss();
					showDevices();
					break;
				// Sent by loadDevice after a history address was loaded; this case checks the
				// in-memory history list rather than the file, then continues with flagIdx, which
				// the worker already set to the next index.
				case 4: {
					String ip = msg.getData().getString("ip");
					if (!ArrayModel.historyList.contains(ip)) {
						FileOperating.addRecord(ip);
						ArrayModel.historyList.add(ip);
					}
					showDevices();
					int flagIdx = msg.getData().getInt("flagIdx");
					loadDevice(flagIdx);
					break;
				}
				// Codes 5 and 6 come from doOrder after the device answered OK to DisAutoControl
				// and SetAutoControl, so g2 in the most recently opened relay or DA window is
				// clickable only while automatic control is off. g2 stays null until one of those
				// windows has been opened.
				case 5:
					if (g2 != null) {
						g2.setClickable(true);
					}
					break;
				case 6:
					if (g2 != null) {
						g2.setClickable(false);
					}
					break;
				// Sent by the add, relay and history paths when a connection or read fails.
				case 592:
					showTip(getResources().getString(R.string.addfail));
					break;
				default:
					break;

				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Preferences file "set" holds model, language, server, the remember-me flag and saved
	 * credentials; every write below goes through the single editor and is committed at once.
	 */
	SharedPreferences set;
	SharedPreferences.Editor editor;
	/**
	 * Username rule for registration: 5 to 16 letters, digits or underscores, so "ab_12" passes
	 * and "ab" fails.
	 */
	String pm = "^[a-zA-Z0-9_]{5,16}$";
	/**
	 * Phone rule for registration: 8 to 12 digits and nothing else, so spaces or a leading plus
	 * sign fail.
	 */
	String ph = "^[0-9]{8,12}$";
	/**
	 * %s is replaced by the server field each time a request is built, so a changed server applies
	 * to the next login or registration.
	 */
	private static String loginUrl = "http://%s/WebRemoteAsmx/u/ServiceUserLogin.asmx/Login";
	private static String registUrl = "http://%s/WebRemoteAsmx/u/ServiceUserLogin.asmx/Registered";
	String server; // the web service's and relay server's address
	/**
	 * Passed as both the DES key and the IV to encrypt for every value of the login and
	 * registration forms.
	 */
	private static final String KEY = "YOUR_KEY";
	ProgressDialog progressDialog;
	/**
	 * Credential blocks for the relay server, built only after a successful login; connServer
	 * sends the first, which adds a ResetLogin line, on the first connection and the second on
	 * each following one.
	 */
	String CONLOGIN1;
	String CONLOGIN2;
	/**
	 * Display mode: 0 until the user picks one, then 1 or 2 as persisted under "model"; static, so
	 * it outlives the activity restart done by changeLanguage within the same process.
	 */
	public static int model = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Preferences must be loaded before initLanguage, which reads and writes the language key
		// through set and editor.
		set = getSharedPreferences("set", 0);
		editor = set.edit();
		// Read once here; the login and registration URLs, the relay connection and uploadDevice
		// all use this address.
		server = set.getString("server", "203.0.113.10");
		// May finish this instance and start a new one; the rest of onCreate still runs for the
		// finishing instance.
		initLanguage();
		deviceView = (ListView) findViewById(R.id.deviceList);
		deviceView.setOnItemClickListener(new DeviceItemClick());
		noDevice = (TextView) findViewById(R.id.noDevice);
		// One progress dialog is reused for login, registration, upload and relay loading; each
		// path sets its own message before showing it.
		progressDialog = new ProgressDialog(this);
		btnStart = (Button) findViewById(R.id.btnStart);
		model = set.getInt("model", 0);
		// 创建,加载历史文件
		FileOperating.createFile();
		// History has to be in memory before loadDevice or the handler's duplicate checks read
		// ArrayModel.historyList.
		FileOperating.loadHistory();
		// With no mode saved yet the user must pick one first, because row layouts and the reads
		// done while adding depend on it; otherwise the add-device dialog opens at once.
		if (model == 0) {
			showSelectModel();
		} else {
			addDevice();
		}
	}

	// 初始化ActionBar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.user));
		actionBar.setIcon(R.drawable.user);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.test));
		actionBar.setHomeButtonEnabled(true);
		getMenuInflater().inflate(R.menu.bar, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Login state lives in static ArrayModel fields, so it is cleared here to end the session
		// along with the screen.
		ArrayModel.loginUser = "";
		ArrayModel.loginPass = "";
		// Removes the pending tick so runnable no longer posts into this destroyed activity's
		// views.
		timerHandler.removeCallbacks(runnable);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 点击返回图标
		switch (item.getItemId()) {
		// The home icon opens the login/register dialog when nobody is logged in, and the
		// upload/download dialog otherwise.
		case android.R.id.home: {
			if ("".equals(ArrayModel.loginUser) || ArrayModel.loginUser == null) {
				showUnLogin();
			} else {
				showInLogin();
			}
			break;
		}
		// 常规设置
		case R.id.usualSet:
			showUsualWindow();
			break;
		case R.id.deviceSet: {
			Intent dsintent = new Intent();
			dsintent.setClass(this, DeviceSetActivity.class);
			startActivity(dsintent);
			break;
		}
		// Condition settings are offered only in mode 1; other modes get a tip instead.
		case R.id.condSet:
			if (model == 1) {
				Intent condintent = new Intent();
				condintent.setClass(this, ConditionActivity.class);
				startActivity(condintent);
			} else {
				showTip(getResources().getString(R.string.condtip));
			}
			break;
		case R.id.deviceTest: {
			Intent testintent = new Intent();
			testintent.setClass(this, TestActivity.class);
			startActivity(testintent);
			break;
		}
		case R.id.languageSet:
			showChangeLanguage();
			break;
		case R.id.aboutSet:
			showAbout(getResources().getString(R.string.about), "LAN563" + " "
					+ PubMethod.getVersionName(this));
			break;
		case R.id.helpSet:
			showAbout(getResources().getString(R.string.help), "Stay tuned for");
			break;
		// Ends the whole process at once, without the double-press check that exitApp applies to
		// the back key.
		case R.id.exitSet:
			System.exit(0);
			break;
		// Switching mode persists the choice and rebuilds the list with the other row layout; if
		// polling is running, the start button is tapped programmatically so its toggle stops the
		// timer before the rows are replaced. Picking the current mode only shows a tip.
		case R.id.heatModel:
			if (model == 1) {
				showTip(getResources().getString(R.string.changed));
			} else {
				model = 1;
				editor.putInt("model", 1);
				editor.commit();
				if (isRunning) {
					btnStart.performClick();
				}
				showDevices();
				showTip(getResources().getString(R.string.heated));
			}
			break;
		// Same flow as the other mode, for mode 2.
		case R.id.normalModel:
			if (model == 2) {
				showTip(getResources().getString(R.string.changed));
			} else {
				model = 2;
				editor.putInt("model", 2);
				editor.commit();
				if (isRunning) {
					btnStart.performClick();
				}
				showDevices();
				showTip(getResources().getString(R.string.normaled));
			}
			break;
		// Add, search and history all need a mode first, since the row layout and the reads done
		// while adding depend on it.
		case R.id.addDevice:
			if (model == 0) {
				showSelectModel();
			} else {
				addDevice();
			}
			break;
		case R.id.selectDevice:
			if (model == 0) {
				showSelectModel();
			} else {
				selectDevice();
			}
			break;
		case R.id.historyDevice:
			if (model == 0) {
				showSelectModel();
			} else {
				historyDevice();
			}
			break;
		default:
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	// 切换语言
	private void showChangeLanguage() {
		try {
			// The choice is stored as 1 or 2 under "language", the same codes initLanguage reads
			// on later starts.
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					R.layout.languagedialog);
			builder.setTitle(getResources().getString(R.string.language));
			builder.setPositiveButton("中文",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							editor.putInt("language", 1);
							editor.commit();
							// changeLanguage finishes this activity and starts a new one, so the
							// dialog is dismissed on an instance that is already finishing.
							changeLanguage(Locale.SIMPLIFIED_CHINESE);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("English",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							editor.putInt("language", 2);
							editor.commit();
							changeLanguage(Locale.ENGLISH);
							dialog.dismiss();
						}
					});
			Dialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
		}
	}

	// 初始化语言
	private void initLanguage() {
		try {
			// languageFlag is cleared before changeLanguage restarts the activity, so the new
			// instance skips this block and no restart loop occurs.
			if (ArrayModel.languageFlag) {
				ArrayModel.languageFlag = false;
				// Stored value 0 means no choice yet: follow the system locale, treating any zh
				// language as Simplified Chinese, and save 1 or 2 so later starts take the stored
				// branches.
				if (set.getInt("language", 0) == 0) {
					if (Locale.getDefault() == Locale.SIMPLIFIED_CHINESE
							|| Locale.getDefault() == Locale.CHINESE
							|| ("zh").equals(Locale.getDefault().getLanguage())) {
						changeLanguage(Locale.SIMPLIFIED_CHINESE);
						editor.putInt("language", 1);
					} else {
						changeLanguage(Locale.ENGLISH);
						editor.putInt("language", 2);
					}
					editor.commit();
				} else if (set.getInt("language", 0) == 1) {
					changeLanguage(Locale.SIMPLIFIED_CHINESE);
				} else if (set.getInt("language", 0) == 2) {
					changeLanguage(Locale.ENGLISH);
				}
			}
		} catch (Exception e) {
		}
	}

	/*
	 * 改变应用的语言
	 */
	public void changeLanguage(Locale locale) {
		try {
			// Updating the shared Resources configuration switches the locale for the process, but
			// views already inflated keep their old text, so the activity is finished and started
			// again below.
			Configuration config = getResources().getConfiguration();
			Resources resources = getResources();
			DisplayMetrics dm = resources.getDisplayMetrics();
			config.locale = locale;
			resources.updateConfiguration(config, dm);
			finish();
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("init", true);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	private void showAbout(String title, String content) {
		try {
			// Generic titled message dialog with a single close button, used for the about and
			// help menu entries.
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					R.layout.aboutdialog);
			builder.setTitle(title);
			builder.setMessage(content);
			builder.setPositiveButton(getResources().getString(R.string.close),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception e) {
		}
	}

	private void showSelectModel() {
		try {
			// Only the two buttons set a mode; until one is pressed model stays 0 and the add,
			// search and history entries keep reopening this dialog.
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					R.layout.modeldialog);
			builder.setPositiveButton(getResources().getString(R.string.selheat),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							model = 1;
							editor.putInt("model", 1);
							editor.commit();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(getResources()
					.getString(R.string.selnormal),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							model = 2;
							editor.putInt("model", 2);
							editor.commit();
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception e) {
		}
	}

	private void showUsualWindow() {
		try {
			View v = LayoutInflater.from(this).inflate(
					R.layout.intervaldialog, null);
			final PopupWindow window = new PopupWindow(v,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, true);
			window.setTouchable(true);
			window.setOnDismissListener(new PopupDismissListener());
			// A background drawable is set so that outside touches and the back key reach the
			// popup, which PopupWindow needs for them on older platform versions.
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOutsideTouchable(true);
			// Dims the activity to 30 % opacity; PopupDismissListener restores full opacity
			// however the window closes.
			backgroundAlpha(0.3f);
			final EditText edit = (EditText) v.findViewById(R.id.editInterval);
			// ArrayModel.time holds the polling delay in milliseconds and is shown here in whole
			// seconds, so 5000 appears as 5.
			edit.setText(new StringBuilder().append(ArrayModel.time / 1000)
					.toString());
			Button negBtn = (Button) v.findViewById(R.id.negativeButton);
			negBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					window.dismiss();
				}
			});
			Button posBtn = (Button) v.findViewById(R.id.positiveButton);
			posBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String strCond = edit.getText().toString();
					// Blank or non-integer input keeps the window open with a tip.
					if ("".equals(strCond.trim()) || !PubMethod.isInt(strCond)) {
						showTip(getResources().getString(R.string.notnull));
					} else {
						// Seconds become milliseconds, so 3 gives 3000; runnable reads
						// ArrayModel.time on every reschedule, so the new delay applies from the
						// next tick without restarting polling.
						int val = Integer.parseInt(strCond);
						ArrayModel.time = val * 1000;
						window.dismiss();
					}
				}
			});
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
					0);
		} catch (Exception e) {
		}
	}

	// 未登录对话框
	private void showUnLogin() {
		try {
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					R.layout.unlogindialog);
			builder.setPositiveButton(getResources().getString(R.string.login),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showLogin();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.regist),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showRegist();
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception e) {
		}
	}

	private void showLogin() {
		try {
			View v = LayoutInflater.from(this).inflate(R.layout.logindialog,
					null);
			final PopupWindow window = new PopupWindow(v,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);
			window.setTouchable(true);
			// Unlike the other popups, this one keeps the activity at full opacity.
			backgroundAlpha(1.0f);
			window.setOnDismissListener(new PopupDismissListener());
			final EditText editUser = (EditText) v.findViewById(R.id.editUser);
			final EditText editPass = (EditText) v.findViewById(R.id.editPass);
			CheckBox cbRember = (CheckBox) v.findViewById(R.id.cbRember);
			// The remember flag is committed on every toggle, whether or not a login is then
			// submitted.
			cbRember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					editor.putBoolean("isRember", isChecked);
					editor.commit();
				}
			});
			// Prefilled only when remembered; the username and password are stored on each submit
			// below, and LoginTask wipes them again if the server rejects the login.
			if (set.getBoolean("isRember", false)) {
				editUser.setText(set.getString("username", ""));
				editPass.setText(set.getString("password", ""));
				cbRember.setChecked(true);
			}
			Button negBtn = (Button) v.findViewById(R.id.negativeButton);
			negBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					window.dismiss();
				}
			});
			Button posBtn = (Button) v.findViewById(R.id.positiveButton);
			posBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String user = editUser.getText().toString();
					String pass = editPass.getText().toString();
					if ("".equals(user.trim()) || "".equals(pass.trim())) {
						showTip(getResources().getString(R.string.notnull));
					} else {
						// Credentials are saved before the result is known; onPostExecute clears
						// them on a rejected login.
						editor.putString("username", user);
						editor.putString("password", pass);
						editor.commit();
						progressDialog.setMessage(getResources().getString(
								R.string.loging));
						progressDialog.show();
						// The popup closes at once; success or failure is shown later by LoginTask
						// on the main thread.
						new LoginTask().execute(user, pass);
						window.dismiss();
					}
				}
			});
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
					0);
		} catch (Exception e) {
		}
	}

	/**
	 * 设置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Sets the activity window's own alpha, so 1.0 is fully opaque and 0.3 lets most of what
		// lies behind show through, which gives the dim effect under popups.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	// 加密
	private String encrypt(String key, String pass) {
		// Encrypts pass with DES in CBC mode, using the UTF-8 bytes of key as both key and IV, and
		// returns the ciphertext as lowercase hex. The key must encode to exactly 8 bytes:
		// DESKeySpec takes the first 8 and the CBC IV must be 8 long, otherwise init throws and
		// null is returned. PKCS5 padding rounds up to the next 8-byte block, so a 5-byte input
		// yields 8 bytes (16 hex characters) and an 8-byte input a full extra block, 16 bytes (32
		// characters).
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			byte[] bs = cipher.doFinal(pass.getBytes("UTF-8"));
			String s = toHexString(bs);
			return s;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String toHexString(byte[] b) {
		// Masking with 0xff turns each signed byte into 0 to 255 before formatting, and a single
		// digit gets a leading zero so every byte gives exactly two characters: bytes -1 and 10
		// become "ff" and "0a". An empty array gives an empty string.
		StringBuffer hexString = new StringBuffer();// 用来拼接最终加密的字符串
		String plainText;
		for (int i = 0; i < b.length; i++) {
			plainText = Integer.toHexString(0xff & b[i]);
			if (plainText.length() < 2)
				plainText = "0" + plainText;
			hexString.append(plainText);
		}

		return hexString.toString();
	}

	public static String getNow() {
		// Sent encrypted with each login and registration request; formatted as year/month/day and
		// 24-hour time in the device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date d = new Date();
		String now = dateFormat.format(d);
		return now;
	}

	private void showRegist() {
		try {
			final CustomDialog.Builder builder = new CustomDialog.Builder(this,
					R.layout.registdialog);
			builder.setTitle(getResources().getString(R.string.regist));
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Checks run in a fixed order and stop at the first failure with its
							// own tip: empty fields, username pattern, password of at least six
							// characters, matching repeat, phone pattern. Only phone and company
							// are trimmed for the empty test, so a username of spaces passes that
							// test and fails the pattern instead.
							Pattern p = Pattern.compile(pm);
							Pattern p1 = Pattern.compile(ph);
							String user = builder.getRegstUser().getText()
									.toString();
							String pass = builder.getRegstPass().getText()
									.toString();
							String again = builder.getRegstAgain().getText()
									.toString();
							String name = builder.getRegstName().getText()
									.toString();
							String phone = builder.getRegstPhone().getText()
									.toString();
							String company = builder.getRegstCompany()
									.getText().toString();
							if ("".equals(user) || "".equals(pass)
									|| "".equals(again) || "".equals(name)
									|| "".equals(phone.trim())
									|| "".equals(company.trim())) {
								showTip(getResources()
										.getString(R.string.notnull));
							} else {
								Matcher m = p.matcher(user);
								Matcher m1 = p1.matcher(phone);
								if (m.matches()) {
									// length() > 5 means at least six characters: "abcde" is
									// rejected, "abcdef" accepted.
									if (pass.length() > 5) {
										if (again.equals(pass)) {
											if (m1.matches()) {
												// The dialog closes only when every rule passes, so
												// a failed field keeps what the user typed.
												dialog.dismiss();
												new RegistTask().execute(user,
														pass, name, phone,
														company);
												progressDialog
														.setMessage(getResources()
																.getString(
																		R.string.registing));
												progressDialog.show();
											} else {
												showTip(getResources()
														.getString(
																R.string.errphone));
											}
										} else {
											showTip(getResources().getString(
													R.string.buyizhi));
										}
									} else {
										showTip(getResources().getString(
												R.string.passlength));
									}
								} else {
									showTip(getResources().getString(
											R.string.userrule));
								}
							}
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception e) {

		}
	}

	/**
	 * Undoes backgroundAlpha for the popups that dim the screen, whether they close by a button,
	 * the back key or an outside touch.
	 */
	class PopupDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}
	}

	/** Also clears the device's set flag, however its window closes. */
	class SetDismissListener extends PopupDismissListener {
		final Device device;

		SetDismissListener(Device device) {
			this.device = device;
		}

		@Override
		public void onDismiss() {
			super.onDismiss();
			device.setSet(false);
		}
	}

	// 已登录对话框
	private void showInLogin() {
		try {
			// A logged-in user can either push the login to the LAN devices through uploadDevice
			// or fetch the account's devices from the relay server through loadInternetDevice.
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					R.layout.inlogindialog);
			builder.setPositiveButton(getResources().getString(R.string.local),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							uploadDevice();
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.internet),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							loadInternetDevice();
						}
					});
			builder.create().show();
		} catch (Exception e) {
		}
	}

	public void logOut(View view) {
		// Clears only the static login and resets the title; CONLOGIN1, CONLOGIN2 and the saved
		// preferences are left as they are.
		getActionBar().setTitle(getResources().getString(R.string.user));
		ArrayModel.loginUser = "";
		ArrayModel.loginPass = "";
	}

	// 上传本地设备
	private void uploadDevice() {
		// Runs on the main thread: for each LAN device it sends four orders that point the device
		// at the server address, port 16000 and the logged-in account. Devices fetched through the
		// relay are skipped.
		try {
			if (ArrayModel.deviceList.size() > 0) {
				progressDialog.setMessage(getResources().getString(
						R.string.deviceupload));
				progressDialog.show();
				for (Device device : ArrayModel.deviceList.values()) {
					progressDialog.setMessage(new StringBuilder()
							.append(device.getIp())
							.append(getResources().getString(R.string.loading))
							.toString());
					if (!device.isRemote()) {
						// 先设置服务器地址
						doOrder("SetClientIP:" + server, 258, device);
						// doOrder returns at once and runs each order on its own thread, so these
						// pauses keep the four orders about 200 ms apart instead of sending them
						// together.
						Thread.sleep(200);
						doOrder("SetClientPort:16000", 258, device);
						Thread.sleep(200);
						doOrder("SetClientUserName:" + ArrayModel.loginUser,
								258, device);
						Thread.sleep(200);
						doOrder("SetClientPassWord:" + ArrayModel.loginPass,
								258, device);
						Thread.sleep(200);
					}
				}
				progressDialog.dismiss();
				showTip(getResources().getString(R.string.uploadfinish));
			} else {
				showTip(getResources().getString(R.string.nolocal));
			}
		} catch (Exception e) {
		}
	}

	class LoginTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			String user = (String) params[0];
			String pass = (String) params[1];
			// The static login is set before the request so that onPostExecute and uploadDevice
			// can read it; every failure path in onPostExecute resets it to empty.
			ArrayModel.loginUser = user;
			ArrayModel.loginPass = pass;
			// Every form value, including the fixed service marker and the current time, is
			// DES-encrypted and hex-encoded by encrypt before it is posted.
			List infos = new ArrayList();
			infos.add(new BasicNameValuePair("ServiceUserLogin", encrypt(KEY,
					"www.vendor.example")));
			infos.add(new BasicNameValuePair("UserEmail", encrypt(KEY, user)));
			infos.add(new BasicNameValuePair("UserPwd", encrypt(KEY, pass)));
			infos.add(new BasicNameValuePair("DateTime", encrypt(KEY,
					getNow())));
			try {
				// Any non-200 status or exception yields null, which onPostExecute treats as a
				// failed login.
				HttpPost post = new HttpPost(String.format(loginUrl, server));
				post.setEntity(new UrlEncodedFormEntity(infos, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response
							.getEntity());
					return strResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null) {
				String r = (String) result;
				// The service answers "1" on success; any other body counts as a rejection and
				// also wipes the remembered credentials so they are not prefilled next time.
				if ("1".equals(r)) {
					getActionBar().setTitle(ArrayModel.loginUser);
					// Lines are CRLF-separated because connServer sends these blocks to the relay
					// byte for byte; only the first carries the extra ResetLogin line.
					CONLOGIN1 = "user name:" + ArrayModel.loginUser
							+ "\r\nuser password:" + ArrayModel.loginPass
							+ "\r\nResetLogin:ResetLogin";
					CONLOGIN2 = "user name:" + ArrayModel.loginUser
							+ "\r\nuser password:" + ArrayModel.loginPass;
				} else {
					editor.putBoolean("isRember", false);
					editor.putString("username", "");
					editor.putString("password", "");
					editor.commit();
					ArrayModel.loginUser = "";
					ArrayModel.loginPass = "";
					showTip(getResources().getString(R.string.loginfail));
				}
			} else {
				ArrayModel.loginUser = "";
				ArrayModel.loginPass = "";
				showTip(getResources().getString(R.string.loginfail));
			}
		}
	}

	class RegistTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			String user = (String) params[0];
			String pass = (String) params[1];
			String name = (String) params[2];
			String phone = (String) params[3];
			String company = (String) params[4];
			List infos = new ArrayList();
			infos.add(new BasicNameValuePair("ServiceUserLogin", encrypt(KEY,
					"www.vendor.example")));
			infos.add(new BasicNameValuePair("UserEmail", encrypt(KEY, user)));
			infos.add(new BasicNameValuePair("UserPwd", encrypt(KEY, pass)));
			infos.add(new BasicNameValuePair("Name", encrypt(KEY, name)));
			infos.add(new BasicNameValuePair("Phone", encrypt(KEY, phone)));
			infos.add(new BasicNameValuePair("CompanyName", encrypt(KEY,
					company)));
			infos.add(new BasicNameValuePair("DateTime", encrypt(KEY,
					getNow())));
			try {
				// Same encrypted form post as LoginTask with name, phone and company added; the
				// body comes back as is, or null on any failure.
				HttpPost post = new HttpPost(String.format(registUrl, server));
				post.setEntity(new UrlEncodedFormEntity(infos, "UTF-8"));
				HttpResponse response = new DefaultHttpClient().execute(post);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response
							.getEntity());
					return strResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null) {
				String r = (String) result;
				// Body "1" is success and "11" an existing account; any other body shows the
				// generic failure tip, while a null result only closes the progress dialog.
				if ("1".equals(r)) {
					showTip(getResources().getString(R.string.registsucces));
				} else if ("11".equals(r)) {
					showTip(getResources().getString(R.string.isexist));
				} else {
					showTip(getResources().getString(R.string.registfail));
				}
			}
		}
	}

	// 网络下载设备
	private void loadInternetDevice() {
		try {
			// connServer does blocking socket work and recursion, so it runs on a new thread; the
			// progress dialog stays up until connServer sends code 17.
			progressDialog.setMessage(getResources()
					.getString(R.string.loaddevice));
			progressDialog.show();
			// 下载设备
			new Thread() {
				public void run() {
					// CONLOGIN1 is null unless a login succeeded in this activity instance;
					// getBytes then throws inside connServer and its catch reports the failure.
					connServer(CONLOGIN1);
				}
			}.start();
		} catch (Exception e) {
		}
	}

	private void connServer(String con) {
		// Talks to the relay on port 16000: reads what the relay sends first, sends the single
		// byte 0x65, reads again, sends the credential block and reads the answer. An answer
		// containing "device ipaddress" means a device is attached to this socket: the socket
		// stays open as that device's channel and the method recurses with CONLOGIN2 on a new
		// connection for the next one, so n devices take n+1 connections. Any other answer ends
		// the chain with code 17.
		try {
			byte[] buffer = new byte[4096];
			Socket client = new Socket(server, 16000);
			BufferedInputStream bis = new BufferedInputStream(
					client.getInputStream());
			bis.read(buffer);
			OutputStream os = client.getOutputStream();
			byte[] command = { 0x65 };
			os.write(command); // 101
			os.flush();
			bis.read(buffer);
			byte[] byteUsers = con.getBytes();
			os.write(byteUsers);
			bis.read(buffer);
			String reply = new String(buffer);
			if (reply.contains("device ipaddress")) {
				reply.substring(reply.indexOf(":") + 1, reply.indexOf("\r\n"));
				// A one-second read timeout makes later reads on this shared socket throw instead
				// of blocking when the device stays silent.
				client.setSoTimeout(1000);
				addRemoteDevice(client);
				// Short pause before the next relay connection is opened.
				Thread.sleep(300);
				connServer(CONLOGIN2);
			} else {
				client.close();
				handler.sendEmptyMessage(17);
			}
		} catch (Exception e) {
			// A failure anywhere, including a later link of the chain, sends both 17, closing the
			// progress dialog, and 592, the add-failure tip; devices already added stay in the
			// list.
			e.printStackTrace();
			handler.sendEmptyMessage(17);
			handler.sendEmptyMessage(592);
		}
	}

	/**
	 * 向设备列表中添加远程设备
	 * 
	 * @param socket
	 *            需添加的远程设备socket
	 */
	private void addRemoteDevice(Socket socket) {
		try {
			// Builds a Device from the ReadDeviceImformation reply, one key and value per line,
			// then issues mode-specific reads on the same socket before storing it. Any exception
			// is swallowed and the device is then not added.
			String info = IpDAL.sendOrder("ReadDeviceImformation", socket);
			if (info != null && !"".equals(info.trim())) {
				Device device = new Device();
				device.setRemote(true);
				device.setSocket(socket);
				// The else-if chain tests substrings in this order, so a line is assigned to the
				// first key it contains; the value is everything after the first colon, trimmed,
				// so "UserName: Lab 1" gives "Lab 1".
				String ds[] = info.split("\n");
				for (int i = 0; i < ds.length; i++) {
					String str = ds[i].substring(ds[i].indexOf(":") + 1)
							.trim();
					if (ds[i].contains("UserName")) {
						device.setDeviceName(str);
					} else if (ds[i].contains("PassWord")) {
						device.setPassWord(str);
					} else if (ds[i].contains("IP")) {
						// The "R:" prefix keeps relay devices apart from LAN devices in
						// deviceList, whose keys are plain addresses.
						device.setIp("R:" + str);
					} else if (ds[i].contains("Gateway")) {
						device.setGateWay(str);
					} else if (ds[i].contains("Port")) {
						// Port and interval get fixed values instead of the line's text; orders to
						// remote devices go over the socket, not the port.
						device.setPort(5200);
					} else if (ds[i].contains("MASK")) {
						device.setMask(str);
					} else if (ds[i].contains("MAC")) {
						device.setMac(str);
					} else if (ds[i].contains("ReadInterval")) {
						device.setInterval(5);
					} else if (ds[i].contains("FW")) {
						device.setFirmware(str);
						if (str.contains("LAN563V")) {
							// A firmware string with the marker gets a fresh, empty channel-mode
							// map for this IP; the CH1 and CH2 branches fill the map only if it
							// exists, so those lines count only when they come after the FW line.
							if (ArrayModel.isSingle.containsKey(device.getIp())) {
								ArrayModel.isSingle.remove(device.getIp());
							}
							Map<String, Boolean> map = new HashMap<String, Boolean>();
							ArrayModel.isSingle.put(device.getIp(), map);
						}
					} else if (ds[i].contains("Web")) {
						if (str.contains("ON")) {
							device.setWeb(true);
						} else {
							device.setWeb(false);
						}
					} else if (ds[i].contains("Factory Date")) {
						device.setFactory(str);
					} else if (ds[i].contains("CH1")) {
						if (ArrayModel.isSingle.containsKey(device.getIp())) {
							// A line mentioning differential stores false, anything else true:
							// "CH1: differential" stores false for CH1.
							if (ds[i].contains("differential")) {
								ArrayModel.isSingle.get(device.getIp()).put(
										"CH1", false);
							} else {
								ArrayModel.isSingle.get(device.getIp()).put(
										"CH1", true);
							}
						}
					} else if (ds[i].contains("CH2")) {
						if (ArrayModel.isSingle.containsKey(device.getIp())) {
							if (ds[i].contains("differential")) {
								ArrayModel.isSingle.get(device.getIp()).put(
										"CH2", false);
							} else {
								ArrayModel.isSingle.get(device.getIp()).put(
										"CH2", true);
							}
						}
					}
				}
				// The follow-up reads are separated by 200 ms pauses on the socket; mode 1 loads
				// control settings, mode 2 alarm limits, and model 0 neither.
				if (model == 1) {
					// 获取自控模块的设置
					Thread.sleep(200);
					String str = IpDAL.sendOrder("ReadControlModel", socket);
					if (!TextUtils.isEmpty(str)) {
						PubMethod.loadAuto(device, str);
					}
				}
				if (model == 2) {
					Thread.sleep(200);
					String str = IpDAL.sendOrder("ReadLimit", socket);
					if (!TextUtils.isEmpty(str)) {
						PubMethod.loadAlarm(device, str);
					}
				}
				// Only firmware carrying the marker gets the zero read, the same test that created
				// its channel-mode map above.
				if (device.getFirmware().contains("LAN563V")) {
					Thread.sleep(200);
					String str = IpDAL.sendOrder("ReadZero", socket);
					if (!TextUtils.isEmpty(str)) {
						PubMethod.loadZero(device, str);
					}
				}
				Thread.sleep(200);
				// 获取各个通道的设置
				String str = IpDAL.sendOrder("ReadCalibrate", socket);
				if (!TextUtils.isEmpty(str)) {
					PubMethod.loadChannel(device, str);
				}
				// Stored under the prefixed IP, so a device reported again replaces the earlier
				// Device object.
				ArrayModel.deviceList.put(device.getIp(), device);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Position of the list row polled next; getTempAndVol advances it and runnable wraps it back
	 * to the first visible row.
	 */
	int index = 0;
	/**
	 * Timer loop on the main thread: runnable reposts itself every ArrayModel.time ms until
	 * startRead or onDestroy removes it.
	 */
	Handler timerHandler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// ips and the list rows are both built from deviceList.keySet(), so while the map is
			// unchanged a row position and an ips index name the same device.
			ips = new ArrayList<String>(ArrayModel.deviceList.keySet());
			// Wrap when index passes the end of the map or the last visible row: with five devices
			// and rows 0 to 3 on screen, index runs 0, 1, 2, 3, then 4 exceeds the last visible
			// row, so it restarts at 0 and colorIndex rises by one.
			if (ArrayModel.deviceList.size() <= index
					|| index > deviceView.getLastVisiblePosition()) {
				index = deviceView.getFirstVisiblePosition();
				colorIndex++;
			}
			// Stored in the field so that the ReadThread built next captures this device.
			ip = ips.get(index);
			// The read runs alongside message 3, so the row is drawn from whatever the Device
			// holds when the message is handled, usually the values stored by the previous round's
			// read.
			new ReadThread().start();
			handler.sendEmptyMessage(3);
			// The delay is read again on each tick, so interval changes apply from the next
			// reschedule.
			timerHandler.postDelayed(this, ArrayModel.time);
		}
	};

	class ReadThread extends Thread {
		String ip = MainActivity.this.ip; // the device whose turn started this read

		@Override
		public void run() {
			boolean containsKey = ArrayModel.deviceList.containsKey(ip);
			try {
				if (containsKey) {
					Device device = ArrayModel.deviceList.get(ip);
					// Devices with a settings window open are skipped, so polling does not talk to
					// the device while orders from that window are in flight.
					if (!device.isSet()) {
						String tempData = "";
						// Remote devices are read over their kept relay socket, LAN devices by
						// address and port.
						if (device.isRemote()) {
							tempData = IpDAL.sendOrder("ReadALL",
									device.getSocket());
						} else {
							tempData = IpDAL.sendOrder("ReadALL",
									device.getIp(), device.getPort());
						}
						if (tempData != null && !"".equals(tempData)) {
							// Each line is tested against every key below without else, so one
							// line can set several fields; values are the text after the first
							// colon, trimmed.
							String[] tempDs = tempData.split("\n");
							for (int i = 0; i < tempDs.length; i++) {
								if (tempDs[i].contains("T0")) {
									ArrayModel.deviceList
											.get(ip)
											.setT0(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("T1")) {
									ArrayModel.deviceList
											.get(ip)
											.setT1(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("T2")) {
									ArrayModel.deviceList
											.get(ip)
											.setT2(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("T3")) {
									ArrayModel.deviceList
											.get(ip)
											.setT3(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("T4")) {
									ArrayModel.deviceList
											.get(ip)
											.setT4(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								// DA lines contain "A1" to "A4" as well, as in "DA1: 2.5,4.0"; the
								// comma test keeps them out of the A fields.
								if (tempDs[i].contains("A1")
										&& !tempDs[i].contains(",")) {
									ArrayModel.deviceList
											.get(ip)
											.setA1(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("A2")
										&& !tempDs[i].contains(",")) {
									ArrayModel.deviceList
											.get(ip)
											.setA2(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("A3")
										&& !tempDs[i].contains(",")) {
									ArrayModel.deviceList
											.get(ip)
											.setA3(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("A4")
										&& !tempDs[i].contains(",")) {
									ArrayModel.deviceList
											.get(ip)
											.setA4(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("Relay1")) {
									ArrayModel.deviceList
											.get(ip)
											.setK1(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("Relay2")) {
									ArrayModel.deviceList
											.get(ip)
											.setK2(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("Relay3")) {
									ArrayModel.deviceList
											.get(ip)
											.setK3(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("Relay4")) {
									ArrayModel.deviceList
											.get(ip)
											.setK4(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("Relay5")) {
									ArrayModel.deviceList
											.get(ip)
											.setK5(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("Relay6")) {
									ArrayModel.deviceList
											.get(ip)
											.setK6(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								// DA lines hold voltage and current separated by a comma: "DA1:
								// 2.5,4.0" gives DA_V1 "2.5" and DA_I1 "4.0". A DA line without a
								// comma makes substring throw, which ends parsing of this reply
								// through the outer catch.
								if (tempDs[i].contains("DA1")) {
									ArrayModel.deviceList
											.get(ip)
											.setDA_V1(
													tempDs[i].substring(
															tempDs[i]
																	.indexOf(":") + 1,
															tempDs[i]
																	.indexOf(","))
															.trim());
									ArrayModel.deviceList.get(ip).setDA_I1(
											tempDs[i].substring(tempDs[i]
													.indexOf(",") + 1));
								}
								if (tempDs[i].contains("DA2")) {
									ArrayModel.deviceList
											.get(ip)
											.setDA_V2(
													tempDs[i].substring(
															tempDs[i]
																	.indexOf(":") + 1,
															tempDs[i]
																	.indexOf(","))
															.trim());
									ArrayModel.deviceList.get(ip).setDA_I2(
											tempDs[i].substring(tempDs[i]
													.indexOf(",") + 1));
								}
								if (tempDs[i].contains("DA3")) {
									ArrayModel.deviceList
											.get(ip)
											.setDA_V3(
													tempDs[i].substring(
															tempDs[i]
																	.indexOf(":") + 1,
															tempDs[i]
																	.indexOf(",")));
									ArrayModel.deviceList.get(ip).setDA_I3(
											tempDs[i].substring(
													tempDs[i].indexOf(",") + 1)
													.trim());
								}
								if (tempDs[i].contains("DA4")) {
									ArrayModel.deviceList
											.get(ip)
											.setDA_V4(
													tempDs[i].substring(
															tempDs[i]
																	.indexOf(":") + 1,
															tempDs[i]
																	.indexOf(","))
															.trim());
									ArrayModel.deviceList.get(ip).setDA_I4(
											tempDs[i].substring(
													tempDs[i].indexOf(",") + 1)
													.trim());
								}
								if (tempDs[i].contains("Buzzer")) {
									ArrayModel.deviceList
											.get(ip)
											.setB1(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								// D1 to D4 do not collide with DA lines, which put the A between D
								// and the digit.
								if (tempDs[i].contains("D1")) {
									ArrayModel.deviceList
											.get(ip)
											.setD1(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("D2")) {
									ArrayModel.deviceList
											.get(ip)
											.setD2(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("D3")) {
									ArrayModel.deviceList
											.get(ip)
											.setD3(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
								if (tempDs[i].contains("D4")) {
									ArrayModel.deviceList
											.get(ip)
											.setD4(tempDs[i].substring(
													tempDs[i].indexOf(":") + 1)
													.trim());
								}
							}
						} else {
							// An empty or null reply marks every reading as Wait, which
							// getTempAndVol then shows on the row.
							ArrayModel.deviceList.get(ip).setT0("Wait");
							ArrayModel.deviceList.get(ip).setT1("Wait");
							ArrayModel.deviceList.get(ip).setT2("Wait");
							ArrayModel.deviceList.get(ip).setT3("Wait");
							ArrayModel.deviceList.get(ip).setT4("Wait");
							ArrayModel.deviceList.get(ip).setK1("Wait");
							ArrayModel.deviceList.get(ip).setK2("Wait");
							ArrayModel.deviceList.get(ip).setK3("Wait");
							ArrayModel.deviceList.get(ip).setK4("Wait");
							ArrayModel.deviceList.get(ip).setK5("Wait");
							ArrayModel.deviceList.get(ip).setK6("Wait");
							ArrayModel.deviceList.get(ip).setDA_V1("Wait");
							ArrayModel.deviceList.get(ip).setDA_V2("Wait");
							ArrayModel.deviceList.get(ip).setDA_V3("Wait");
							ArrayModel.deviceList.get(ip).setDA_V4("Wait");
							ArrayModel.deviceList.get(ip).setDA_I1("Wait");
							ArrayModel.deviceList.get(ip).setDA_I2("Wait");
							ArrayModel.deviceList.get(ip).setDA_I3("Wait");
							ArrayModel.deviceList.get(ip).setDA_I4("Wait");
							ArrayModel.deviceList.get(ip).setA1("Wait");
							ArrayModel.deviceList.get(ip).setA2("Wait");
							ArrayModel.deviceList.get(ip).setA3("Wait");
							ArrayModel.deviceList.get(ip).setA4("Wait");
							ArrayModel.deviceList.get(ip).setB1("Wait");
							ArrayModel.deviceList.get(ip).setD1("Wait");
							ArrayModel.deviceList.get(ip).setD2("Wait");
							ArrayModel.deviceList.get(ip).setD3("Wait");
							ArrayModel.deviceList.get(ip).setD4("Wait");
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed in every phase, so the activity never finishes on it; only the first
		// down event, not key repeats or the up event, counts toward exitApp.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				exitApp();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private long exitTime = 0;

	/**
	 * 退出应用
	 */
	private void exitApp() {
		// Two back presses within 2000 ms exit: presses at t and t+1.5 s exit, while presses at t
		// and t+2.5 s only show the toast twice. exitTime starts at 0, so the very first press
		// always shows the toast.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(this, getResources().getString(R.string.exitagain),
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			MyApplication.exit();
		}
	}

	/**
	 * 添加设备
	 */
	private void addDevice() {
		// 显示添加设备的对话框
		try {
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					R.layout.adddialog);
			builder.setTitle(getResources().getString(R.string.adddevice));
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Validation runs on the main thread; only the connect-and-read goes
							// to a worker, which reports with code 1 on success or 592 on failure.
							final EditText edit = builder.getEdit();
							final EditText editPort = builder.getEditPort();
							final String ip = edit.getText().toString();
							final String port = editPort.getText().toString();
							if (ip != null && !"".equals(ip)) {
								if (port != null && !"".equals(port)) {
									if (PubMethod.isIp(ip) && PubMethod.isInt(port)) {
										// 首先判断是否存在
										new Thread() {
											public void run() {
												try {
													// Connects with a three-second timeout; a refused or
													// silent address throws and ends in the catch with
													// code 592.
													Socket test = new Socket();
													SocketAddress socketAddress = new InetSocketAddress(
															ip, Integer.parseInt(port));
													test.connect(socketAddress,
															3000);
													if (test.isConnected()) {
														// The duplicate check uses the typed address, while
														// the Device is stored under the IP it reports in
														// its IP line; an address already listed produces no
														// message at all.
														if (!ArrayModel.deviceList
																.containsKey(ip)) {
															data = IpDAL
																	.sendOrder(
																			"ReadDeviceImformation",
																			test);
															if (!"".equals(data)) {
																String[] ds = data
																		.split("\n");
																Device device = new Device();
																device.setRemote(false);
																// Same key-and-value parsing as addRemoteDevice,
																// except that the address is stored unprefixed and
																// the port is the one the user typed, since later
																// LAN orders connect with getIp() and getPort().
																for (int i = 0; i < ds.length; i++) {
																	String str = ds[i]
																			.substring(
																					ds[i]
																							.indexOf(":") + 1)
																			.trim();
																	if (ds[i]
																			.contains("UserName")) {
																		device.setDeviceName(str);
																	} else if (ds[i]
																			.contains("PassWord")) {
																		device.setPassWord(str);
																	} else if (ds[i]
																			.contains("PassWord")) {
																		device.setPassWord(str);
																	} else if (ds[i]
																			.contains("IP")) {
																		device.setIp(str);
																	} else if (ds[i]
																			.contains("Gateway")) {
																		device.setGateWay(str);
																	} else if (ds[i]
																			.contains("Port")) {
																		device.setPort(Integer.parseInt(port));
																	} else if (ds[i]
																			.contains("MASK")) {
																		device.setMask(str);
																	} else if (ds[i]
																			.contains("MAC")) {
																		device.setMac(str);
																	} else if (ds[i]
																			.contains("ReadInterval")) {
																		device.setInterval(5);
																	} else if (ds[i]
																			.contains("FW")) {
																		device.setFirmware(str);
																		if (str.contains("LAN563V")) {
																			if (ArrayModel.isSingle
																					.containsKey(device
																							.getIp())) {
																				ArrayModel.isSingle
																						.remove(device
																								.getIp());
																			}
																			Map<String, Boolean> map = new HashMap<String, Boolean>();
																			ArrayModel.isSingle
																					.put(device.getIp(),
																							map);
																		}
																	} else if (ds[i]
																			.contains("Web")) {
																		if (str.contains("ON")) {
																			device.setWeb(true);
																		} else {
																			device.setWeb(false);
																		}
																	} else if (ds[i]
																			.contains("Factory Date")) {
																		device.setFactory(str);
																	} else if (ds[i]
																			.contains("CH1")) {
																		if (ArrayModel.isSingle
																				.containsKey(device
																						.getIp())) {
																			if (ds[i]
																					.contains("differential")) {
																				ArrayModel.isSingle
																						.get(device
																								.getIp())
																						.put("CH1",
																								false);
																			} else {
																				ArrayModel.isSingle
																						.get(device
																								.getIp())
																						.put("CH1",
																								true);
																			}
																		}
																	} else if (ds[i]
																			.contains("CH2")
																			&& ArrayModel.isSingle
																					.containsKey(device
																							.getIp())) {
																		if (ds[i]
																				.contains("differential")) {
																			ArrayModel.isSingle
																					.get(device
																							.getIp())
																					.put("CH2",
																							false);
																		} else {
																			ArrayModel.isSingle
																					.get(device
																							.getIp())
																					.put("CH2",
																							true);
																		}
																	}
																}
																// Unlike addRemoteDevice, the control or alarm read
																// follows the information read without a pause; only
																// the zero read and the final store are preceded by
																// 200 ms sleeps.
																if (model == 1) {
																	// 获取自控模块的设置
																	String str = IpDAL
																			.sendOrder(
																					"ReadControlModel",
																					test);
																	if (!TextUtils
																			.isEmpty(str)) {
																		PubMethod
																				.loadAuto(
																						device,
																						str);
																	}
																}
																if (model == 2) {
																	String str = IpDAL
																			.sendOrder(
																					"ReadLimit",
																					test);
																	if (!TextUtils
																			.isEmpty(str)) {
																		PubMethod
																				.loadAlarm(
																						device,
																						str);
																	}
																}
																if (device
																		.getFirmware()
																		.contains(
																				"LAN563V")) {
																	Thread.sleep(200);
																	String str = IpDAL
																			.sendOrder(
																					"ReadZero",
																					test);
																	if (!TextUtils
																			.isEmpty(str)) {
																		PubMethod
																				.loadZero(
																						device,
																						str);
																	}
																}
																// 获取各个通道的设置
																String str = IpDAL
																		.sendOrder(
																				"ReadCalibrate",
																				test);
																if (!TextUtils
																		.isEmpty(str)) {
																	PubMethod
																			.loadChannel(
																					device,
																					str);
																}
																Thread.sleep(200);
																ArrayModel.deviceList
																		.put(device.getIp(),
																				device);
																// The worker may not touch views, so the new IP goes
																// to the handler, which records history and rebuilds
																// the list.
																Message message = new Message();
																Bundle bundle = new Bundle();
																bundle.putString(
																		"ip",
																		device.getIp());
																message.setData(bundle);
																message.what = 1;
																handler.sendMessage(message);
															}
														}
													} else {
														handler.sendEmptyMessage(592);
													}
													// The probe socket is closed after reading; LAN
													// devices are later reached by address and port, not
													// through this socket.
													test.close();
												} catch (Exception e) {
													handler.sendEmptyMessage(592);
												}
											};
										}.start();
									} else {
										showTip(getResources().getString(
												R.string.iptip));
									}
								} else {
									showTip(getResources().getString(
											R.string.notnull));
								}
							} else {
								showTip(getResources()
										.getString(R.string.notnull));
							}
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * 搜索设备
	 */
	private void selectDevice() {
		// 显示搜索设备的对话框
		try {
			// Both buttons only close the dialog; no search is started by this method.
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					R.layout.selectdialog);
			builder.setTitle(getResources().getString(R.string.fnddevice));
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * 打开历史设备记录
	 */
	private void historyDevice() {
		// 进入信息文件里查找设备
		try {
			CustomDialog.Builder builder = new CustomDialog.Builder(this,
					R.layout.basedialog);
			builder.setMessage(getResources().getString(R.string.histoeytip));
			builder.setTitle(getResources().getString(R.string.history));
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// showLoadWindow must run first: it resets isStop and binds ipText and
							// endBtn, which loadDevice uses at once.
							showLoadWindow();
							loadDevice(0);
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} catch (Exception e) {
		}
	}

	/**
	 * 向ListView添加item
	 */
	private void showDevices() {
		try {
			// The empty-state text is hidden even when deviceList is empty, which leaves an empty
			// list on screen.
			noDevice.setVisibility(View.GONE);
			deviceView.setVisibility(View.VISIBLE);
			deviceMap.clear();
			for (String ip : ArrayModel.deviceList.keySet()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("deviceName", ArrayModel.deviceList.get(ip)
						.getDeviceName());
				// The IP is wrapped in parentheses for display; getTempAndVol and hideLinear strip
				// them before using the text as a key, while the item-click handler and selectIp
				// pass it on as shown.
				map.put("deviceIP", "(" + ip + ")");
				deviceMap.add(map);
			}
			// Modes 1 and 2 use different row layouts; model 0 builds no new adapter.
			if (model == 1) {
				adapter = new SimpleAdapter(this, deviceMap,
						R.layout.deviceitem, new String[] { "deviceName",
								"deviceIP" },
						new int[] { R.id.deviceName, R.id.deviceIp });
			} else if (model == 2) {
				adapter = new SimpleAdapter(this, deviceMap,
						R.layout.deviceitem1, new String[] { "deviceName",
								"deviceIP" },
						new int[] { R.id.deviceName, R.id.deviceIp });
			}
			deviceView.setAdapter(adapter);
		} catch (Exception e) {
		}
	}

	private class DeviceItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Passes the row's displayed text, parentheses included, as the ip extra for
			// DataActivity.
			TextView ipText = (TextView) view.findViewById(R.id.deviceIp);
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, DataActivity.class);
			intent.putExtra("ip", ipText.getText());
			startActivity(intent);
		}
	}

	private void showTip(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	boolean isRunning = false;
	List<String> ips = new ArrayList<String>();

	public void startRead(View view) {
		// Starts or pauses polling and relabels the button; starting needs at least one device,
		// and the first tick comes after one full interval.
		try {
			Button btn = (Button) view;
			if (!isRunning) {
				if (ArrayModel.deviceList.size() > 0) {
					isRunning = true;
					btn.setText(getResources().getString(R.string.pause));
					timerHandler.postDelayed(runnable, ArrayModel.time);
				} else {
					showTip(getResources().getString(R.string.startip));
				}
			} else {
				timerHandler.removeCallbacks(runnable);
				isRunning = false;
				btn.setText(getResources().getString(R.string.start));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Counts completed passes over the visible rows; its parity makes mode-2 readings alternate
	 * between their computed colors and black, one pass each.
	 */
	int colorIndex = 0;
	/**
	 * Device key chosen by the latest tick, captured by each new ReadThread.
	 */
	String ip = "";
	/**
	 * Title bar of the last highlighted row, set back to the normal color when the next row is
	 * highlighted.
	 */
	RelativeLayout oldRel;

	private void getTempAndVol() {
		try {
			int start = deviceView.getFirstVisiblePosition();
			// ListView only has child views for visible rows, so the absolute index is shifted by
			// the first visible position: index 7 with row 5 at the top is child 2.
			View view = (View) deviceView.getChildAt(index - start);
			RelativeLayout titleRel = (RelativeLayout) view
					.findViewById(R.id.titleView);
			// Only one row is highlighted at a time: the previous title returns to the normal
			// color before the current one gets the highlight color.
			if (oldRel != null) {
				oldRel.setBackgroundColor(Color.rgb(69, 185, 124));
			}
			titleRel.setBackgroundColor(Color.rgb(255, 192, 203));
			oldRel = titleRel;
			// 显示设备ip
			TextView ipText = (TextView) view.findViewById(R.id.deviceIp);
			TextView nameText = (TextView) view.findViewById(R.id.deviceName);
			// The row's text without its parentheses is the key the device was listed under.
			String ip = ipText.getText().toString().replace("(", "")
					.replace(")", "");
			Device device = ArrayModel.deviceList.get(ip);
			// 若device的IP发生变化，需要重新更新设备列表
			if (!ip.equals(device.getIp())) {
				ArrayModel.deviceList.remove(ip);
				ArrayModel.deviceList.put(device.getIp(), device);
			}
			// The row is relabelled from the Device, so a changed IP shows here before the list is
			// next rebuilt.
			ipText.setText("(" + device.getIp() + ")");
			nameText.setText(device.getDeviceName());
			if (model == 1) {
				// 显示设备内容
				TextView t0 = (TextView) view.findViewById(R.id.t0);
				TextView t1 = (TextView) view.findViewById(R.id.t1);
				TextView t2 = (TextView) view.findViewById(R.id.t2);
				TextView t3 = (TextView) view.findViewById(R.id.t3);
				TextView t4 = (TextView) view.findViewById(R.id.t4);
				TextView a1 = (TextView) view.findViewById(R.id.a1);
				TextView a2 = (TextView) view.findViewById(R.id.a2);
				TextView a3 = (TextView) view.findViewById(R.id.a3);
				TextView a4 = (TextView) view.findViewById(R.id.a4);
				TextView k1 = (TextView) view.findViewById(R.id.k1);
				TextView k2 = (TextView) view.findViewById(R.id.k2);
				TextView k3 = (TextView) view.findViewById(R.id.k3);
				TextView k4 = (TextView) view.findViewById(R.id.k4);
				TextView k5 = (TextView) view.findViewById(R.id.k5);
				TextView k6 = (TextView) view.findViewById(R.id.k6);
				TextView da1 = (TextView) view.findViewById(R.id.DA1);
				TextView da2 = (TextView) view.findViewById(R.id.DA2);
				TextView da3 = (TextView) view.findViewById(R.id.DA3);
				TextView da4 = (TextView) view.findViewById(R.id.DA4);
				TextView b1 = (TextView) view.findViewById(R.id.b1);
				t0.setText(device.getT0());
				// A reading other than NoSensor gets element 3 of the device's channelMap entry
				// for that key appended, or nothing when the key is absent; NoSensor is shown
				// bare.
				if ("NoSensor".equals(device.getT1())) {
					t1.setText(device.getT1());
				} else {
					t1.setText(device.getT1()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("T1") ? ArrayModel.channelMap
									.get(device.getIp()).get("T1")[3] : ""));
				}
				if ("NoSensor".equals(device.getT2())) {
					t2.setText(device.getT2());
				} else {
					t2.setText(device.getT2()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("T2") ? ArrayModel.channelMap
									.get(device.getIp()).get("T2")[3] : ""));
				}
				if ("NoSensor".equals(device.getT3())) {
					t3.setText(device.getT3());
				} else {
					t3.setText(device.getT3()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("T3") ? ArrayModel.channelMap
									.get(device.getIp()).get("T3")[3] : ""));
				}
				if ("NoSensor".equals(device.getT4())) {
					t4.setText(device.getT4());
				} else {
					t4.setText(device.getT4()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("T4") ? ArrayModel.channelMap
									.get(device.getIp()).get("T4")[3] : ""));
				}
				// The A channels have no NoSensor case and get the suffix whenever their key
				// exists.
				a1.setText(device.getA1()
						+ (ArrayModel.channelMap.get(device.getIp())
								.containsKey("A1") ? ArrayModel.channelMap.get(
								device.getIp()).get("A1")[3] : ""));
				a2.setText(device.getA2()
						+ (ArrayModel.channelMap.get(device.getIp())
								.containsKey("A2") ? ArrayModel.channelMap.get(
								device.getIp()).get("A2")[3] : ""));
				a3.setText(device.getA3()
						+ (ArrayModel.channelMap.get(device.getIp())
								.containsKey("A3") ? ArrayModel.channelMap.get(
								device.getIp()).get("A3")[3] : ""));
				a4.setText(device.getA4()
						+ (ArrayModel.channelMap.get(device.getIp())
								.containsKey("A4") ? ArrayModel.channelMap.get(
								device.getIp()).get("A4")[3] : ""));
				k1.setText(device.getK1());
				k2.setText(device.getK2());
				k3.setText(device.getK3());
				k4.setText(device.getK4());
				k5.setText(device.getK5());
				k6.setText(device.getK6());
				// DA rows combine voltage and current as voltage, suffix, comma, current, suffix,
				// each suffix looked up separately under DA_Vn and DA_In.
				if ("NoSensor".equals(device.getDA_V1())) {
					da1.setText(device.getDA_V1());
				} else {
					da1.setText(device.getDA_V1()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("DA_V1") ? ArrayModel.channelMap
									.get(device.getIp()).get("DA_V1")[3] : "")
							+ ","
							+ device.getDA_I1()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("DA_I1") ? ArrayModel.channelMap
									.get(device.getIp()).get("DA_I1")[3] : ""));
				}
				if ("NoSensor".equals(device.getDA_V2())) {
					da2.setText(device.getDA_V2());
				} else {
					da2.setText(device.getDA_V2()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("DA_V2") ? ArrayModel.channelMap
									.get(device.getIp()).get("DA_V2")[3] : "")
							+ ","
							+ device.getDA_I2()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("DA_I2") ? ArrayModel.channelMap
									.get(device.getIp()).get("DA_I2")[3] : ""));
				}
				if ("NoSensor".equals(device.getDA_V3())) {
					da3.setText(device.getDA_V3());
				} else {
					da3.setText(device.getDA_V3()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("DA_V3") ? ArrayModel.channelMap
									.get(device.getIp()).get("DA_V3")[3] : "")
							+ ","
							+ device.getDA_I3()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("DA_I3") ? ArrayModel.channelMap
									.get(device.getIp()).get("DA_I3")[3] : ""));
				}
				if ("NoSensor".equals(device.getDA_V4())) {
					da4.setText(device.getDA_V4());
				} else {
					da4.setText(device.getDA_V4()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("DA_V4") ? ArrayModel.channelMap
									.get(device.getIp()).get("DA_V4")[3] : "")
							+ ","
							+ device.getDA_I4()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("DA_I4") ? ArrayModel.channelMap
									.get(device.getIp()).get("DA_I4")[3] : ""));
				}
				b1.setText(device.getB1());
				// One CSV line per tick, time first, then T1 to T4 and A1 to A4, appended to this
				// device's log through FileOperating.
				saveLog(
						new StringBuilder().append(PubMethod.getTime())
								.append(",").append(device.getT1()).append(",")
								.append(device.getT2()).append(",")
								.append(device.getT3()).append(",")
								.append(device.getT4()).append(",")
								.append(device.getA1()).append(",")
								.append(device.getA2()).append(",")
								.append(device.getA3()).append(",")
								.append(device.getA4()).toString(),
						device.getIp());
			} else if (model == 2) {
				TextView d1 = (TextView) view.findViewById(R.id.d1);
				TextView d2 = (TextView) view.findViewById(R.id.d2);
				TextView d3 = (TextView) view.findViewById(R.id.d3);
				TextView d4 = (TextView) view.findViewById(R.id.d4);

				if ("NoSensor".equals(device.getD1())) {
					d1.setText(device.getD1());
				} else {
					d1.setText(device.getD1()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("D1") ? ArrayModel.channelMap
									.get(device.getIp()).get("D1")[3] : ""));
				}
				if ("NoSensor".equals(device.getD2())) {
					d2.setText(device.getD2());
				} else {
					d2.setText(device.getD2()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("D2") ? ArrayModel.channelMap
									.get(device.getIp()).get("D2")[3] : ""));
				}
				if ("NoSensor".equals(device.getD3())) {
					d3.setText(device.getD3());
				} else {
					d3.setText(device.getD3()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("D3") ? ArrayModel.channelMap
									.get(device.getIp()).get("D3")[3] : ""));
				}
				if ("NoSensor".equals(device.getD4())) {
					d4.setText(device.getD4());
				} else {
					d4.setText(device.getD4()
							+ (ArrayModel.channelMap.get(device.getIp())
									.containsKey("D4") ? ArrayModel.channelMap
									.get(device.getIp()).get("D4")[3] : ""));
				}
				// The parity of colorIndex flips once per pass over the visible rows, so the
				// computed colors and black alternate pass by pass.
				if (colorIndex % 2 == 0) {
					d1.setTextColor(PubMethod.getColor(device, "D1"));
					d2.setTextColor(PubMethod.getColor(device, "D2"));
					d3.setTextColor(PubMethod.getColor(device, "D3"));
					d4.setTextColor(PubMethod.getColor(device, "D4"));
				} else {
					d1.setTextColor(Color.BLACK);
					d2.setTextColor(Color.BLACK);
					d3.setTextColor(Color.BLACK);
					d4.setTextColor(Color.BLACK);
				}
				// Mode 2 logs the time followed by D1 to D4.
				saveLog(
						new StringBuilder().append(PubMethod.getTime())
								.append(",").append(device.getD1()).append(",")
								.append(device.getD2()).append(",")
								.append(device.getD3()).append(",")
								.append(device.getD4()).toString(),
						device.getIp());
			}
			// While the curve window is open, each tick appends one point per series at x =
			// current count + 1, from T1 to T4 in mode 1 or D1 to D4 in mode 2; the dataset is
			// cleared and the four series added again before invalidate redraws the chart.
			if (isCurve) {
				PubMethod.dataset.clear();
				PubMethod.series1.add((PubMethod.series1.getItemCount() + 1),
						PubMethod.getDouble(model == 1 ? device.getT1()
								: device.getD1()));
				PubMethod.series2.add((PubMethod.series2.getItemCount() + 1),
						PubMethod.getDouble(model == 1 ? device.getT2()
								: device.getD2()));
				PubMethod.series3.add((PubMethod.series3.getItemCount() + 1),
						PubMethod.getDouble(model == 1 ? device.getT3()
								: device.getD3()));
				PubMethod.series4.add((PubMethod.series4.getItemCount() + 1),
						PubMethod.getDouble(model == 1 ? device.getT4()
								: device.getD4()));
				PubMethod.dataset.addSeries(PubMethod.series1);
				PubMethod.dataset.addSeries(PubMethod.series2);
				PubMethod.dataset.addSeries(PubMethod.series3);
				PubMethod.dataset.addSeries(PubMethod.series4);
				PubMethod.chart.invalidate();
			}

			// index advances only when the whole update succeeded; an exception above skips this
			// line, so the same row is tried again on the next tick.
			index++;
		} catch (Exception e) {
		}
	}

	private void saveLog(String log, String ip) {
		FileOperating.addLog(log, ip);
	}

	LinearLayout linearLayout;
	/**
	 * IP of the row last opened or closed by hideLinear; the set handlers and showCurveWindow act
	 * on this device.
	 */
	String selIp;
	/**
	 * Currently expanded detail layout and its arrow image, collapsed when another row is
	 * expanded.
	 */
	LinearLayout oldLayout;
	ImageView oldImage;

	/**
	 * 隐藏温度 和 电压
	 * 
	 * @param view
	 */
	public void hideLinear(View view) {
		// The clicked view sits two levels below the row, whose deviceIp text identifies the
		// device; selIp is updated even when the row is being collapsed.
		View parent = (View) view.getParent().getParent();
		TextView ipText = (TextView) parent.findViewById(R.id.deviceIp);
		selIp = ipText.getText().toString().replace("(", "").replace(")", "");
		ImageView imageView = (ImageView) parent.findViewById(R.id.hideImage);
		LinearLayout layout = (LinearLayout) parent
				.findViewById(R.id.showLinear);
		// Expanding one row collapses the one expanded before, so at most one row shows its
		// details.
		if (layout.getVisibility() == View.GONE) {
			if (oldLayout != null) {
				oldLayout.setVisibility(View.GONE);
				oldImage.setImageResource(R.drawable.min);
			}
			layout.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.max);
			oldLayout = layout;
			oldImage = imageView;
		} else {
			layout.setVisibility(View.GONE);
			imageView.setImageResource(R.drawable.min);
		}
	}

	View realView;

	/**
	 * 实时温度 显示实时工作的温度
	 */
	private void showRelTemp() {
		// Shows the realtime layout in a dimmed full-width popup and keeps its view in realView.
		realView = LayoutInflater.from(this).inflate(R.layout.realtemp, null);
		PopupWindow window = new PopupWindow(realView,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		backgroundAlpha(0.2f);
		window.setOnDismissListener(new PopupDismissListener());
		window.setBackgroundDrawable(new BitmapDrawable());
		window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Set by the load window's end button; loadDevice checks it before starting each next address,
	 * so a read already in progress still finishes.
	 */
	boolean isStop = false;
	TextView ipText;
	Button endBtn;

	private void showLoadWindow() {
		try {
			View v = LayoutInflater.from(this).inflate(R.layout.loadwindow,
					null);
			final PopupWindow window = new PopupWindow(v,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, true);
			window.setTouchable(true);
			window.setOnDismissListener(new PopupDismissListener());
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOutsideTouchable(true);
			// 背景设置为阴暗状态
			backgroundAlpha(0.3f);
			// Reset on every open so that a previous stop does not cancel the new run.
			isStop = false;
			ipText = (TextView) v.findViewById(R.id.loadText);
			endBtn = (Button) v.findViewById(R.id.endBtn);
			endBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isStop = true;
					window.dismiss();
				}
			});
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
					0);
		} catch (Exception e) {
		}
	}

	/**
	 * 加载本地设备
	 */
	private void loadDevice(final int flagIdx) {
		// Loads history entries one at a time: each call handles flagIdx on a new thread and the
		// handler calls back with flagIdx + 1, code 4 after a load or 18 after a skip or failure,
		// so addresses are tried strictly in order. The chain ends when the index passes the end
		// of the list or isStop is set, and the end button is then clicked to close the window.
		if (ArrayModel.historyList.size() > flagIdx && !isStop) {
			final String ip = ArrayModel.historyList.get(flagIdx);
			// Runs on the main thread both at the start and when called from the handler, so the
			// label can be updated here.
			ipText.setText(new StringBuilder()
					.append(getResources().getString(R.string.load)).append(ip)
					.toString());
			new Thread() {
				public void run() {
					try {
						Thread.sleep(200);
						Socket test = new Socket();
						// History entries are always tried on port 5200 with a three-second
						// connect timeout.
						SocketAddress socketAddress = new InetSocketAddress(ip,
								5200);
						test.connect(socketAddress, 3000);
						if (test.isConnected()) {
							// Addresses already listed are skipped straight to the next index.
							if (!ArrayModel.deviceList.containsKey(ip)) {
								data = IpDAL.sendOrder(
										"ReadDeviceImformation", test);
								if (!"".equals(data)) {
									// Unlike the add paths, this reply is parsed by position:
									// element 0 name, 1 password, 2 IP, 3 gateway, 4 port, 5
									// interval, 8 firmware, with values left untrimmed. A reply
									// with fewer than nine lines or a non-numeric port or interval
									// throws and is skipped through code 18.
									String[] ds = data.split("\n");
									Device device = new Device();
									device.setSocket(test);
									// 设备名称
									device.setDeviceName(ds[0].substring(ds[0]
											.indexOf(":") + 1));
									// 密码
									device.setPassWord(ds[1].substring(ds[1]
											.indexOf(":") + 1));
									// IP
									device.setIp(ds[2].substring(ds[2]
											.indexOf(":") + 1));
									// 网关
									device.setGateWay(ds[3].substring(ds[3]
											.indexOf(":") + 1));
									// 端口号
									device.setPort(Integer.parseInt(ds[4]
											.substring(ds[4].indexOf(":") + 1)));
									// 频率
									device.setInterval(Integer.parseInt(ds[5]
											.substring(ds[5].indexOf(":") + 1)));
									// firmware, control or alarm settings and the calibration table, as adding a device reads them
									device.setFirmware(ds[8].substring(ds[8].indexOf(":") + 1));
									if (model == 1) {
										PubMethod.loadAuto(device, IpDAL.sendOrder("ReadControlModel", test));
									} else if (model == 2) {
										PubMethod.loadAlarm(device, IpDAL.sendOrder("ReadLimit", test));
									}
									PubMethod.loadChannel(device, IpDAL.sendOrder("ReadCalibrate", test));
									// Keyed by the IP the device reports, which may differ from
									// the history address it was reached at.
									ArrayModel.deviceList.put(
											ds[2].substring(ds[2].indexOf(":") + 1), device);
									Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("ip", device.getIp());
									// The next index travels in the bundle, next to the IP that
									// the handler's history check needs.
									bundle.putInt("flagIdx", flagIdx + 1);
									message.setData(bundle);
									message.what = 4;
									handler.sendMessage(message);
								}
							} else {
								// A known address is not read again; the chain moves on to the
								// next index.
								handler.obtainMessage(18, flagIdx + 1, 0).sendToTarget();
							}
						}
					} catch (Exception e) {
						// an address that does not answer is skipped: go on with the next one
						handler.obtainMessage(18, flagIdx + 1, 0).sendToTarget();
						Log.i("test", e.getMessage());
					}
				}

			
			}.start();
		} else {
			// Clicking the end button sets isStop and dismisses the window, which also restores
			// the background.
			endBtn.performClick();
		}
	}

	/**
	 * True while the curve window is open; getTempAndVol feeds the chart only then.
	 */
	boolean isCurve = false;

	/**
	 * 显示实时曲线
	 * 
	 * @param view
	 */
	public void showCurveWindow(View view) {
		// Opens the chart titled with selIp, the row last toggled by hideLinear.
		isCurve = true;
		showCurveWindow(selIp);
	}

	private void showCurveWindow(String ip) {
		try {
			View v = LayoutInflater.from(this).inflate(R.layout.curvewindow,
					null);
			final PopupWindow window = new PopupWindow(v,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, true);
			window.setTouchable(true);
			// Only the exit button is wired to close this window.
			window.setOutsideTouchable(false);
			TextView ipTitle = (TextView) v.findViewById(R.id.ipTitle);
			ipTitle.setText(ip);
			final LinearLayout chart = (LinearLayout) v.findViewById(R.id.chart);
			// The chart view is added only when the container is empty; dismissal clears isCurve,
			// calls PubMethod.huanyuan and removes the view, so each opening adds a view from
			// PubMethod.initCurve again.
			if (chart.getChildCount() < 1) {
				chart.addView(PubMethod.initCurve(getApplicationContext()),
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT));
			}
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					isCurve = false;
					PubMethod.huanyuan();
					chart.removeAllViews();
				}
			});
			Button exitBtn = (Button) v.findViewById(R.id.exitBtn);
			exitBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					window.dismiss();
				}
			});
			// 在中间
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
					0);
		} catch (Exception e) {
		}
	}

	private void showSetWindow(String tag) {
		try {
			// Shows tag as the title above upper and lower fields; both buttons only close the
			// window, and PopupDismissListener restores the background.
			View v = LayoutInflater.from(this).inflate(R.layout.inputsetdialog,
					null);
			final PopupWindow window = new PopupWindow(v,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);
			window.setTouchable(true);
			window.setOnDismissListener(new PopupDismissListener());
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOutsideTouchable(true);
			// 背景设置为阴暗状态
			backgroundAlpha(0.3f);
			EditText title = (EditText) v.findViewById(R.id.title);
			title.setText(tag);
			EditText text = (EditText) v.findViewById(R.id.editUpper);
			EditText text1 = (EditText) v.findViewById(R.id.editLower);
			Button negBtn = (Button) v.findViewById(R.id.negativeButton);
			negBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					window.dismiss();
				}
			});
			Button posBtn = (Button) v.findViewById(R.id.positiveButton);
			posBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					window.dismiss();
				}
			});
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
					0);
		} catch (Exception e) {
		}
	}

	/**
	 * Group of the most recently opened relay or DA window; the handler's codes 5 and 6 switch
	 * whether it can be clicked.
	 */
	RadioGroup g2;

	private void showRelayWindow(final Device device, final String tag) {
		try {
			// Marking the device as being set makes ReadThread skip it; SetDismissListener clears
			// the mark however the window closes.
			device.setSet(true);
			View v = LayoutInflater.from(this).inflate(
					R.layout.relaysetdialog, null);
			final PopupWindow window = new PopupWindow(v,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);
			window.setTouchable(true);
			window.setOnDismissListener(new SetDismissListener(device));
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOutsideTouchable(true);
			// 背景设置为阴暗状态
			backgroundAlpha(0.3f);
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(tag);
			RadioGroup g1 = (RadioGroup) v.findViewById(R.id.modelGroup1);
			g2 = (RadioGroup) v.findViewById(R.id.modelGroup2);
			RadioGroup g3 = (RadioGroup) v.findViewById(R.id.modelGroup3);
			RadioButton r1 = (RadioButton) v.findViewById(R.id.rbtn1);
			RadioButton r2 = (RadioButton) v.findViewById(R.id.rbtn2);
			RadioButton r3 = (RadioButton) v.findViewById(R.id.rbtn3);
			RadioButton r4 = (RadioButton) v.findViewById(R.id.rbtn4);
			RadioButton r5 = (RadioButton) v.findViewById(R.id.rbtn5);
			RadioButton r6 = (RadioButton) v.findViewById(R.id.rbtn6);
			final LinearLayout rLayout = (LinearLayout) v
					.findViewById(R.id.recoveyLayout);
			final LinearLayout lLayout = (LinearLayout) v
					.findViewById(R.id.relayLayout);
			// Initial radio states are applied before the listeners are attached below, so showing
			// the current settings sends no orders; a missing map entry throws into the inner
			// catch and leaves the rest unchecked.
			if (ArrayModel.autoMap.containsKey(device.getIp())) {
				try {
					if (ArrayModel.autoMap.get(device.getIp()).get(tag)) {
						r1.setChecked(true);
					} else {
						r2.setChecked(true);
						rLayout.setVisibility(View.VISIBLE);
						lLayout.setVisibility(View.VISIBLE);
					}
					if (ArrayModel.readMap.get(device.getIp()).get(tag)) {
						r5.setChecked(true);
					} else {
						r6.setChecked(true);
					}
					// The current output value picks the ON or OFF radio; neither is checked when
					// it contains neither word.
					if (PubMethod.getValue(tag, device).contains("ON")) {
						r3.setChecked(true);
					} else if (PubMethod.getValue(tag, device).contains("OFF")) {
						r4.setChecked(true);
					}
				} catch (Exception e) {
				}
			}
			g1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {
					try {
						// Auto on sends SetAutoControl and hides the manual layouts; auto off
						// sends DisAutoControl and shows them. The device's OK reply yields code 6
						// or 5, which makes g2 unclickable or clickable, while autoMap is updated
						// at once without waiting.
						if (checkedId == r1.getId()) {
							doOrder("SetAutoControl:" + tag, 6, device);
							rLayout.setVisibility(View.GONE);
							lLayout.setVisibility(View.GONE);
							ArrayModel.autoMap.get(device.getIp()).put(tag,
									true);
						} else {
							doOrder("DisAutoControl:" + tag, 5, device);
							rLayout.setVisibility(View.VISIBLE);
							lLayout.setVisibility(View.VISIBLE);
							ArrayModel.autoMap.get(device.getIp()).put(tag,
									false);
						}
					} catch (Exception e) {
					}
				}
			});
			g2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {
					try {
						if (checkedId == r3.getId()) {
							// The order is the output's set prefix from PubMethod.setOut followed
							// by ON or OFF.
							doOrder(PubMethod.setOut(tag) + "ON", 256, device);
						} else {
							doOrder(PubMethod.setOut(tag) + "OFF", 257, device);
						}
					} catch (Exception e) {
					}
				}
			});
			g3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {
					try {
						if (checkedId == r5.getId()) {
							doOrder("SetControl:" + tag, 512, device);
							// readMap is written only when it has an entry for this device.
							if (ArrayModel.readMap.containsKey(device.getIp())) {
								ArrayModel.readMap.get(device.getIp()).put(tag,
										true);
							}
						} else {
							doOrder("DisControl:" + tag, 513, device);
							if (ArrayModel.readMap.containsKey(device.getIp())) {
								ArrayModel.readMap.get(device.getIp()).put(tag,
										false);
							}
						}
					} catch (Exception e) {
					}
				}
			});
			Button posBtn = (Button) v.findViewById(R.id.positiveButton);
			posBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					device.setSet(false);
					window.dismiss();
				}
			});
			// 在中间
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
					0);
		} catch (Exception e) {
		}
	}

	/**
	 * Channel the DA value is written to: the tag with DA replaced by DA_V or DA_I, so DA2 becomes
	 * DA_V2 or DA_I2.
	 */
	String tg;

	private void showDAWindow(final Device device, final String tag) {
		try {
			device.setSet(true);
			View v = LayoutInflater.from(this).inflate(R.layout.dasetdialog,
					null);
			final PopupWindow window = new PopupWindow(v,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);
			window.setTouchable(true);
			window.setOnDismissListener(new SetDismissListener(device));
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOutsideTouchable(true);
			// 背景设置为阴暗状态
			backgroundAlpha(0.3f);
			final TextView title = (TextView) v.findViewById(R.id.title);
			final TextView editRange = (TextView) v
					.findViewById(R.id.editRange);
			title.setText(tag);
			RadioGroup g1 = (RadioGroup) v.findViewById(R.id.modelGroup1);
			g2 = (RadioGroup) v.findViewById(R.id.modelGroup2);
			RadioGroup g3 = (RadioGroup) v.findViewById(R.id.modelGroup3);
			RadioGroup g4 = (RadioGroup) v.findViewById(R.id.modelGroup4);
			RadioButton r1 = (RadioButton) v.findViewById(R.id.rbtn1);
			RadioButton r2 = (RadioButton) v.findViewById(R.id.rbtn2);
			RadioButton r3 = (RadioButton) v.findViewById(R.id.rbtn3);
			RadioButton r4 = (RadioButton) v.findViewById(R.id.rbtn4);
			RadioButton r5 = (RadioButton) v.findViewById(R.id.rbtn5);
			RadioButton r6 = (RadioButton) v.findViewById(R.id.rbtn6);
			RadioButton r7 = (RadioButton) v.findViewById(R.id.rbtn7);
			RadioButton r8 = (RadioButton) v.findViewById(R.id.rbtn8);
			final EditText editDAVal = (EditText) v.findViewById(R.id.editDAVal);
			final LinearLayout rLayout1 = (LinearLayout) v
					.findViewById(R.id.rLayout1);
			final LinearLayout rLayout2 = (LinearLayout) v
					.findViewById(R.id.rLayout2);
			final LinearLayout rLayout3 = (LinearLayout) v
					.findViewById(R.id.rLayout3);
			final LinearLayout rLayout4 = (LinearLayout) v
					.findViewById(R.id.rLayout4);
			final LinearLayout rLayout5 = (LinearLayout) v
					.findViewById(R.id.rLayout5);
			// Same listener-free initialisation as the relay window, plus the protection group
			// from protMap; voltage is always preselected, so tg starts as the DA_V name.
			if (ArrayModel.autoMap.containsKey(device.getIp())) {
				if (ArrayModel.autoMap.get(device.getIp()).get(tag)) {
					r1.setChecked(true);
				} else {
					r2.setChecked(true);
					rLayout1.setVisibility(View.VISIBLE);
					rLayout2.setVisibility(View.VISIBLE);
					rLayout3.setVisibility(View.VISIBLE);
					rLayout4.setVisibility(View.VISIBLE);
					rLayout5.setVisibility(View.VISIBLE);
				}
				if (ArrayModel.readMap.get(device.getIp()).get(tag)) {
					r5.setChecked(true);
				} else {
					r6.setChecked(true);
				}
				r3.setChecked(true);
				tg = tag.replace("DA", "DA_V");
				if (ArrayModel.protMap.get(device.getIp()).get(tag)) {
					r7.setChecked(true);
				} else {
					r8.setChecked(true);
				}
			}
			g1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {
					if (checkedId == r1.getId()) {
						doOrder("SetAutoControl:" + tag, 6, device);
						rLayout1.setVisibility(View.GONE);
						rLayout2.setVisibility(View.GONE);
						rLayout3.setVisibility(View.GONE);
						rLayout4.setVisibility(View.GONE);
						rLayout5.setVisibility(View.GONE);
						ArrayModel.autoMap.get(device.getIp()).put(tag, true);
					} else {
						doOrder("DisAutoControl:" + tag, 5, device);
						rLayout1.setVisibility(View.VISIBLE);
						rLayout2.setVisibility(View.VISIBLE);
						rLayout3.setVisibility(View.VISIBLE);
						rLayout4.setVisibility(View.VISIBLE);
						rLayout5.setVisibility(View.VISIBLE);
						ArrayModel.autoMap.get(device.getIp()).put(tag, false);
					}
				}
			});
			g2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {
					// Only switches which channel name and range text the OK button will use;
					// nothing is sent here.
					if (checkedId == r3.getId()) {
						tg = tag.replace("DA", "DA_V");
						editRange.setText(getResources().getString(
								R.string.range));
					} else {
						tg = tag.replace("DA", "DA_I");
						editRange.setText(getResources().getString(
								R.string.range1));
					}
				}
			});
			g3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {
					if (checkedId == r5.getId()) {
						doOrder("SetControl:" + tag, 512, device);
						ArrayModel.readMap.get(device.getIp()).put(tag, true);
					} else {
						doOrder("DisControl:" + tag, 513, device);
						ArrayModel.readMap.get(device.getIp()).put(tag, false);
					}
				}
			});
			// Protection toggles send SetDAErr or DisDAErr and update protMap without waiting for
			// the reply.
			g4.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {
					if (checkedId == r7.getId()) {
						doOrder("SetDAErr:"+ tag, 512, device);
						ArrayModel.protMap.get(device.getIp()).put(tag, true);
					} else {
						doOrder("DisDAErr:"+ tag, 513, device);
						ArrayModel.protMap.get(device.getIp()).put(tag, false);
					}
				}
			});
			Button posBtn = (Button) v.findViewById(R.id.positiveButton);
			posBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A value is written only in manual mode: empty input keeps the window open,
					// otherwise the order is setOut(tg) plus the text, so DA1 with current
					// selected and "4" sends setOut("DA_I1") + "4". In automatic mode OK only
					// closes the window.
					if (r2.isChecked()) {
						String eval = editDAVal.getText().toString();
						if ("".equals(eval)) {
							showTip(getResources().getString(R.string.notnull));
						} else {
							doOrder(PubMethod.setOut(tg) + eval, 153, device);
							device.setSet(false);
							window.dismiss();
						}
					} else {
						device.setSet(false);
						window.dismiss();
					}
				}
			});
			Button negBtn = (Button) v.findViewById(R.id.negativeButton);
			negBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					device.setSet(false);
					window.dismiss();
				}
			});
			// 在中间
			window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0,
					0);
		} catch (Exception e) {
		}
	}

	private void showAlarmDialog(final Device device, final String tag) {
		device.setSet(true);
		View v = LayoutInflater.from(this).inflate(R.layout.alarmdialog, null);
		final PopupWindow window = new PopupWindow(v,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		window.setTouchable(true);
		window.setOnDismissListener(new SetDismissListener(device));
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
		// 背景设置为阴暗状态
		backgroundAlpha(0.3f);
		EditText editUpper = (EditText) v.findViewById(R.id.editUpper);
		EditText editLower = (EditText) v.findViewById(R.id.editLower);
		// Prefilled from alarmMap keys built as tag plus _max or _min, such as D1_max; with no
		// entry for the device the fields stay empty.
		if (ArrayModel.alarmMap.containsKey(device.getIp())) {
			editUpper.setText(""
					+ ArrayModel.alarmMap.get(device.getIp()).get(tag + "_max"));
			editLower.setText(""
					+ ArrayModel.alarmMap.get(device.getIp()).get(tag + "_min"));
		}
		Button posBtn = (Button) v.findViewById(R.id.positiveButton);
		posBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String upperStr = editUpper.getText().toString().trim();
				String lowerStr = editLower.getText().toString().trim();
				// Both bounds must be present and numeric, and max may equal min but not lie below
				// it: 10 and 10 pass, 5 and 10 show the alarm tip.
				if (!TextUtils.isEmpty(upperStr)
						&& !TextUtils.isEmpty(lowerStr)) {
					if (PubMethod.isDouble(upperStr)
							&& PubMethod.isDouble(lowerStr)) {
						double max = Double.parseDouble(upperStr);
						double min = Double.parseDouble(lowerStr);
						if (max < min) {
							showTip(getResources().getString(R.string.alarmtip));
						} else {
							// Two separate orders, upper then lower, each run on its own thread,
							// so the order in which they reach the device is not fixed.
							doOrder(tag + "_Upper:" + upperStr, 51, device);
							doOrder(tag + "_Lower:" + lowerStr, 51, device);
							// The local copy is updated right after sending, without waiting for
							// the replies.
							if (ArrayModel.alarmMap.containsKey(device.getIp())) {
								ArrayModel.alarmMap
										.get(device.getIp())
										.put(tag + "_max", max);
								ArrayModel.alarmMap
										.get(device.getIp())
										.put(tag + "_min", min);
							}
							device.setSet(false);
							window.dismiss();
						}
					} else {
						showTip(getResources().getString(R.string.errnum));
					}
				} else {
					showTip(getResources().getString(R.string.notnull));
				}
			}
		});
		Button negBtn = (Button) v.findViewById(R.id.negativeButton);
		negBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				device.setSet(false);
				window.dismiss();
			}
		});
		// 在中间
		window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	private void doOrder(final String order, final int flag, final Device device) {
		// Sends one order on a new thread and reports by handler code: flag when the reply
		// contains OK, 153 otherwise. Remote devices use their kept relay socket, LAN devices a
		// connection by address and port; the call returns at once, so consecutive calls can
		// overlap.
		new Thread() {
			public void run() {
				String data;
				if (device.isRemote()) {
					data = IpDAL.sendOrder(order, device.getSocket());
				} else {
					data = IpDAL.sendOrder(order, device.getIp(),
							device.getPort());
				}
				if (data.contains("OK")) {
					handler.sendEmptyMessage(flag);
				} else {
					handler.sendEmptyMessage(153);
				}
			};
		}.start();
	}

	private String selectIp(View view) {
		// Walks four levels up from the view to the row and returns its deviceIp text, parentheses
		// included.
		View view1 = (View) view.getParent().getParent().getParent()
				.getParent();
		TextView textView = (TextView) view1.findViewById(R.id.deviceIp);
		return textView.getText().toString();
	}

	public void setB1(View view) {
		// These View handlers all act on selIp, the row last toggled by hideLinear, and do nothing
		// when it is not a listed key: B1 and K1 to K6 open the relay window, DA1 to DA4 the DA
		// window, D1 to D4 the alarm dialog.
		if (ArrayModel.deviceList.containsKey(selIp))
			showRelayWindow(ArrayModel.deviceList.get(selIp), "B1");
	}

	public void setK1(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showRelayWindow(ArrayModel.deviceList.get(selIp), "K1");
	}

	public void setK2(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showRelayWindow(ArrayModel.deviceList.get(selIp), "K2");
	}

	public void setK3(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showRelayWindow(ArrayModel.deviceList.get(selIp), "K3");
	}

	public void setK4(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showRelayWindow(ArrayModel.deviceList.get(selIp), "K4");
	}

	public void setK5(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showRelayWindow(ArrayModel.deviceList.get(selIp), "K5");
	}

	public void setK6(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showRelayWindow(ArrayModel.deviceList.get(selIp), "K6");
	}

	public void setDA1(View view) {
		// The tag is turned into DA_V1 or DA_I1 inside showDAWindow before a value is written.
		if (ArrayModel.deviceList.containsKey(selIp))
			showDAWindow(ArrayModel.deviceList.get(selIp), "DA1");
	}

	public void setDA2(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showDAWindow(ArrayModel.deviceList.get(selIp), "DA2");
	}

	public void setDA3(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showDAWindow(ArrayModel.deviceList.get(selIp), "DA3");
	}

	public void setDA4(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showDAWindow(ArrayModel.deviceList.get(selIp), "DA4");
	}

	public void setD1(View view) {
		// The tag becomes the prefix of the alarm orders and keys, such as D1_Upper and D1_max.
		if (ArrayModel.deviceList.containsKey(selIp))
			showAlarmDialog(ArrayModel.deviceList.get(selIp), "D1");
	}

	public void setD2(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showAlarmDialog(ArrayModel.deviceList.get(selIp), "D2");
	}

	public void setD3(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showAlarmDialog(ArrayModel.deviceList.get(selIp), "D3");
	}

	public void setD4(View view) {
		if (ArrayModel.deviceList.containsKey(selIp))
			showAlarmDialog(ArrayModel.deviceList.get(selIp), "D4");
	}

	/**
	 * 显示设备设置窗口
	 */
	public void showDeviceWindow(View view) {
		// Opens the same screen as the device-settings menu entry.
		Intent dsintent = new Intent();
		dsintent.setClass(this, DeviceSetActivity.class);
		startActivity(dsintent);
	}

	public void showConditionWindow(View view) {
		// Unlike the menu entry, this opens condition settings without checking that model is 1.
		Intent condintent = new Intent();
		condintent.setClass(this, ConditionActivity.class);
		startActivity(condintent);
	}

	/**
	 * 设备测试
	 * 
	 * @param view
	 */
	public void showChannelWindow(View view) {
		// Opens ChannelActivity, whereas the device-test menu entry opens TestActivity.
		Intent testintent = new Intent();
		testintent.setClass(this, ChannelActivity.class);
		startActivity(testintent);
	}
}
