package com.pritavia.ch563;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.example.ch563.R;

public class DataActivity extends Activity
{
	String ip;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);
		// The starting intent must carry extras, since getExtras() is used directly. A missing
		// "ip" shows as "".
		ip = getIntent().getExtras().getString("ip", "");
		Toast.makeText(this, ip, Toast.LENGTH_SHORT).show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.data, menu);
		return true;
	}

}
