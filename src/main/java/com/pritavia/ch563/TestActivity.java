/*
 * Activity screen that sends text commands to a device picked from a spinner. init wires nine
 * buttons to the shared onClick and fills the spinner with the keys of ArrayModel.deviceList.
 * Picking a spinner entry stores the matching Device in the device field. Each button builds a
 * "Name:value" string from a radio pair or a text field, and doOrder sends it on a new thread
 * through IpDAL.sendOrder, using the stored device's IP and port.
 */
package com.pritavia.ch563;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.ch563.R;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends Activity implements View.OnClickListener{

	Button btnB1;
	Button btnK1;
	Button btnK2;
	Button btnK3;
	Button btnK4;
	Button btnP1;
	Button btnP2;
	Button btnP3;
	Button btnP4;
	/**
	 * Written only by the spinner listener; while it is null, doOrder drops every command.
	 */
	Device device;	
	private Spinner testSpinner;
	
	/**
	 * Holds the spinner's rows in order, so a spinner position is also an index into this list.
	 */
	List<String> ipList=new ArrayList<String>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		
		
            	
            	// Must run after setContentView, because init looks up views in that layout.
            	init();
           	
           
	}
	
   
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true only lets the menu show, and this method is
        // used to set up the action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle("返回");
        actionBar.setIcon(R.drawable.back);
        //获得ActionBar后，调用该方法即可显示Home图标
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId()==android.R.id.home){
			//点击HOME图标时返回上一界面
			onBackPressed();
			
    	}
    	// Home clicks still reach super, so default handling runs after onBackPressed.
    	return super.onOptionsItemSelected(item);
        
    }
    
    private void init(){
    	testSpinner = (Spinner) findViewById(R.id.testSpinner);
    	btnB1=(Button) findViewById(R.id.btnB1);
    	btnK1=(Button) findViewById(R.id.btnK1);
    	btnK2=(Button) findViewById(R.id.btnK2);
    	btnK3=(Button) findViewById(R.id.btnK3);
    	btnK4=(Button) findViewById(R.id.btnK4);
    	btnP1=(Button) findViewById(R.id.btnP1);
    	btnP2=(Button) findViewById(R.id.btnP2);
    	btnP3=(Button) findViewById(R.id.btnP3);
    	btnP4=(Button) findViewById(R.id.btnP4);
    	
    	
    	btnB1.setOnClickListener(this);
    	btnK1.setOnClickListener(this);
    	btnK2.setOnClickListener(this);
    	btnK3.setOnClickListener(this);
    	btnK4.setOnClickListener(this);
    	btnP1.setOnClickListener(this);
    	btnP2.setOnClickListener(this);
    	btnP3.setOnClickListener(this);
    	btnP4.setOnClickListener(this);
    	
    	// The keys are copied once, in map iteration order; entries added to deviceList later
    	// never reach the spinner.
    	ipList.addAll(ArrayModel.deviceList.keySet());
    	
    	ArrayAdapter<String> spinnerAdapter= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, ipList);
    	spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	testSpinner.setAdapter(spinnerAdapter);
    	testSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
    }


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnB1:
			// Stays empty if neither radio is checked, so the command becomes "SetBuzzer:" with no
			// value; otherwise it takes the checked button's label text.
			String tip = "";
			RadioButton rdOn = (RadioButton)findViewById(R.id.onB1);
			RadioButton rdOff = (RadioButton)findViewById(R.id.offB1);
			if (rdOn.isChecked()){
				tip = rdOn.getText().toString();
			}
			// Checked second, so if both radios were somehow checked the off label would win.
			if (rdOff.isChecked()){
				tip = rdOff.getText().toString();
			}
			doOrder("SetBuzzer:"+tip);
			break;
		case R.id.btnK1:
			tip = "";
			 rdOn = (RadioButton)findViewById(R.id.onK1);
			 rdOff = (RadioButton)findViewById(R.id.offK1);
			if (rdOn.isChecked()){
				tip = rdOn.getText().toString();
			}
			if (rdOff.isChecked()){
				tip = rdOff.getText().toString();
			}
			// Only relay 1 shows a toast before sending; the other cases send silently.
			Toast.makeText(this, "SetRelay1:"+tip, Toast.LENGTH_SHORT).show();
			doOrder("SetRelay1:"+tip);
			
			
			break;
		case R.id.btnK2:
			tip = "";
			 rdOn = (RadioButton)findViewById(R.id.onK2);
			 rdOff = (RadioButton)findViewById(R.id.offK2);
			if (rdOn.isChecked()){
				tip = rdOn.getText().toString();
			}
			if (rdOff.isChecked()){
				tip = rdOff.getText().toString();
			}
			doOrder("SetRelay2:"+tip);
			break;
		case R.id.btnK3:
			tip = "";
			 rdOn = (RadioButton)findViewById(R.id.onK3);
			 rdOff = (RadioButton)findViewById(R.id.offK3);
			if (rdOn.isChecked()){
				tip = rdOn.getText().toString();
			}
			if (rdOff.isChecked()){
				tip = rdOff.getText().toString();
			}
			doOrder("SetRelay3:"+tip);
			break;
		case R.id.btnK4:
			tip = "";
			 rdOn = (RadioButton)findViewById(R.id.onK4);
			 rdOff = (RadioButton)findViewById(R.id.offK4);
			if (rdOn.isChecked()){
				tip = rdOn.getText().toString();
			}
			if (rdOff.isChecked()){
				tip = rdOff.getText().toString();
			}
			doOrder("SetRelay4:"+tip);
			break;
		case R.id.btnP1:
			EditText valP1 = (EditText) findViewById(R.id.valP1);
			// The text is sent unchecked; an empty field yields "SetPWM1:".
			String val = valP1.getText().toString();
			doOrder("SetPWM1:"+val);
			break;
		case R.id.btnP2:
			EditText valP2 = (EditText) findViewById(R.id.valP2);
			val = valP2.getText().toString();
			doOrder("SetPWM2:"+val);
			break;
		case R.id.btnP3:
			EditText valP3 = (EditText) findViewById(R.id.valP3);
			val = valP3.getText().toString();
			doOrder("SetPWM3:"+val);
			break;
		case R.id.btnP4:
			EditText valP4 = (EditText) findViewById(R.id.valP4);
			val = valP4.getText().toString();
			doOrder("SetPWM4:"+val);
			break;
			
		}
	}
	
	/**
	 * The parameter is final so the anonymous thread can capture it.
	 */
	private void doOrder(final String order){
		// no device selected yet (e.g. the device list is empty)
		if (device == null) {
			return;
		}
		// The send runs off the UI thread; device is read when run executes, so it may reflect a
		// selection made after the click.
		new Thread() {
			public void run() {
				IpDAL.sendOrder(order,device.getIp(),device.getPort());	
			}
		}.start();
	}
	
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
			// The position indexes ipList, whose key is looked up in deviceList to get the Device.
			device = ArrayModel.deviceList.get(ipList.get(position));
        }

		/**
		 * Nothing is cleared here, so device keeps the last chosen value.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	}
}
