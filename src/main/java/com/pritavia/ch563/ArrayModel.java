/*
 * Holds the app-wide state as public static fields that any class reads and writes directly, with
 * no locking. In the code shown, channelMap is keyed by device IP and then by channel name. Each
 * value is the row {channel, multiplier, calibration, unit, model}, which ChannelActivity both
 * displays and overwrites.
 */
package com.pritavia.ch563;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArrayModel {
	
	public static Map<String, Device> deviceList = new HashMap<String, Device>();
	public static List<String> historyList = new ArrayList<String>();

	public static Map<String, List<Double>> dataList = new HashMap<String,List<Double>>();
	/**
	 * Starts at 2000; its unit and use are not shown here.
	 */
	public static int time = 2000;
	
	public static Map<String,Map<String,String[]>> channelMap = new HashMap<String,Map<String,String[]>>();
	public static Map<String,Map<String,Boolean>> autoMap = new HashMap<String, Map<String,Boolean>>();
	public static Map<String,Map<String,Boolean>> readMap = new HashMap<String, Map<String,Boolean>>();
	public static Map<String,Map<String,Boolean>> protMap = new HashMap<String, Map<String,Boolean>>();
	public static Map<String,Map<String,Double>> alarmMap = new HashMap<String, Map<String,Double>>();
	public static boolean languageFlag = true;
	public static Map<String,Map<String,Boolean>> isSingle = new HashMap<String, Map<String,Boolean>>();
	public static Map<String,Map<String,String>> zeroMap = new HashMap<String, Map<String,String>>();

	public static String loginUser,loginPass;
	
	
	
}
