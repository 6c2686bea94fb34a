/*
 * Checks the static helpers that the device jobs rest on, with no screens involved. Each test
 * feeds plain strings to PubMethod or FileOperating and reads the results back, either from the
 * shared ArrayModel lists and maps or from the files under FileOperating.path. The maps are keyed
 * by a device's address, so the tests that use a Device read everything back under "ip". The
 * assertions expect each test to start with no earlier history, log files or map entries for its
 * addresses.
 */
package com.pritavia.ch563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** The rules the device jobs rest on: addresses, the history file, the CSV log, the reply parsers. */
public class DeviceRulesTest extends AppTestCase {

	/**
	 * Builds a Device with only its address set, which is all the loaders need to pick the
	 * ArrayModel map entry they fill.
	 */
	private static Device device(String ip) {
		Device device = new Device();
		device.setIp(ip);
		return device;
	}

	@Test
	public void ipMustBeFourNumbersUpTo255AroundSpaces() {
		// Cases: a plain address passes, as does one with spaces around it. A part of 300 exceeds
		// 255 and fails, three parts fail, and non-numeric parts fail.
		assertTrue(PubMethod.isIp("127.0.3.1"));
		assertTrue(PubMethod.isIp("  192.168.1.20 "));
		assertFalse(PubMethod.isIp("192.168.1.300"));
		assertFalse(PubMethod.isIp("192.168.1"));
		assertFalse(PubMethod.isIp("a.b.c.d"));
	}

	@Test
	public void historyKnowsAnAddressOnlyByItsWholeLine() {
		// The history file is created first, so that addRecord and isRecord work on an existing
		// file.
		FileOperating.createFile();
		FileOperating.addRecord("127.0.3.10");
		assertTrue(FileOperating.isRecord("127.0.3.10"));
		assertFalse(FileOperating.isRecord("127.0.3.1"));
		// loadHistory rebuilds historyList from the file, so the list must hold exactly the one
		// stored address.
		FileOperating.loadHistory();
		assertEquals(List.of("127.0.3.10"), ArrayModel.historyList);
	}

	@Test
	public void logStartsANumberedFileWithAHeaderAfterFiveLines() throws Exception {
		// Seven rows for one address give two files: 1.csv holds the header plus rows 1 to 5,
		// which is 6 lines with "t,5" at index 5, and 2.csv holds a new header plus rows 6 and 7.
		for (int i = 1; i <= 7; i++) {
			FileOperating.addLog("t," + i, "127.0.3.11");
		}
		File dir = new File(FileOperating.path + "127.0.3.11");
		List<String> first = Files.readAllLines(new File(dir, "1.csv").toPath());
		assertEquals(6, first.size());
		assertEquals("Time,T1,T2,T3,T4,A1,A2,A3,A4", first.get(0));
		assertEquals("t,5", first.get(5));
		assertEquals(List.of("Time,T1,T2,T3,T4,A1,A2,A3,A4", "t,6", "t,7"),
				Files.readAllLines(new File(dir, "2.csv").toPath()));
	}

	@Test
	public void calibrationKeepsRowsOfFourOrFiveFields() {
		// Only "T1" (five fields) and "A1" (four fields) survive. "T2,bad" has two fields and the
		// NUL padding is not a row, so the map has 2 entries, and field index 3 is the unit.
		PubMethod.loadChannel(device("ip"), "T1,1.0,0.0,℃,NTC10K\nA1,2,0,mV\nT2,bad\n\0\0\0");
		Map<String, String[]> map = ArrayModel.channelMap.get("ip");
		assertEquals(2, map.size());
		assertEquals("℃", map.get("T1")[3]);
		assertEquals("mV", map.get("A1")[3]);
	}

	@Test
	public void controlModelGivesAutoReadAndProtectPerChannel() {
		Device device = device("ip");
		// Each line is name:AUTO|MANUAL,read|unread with an optional protect|unprotect. K1 has no
		// third field, so it gets no protMap entry at all.
		PubMethod.loadAuto(device, "K1:AUTO,read\nB1:MANUAL,unread\nDA1:MANUAL,read,unprotect\nDA2:AUTO,unread,protect\n");
		assertEquals(true, ArrayModel.autoMap.get("ip").get("K1"));
		assertEquals(false, ArrayModel.readMap.get("ip").get("B1"));
		assertEquals(false, ArrayModel.protMap.get("ip").get("DA1"));
		assertEquals(true, ArrayModel.protMap.get("ip").get("DA2"));
		assertFalse(ArrayModel.protMap.get("ip").containsKey("K1"));
		// A reply with no such lines leaves the earlier entries in place, so K1 stays automatic.
		PubMethod.loadAuto(device, "123");
		assertEquals(true, ArrayModel.autoMap.get("ip").get("K1"));
	}

	@Test
	public void alarmLimitsColourAValueAndNoLimitsLeaveItBlack() {
		Device device = device("ip");
		device.setD1("NoSensor");
		device.setD2("100.5");
		// With no limits loaded for the address, even 100.5 draws black.
		assertEquals(Color.BLACK, PubMethod.getColor(device, "D2"));
		// After loading, D1's "NoSensor" draws red, and D2's 100.5 is above its 100.0 upper limit,
		// so it is red too. The unreadable "x" lower limit ends as 0.0 under "D2_min", and the MCU
		// line is stored under "T0_max".
		PubMethod.loadAlarm(device, "D1_Upper:100\nD1_Lower:0\nD2_Upper:100.0\nD2_Lower:x\nMCU_Upper:80\n");
		assertEquals(Color.RED, PubMethod.getColor(device, "D1"));
		assertEquals(Color.RED, PubMethod.getColor(device, "D2"));
		assertEquals(0.0, ArrayModel.alarmMap.get("ip").get("D2_min"), 0);
		assertEquals(80.0, ArrayModel.alarmMap.get("ip").get("T0_max"), 0);
	}
}
