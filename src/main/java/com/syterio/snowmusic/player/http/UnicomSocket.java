/*
 * sendData opens a new socket to the fixed host and port on each call, writes and flushes the
 * bytes of a short text, then reads at most 20 bytes; any exception is printed and swallowed.
 */
package com.syterio.snowmusic.player.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class UnicomSocket {
	private String mHost = "203.0.113.10";
	private int mPort = 10035;
	private Socket mSocket;
	public UnicomSocket(){
		
	}
	public void openConnect(){
		
	}
	public void sendData(){
		try {
			mSocket = new Socket(mHost, mPort);

			OutputStream ops=mSocket.getOutputStream();
			String data = "test";
			byte[] bytes =data.getBytes();
			ops.write(bytes);
			ops.flush();

			InputStream ips = mSocket.getInputStream();
			byte[] b = new byte[20];
			ips.read(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
