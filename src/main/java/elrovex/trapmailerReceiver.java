/*
 * Receives UDP datagrams on port 162 and queues each one on the host's trapQueue, notifying one
 * waiting consumer.
 */
package elrovex;

import TelnoRa.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class trapmailerReceiver implements Runnable {
	trapmailer host;

	public trapmailerReceiver(trapmailer h) {
		host = h;
	}

	@Override
	public void run() {
		int trapPort = 162;
		try {
			DatagramSocket ds = new DatagramSocket(trapPort);

			while (true) {
				// A fresh buffer for each packet, because the queued packet keeps this array.
				byte b[] = new byte[65536];
				DatagramPacket dp = new DatagramPacket(b, b.length);
				ds.receive(dp);
				synchronized (host.trapQueue) {
					host.trapQueue.add(dp);
					host.trapQueue.notify();
				}
			}
		} catch (Exception e2) {
			Log.logTrace(e2);
			return;
		}
	}
}
