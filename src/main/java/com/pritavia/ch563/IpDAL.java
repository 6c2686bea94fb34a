/*
 * Talks to devices over TCP with plain text commands. sendOrder writes one order, waits briefly,
 * then does a single read into a fixed char buffer and returns it as a string. One overload reuses
 * a socket the caller keeps open, and the other opens and closes a connection per call. getSocket
 * and ConnThread connect with a 3000 ms timeout. On failure the reply keeps its initial value,
 * which contains no OK or NoCondition text.
 */
package com.pritavia.ch563;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class IpDAL
{
	/*** 建立连接 ******/
	public static Socket getSocket(String networkIp, int port)
	{
		Socket socket = null;
		try
		{
			socket = new Socket();
			SocketAddress address = new InetSocketAddress(networkIp, port);
			// If connect fails the exception is caught and the socket is returned unconnected,
			// never null.
			socket.connect(address, 3000);
			socket.setKeepAlive(true);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return socket;
	}

	class ConnThread extends Thread
	{
		String ip;
		int port;

		public ConnThread(String ip, int port)
		{
			this.ip = ip;
			this.port = port;
		}

		@Override
		public void run()
		{
			try
			{
				Socket test = new Socket();
				// Probes the fixed port 5200 rather than the port field, and sends an empty order
				// only to addresses not already in ArrayModel.deviceList.
				SocketAddress socketAddress = new InetSocketAddress(ip, 5200);
				test.connect(socketAddress, 3000);
				if (test.isConnected())
				{
					if (!ArrayModel.deviceList.containsKey(ip))
					{
						sendOrder("",test);
					}
				}
				test.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static String sendOrder(String order, Socket socket)
	{
		String data = "123";
		try
		{
			if (socket.isConnected())
			{
				OutputStream output = socket.getOutputStream();
				InputStream input = socket.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				output.write(order.getBytes("UTF-8"));
				output.flush();
				// The wait gives the device time to answer before the one read; a longer reply is
				// cut at 1024 chars.
				Thread.sleep(100);
				char[] buffer = new char[1024];
				in.read(buffer);
				data = new String(buffer);
			}
		}
		catch (Exception e)
		{
		}
		return data;
	}

	public static String sendOrder(String order, String ip, int port)
	{
		String data = "123";
		try
		{
			Socket socket = new Socket(ip, port);
			if (socket.isConnected())
			{
				OutputStream output = socket.getOutputStream();
				InputStream input = socket.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				// Writes with the platform default charset, unlike the UTF-8 write in the socket
				// overload. It reads up to 2024 chars after a 200 ms wait.
				output.write(order.getBytes());
				output.flush();
				Thread.sleep(200);
				char[] buffer = new char[2024];
				in.read(buffer);

				data = new String(buffer);
				input.close();
				output.close();
				socket.close();
			}
		}
		catch (Exception e)
		{
			Log.i("test", e.getMessage());
		}
		return data;
	}
}
