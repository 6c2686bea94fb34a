/*
 * Holds one LAN563 module's state as strings, numbers and flags, with nothing but getters and
 * setters, so nothing here checks or converts what is stored. Channel values are kept without
 * units: after a read, getT1() returns 21.0 while the list row shows 21.0℃. A channel can also
 * hold a word such as NoSensor, so callers must not assume that every value parses as a number.
 * The connection to a device reached through the account is kept here as a Socket, and orders such
 * as ReadALL are sent on it.
 */
package com.pritavia.ch563;

import java.net.Socket;

/**
 * One LAN563 module as the app keeps it: its settings from ReadDeviceImformation and the
 * channel values of its last ReadALL.
 */
public class Device {

	/**
	 * Every String field is null until its setter runs, so readers of a Device that has not been
	 * read yet get null, not an empty string.
	 */
	private String deviceName;
	private String passWord;
	private String ip;
	private String gateWay;
	private String mask;
	private String mac;
	private String factory;
	private String firmware;
	/**
	 * T0 to T4, A1 to A4, K1 to K6, DA_V1 to DA_I4, B1 and D1 to D4 each hold one channel's value
	 * from the last read, as text. K values can be words such as OFF.
	 */
	private String T0;
	private String T1;
	private String T2;
	private String T3;
	private String T4;
	private String A1;
	private String A2;
	private String A3;
	private String A4;
	private String K1;
	private String K2;
	private String K3;
	private String K4;
	private String K5;
	private String K6;
	/**
	 * The DA_Vn and DA_In values belong together: a row shows them joined, as in 0mV,0mA for a
	 * device whose values are both 0.
	 */
	private String DA_V1;
	private String DA_V2;
	private String DA_V3;
	private String DA_V4;
	private String DA_I1;
	private String DA_I2;
	private String DA_I3;
	private String DA_I4;
	private String B1;
	private String D1;
	private String D2;
	private String D3;
	private String D4;
	/**
	 * 0 until setPort is called, because it is a primitive int. The tests add modules on port
	 * 5200, and one on 5300 typed into the add dialog.
	 */
	private int port;
	private int interval;
	/**
	 * web, remote and set start false until their setters are called.
	 */
	private boolean web;
	private boolean remote;
	private boolean set;
	/**
	 * A device can be read over a connection kept here. Loading the account's devices a second
	 * time leaves a different Socket object on the first remote device, which is how the tests
	 * detect that a reload took place.
	 */
	private Socket socket;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getGateWay() {
		return gateWay;
	}

	public void setGateWay(String gateWay) {
		this.gateWay = gateWay;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getT0() {
		return T0;
	}

	public void setT0(String T0) {
		this.T0 = T0;
	}

	public String getT1() {
		return T1;
	}

	public void setT1(String T1) {
		this.T1 = T1;
	}

	public String getT2() {
		return T2;
	}

	public void setT2(String T2) {
		this.T2 = T2;
	}

	public String getT3() {
		return T3;
	}

	public void setT3(String T3) {
		this.T3 = T3;
	}

	public String getT4() {
		return T4;
	}

	public void setT4(String T4) {
		this.T4 = T4;
	}

	public String getA1() {
		return A1;
	}

	public void setA1(String A1) {
		this.A1 = A1;
	}

	public String getA2() {
		return A2;
	}

	public void setA2(String A2) {
		this.A2 = A2;
	}

	public String getA3() {
		return A3;
	}

	public void setA3(String A3) {
		this.A3 = A3;
	}

	public String getA4() {
		return A4;
	}

	public void setA4(String A4) {
		this.A4 = A4;
	}

	public String getK1() {
		return K1;
	}

	public void setK1(String K1) {
		this.K1 = K1;
	}

	public String getK2() {
		return K2;
	}

	public void setK2(String K2) {
		this.K2 = K2;
	}

	public String getK3() {
		return K3;
	}

	public void setK3(String K3) {
		this.K3 = K3;
	}

	public String getK4() {
		return K4;
	}

	public void setK4(String K4) {
		this.K4 = K4;
	}

	public String getK5() {
		return K5;
	}

	public void setK5(String K5) {
		this.K5 = K5;
	}

	public String getK6() {
		return K6;
	}

	public void setK6(String K6) {
		this.K6 = K6;
	}

	public String getDA_V1() {
		return DA_V1;
	}

	public void setDA_V1(String DA_V1) {
		this.DA_V1 = DA_V1;
	}

	public String getDA_V2() {
		return DA_V2;
	}

	public void setDA_V2(String DA_V2) {
		this.DA_V2 = DA_V2;
	}

	public String getDA_V3() {
		return DA_V3;
	}

	public void setDA_V3(String DA_V3) {
		this.DA_V3 = DA_V3;
	}

	public String getDA_V4() {
		return DA_V4;
	}

	public void setDA_V4(String DA_V4) {
		this.DA_V4 = DA_V4;
	}

	public String getDA_I1() {
		return DA_I1;
	}

	public void setDA_I1(String DA_I1) {
		this.DA_I1 = DA_I1;
	}

	public String getDA_I2() {
		return DA_I2;
	}

	public void setDA_I2(String DA_I2) {
		this.DA_I2 = DA_I2;
	}

	public String getDA_I3() {
		return DA_I3;
	}

	public void setDA_I3(String DA_I3) {
		this.DA_I3 = DA_I3;
	}

	public String getDA_I4() {
		return DA_I4;
	}

	public void setDA_I4(String DA_I4) {
		this.DA_I4 = DA_I4;
	}

	public String getB1() {
		return B1;
	}

	public void setB1(String B1) {
		this.B1 = B1;
	}

	public String getD1() {
		return D1;
	}

	public void setD1(String D1) {
		this.D1 = D1;
	}

	public String getD2() {
		return D2;
	}

	public void setD2(String D2) {
		this.D2 = D2;
	}

	public String getD3() {
		return D3;
	}

	public void setD3(String D3) {
		this.D3 = D3;
	}

	public String getD4() {
		return D4;
	}

	public void setD4(String D4) {
		this.D4 = D4;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setWeb(boolean web) {
		this.web = web;
	}

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public boolean isSet() {
		return set;
	}

	public void setSet(boolean set) {
		this.set = set;
	}

	/**
	 * Null for any device that was never given a connection.
	 */
	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}
}
