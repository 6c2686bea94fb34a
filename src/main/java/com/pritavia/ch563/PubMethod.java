/*
 * Static helpers for the device screens: checking IP text, building a four-line chart whose series
 * live in static fields, and mapping control names to command prefixes and device getters. It also
 * parses newline-separated device replies into per-IP maps in ArrayModel: channels,
 * AUTO/read/protect flags, alarm limits and zero points. getColor reads the limits stored by
 * loadAlarm, together with getValue, to pick a text color. loadAlarm must therefore have run for a
 * device before its colors reflect any range. initCurve must run before huanyuan, which uses the
 * renderer it creates.
 */
package com.pritavia.ch563;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class PubMethod {
	/**
	 * These series and the chart objects are static, so every caller shares one chart state;
	 * initCurve assigns series1 to series4.
	 */
	public static  XYSeries series1;
	public static  XYSeries series2;
	public static  XYSeries series3;
	public static  XYSeries series4; 
	public static  XYSeries series5; 
	public static  XYSeries series6; 
	public static  XYSeries series7; 
	public static  XYSeries series8; 
	/**
	 * Created once when the class loads and reused by every initCurve call.
	 */
	public static  XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	public static  XYMultipleSeriesRenderer renderer;
	public static GraphicalView chart;
	/**
	 * Line colors by index; buildRenderer takes only the first four, so T1 to T4 are red, blue,
	 * green and yellow.
	 */
	static int[] colors = new int[] { Color.RED,Color.BLUE,Color.GREEN,Color.YELLOW,Color.GRAY,Color.CYAN,Color.BLACK,Color.MAGENTA };
	public static boolean isIp(String IP) {// 判断是否是一个IP
		boolean b = false;
		IP = trimSpaces(IP);
		if (IP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
			String s[] = IP.split("\\.");
			if (Integer.parseInt(s[0])<=255)
				if (Integer.parseInt(s[1])<=255)
					if (Integer.parseInt(s[2])<=255)
						if (Integer.parseInt(s[3])<=255)
							b = true;
		}
		return b;
	}
	
	public static String trimSpaces(String IP){//去掉IP字符串前后所有的空格
	   while(IP.startsWith(" ")){
	     IP= IP.substring(1,IP.length()).trim();
	   }
	   while(IP.endsWith(" ")){
	     IP = IP.substring(0,IP.length()-1).trim();
	   }
	    return IP;
	}
	/**
	 * Makes four new series, T1 to T4, and appends them to the shared dataset, then builds the
	 * renderer and the line chart view over them. The series are added rather than replaced, so
	 * calling this again without huanyuan leaves the earlier series in the dataset.
	 */
	public static GraphicalView initCurve(Context context){
		 series1 = new XYSeries("T1");
		 series2 = new XYSeries("T2");
		 series3 = new XYSeries("T3");
		 series4 = new XYSeries("T4");
		 dataset.addSeries(series1);
		 dataset.addSeries(series2);
		 dataset.addSeries(series3);
		 dataset.addSeries(series4);
			
			// Both axes span 0 to 100 via setChartSettings; panning is enabled so points outside
			// that window can still be scrolled into view.
			double zb_max = 100;
			double zb_min = 0;
			renderer= buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
			setChartSettings(renderer, "X", "Y", 0, 100, zb_min, zb_max, Color.WHITE, Color.WHITE);
			chart= ChartFactory.getLineChartView(context, dataset, renderer);
		return chart;
			
	}
	/**
	 * Empties the shared dataset and drops every per-series renderer. renderer must already have
	 * been built by initCurve, or this throws NullPointerException.
	 */
	public static void huanyuan(){
		dataset.clear();
		renderer.removeAllRenderers();
	}
	/**
	 * Builds one series renderer per chart line, four in all, matching the four series initCurve
	 * adds. Colors come from the colors array by index, not from the color parameter.
	 */
	protected static XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		for(int i=0;i<4;i++){
		  XYSeriesRenderer r = new XYSeriesRenderer();
		  r.setColor(colors[i]);
		  r.setPointStyle(style);
		  r.setFillPoints(fill);
		  r.setLineWidth(1);
		  r.setChartValuesTextSize(25);
		  renderer.addSeriesRenderer(r);
		} 
		return renderer;
	}

	/**
	 * Applies the axis ranges and styling. Later calls override earlier ones: the label color is
	 * set to labelsColor and then to black, so the passed labelsColor does not last. setXLabels(0)
	 * hides the automatic X labels, while Y gets about five.
	 */
	protected static void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, 
	double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
	   renderer.setXAxisMin(xMin);
		 renderer.setXAxisMax(xMax);
		 renderer.setYAxisMax(yMax);
		 renderer.setYAxisMin(yMin);
		 renderer.setLabelsTextSize(30);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	  	 renderer.setXLabels(0);
		 renderer.setYLabels(5);
	   renderer.setLabelsColor(Color.BLACK);
	   renderer.setYLabelsAlign(Paint.Align.LEFT);    	
	   renderer.setXLabelsColor(Color.BLACK); 
	   renderer.setYLabelsColor(0, Color.BLACK); 
	   renderer.setPointSize(5);
	   renderer.setShowGridX(true);
	   renderer.setMargins(new int[] { 0, 0, 0, 0 });
	   renderer.setMarginsColor(Color.WHITE);
	   renderer.setPanEnabled(true,true);
	   renderer.setGridColor(Color.BLACK);
	   renderer.setShowLegend(true);  //设置线的名称（线名或者T1，T2...等等）
	   renderer.setShowLabels(true);   //设置x轴 y轴的数字（数字）

	   renderer.setAxisTitleTextSize(25);
	}
	/**
	 * Returns 0 for "NoSensor", for null (parseDouble throws and the catch swallows it) and for
	 * any unparseable text, so callers cannot tell a real zero from a missing reading.
	 */
	public static double getDouble(String str) {
		double d = 0;
		try {
			if ("NoSensor".equals(str)) {
				d = 0.00;
			} else {
				d = Double.parseDouble(str);
			}
			
			
		} catch (Exception e) {

		}
		return d;
	}
	/**
	 * 
	 * @return 现在的系统时间
	 */
	public static String getTime(){
		// 24-hour time in the default time zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/M/d HH:mm:ss"); 
		// Month and day are not zero-padded, while hours, minutes and seconds are always two
		// digits.
		String date = sDateFormat.format(new Date(System.currentTimeMillis()));
		return date;
	}
	/***
	 * 
	 * @param str
	 * @return 返回控制模块的发送命令字符
	 */
	public static String setOut(String str){
		// Maps a control name to its command prefix: K1 to K6 give SetRelay1 to 6, DA_V1 to DA_V4
		// give SetmV1 to 4, DA_I1 to DA_I4 give SetmA1 to 4, and B1 gives SetBuzzer. Any other
		// name, null included, yields an empty string.
		String ret = "";
		if ("K1".equals(str)) {
			ret = "SetRelay1:";
		}else if ("K2".equals(str)) {
			ret = "SetRelay2:";
		}else if ("K3".equals(str)) {
			ret = "SetRelay3:";
		}else if ("K4".equals(str)) {
			ret = "SetRelay4:";
		}else if ("K5".equals(str)) {
			ret = "SetRelay5:";
		}else if ("K6".equals(str)) {
			ret = "SetRelay6:";
		}else if ("DA_V1".equals(str)) {
			ret = "SetmV1:";
		}else if ("DA_V2".equals(str)) {
			ret = "SetmV2:";
		}else if ("DA_V3".equals(str)) {
			ret = "SetmV3:";
		}else if ("DA_V4".equals(str)) {
			ret = "SetmV4:";
		}else if ("DA_I1".equals(str)) {
			ret = "SetmA1:";
		}else if ("DA_I2".equals(str)) {
			ret = "SetmA2:";
		}else if ("DA_I3".equals(str)) {
			ret = "SetmA3:";
		}else if ("DA_I4".equals(str)) {
			ret = "SetmA4:";
		}else if ("B1".equals(str)) {
			ret = "SetBuzzer:";
		}
		return ret;
	}
	
	/***
	 * 
	 * @param str
	 * @param device
	 * @return 返回模块各IO口的状态
	 */
	public static String getValue(String str,Device device){
		// Calls the matching device getter for K1 to K6, B1 and D1 to D4. An unknown name such as
		// "T0", or a null getter result, becomes the text "null". isDouble rejects that text, so
		// getColor then shows red.
		String ret = "";
		if ("K1".equals(str)) {
			ret = device.getK1();
		}else if ("K2".equals(str)) {
			ret = device.getK2();
		}else if ("K3".equals(str)) {
			ret = device.getK3();
		}else if ("K4".equals(str)) {
			ret = device.getK4();
		}else if ("K5".equals(str)) {
			ret = device.getK5();
		}else if ("K6".equals(str)) {
			ret = device.getK6();
		}else if ("B1".equals(str)) {
			ret = device.getB1();
		}else if ("D1".equals(str)) {
			ret = device.getD1();
		}else if ("D2".equals(str)) {
			ret = device.getD2();
		}else if ("D3".equals(str)) {
			ret = device.getD3();
		}else if ("D4".equals(str)) {
			ret = device.getD4();
		}
		if (ret == null) {
			ret = "null";
		}
		
		return ret;
	}
	/**
	 * 
	 * @param str
	 * @return 判断这个字符串是否整数
	 */
	public static boolean isInt(String str){
		
		// True only when Integer.parseInt accepts the text, so out-of-range values, decimals,
		// surrounding spaces and null all give false.
		boolean r = false;
		try {
			Integer.parseInt(str);
			r = true;
		} catch (Exception e) {

		}
		return r;
	}
	/***
	 * 
	 * @param str
	 * @return 判断这个字符串是否浮点数
	 */
	public static boolean isDouble(String str){
		// Double.parseDouble trims whitespace and accepts forms such as "1e3", "NaN" and
		// "Infinity", so these count as numbers here; null and empty text give false.
		boolean r = false;
		try {
			Double.parseDouble(str);
			r = true;
		} catch (Exception e) {

		}
		return r;
	}
	/***
	 * 
	 * @param device
	 * @param data
	 * 读取数据解析成模块的通道
	 */
	public static void loadChannel(Device device,String data){
		// The device's old channel map is removed first, so each reply fully replaces it.
		if (ArrayModel.channelMap.containsKey(device.getIp())) {
			ArrayModel.channelMap.remove(device.getIp());
		}
		// Each line is split on commas, and only lines with four or five fields are kept, keyed by
		// the first field, so a later line with the same first field overwrites an earlier one.
		String[] ds = data.split("\n");
		// split always returns at least one element, so even empty data stores a map, in that case
		// an empty one.
		if (ds.length > 0) {
			Map<String, String[]> map = new HashMap<String, String[]>();
			for (int i = 0; i < ds.length; i++) {
				String[] cs = ds[i].split(",");
				Log.i("test", ds[i]+"-"+cs.length);
				if (cs.length==5||cs.length==4) {
					map.put(cs[0], cs);
				}
			}
			ArrayModel.channelMap.put(device.getIp(), map);
		}
	}
	/**
	 * 
	 * @param device
	 * @param data
	 * 解析得到的控制模块IO口状态
	 */
	public static void loadAuto(Device device,String data){
		
		String[] ds = data.split("\n");
		// A reply of exactly "123" is ignored and leaves the stored flags untouched.
		if(!"123".equals(data)){
		if (ds.length > 0) {
			// Old per-device maps are cleared in place before new ones replace them, so anything
			// still holding an old map object sees it emptied.
			if (ArrayModel.autoMap.containsKey(device.getIp())) {
				ArrayModel.autoMap.get(device.getIp()).clear();
			}
			if (ArrayModel.readMap.containsKey(device.getIp())) {
				ArrayModel.readMap.get(device.getIp()).clear();
			}
			if (ArrayModel.protMap.containsKey(device.getIp())) {
				ArrayModel.protMap.get(device.getIp()).clear();
			}
				
			// map1 holds AUTO flags, and map2 holds read flags (true unless the line says
			// "unread"). map3 holds protect flags (true unless "unprotect") and is filled only for
			// DA1 to DA4.
			Map<String, Boolean> map1 = new HashMap<String, Boolean>();
			Map<String, Boolean> map2 = new HashMap<String, Boolean>();
			Map<String, Boolean> map3 = new HashMap<String, Boolean>();
		
			// Matching uses contains on the whole line, so one line can set several keys, and a
			// line without "AUTO" sets false. If several lines mention the same key, the last one
			// wins.
			for (int i = 0; i < ds.length; i++) {
				if (ds[i].contains("DA1")) {
					if (ds[i].contains("AUTO")) {
						map1.put("DA1", true);
					}else {
						map1.put("DA1", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("DA1", false);
					}else {
						map2.put("DA1", true);
					}
					if (ds[i].contains("unprotect")) {
						map3.put("DA1", false);
					}else {
						map3.put("DA1", true);
					}
					
				}
				if (ds[i].contains("DA2")) {
					if (ds[i].contains("AUTO")) {
						map1.put("DA2", true);
					}else {
						map1.put("DA2", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("DA2", false);
					}else {
						map2.put("DA2", true);
					}
					if (ds[i].contains("unprotect")) {
						map3.put("DA2", false);
					}else {
						map3.put("DA2", true);
					}
				}
				if (ds[i].contains("DA3")) {
					if (ds[i].contains("AUTO")) {
						map1.put("DA3", true);
					}else {
						map1.put("DA3", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("DA3", false);
					}else {
						map2.put("DA3", true);
					}
					if (ds[i].contains("unprotect")) {
						map3.put("DA3", false);
					}else {
						map3.put("DA3", true);
					}
				}
				if (ds[i].contains("DA4")) {
					if (ds[i].contains("AUTO")) {
						map1.put("DA4", true);
					}else {
						map1.put("DA4", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("DA4", false);
					}else {
						map2.put("DA4", true);
					}
					if (ds[i].contains("unprotect")) {
						map3.put("DA4", false);
					}else {
						map3.put("DA4", true);
					}
				}
				if (ds[i].contains("K1") ) {
					if (ds[i].contains("AUTO")) {
						map1.put("K1", true);
					}else {
						map1.put("K1", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("K1", false);
					}else {
						map2.put("K1", true);
					}
				}
				if (ds[i].contains("K2") ) {
					if (ds[i].contains("AUTO")) {
						map1.put("K2", true);
					}else {
						map1.put("K2", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("K2", false);
					}else {
						map2.put("K2", true);
					}
				}
				if (ds[i].contains("K3") ) {
					if (ds[i].contains("AUTO")) {
						map1.put("K3", true);
					}else {
						map1.put("K3", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("K3", false);
					}else {
						map2.put("K3", true);
					}
				}
				if (ds[i].contains("K4") ) {
					if (ds[i].contains("AUTO")) {
						map1.put("K4", true);
					}else {
						map1.put("K4", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("K4", false);
					}else {
						map2.put("K4", true);
					}
				}
				if (ds[i].contains("K5") ) {
					if (ds[i].contains("AUTO")) {
						map1.put("K5", true);
					}else {
						map1.put("K5", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("K5", false);
					}else {
						map2.put("K5", true);
					}
				}
				if (ds[i].contains("K6") ) {
					if (ds[i].contains("AUTO")) {
						map1.put("K6", true);
					}else {
						map1.put("K6", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("K6", false);
					}else {
						map2.put("K6", true);
					}
				}
				if (ds[i].contains("B1") ) {
					if (ds[i].contains("AUTO")) {
						map1.put("B1", true);
					}else {
						map1.put("B1", false);
					}
					if (ds[i].contains("unread")) {
						map2.put("B1", false);
					}else {
						map2.put("B1", true);
					}
				}
			
			}
			
			// All three maps are stored even when no line matched, leaving empty maps for this IP.
			ArrayModel.autoMap.put(device.getIp(), map1);
			ArrayModel.readMap.put(device.getIp(), map2);
			ArrayModel.protMap.put(device.getIp(), map3);

		}
		}
			
		
	}
	/***
	 * 
	 * @param device
	 * @param str
	 * 解析模块得到的报警范围
	 */
	public static void loadAlarm(Device device,String str){
		// A null str throws only after the old limits are removed; the catch swallows it, so the
		// device then has no limits and getColor returns black.
		try {
			if (ArrayModel.alarmMap.containsKey(device.getIp())) {
				ArrayModel.alarmMap.remove(device.getIp());
			}
			String[] ds = str.split("\n");
			if (ds.length > 0) {
				Map<String, Double> map = new HashMap<String, Double>();
				for (int i = 0; i < ds.length; i++) {
					if(ds[i].contains(":")){
						// The value is everything after the first colon, trimmed, and text that
						// isDouble rejects becomes 0. For example, "D2_Upper: 35.5" stores D2_max
						// = 35.5.
						String value = ds[i].substring(ds[i].indexOf(":")+1).trim();
						double val = 0;
						if (isDouble(value)) {
							val = Double.parseDouble(value);
						}
						// Keys take the form channel_max and channel_min, which is what getColor
						// looks up; MCU limits are stored under T0.
						if (ds[i].contains("D1_Upper")) {
							map.put("D1_max", val);
						}
						if (ds[i].contains("D1_Lower")) {
							map.put("D1_min", val);
						}
						if (ds[i].contains("D2_Upper")) {
							map.put("D2_max", val);
						}
						if (ds[i].contains("D2_Lower")) {
							map.put("D2_min", val);
						}
						if (ds[i].contains("D3_Upper")) {
							map.put("D3_max", val);
						}
						if (ds[i].contains("D3_Lower")) {
							map.put("D3_min", val);
						}
						if (ds[i].contains("D4_Upper")) {
							map.put("D4_max", val);
						}
						if (ds[i].contains("D4_Lower")) {
							map.put("D4_min", val);
						}
						if (ds[i].contains("MCU_Upper")) {
							map.put("T0_max", val);
						}
						if (ds[i].contains("MCU_Lower")) {
							map.put("T0_min", val);
						}
					}
				}
				ArrayModel.alarmMap.put(device.getIp(), map);
			}
		} catch (Exception e) {

		}
	}
	/***
	 * 
	 * @param device
	 * @param str
	 * 解析得到各通道的零点数据
	 */
	public static void loadZero(Device device,String str){
		try {
			if (ArrayModel.zeroMap.containsKey(device.getIp())) {
				ArrayModel.zeroMap.remove(device.getIp());
			}
			// Same line format as loadAlarm, but values are kept as trimmed text under D1 to D4,
			// with no numeric check.
			String[] ds = str.split("\n");
			if (ds.length > 0) {
				Map<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < ds.length; i++) {
					if(ds[i].contains(":")){
						String value = ds[i].substring(ds[i].indexOf(":")+1).trim();
						if (ds[i].contains("D1_Zero")) {
							map.put("D1", value);
						}
						if (ds[i].contains("D2_Zero")) {
							map.put("D2", value);
						}
						if (ds[i].contains("D3_Zero")) {
							map.put("D3", value);
						}
						if (ds[i].contains("D4_Zero")) {
							map.put("D4", value);
						}
					}
				}
				ArrayModel.zeroMap.put(device.getIp(), map);
			}
		} catch (Exception e) {

		}
	}
	/**
	 * 
	 * @param device
	 * @param tag
	 * 返回显示字体的颜色
	 */
	public static int getColor(Device device,String tag){
		// With no stored limits for the device, the result is black. Otherwise a numeric reading
		// above max is red, below min is blue, and within range (bounds included) is green; with
		// max 30 and min 10, a reading of 30 gives green. A missing limit for the tag makes
		// unboxing throw, the catch swallows it, and the initial red is returned.
		int color = Color.RED;
		try {
			if (ArrayModel.alarmMap.containsKey(device.getIp())) {
				double max = ArrayModel.alarmMap.get(device.getIp()).get(tag+"_max");
				double min = ArrayModel.alarmMap.get(device.getIp()).get(tag+"_min");
			
				if (PubMethod.isDouble(getValue(tag, device))) {
					double a = Double.parseDouble(getValue(tag, device));
					if (a > max) {
						color = Color.RED;
					}else if (a < min) {
						color = Color.BLUE ;
					}else {
						color = Color.GREEN;
					}
				}else {
					color = Color.RED;
				}	
			}else {
				color = Color.BLACK;
			}
		} catch (Exception e) {

		}
		return color;
	}
	/**
	 * Returns this app's own versionName, or an empty string if the package lookup fails.
	 */
	public static String getVersionName(Context c) {
		PackageManager manager = c.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = manager.getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageInfo != null ? packageInfo.versionName : "";

	}
	
	
}
