/*
 * Lets the user pick a networked device by IP and view, add, update and delete the conditions
 * stored on it. Each command goes through doOrder, which sends the text on a background thread via
 * IpDAL and posts the reply to handler on the main thread, tagged with an op code that decides the
 * next step. Op 1 fills the list, ops 2 and 4 re-read the list when the reply contains OK, and op
 * 3 finishes an update by sending updateStr once the old condition has been deleted. The device in
 * use is kept in device and oldDevice, and the previous one is cleared with setSet(false) when the
 * selection changes or the screen is left.
 */
package com.pritavia.ch563;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ch563.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConditionActivity extends Activity
{
	private Spinner condSpinner;
	ListView condList;
	TextView noCond;
	TextView deviceSetIp;
	Device device;
	Device oldDevice;
	/**
	 * Filled once in init from the keys of ArrayModel.deviceList; spinner and popup positions are
	 * used as indexes into this list.
	 */
	List<String> ipList = new ArrayList<String>();
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views; the worker threads in doOrder only post messages. Only what == 1 is
	 * handled.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					int op = msg.getData().getInt("op");
					String data = msg.getData().getString("data");
					switch (op)
					{
						case 1:
							// A reply containing NoCondition shows the empty label in place of the
							// list.
							if (data.contains("NoCondition"))
							{
								noCond.setVisibility(View.VISIBLE);
								condList.setVisibility(View.GONE);
							}
							else
							{
								noCond.setVisibility(View.GONE);
								condList.setVisibility(View.VISIBLE);
								// Each reply line is one condition; showCondition decides which
								// lines become rows.
								String[] conds = data.split("\n");
								showCondition(conds);
							}
							break;
						case 2:
							if (data.contains("OK"))
							{
								readAllCond();
							}
							break;
						case 3:
							// Second step of an update: the old condition is gone, so the
							// replacement built in updateCond is sent as op 4. The step is skipped
							// if updateStr is empty.
							if (data.contains("OK") && !"".equals(updateStr))
							{
								doOrder(updateStr, 4);
							}
							break;
						case 4:
							if (data.contains("OK"))
							{
								readAllCond();
							}
							break;
					}
					break;
			}
		}
	};
	String tag = "%3E";
	String resGroup = "OFF";
	/**
	 * Set by the update dialog before its delete order is sent, and read by handler when the op 3
	 * reply arrives, so it must be assigned before doOrder(order, 3).
	 */
	String updateStr;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_condition);
		getActionBar().hide();
		init();
		// ipList.get(0) needs at least one entry, so the first device is selected only when the
		// map is not empty.
		if (ArrayModel.deviceList.size() > 0)
		{
			// Defaults to the first key in keySet order, which is also the spinner's first item.
			device = ArrayModel.deviceList.get(ipList.get(0));
			deviceSetIp.setText(ipList.get(0));
			if (oldDevice != null)
			{
				oldDevice.setSet(false);
			}
			device.setSet(true);
			oldDevice = device;
			readAllCond();
		}
	}

	private void init()
	{
		condSpinner = (Spinner) findViewById(R.id.condSpinner);
		condList = (ListView) findViewById(R.id.condList);
		noCond = (TextView) findViewById(R.id.noCond);
		deviceSetIp = (TextView) findViewById(R.id.deviceSetIp);
		ipList.addAll(ArrayModel.deviceList.keySet());
		ArrayAdapter adapter = new ArrayAdapter(ConditionActivity.this, android.R.layout.simple_spinner_item, ipList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		condSpinner.setAdapter(adapter);
		condSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
	}

	public void selectDevice(View view)
	{
		if (ArrayModel.deviceList.size() > 0)
		{
			showSelectPop(view);
		}
		else
		{
			showTip(getResources().getString(R.string.nodevice));
		}
	}

	private void showSelectPop(View view)
	{
		View v = LayoutInflater.from(ConditionActivity.this).inflate(R.layout.deviceselect, null);
		final PopupWindow window = new PopupWindow(v, 500, WindowManager.LayoutParams.WRAP_CONTENT, true);
		// 设置popupWindow外部可点击
		window.setOutsideTouchable(true);
		ListView selList = (ListView) v.findViewById(R.id.selList);
		List<String> list = new ArrayList<String>();
		for (Device device : ArrayModel.deviceList.values())
		{
			list.add(device.getIp());
		}
		ArrayAdapter adapter = new ArrayAdapter(ConditionActivity.this, android.R.layout.simple_list_item_1, list);
		selList.setAdapter(adapter);
		selList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The clicked row position is used as an index into ipList, then the same
				// switch-over sequence as onCreate runs.
				device = ArrayModel.deviceList.get(ipList.get(position));
				deviceSetIp.setText(ipList.get(position));
				if (oldDevice != null)
				{
					oldDevice.setSet(false);
				}
				device.setSet(true);
				oldDevice = device;
				readAllCond();
				window.dismiss();
			}
		});
		window.setBackgroundDrawable(new PaintDrawable());
		// The popup is then shown under the tapped view, shifted right by (getRight() - 500) / 2
		// pixels, e.g. 200 when getRight() is 900.
		window.setFocusable(true);
		// 显示弹窗的位置
		window.showAsDropDown(view, ((view.getRight() - 500) / 2), 0);
	}

	public void toBack(View view)
	{
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Clears the mark on the current device so it is not left set after the screen closes.
		if (oldDevice != null)
		{
			oldDevice.setSet(false);
		}
	}

	/**
	 * Each call starts a new thread. Remote devices reuse their stored socket, and others get a
	 * new connection for each order. The reply text and op are sent to handler as what = 1.
	 */
	private void doOrder(final String order, final int op)
	{
		new Thread()
		{
			public void run()
			{
				String data;
				if (device.isRemote())
				{
					data = IpDAL.sendOrder(order, device.getSocket());
				}
				else
				{
					data = IpDAL.sendOrder(order, device.getIp(), device.getPort());
				}
				Message message = new Message();
				message.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("data", data);
				bundle.putInt("op", op);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}.start();
	}

	private void readAllCond()
	{
		doOrder("ReadAllCondition", 1);
	}

	private void showCondition(final String[] conds)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The last segment is skipped: IpDAL builds the reply from a whole char buffer, so the
		// text after the final newline holds the unfilled slots.
		for (int i = 0; i < conds.length - 1; i++)
		{
			// Empty segments, such as those from two newlines in a row, get no row.
			if (!"".equals(conds[i]))
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("cond", conds[i]);
				list.add(map);
			}
		}
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.conditem, new String[] { "cond" },
				new int[] { R.id.itemName });
		condList.setAdapter(adapter);
		condList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int num, long id)
			{
				final TextView itemName = (TextView) view.findViewById(R.id.itemName);
				CustomDialog.Builder builder = new CustomDialog.Builder(ConditionActivity.this, R.layout.conddialog);
				builder.setTitle(getResources().getString(R.string.op));
				builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Converts the zero-based row position into the one-based number used by
						// the device, e.g. row 0 becomes Con1.
						updateCond(num + 1, itemName.getText().toString());
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						deleteCond(num + 1);
					}
				});
				builder.create().show();
			}
		});
	}

	public void deleteCond(final int num)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this, R.layout.basedialog);
		builder.setTitle(getResources().getString(R.string.tip));
		builder.setMessage(getResources().getString(R.string.conddeltip));
		builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// For num 3 this sends delCon=Con3; the reply is handled as op 2, which reloads
				// the list on OK.
				String order = "delCon=Con" + num;
				doOrder(order, 2);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public void updateCond(final int num, String text)
	{
		View v = LayoutInflater.from(this).inflate(R.layout.updateconddialog, null);
		final PopupWindow window = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		window.setTouchable(true);
		window.setOnDismissListener(new PopupDismissListener());
		window.setBackgroundDrawable(new BitmapDrawable());
		// 设置popupWindow外部可点击
		window.setOutsideTouchable(true);
		// Dims the activity while the popup is open. PopupDismissListener restores full opacity
		// however the popup closes.
		backgroundAlpha(0.3f);
		final EditText editUpdate = (EditText) v.findViewById(R.id.editUpdate);
		editUpdate.setText(text);
		Button negBtn = (Button) v.findViewById(R.id.negativeButton);
		negBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				window.dismiss();
			}
		});
		Button posBtn = (Button) v.findViewById(R.id.positiveButton);
		posBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String strCond = editUpdate.getText().toString();
				// Rejects empty text and text where Then is missing (index -1) or starts before
				// the end of If.
				if ("".equals(strCond) || strCond.indexOf("Then") < strCond.indexOf("If") + 2)
				{
					showTip(getResources().getString(R.string.notnull));
				}
				else
				{
					// E.g. "If A>5 & B<2 Then DA1: 4mA" gives input " A>5 & B<2 " and output "
					// DA1: 4mA", and updateStr becomes "INPUT=A>5%2CB<2&OUTPUT=DA1+4".
					String input = strCond.substring(strCond.indexOf("If") + 2, strCond.indexOf("Then"));
					String output = strCond.substring(strCond.indexOf("Then") + 4);
					updateStr = "INPUT=" + input.replace(" & ", "%2C").replace(" ", "") + "&" + "OUTPUT=" + output.replace(":", "+").replace(" & ", "%2C")
							.replace("mA", "").replace(" ", "").trim();
					// An update is a delete followed by an add: this delete is tagged op 3, and
					// handler sends updateStr only after the delete reply contains OK.
					String order = "delCon=Con" + num;
					doOrder(order, 3);
				}
				// The popup closes in both branches, including after the empty-input tip.
				window.dismiss();
			}
		});
		window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	private void showTip(String message)
	{
		Toast.makeText(ConditionActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	public void showAdd(View view)
	{
		View v = LayoutInflater.from(this).inflate(R.layout.addconddialog, null);
		final PopupWindow window = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		window.setTouchable(true);
		window.setOnDismissListener(new PopupDismissListener());
		window.setBackgroundDrawable(new BitmapDrawable());
		// 设置popupWindow外部可点击
		window.setOutsideTouchable(true);
		backgroundAlpha(0.3f);
		final Spinner spInput = (Spinner) v.findViewById(R.id.spInput);
		final EditText outVal = (EditText) v.findViewById(R.id.outVal);
		final Spinner outSp = (Spinner) v.findViewById(R.id.spOp);
		final Spinner spOutput = (Spinner) v.findViewById(R.id.spOutput);
		spOutput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Outputs whose name contains DA take a typed value, and the others take a choice
				// from outSp.
				if (((String) spOutput.getSelectedItem()).contains("DA"))
				{
					outSp.setVisibility(View.GONE);
					outVal.setVisibility(View.VISIBLE);
				}
				else
				{
					outVal.setVisibility(View.GONE);
					outSp.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
		final Spinner spFlag = (Spinner) v.findViewById(R.id.spFlag);
		// The comparison between an input and its value is either > or <.
		ArrayAdapter adapter = new ArrayAdapter(ConditionActivity.this, android.R.layout.simple_spinner_dropdown_item, new String[] { ">", "<" });
		spFlag.setAdapter(adapter);
		final EditText rEdit = (EditText) v.findViewById(R.id.editVal);
		final EditText iEdit = (EditText) v.findViewById(R.id.editResult);
		final EditText inVal = (EditText) v.findViewById(R.id.inVal);
		Button inBtn = (Button) v.findViewById(R.id.inAdd);
		inBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String inStr = (String) spInput.getSelectedItem();
				String flagStr = (String) spFlag.getSelectedItem();
				String valStr = inVal.getText().toString();
				if ("".equals(inStr) || "".equals(flagStr) || "".equals(valStr))
				{
					showTip(getResources().getString(R.string.notnull));
				}
				else
				{
					String s = rEdit.getText().toString();
					if ("".equals(s))
					{
						// Builds a comma-separated clause list, e.g. adding A, > and 5 and then B,
						// < and 2 gives "A>5,B<2".
						rEdit.setText(inStr + flagStr + valStr);
					}
					else
					{
						rEdit.setText(s + "," + inStr + flagStr + valStr);
					}
				}
			}
		});
		Button outBtn = (Button) v.findViewById(R.id.outAdd);
		outBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String selStr = (String) spOutput.getSelectedItem();
				String outStr;
				if (selStr.contains("DA"))
				{
					outStr = outVal.getText().toString();
				}
				else
				{
					outStr = (String) outSp.getSelectedItem();
				}
				if ("".equals(selStr) || "".equals(outStr))
				{
					showTip(getResources().getString(R.string.notnull));
				}
				else
				{
					String s = iEdit.getText().toString();
					if ("".equals(s))
					{
						// Each output clause is the output name, a space, then the value, e.g.
						// "DA1 4".
						iEdit.setText(selStr + " " + outStr);
					}
					else
					{
						iEdit.setText(s + "," + selStr + " " + outStr);
					}
				}
			}
		});
		Button negBtn = (Button) v.findViewById(R.id.negativeButton);
		negBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				window.dismiss();
			}
		});
		Button posBtn = (Button) v.findViewById(R.id.positiveButton);
		posBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String input = rEdit.getText().toString();
				String output = iEdit.getText().toString();
				if ("".equals(input) || "".equals(output))
				{
					showTip(getResources().getString(R.string.notnull));
				}
				else
				{
					// Commas become %2C and output spaces become +, so "A>5,B<2" and "DA1 4" send
					// "INPUT=A>5%2CB<2&OUTPUT=DA1+4", the same shape updateCond builds.
					input = input.replace(",", "%2C");
					output = output.replace(",", "%2C").replace(" ", "+");
					String order = "INPUT=" + input + "&" + "OUTPUT=" + output;
					// Tagged op 2, so a reply containing OK reloads the list.
					doOrder(order, 2);
				}
				window.dismiss();
			}
		});
		window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Sets the alpha of the whole activity window, from 0 (transparent) to 1 (opaque).
	 */
	public void backgroundAlpha(float bgAlpha)
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Fires when the spinner selection changes. It runs the same switch-over as onCreate:
			// unmark the old device, mark the new one, and reload its conditions.
			device = ArrayModel.deviceList.get(ipList.get(position));
			deviceSetIp.setText(ipList.get(position));
			if (oldDevice != null)
			{
				oldDevice.setSet(false);
			}
			device.setSet(true);
			oldDevice = device;
			readAllCond();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	class PopupDismissListener implements PopupWindow.OnDismissListener
	{
		@Override
		public void onDismiss()
		{
			// 恢复背景透明度
			backgroundAlpha(1f);
		}
	}
}
