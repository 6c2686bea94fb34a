/*
 * Supplies list rows that show a device name with its IP in parentheses. The adapter holds only a
 * list of keys and looks each device up in the shared ArrayModel.deviceList when a row is bound.
 * Rows are recycled, and a ViewHolder kept as the view's tag means child views are found only when
 * a row is first inflated.
 */
package com.pritavia.ch563;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.ch563.R;

import java.util.List;

public class MyItemAdapter extends BaseAdapter {

	List<String> ipList;
	private LayoutInflater inflater;

	public MyItemAdapter(Context context,List<String> list) {
		this.ipList = list;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return ipList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.deviceitem,null);
			vh=new ViewHolder();
			vh.nameText=(TextView) convertView.findViewById(R.id.deviceName);
			vh.ipText=(TextView) convertView.findViewById(R.id.deviceIp);
			convertView.setTag(vh);
			
		}else{
			vh=(ViewHolder) convertView.getTag();
		}
		// The key at this position is looked up in ArrayModel.deviceList, so ipList and that
		// shared collection must stay in step.
		Device device=ArrayModel.deviceList.get(ipList.get(position));
		vh.nameText.setText(device.getDeviceName());
		vh.ipText.setText("("+device.getIp()+")");
		return convertView;
	}

	class ViewHolder{
		TextView nameText;
		TextView ipText;
	}
}
