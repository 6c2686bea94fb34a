/*
 * Lets the user view and edit the network and account settings of a device held in
 * ArrayModel.deviceList, queue the changes, and send them to the device one at a time. Picking a
 * device (the first one on start, the spinner, or the popup list) loads its values into the edit
 * fields through bindData. Each update dialog checks a new value, shows it in its field and
 * appends a command string to orderList with a matching op code in opList. saveDeviceInfo then
 * walks both lists through setDevice, doOrder and the handler: a reply containing OK writes the
 * value back to the stored device where the op has a case, and triggers the next command. getZero
 * sends a per-channel zero command through the same send path.
 */
package com.pritavia.ch563;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ch563.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceSetActivity extends Activity {

	private Spinner devicesetSpinner;
	private LinearLayout dataLinear;
	private EditText editUser;
	private EditText editPass;
	private EditText editGate;
	private EditText editIp;
	private EditText editPort;
	private EditText editMac;
	private EditText editMask;
	private EditText editFactory;
	private EditText editFirmware;
	private EditText editCh1;
	private EditText editCH2;
	private TextView deviceSetIp;
	/**
	 * Channel rows and their dividers, which bindData shows only for LAN563V firmware.
	 */
	LinearLayout layoutch1;
	LinearLayout layoutch2;
	View viewch1;
	View viewch2;
	/**
	 * Device whose values are in the form; bindData sets it, and doOrder and the zero reply use
	 * it.
	 */
	Device device;
	/**
	 * Shown while the save chain runs; setDevice closes it when the lists run out, and the handler
	 * closes it on a reply without OK or Zero.
	 */
	ProgressDialog dialog;
	/**
	 * Device keys copied once in init; the spinner and the popup's click handler both turn a
	 * position into an IP through this list.
	 */
	List<String> ipList = new ArrayList<String>();
	/**
	 * orderList and opList are parallel: entry i of each is one command string and the op code the
	 * handler uses to apply its reply. Both are appended in the same callback and cleared
	 * together.
	 */
	List<String> orderList = new ArrayList<String>();
	List<Integer> opList = new ArrayList<Integer>();
	/**
	 * Device currently marked with setSet(true); only onCreate and the popup click move the mark,
	 * and onBackPressed clears it.
	 */
	Device oldDevice;
	/**
	 * Last value entered or confirmed, shared between the update dialogs and the handler.
	 */
	String newValue;
	/**
	 * Key of the selected device; the handler writes confirmed values into the device under this
	 * key, and doOrder uses it as the address of a local device.
	 */
	String selIp;
	CustomDialog.Builder builder;
	/**
	 * Empty until a channel radio is checked; the channel dialog refuses to confirm while it is
	 * empty.
	 */
	String chMode = "";
	/**
	 * Set by gateway, IP, MAC and mask edits; saveDeviceInfo then appends a reset command and
	 * clears it.
	 */
	boolean isReset = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_set);

		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();

		// Preselects the first device the map's iteration yields, so the form is filled without
		// user action; with no devices the fields stay empty and device stays null.
		if (ArrayModel.deviceList.size() > 0) {
			Iterator<Device> it = ArrayModel.deviceList.values().iterator();
			if (it.hasNext()) {
				Device d = it.next();
				selIp = d.getIp();
				deviceSetIp.setText(d.getIp());
				if (oldDevice != null) {
					oldDevice.setSet(false);
				}
				d.setSet(true);
				oldDevice = d;
				bindData(d.getIp());
			}
		}
	}

	private void init() {
		devicesetSpinner = (Spinner) findViewById(R.id.devicesetSpinner);
		dataLinear = (LinearLayout) findViewById(R.id.dataLinear);
		editUser = (EditText) findViewById(R.id.editUser);
		editPass = (EditText) findViewById(R.id.editPass);
		editGate = (EditText) findViewById(R.id.editGate);
		editIp = (EditText) findViewById(R.id.editIp);
		editPort = (EditText) findViewById(R.id.editPort);
		editMac = (EditText) findViewById(R.id.editMac);
		editMask = (EditText) findViewById(R.id.editMask);
		editFactory = (EditText) findViewById(R.id.editFactory);
		editFirmware = (EditText) findViewById(R.id.editFirmware);
		editCh1 = (EditText) findViewById(R.id.editCH1);
		editCH2 = (EditText) findViewById(R.id.editCH2);
		deviceSetIp = (TextView) findViewById(R.id.deviceSetIp);
		layoutch1 = (LinearLayout) findViewById(R.id.layoutch1);
		layoutch2 = (LinearLayout) findViewById(R.id.layoutch2);
		viewch1 = findViewById(R.id.viewch1);
		viewch2 = findViewById(R.id.viewch2);

		dialog = new ProgressDialog(this);

		// The spinner lists the keys in keySet order.
		ipList.addAll(ArrayModel.deviceList.keySet());
		ArrayAdapter<String> adapterDataRate = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ipList);
		adapterDataRate
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		devicesetSpinner.setAdapter(adapterDataRate);
		devicesetSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());

	}

	public void selectDevice(View v) {
		if (ArrayModel.deviceList.size() > 0) {
			showSelectPop(v);
		} else {
			showTip(getResources().getString(R.string.nodevice));
		}
	}

	/**
	 * Lists every device IP in a 500 px wide drop-down under the tapped view.
	 */
	private void showSelectPop(View view) {
		View vpop = LayoutInflater.from(this).inflate(R.layout.deviceselect,
				null);
		final PopupWindow window = new PopupWindow(vpop, 500,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		// 设置点击窗口外边窗口消失
		window.setOutsideTouchable(true);

		ListView selList = (ListView) vpop.findViewById(R.id.selList);
		List<String> list = new ArrayList<String>();
		for (Device d : ArrayModel.deviceList.values()) {
			list.add(d.getIp());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, list);
		selList.setAdapter(adapter);
		selList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				selIp = ipList.get(position);
				if (ArrayModel.deviceList.containsKey(selIp)) {
					bindData(selIp);
					deviceSetIp.setText(selIp);
					// Moves the set mark from the previous device to the new one, so one device is
					// marked at a time.
					if (oldDevice != null) {
						oldDevice.setSet(false);
					}
					ArrayModel.deviceList.get(selIp).setSet(true);
					oldDevice = ArrayModel.deviceList.get(selIp);
					window.dismiss();
				}
			}
		});
		window.setBackgroundDrawable(new PaintDrawable());
		window.setFocusable(true);
		// Centres the 500 px popup under the anchor: with getRight() 700 the x offset is (700 -
		// 500) / 2 = 100.
		window.showAsDropDown(view, (view.getRight() - 500) / 2, 0);
	}

	public void toBack(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the mark so no device stays flagged after leaving; super runs first, so the
		// activity is already finishing.
		if (oldDevice != null) {
			oldDevice.setSet(false);
		}

	}

	private void bindData(String ip) {
		// Expects ip to be a key of deviceList; the device returned becomes the target of later
		// updates and orders.
		device = ArrayModel.deviceList.get(ip);
		editUser.setText(device.getDeviceName());
		editPass.setText(device.getPassWord());
		editGate.setText(device.getGateWay());
		editIp.setText(device.getIp());
		editPort.setText(device.getPort() + "");
		editMac.setText(device.getMac());
		editMask.setText(device.getMask());
		editFactory.setText(device.getFactory());
		editFirmware.setText(device.getFirmware());
		// Channel rows appear only when the firmware string contains LAN563V. For such devices
		// each channel field shows the dd text when isSingle is true for that channel and the cf
		// text otherwise, and keeps its old text if isSingle has no entry for this IP.
		if (device.getFirmware().contains("LAN563V")) {
			layoutch1.setVisibility(View.VISIBLE);
			layoutch2.setVisibility(View.VISIBLE);
			viewch1.setVisibility(View.VISIBLE);
			viewch2.setVisibility(View.VISIBLE);
			if (ArrayModel.isSingle.containsKey(ip)) {
				if (ArrayModel.isSingle.get(ip).get("CH1")) {
					editCh1.setText(getResources().getString(R.string.dd));
				} else {
					editCh1.setText(getResources().getString(R.string.cf));
				}
				if (ArrayModel.isSingle.get(ip).get("CH2")) {
					editCH2.setText(getResources().getString(R.string.dd));
				} else {
					editCH2.setText(getResources().getString(R.string.cf));
				}
			}
		} else {
			layoutch1.setVisibility(View.GONE);
			layoutch2.setVisibility(View.GONE);
			viewch1.setVisibility(View.GONE);
			viewch2.setVisibility(View.GONE);
		}

	}

	/**
	 * Each update method pairs a command prefix with an op code, 1 to 7 here and 8 or 9 for
	 * channels; the handler keys its write-back on the same codes.
	 */
	public void updateUser(View v) {
		int op = 1;
		String tip = "SetUserName:";
		doUpdate(tip, op);
	}

	public void updateGate(View v) {
		int op = 2;
		String tip = "SetGateWay:";
		doUpdate(tip, op);
	}

	public void updateIp(View v) {
		int op = 3;
		String tip = "SetIP:";
		doUpdate(tip, op);
	}

	public void updatePort(View v) {
		int op = 4;
		String tip = "SetPort:";
		doUpdate(tip, op);
	}

	public void updatePass(View v) {
		int op = 5;
		String tip = "SetPassword:";
		doUpdate(tip, op);
	}

	public void updateMac(View v) {
		int op = 6;
		String tip = "SetMAC:";
		doUpdate(tip, op);
	}

	public void updateMask(View v) {
		int op = 7;
		String tip = "SetMASK:";
		doUpdate(tip, op);
	}

	public void updateCH1(View v) {
		showUpdateCH("SetCH1:", 8);
	}

	public void updateCH2(View v) {
		showUpdateCH("SetCH2:", 9);
	}

	/**
	 * Asks whether a channel runs in single or diff mode and queues the command, for example
	 * SetCH1:single with op 8. It only changes the form text, since the handler has no write-back
	 * case for 8 or 9.
	 */
	private void showUpdateCH(final String order, final int op) {
		View vpop = LayoutInflater.from(this)
				.inflate(R.layout.chdialog, null);
		final PopupWindow window = new PopupWindow(vpop,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		// 设置能够使其中可点击
		window.setTouchable(true);
		// 为PopupWindow添加一个消失事件
		window.setOnDismissListener(new PopupDismissListener());
		// 设置PopupWindow的背景为透明色
		window.setBackgroundDrawable(new BitmapDrawable());
		// 设置点击窗口外边窗口消失
		window.setOutsideTouchable(true);
		// Dims the activity window to 30 percent while the popup is open; PopupDismissListener
		// restores full opacity on any dismissal.
		backgroundAlpha(0.3f);

		RadioButton radiosingle = (RadioButton) vpop.findViewById(R.id.radiosingle);
		radiosingle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// chMode is a field, so it keeps the last choice between dialogs.
					chMode = "single";
				}
			}
		});
		RadioButton radiodiffer = (RadioButton) vpop.findViewById(R.id.radiodiffer);
		radiodiffer.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					chMode = "diff";
				}
			}
		});
		// Checking a radio here fires its listener, so chMode starts at the channel's stored mode
		// when isSingle has an entry for the device.
		if (ArrayModel.isSingle.containsKey(device.getIp())) {
			if (op == 8) {
				if (ArrayModel.isSingle.get(device.getIp()).get("CH1")) {
					radiosingle.setChecked(true);
				} else {
					radiodiffer.setChecked(true);
				}
			} else {
				if (ArrayModel.isSingle.get(device.getIp()).get("CH2")) {
					radiosingle.setChecked(true);
				} else {
					radiodiffer.setChecked(true);
				}
			}
		}

		Button posBtn = (Button) vpop.findViewById(R.id.positiveButton);
		posBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if ("".equals(chMode)) {
					showTip(getResources().getString(R.string.notnull));
					return;
				}
				if (chMode.contains("single")) {
					if (op == 8) {
						editCh1.setText(getResources().getString(R.string.dd));
					} else if (op == 9) {
						editCH2.setText(getResources().getString(R.string.dd));
					}
				} else {
					if (op == 8) {
						editCh1.setText(getResources().getString(R.string.cf));
					} else if (op == 9) {
						editCH2.setText(getResources().getString(R.string.cf));
					}
				}

				// The mode word comes after the colon, so doOrder later extracts single or diff as
				// the value.
				orderList.add(order + chMode);
				opList.add(op);
				window.dismiss();
			}
		});
		Button negBtn = (Button) vpop.findViewById(R.id.negativeButton);
		negBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				window.dismiss();
			}
		});
		window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	class SpinnerSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			bindData(ipList.get(arg2));
			selIp = ipList.get(arg2);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	/**
	 * Builds a dialog for one field: op 5 uses the three-field password layout, the others a
	 * single-field layout titled by the switch. A confirmed value is shown in the form and queued,
	 * but nothing is sent until saveDeviceInfo.
	 */
	private void doUpdate(final String tip, final int op) {

		if (op == 5) {
			builder = new CustomDialog.Builder(this,R.layout.passdialog);
			builder.setTitle(getResources().getString(R.string.updatepass));
		} else {
			builder = new CustomDialog.Builder(this,R.layout.updatedialog);
		
			String title = "";
			String message = "";

			switch (op) {
			case 1:
				title = getResources().getString(R.string.updateuset);
				message = getResources().getString(R.string.newuser);
				break;
			case 2:
				title = getResources().getString(R.string.updategate);
				message = getResources().getString(R.string.newgate);
				break;
			case 3:
				title = getResources().getString(R.string.updateip);
				message = getResources().getString(R.string.newip);
				break;
			case 4:
				title = getResources().getString(R.string.updateport);
				message = getResources().getString(R.string.newport);
				break;
			case 6:
				title = getResources().getString(R.string.updatemac);
				message = getResources().getString(R.string.newmac);
				break;
			case 7:
				title = getResources().getString(R.string.updatemask);
				message = getResources().getString(R.string.newmask);
				break;
			}

			builder.setTitle(title);
			builder.setMessage(message);
		}
		
		builder.setPositiveButton(
				getResources().getString(R.string.ok),
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// A password change needs all three fields filled, the old entry equal to
						// the stored password, new equal to confirmation, and new different from
						// old; each failure shows its own tip and queues nothing.
						if (op == 5) {
							String oldPass = builder.getOldEdit().getText()
									.toString();
							String newPass = builder.getNewEdit().getText()
									.toString();
							String configPass = builder.getConfigEdit()
									.getText().toString();
							if (!"".equals(oldPass) && !"".equals(newPass)
									&& !"".equals(configPass)) {
								if (device.getPassWord().equals(oldPass)) {
									if (newPass.equals(configPass)) {

										if (newPass.equals(oldPass)) {
											showTip(getResources().getString(
													R.string.passtip));
										} else {
											newValue = newPass;
											editPass.setText(newValue);
											orderList.add(tip + newValue);
											opList.add(op);
											// This dialog is the callback parameter, which hides
											// the ProgressDialog field, so it closes the input
											// dialog.
											dialog.dismiss();
										}

									} else {
										showTip(getResources().getString(
												R.string.buyizhi));
									}
								} else {
									showTip(getResources().getString(
											R.string.erroldpass));
								}
							} else {
								showTip(getResources().getString(
										R.string.notnull));
							}
						} else {
							EditText editText = builder.getEditUpdate();
							newValue = editText.getText().toString();
							if ("".equals(newValue)) {
								showTip(getResources().getString(
										R.string.notnull));
							} else {
								// The op is queued before the switch; every op reaching this
								// branch is 1, 2, 3, 4, 6 or 7, so each also gets its matching
								// order.
								opList.add(op);
								switch (op) {
								case 1:
									editUser.setText(newValue);
									orderList.add(tip + newValue);
									break;
								case 2:
									// Gateway, IP, MAC and mask changes set isReset so the save
									// ends with a reset command.
									isReset = true;
									editGate.setText(newValue);
									orderList.add(tip + newValue);
									break;
								case 3:
									isReset = true;
									editIp.setText(newValue);
									orderList.add(tip + newValue);
									break;
								case 4:
									editPort.setText(newValue);
									orderList.add(tip + newValue);
									break;
								case 6:
									isReset = true;
									editMac.setText(newValue);
									orderList.add(tip + newValue);
									break;
								case 7:
									isReset = true;
									editMask.setText(newValue);
									orderList.add(tip + newValue);
									break;
								}
								dialog.dismiss();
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
	}

	/**
	 * Example: after editing IP and then port, the lists hold SetIP:..., SetPort:... and Reset
	 * Device with ops 3, 4, 0; the reset goes last because it is appended here at save time.
	 */
	public void saveDeviceInfo(View v) {
		if (isReset) {
			orderList.add("Reset Device");
			opList.add(0);
			isReset = false;
		}
		// Sends only the first order; the rest follow one by one from the handler as replies
		// arrive.
		if (orderList.size() > 0 && device != null && opList.size() > 0) {
			orderIndex = 0;
			setDevice();
			dialog.setMessage(getResources().getString(R.string.saveing));
			dialog.show();
		} else {
			showTip(getResources().getString(R.string.updatetip));
		}

	}

	/**
	 * Index of the next order to send; setDevice advances it and the end or failure of the chain
	 * resets it to 0.
	 */
	int orderIndex = 0;

	private void setDevice() {
		// Sends order orderIndex and advances the index before the reply arrives; once both lists
		// are exhausted it closes the progress dialog, clears the queue and shows the success
		// toast.
		if (orderList.size() > orderIndex && opList.size() > orderIndex) {
			doOrder(orderList.get(orderIndex), opList.get(orderIndex));
			orderIndex++;
		} else {
			dialog.dismiss();
			orderIndex = 0;
			orderList.clear();
			opList.clear();
			showTip("修改成功");
		}
	}

	/**
	 * Each reply containing "OK" copies the sent value into its field and into the device stored
	 * under selIp, then calls setDevice for the next order. A save order's reply with neither "OK"
	 * nor "Zero" ends the save without sending the rest.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String data = msg.getData().getString("data");

				if (data.contains("OK")) {
					int op = msg.getData().getInt("op");
					// value that was sent with this order
					newValue = msg.getData().getString("value");
					// Ops 0, 8 and 9 have no case, so an OK reply to them only moves on to the
					// next order.
					switch (op) {
					case 1:
						editUser.setText(newValue);
						ArrayModel.deviceList.get(selIp).setDeviceName(newValue);
						break;
					case 2:
						editGate.setText(newValue);
						ArrayModel.deviceList.get(selIp).setGateWay(newValue);
						break;
					case 3:
						editIp.setText(newValue);
						ArrayModel.deviceList.get(selIp).setIp(newValue);
						break;
					case 4:
						editPort.setText(newValue);
						ArrayModel.deviceList.get(selIp).setPort(
								Integer.parseInt(newValue));
						break;
					case 5:
						editPass.setText(newValue);
						ArrayModel.deviceList.get(selIp).setPassWord(newValue);
						break;
					case 6:
						editMac.setText(newValue);
						ArrayModel.deviceList.get(selIp).setMac(newValue);
						break;
					case 7:
						editMask.setText(newValue);
						ArrayModel.deviceList.get(selIp).setMask(newValue);
						break;
					}
					// An OK to a zero order (op 10) is followed by a ReadZero order, also op 10,
					// instead of the next save order.
					if (op == 10) {
						doOrder("ReadZero", 10);
					} else {
						setDevice();
					}
				} else if (data.contains("Zero")) {
					// Replies containing Zero go to PubMethod.loadZero with the current device,
					// and the save queue is left untouched.
					PubMethod.loadZero(device, data);
					showTip("调零成功");
				} else if (msg.getData().getInt("op") != 10) {
					// no OK from the device: the save stops here and drops what is left of it
					dialog.dismiss();
					orderIndex = 0;
					orderList.clear();
					opList.clear();
				}
				break;
			}
		};
	};

	/**
	 * Runs the blocking send on a new thread and posts the reply as what 1 to the handler, which
	 * was created with the activity on the main thread, so the form is updated there.
	 */
	private void doOrder(final String order, final int op) {
		new Thread() {

			@Override
			public void run() {
				String data = "";
				// Remote devices reuse their socket; others are reached at selIp and the device's
				// port.
				if (device.isRemote()) {
					data = IpDAL.sendOrder(order, device.getSocket());
				} else {
					data = IpDAL.sendOrder(order, selIp, device.getPort());
				}
				Message msg = new Message();
				msg.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("data", data);
				bundle.putInt("op", op);
				// The value is the text after the first colon: SetPort:8080 gives 8080. With no
				// colon indexOf gives -1, so Reset Device or D2_Zero is passed whole.
				bundle.putString("value", order.substring(order.indexOf(':') + 1));
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

		}.start();
	}

	class PopupDismissListener implements OnDismissListener {

		@Override
		public void onDismiss() {
			// 此处设置为背景灰色变亮，即退出程序界面背景灰色消失
			backgroundAlpha(1f);
		}

	}

	private void showTip(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens a popup to pick a channel, shows that channel's stored value from zeroMap, and on
	 * confirm sends a zero order for it with op 10.
	 */
	public void getZero(View v) {
		View vpop = LayoutInflater.from(this).inflate(R.layout.zerodialog,
				null);
		final PopupWindow window = new PopupWindow(vpop,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		// 设置能够使其中可点击
		window.setTouchable(true);
		// 为PopupWindow添加一个消失事件
		window.setOnDismissListener(new PopupDismissListener());
		// 设置PopupWindow的背景为透明色
		window.setBackgroundDrawable(new BitmapDrawable());
		// 设置点击窗口外边窗口消失
		window.setOutsideTouchable(true);
		backgroundAlpha(0.3f);

		final TextView pVal = (TextView) vpop.findViewById(R.id.pVal);

		Spinner selChannel = (Spinner) vpop.findViewById(R.id.selChannel);
		selChannel
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Spinner positions start at 0 and channels at 1: position 1 gives chIndex
						// 2, the key D2 and the order D2_Zero.
						chIndex = arg2+1;
						if(ArrayModel.zeroMap.containsKey(selIp)&&ArrayModel.zeroMap.get(selIp).containsKey("D"+(arg2+1))){
							pVal.setText(ArrayModel.zeroMap.get(selIp).get("D"+(arg2+1)));
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});

		Button posBtn = (Button) vpop.findViewById(R.id.positiveButton);
		posBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doOrder("D"+chIndex+"_Zero", 10);
				window.dismiss();
			}
		});
		Button negBtn = (Button) vpop.findViewById(R.id.negativeButton);
		negBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				window.dismiss();
			}
		});
		window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Channel chosen in the zero popup; it stays 0 until the spinner reports a selection.
	 */
	int chIndex = 0;
}
