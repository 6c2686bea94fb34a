/*
 * Keeps the file side of the app: a list of known addresses in a GBK text file, and per-address
 * CSV logs under a data folder. createFile prepares both locations. loadHistory and isRecord read
 * the address file line by line, and addRecord appends to it. addLog uses count to decide when to
 * start a new numbered CSV. Read errors are swallowed, so a missing file reads as no entries or
 * zero lines.
 */
package com.pritavia.ch563;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileOperating
{
	static String addressPath = "/sdcard/PritaVia/LAN563/Address.txt";
	static String path = "/sdcard/PCsensor/LAN563/Data/";

	public static void createFile()
	{
		File file = new File(path);
		if (!file.exists())
		{
			file.mkdirs();
		}
		File addressFile = new File(addressPath);
		if (!addressFile.exists())
		{
			try
			{
				addressFile.getParentFile().mkdirs();
				addressFile.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void loadHistory()
	{
		try
		{
			InputStream is = new FileInputStream(addressPath);
			if (is != null)
			{
				String line; // 用来保存每行读取的内容
				InputStreamReader inputreader = new InputStreamReader(is, "GBK");
				BufferedReader buffreader = new BufferedReader(inputreader);

				while ((line = buffreader.readLine()) != null)
				{
					if (!TextUtils.isEmpty(line))
					{
						// Lines are trimmed and blank ones skipped before they go into
						// ArrayModel.historyList; duplicates are kept.
						ArrayModel.historyList.add(line.trim());
					}
				}
				is.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void addRecord(String ip)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(addressPath, true);
			// Each address takes one CRLF-terminated line, which loadHistory and isRecord read
			// back.
			fos.write((ip + "\r\n").getBytes("GBK"));
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isRecord(String ip)
	{
		try
		{
			InputStream is = new FileInputStream(addressPath);
			if (is != null)
			{
				String line; // 用来保存每行读取的内容
				InputStreamReader inputreader = new InputStreamReader(is, "GBK");
				BufferedReader buffreader = new BufferedReader(inputreader);

				while ((line = buffreader.readLine()) != null)
				{
					if (line.trim().equals(ip))
					{
						is.close();
						return true;
					}
				}
				is.close();
			}
		}
		catch (Exception e)
		{

		}
		return false;
	}

	public static int count(String filePath)
	{
		int index = 0;
		try
		{
			InputStream is = new FileInputStream(filePath);
			if (is != null)
			{
				InputStreamReader inputreader = new InputStreamReader(is, "GBK");
				BufferedReader buffreader = new BufferedReader(inputreader);

				while (buffreader.readLine() != null)
				{
					index++;
				}
				is.close();
			}
		}
		catch (Exception e)
		{
		}
		// Returns 0 when the file cannot be opened.
		return index;
	}

	public static void addLog(String log, String ip)
	{
		try
		{
			String basePath = path + ip + "/";
			File file = new File(path + ip);
			if (!file.exists())
			{
				file.mkdirs();
			}
			if (file.isDirectory())
			{
				// The number of entries in the folder picks the current file name, so the folder
				// must hold only the numbered CSVs: with 2 entries, 2.csv is the current file.
				File[] files = file.listFiles();
				if (files.length > 0)
				{
					// Once the current file has more than 5 lines, a new one is started: 2.csv
					// with 6 lines makes 3.csv, which gets the header row before the log.
					if (count(basePath + files.length + ".csv") > 5)
					{
						File nextFile = new File(basePath + (files.length + 1) + ".csv");
						nextFile.createNewFile();
						basePath = basePath + (files.length + 1) + ".csv";
						log = "Time,T1,T2,T3,T4,A1,A2,A3,A4\r\n" + log;
					}
					else
					{
						basePath = basePath + files.length + ".csv";
					}
				}
				else
				{
					// An empty folder starts at 1.csv with the header row.
					File firstFile = new File(basePath + "1" + ".csv");
					firstFile.createNewFile();
					basePath = basePath + "1" + ".csv";
					log = "Time,T1,T2,T3,T4,A1,A2,A3,A4\r\n" + log;
				}
			}
			FileOutputStream fos = new FileOutputStream(basePath, true);
			fos.write((log + "\r\n").getBytes("GBK"));
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
