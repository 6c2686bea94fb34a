/*
 * Lets the user pick a connected device and view and edit the calibration of each of its channels.
 * Rows come from the cached ArrayModel.channelMap. Saving an edit builds a SetCalibrate command
 * and sends it on a background thread through IpDAL. The reply comes back through the handler on
 * the UI thread, and the table is refreshed only when that reply contains "OK". The chosen device
 * is marked with setSet(true), and the previous one is cleared on each new selection and on back.
 */
package com.pritavia.ch563;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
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

public class ChannelActivity extends Activity {

	TextView deviceSetIp;
	/**
	 * oldDevice remembers the last device flagged with setSet(true), so its flag can be cleared
	 * when another device is chosen or the screen is left.
	 */
	Device device,oldDevice;
	ListView channelList;
	/**
	 * A snapshot of deviceList keys taken once in init(); later selections index into it by list
	 * position.
	 */
	List<String> ipList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel);
		getActionBar().hide();
		init();
		// With devices present, the first IP in the key set's iteration order is selected by
		// default; with none, the table stays empty until a device exists.
		if(ArrayModel.deviceList.size() > 0 ){
			device = ArrayModel.deviceList.get(ipList.get(0));
			deviceSetIp.setText(ipList.get(0));
			if(oldDevice != null){
				oldDevice.setSet(false);
			}
			device.setSet(true);
			oldDevice = device;
			flushTable();
		}
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.channel, menu);
		return true;
	}
	
	public void selectDevice(View view){
		if(ArrayModel.deviceList.size() > 0 ){
			showSelectPop(view);
		}else{
			showTip(getResources().getString(R.string.nodevice));
		}
	}
	private void init(){
		deviceSetIp = (TextView) this.findViewById(R.id.deviceSetIp);
		channelList = (ListView) this.findViewById(R.id.channelList);
		ipList.addAll(ArrayModel.deviceList.keySet());
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x01:
				int op = msg.getData().getInt("op");
				String data = msg.getData().getString("data");
				switch (op) {
				// op 1 replies are received but cause no change.
				case 1:
					break;
				case 2:
					if(data.contains("OK")){
						flushTable();
					}
					break;
				}
				break;
			}
		}
		
	};
	
	
	
	/**
	 * The popup is 500 px wide, and tapping outside it closes it.
	 */
	private void showSelectPop(View view){
		View v = LayoutInflater.from(this).inflate(R.layout.deviceselect, null);
		final PopupWindow window = new PopupWindow(v, 500, WindowManager.LayoutParams.WRAP_CONTENT,true);
		window.setOutsideTouchable(true);
		ListView selList = (ListView) v.findViewById(R.id.selList);
		List<String> list = new ArrayList<String>();
		for(Device device:ArrayModel.deviceList.values()){
			list.add(device.getIp());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,list);
		selList.setAdapter(adapter);
		selList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				device = ArrayModel.deviceList.get(ipList.get(position));
				deviceSetIp.setText(ipList.get(position));
				if(oldDevice != null){
					oldDevice.setSet(false);
				}
				device.setSet(true);
				oldDevice = device;
				flushTable();
				window.dismiss();
			}
		});
		window.setBackgroundDrawable(new PaintDrawable());
		window.setFocusable(true);
		// Centres the 500 px popup under the anchor, e.g. getRight() of 900 gives an x offset of
		// (900-500)/2 = 200.
		window.showAsDropDown(view,(view.getRight()-500)/2, 0);
	}
	
	public void toBack(View view){
		this.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
 	   super.onBackPressed();
 	   if(oldDevice != null){
			oldDevice.setSet(false);
		}
	}
	
	private void readAllChannel(){
		doOrder("ReadCalibrate", 1);
	}
	
	private void showTip(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Network I/O runs off the UI thread, and the reply is posted to handler with what 0x01 and
	 * the op code. A remote device reuses its open socket, and a local one is reached by IP and
	 * port.
	 */
	private void doOrder(final String order,final int op){
		new Thread(){
			@Override
			public void run() {
				String data;
				if(device.isRemote()){
					data = IpDAL.sendOrder(order, device.getSocket());
				}else{
					data = IpDAL.sendOrder(order, device.getIp(), device.getPort());
				}
				Message message = new Message();
				message.what = 0x01;
				Bundle bundle = new Bundle();
				bundle.putString("data", data);
				bundle.putInt("op", op);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Rebuilds the whole adapter from the cache for the current device; if that IP has no entry,
	 * the list keeps whatever it showed before.
	 */
	private void flushTable(){
		
			if(ArrayModel.channelMap.containsKey(device.getIp())){
				Map<String,String[]> dmap = ArrayModel.channelMap.get(device.getIp());
				List<Map<String,String>> list = new ArrayList<Map<String,String>>();
				for(String key :dmap.keySet()){
					String[] dss = dmap.get(key);
					// Only 5-field and 4-field rows are shown; a 4-field row gets an empty model
					// column, and rows of any other length are skipped.
					if(dss.length == 5){
						Map<String,String> map = new HashMap<String,String>();
						map.put("tongdao", dss[0]);
						map.put("beichengshu", dss[1]);
						map.put("jiaozhun", dss[2]);
						map.put("danwei", dss[3]);
						map.put("xinghao", dss[4]);
						list.add(map);
					}if(dss.length == 4){
						Map<String,String> map = new HashMap<String,String>();
						map.put("tongdao", dss[0]);
						map.put("beichengshu", dss[1]);
						map.put("jiaozhun", dss[2]);
						map.put("danwei", dss[3]);
						map.put("xinghao", "");
						list.add(map);
						}
					}
				// The five keys map in order onto the five TextViews of channelitem.
				SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.channelitem, 
						new String[]{"tongdao","beichengshu","jiaozhun","danwei","xinghao"},
						new int[]{R.id.tongdao,R.id.beichengshu,R.id.jiaozhun,R.id.danwei,R.id.xinghao});
				channelList.setAdapter(adapter);
			}
		
		
	}
	
	
	public void showAdd(View view){
		View v = LayoutInflater.from(this).inflate(R.layout.addchanneldialog, null);
		final PopupWindow window = new PopupWindow(v,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,true);
		window.setTouchable(true);
		window.setOnDismissListener(new PopupDismissListener());
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setOutsideTouchable(true);
    	// Dims the activity behind the dialog. PopupDismissListener restores full opacity on every
    	// dismissal, including outside taps.
    	backgroundAlpha(0.3f);
    	final EditText editTimes = (EditText) v.findViewById(R.id.editTimes);
		final EditText editCalib = (EditText) v.findViewById(R.id.editCalib);
		final EditText editUnit = (EditText) v.findViewById(R.id.editUnit);
		final EditText editModel = (EditText) v.findViewById(R.id.editModel);
		final Spinner spChannel = (Spinner) v.findViewById(R.id.spChannel);
		// MainActivity.model picks which channel-name array fills the spinner; the same choice is
		// repeated in onItemSelected so positions line up.
		if(MainActivity.model == 1){
			String[] channel = getResources().getStringArray(R.array.channel);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,channel);
			spChannel.setAdapter(adapter);
		}else{
			String[] channel = getResources().getStringArray(R.array.ds);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,channel);
			spChannel.setAdapter(adapter);
		}
		spChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String[] channel;
				try {
					if(MainActivity.model == 1){
						channel = getResources().getStringArray(R.array.channel);	
					}else{
						channel = getResources().getStringArray(R.array.ds);
					}
					// Prefills the fields from the cached row for the chosen channel. A 4-field
					// row throws at ss[4] after the first three fields are set, and the empty
					// catch leaves the model field unchanged.
					if(ArrayModel.channelMap.containsKey(device.getIp())&&ArrayModel.channelMap.get(device.getIp()).containsKey(channel[position])){
						String[] ss = ArrayModel.channelMap.get(device.getIp()).get(channel[position]);
						editTimes.setText(ss[1]);
						editCalib.setText(ss[2]);
						editUnit.setText(ss[3]);
						editModel.setText(ss[4]);
					}
				} catch (Exception e) {
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
				
			}
		});
		Button negBtn = (Button) v.findViewById(R.id.negativeButton);
		negBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				window.dismiss();
			}
		});
		Button posBtn = (Button) v.findViewById(R.id.positiveButton);
    	posBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String pChannel = (String) spChannel.getSelectedItem();
				String pTimes = editTimes.getText().toString();
				String pCalib = editCalib.getText().toString();
				String pUnit = editUnit.getText().toString();
				String pModel = editModel.getText().toString();
				// Every field must be non-empty and a device selected; otherwise only a tip is
				// shown and nothing is sent.
				if(device == null||"".equals(pChannel)||"".equals(pTimes)||"".equals(pCalib)||"".equals(pUnit)||"".equals(pModel)){
					showTip(getResources().getString(R.string.notnull));
				}else{
					// The cache is overwritten only for a channel that already exists for this
					// device, so a new channel appears only after it enters channelMap some other
					// way.
					if(ArrayModel.channelMap.containsKey(device.getIp())){
						if(ArrayModel.channelMap.get(device.getIp()).containsKey(pChannel)){
							String[] ss = {pChannel,pTimes,pCalib,pUnit,pModel};
							ArrayModel.channelMap.get(device.getIp()).put(pChannel, ss);
						}
					}
					// For example, channel CH1, unit mV, multiplier 2, model A and calibration 0.5
					// give
					// SetCalibrate=CH1&SetCalibrateUnit=mV&SetCalibrateMultiply=2&SetCalibrateType=A&SetCalibrateErr=0.5.
					String order = "SetCalibrate="+pChannel+"&SetCalibrateUnit="+pUnit+
							"&SetCalibrateMultiply="+pTimes+"&SetCalibrateType="+pModel+"&SetCalibrateErr="+pCalib;
					// Sent as op 2, so an "OK" reply triggers flushTable.
					doOrder(order, 2);
					window.dismiss();
				}
			}
		});
		window.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Changes the opacity of the whole activity window, where 1 is fully opaque.
	 */
	public void backgroundAlpha(float bgAlpha){
    	   WindowManager.LayoutParams lp = getWindow().getAttributes();
    	   lp.alpha = bgAlpha; //0.0-1.0
    	   getWindow().setAttributes(lp);
    	}
	
	class PopupDismissListener implements PopupWindow.OnDismissListener{
		   
		   @Override
		   public void onDismiss() {
		    backgroundAlpha(1f);
		   }

		}
}
