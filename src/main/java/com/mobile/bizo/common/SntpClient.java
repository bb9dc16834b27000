package com.mobile.bizo.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * {@link SntpClient} can be used to request the time information from a NTP 
 * server.
 */
public class SntpClient {
	public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final SimpleDateFormat ISO_DATE_FORMATTER = new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);

	/**
	 * Byte offsets of the 64-bit timestamps in the 48-byte packet. Each is 32 bits of seconds
	 * since 1900, then 32 bits of fraction.
	 */
	private static final int REFERENCE_TIME_OFFSET = 16;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	private static final int NTP_PACKET_SIZE = 48;	
	private static final int NTP_PORT = 123;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;

	// Number of seconds between Jan 1, 1900 and Jan 1, 1970
	// 70 years plus 17 leap days
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) +17L) * 24L * 60L * 60L;

	/**
	 * Each call starts a new thread; the callback always runs on the main thread.
	 */
	public static void requestTimeAsync(final TimeCallback callback) {
		new Thread(() -> requestTimeInBackground(callback)).start();
	}

	private static void requestTimeInBackground(final TimeCallback callback) {
		SntpClient client = new SntpClient();
		Long resultClockTime = null;
		Exception resultException = null;

		final String[] timeServers = {
				"time.google.com",
				"time.android.com",
				"time.facebook.com",
				"time.cloudflare.com",
				"time.apple.com",
				"pool.ntp.org"
		};

		// Servers are tried in order, 5 s timeout each, and the first answer wins and clears
		// earlier errors. If all fail, time is null and the last exception is passed on.
		for (String timeServer : timeServers) {
			try {
				client.queryServer(timeServer, 5000);
				resultClockTime = client.getClockTime();
				resultException = null;
				break;
			} catch (Exception exc) {
				// Try next server.
				resultException = exc;
				Logger.warn("SNTPClient", "requestTime exc", exc);
			}
		}

		final Long clock_time = resultClockTime;
		final Exception exception = resultException;
		new Handler(Looper.getMainLooper()).post(new TimeResultRunnable(callback, clock_time, exception));
	}
	
	// time server + system clock time
	private long clockTime;

	// snapshot of realtime clock
	private long referenceElapsedTime;

	// round trip time - the time it takes to complete the request
	private long roundTripDelay;

	SntpClient() {
	}

	/**
	 * Reads four bytes as an unsigned big-endian 32-bit value. The masking undoes sign extension,
	 * e.g. byte 0xF0 (-16) becomes 240.
	 */
	private long readNtpTimestamp(byte[] buf, int offset) {
		int b1 = buf[offset];
		int b2 = buf[offset+1];
		int b3 = buf[offset+2];
		int b4 = buf[offset+3];

		if ((b1 & 0x80) == 0x80)
			b1 = 128 + (b1 & 0x7F);

		if ((b2 & 0x80) == 0x80)
			b2 = 128 + (b2 & 0x7F);

		if ((b3 & 0x80) == 0x80)
			b3 = 128 + (b3 & 0x7F);

		if ((b4 & 0x80) == 0x80)
			b4 = 128 + (b4 & 0x7F);

		long out = (((long)b1) << 24) + (((long)b2) << 16) + (((long)b3) << 8) + ((long)b4);
	    return out;
	}
	
	private long readNtpTime(byte[] buf, int offset) {
		long part1 = readNtpTimestamp(buf, offset);
	    long part2 = readNtpTimestamp(buf, offset + 4);

	    // Converts to Unix epoch millis. The fraction is scaled by 1000/2^32, e.g. 0x80000000
	    // gives 500 ms.
	    long seconds = (part1 - OFFSET_1900_TO_1970);
	    long ms = (1000 * part2) / 0x100000000L;
	    ms += seconds * 1000;
	    
	    return ms;
	}

	/**
	 * Inverse of readNtpTime. E.g. 1500 ms writes seconds 1 + 2,208,988,800 and fraction
	 * 0x80000000; only the low 32 bits of the seconds are kept. The last byte is random, far below
	 * millisecond resolution.
	 */
	private void writeNtpTime(byte[] data, int offset, long time) {
		long seconds = time / 1000;

		long seconds_since_1900 = seconds + OFFSET_1900_TO_1970;
		data[offset] = (byte)(seconds_since_1900 >> 24);
		data[offset + 1] = (byte)(seconds_since_1900 >> 16);
		data[offset + 2] = (byte)(seconds_since_1900 >> 8);
		data[offset + 3] = (byte)(seconds_since_1900);

		long ms = time - (seconds * 1000);
		long weirdFp = (ms * 0x100000000L) / 1000L;
		data[offset + 4] = (byte) (weirdFp >> 24);
		data[offset + 5] = (byte) (weirdFp >> 16);
		data[offset + 6] = (byte) (weirdFp >> 8);
		data[offset + 7] = (byte) (Math.random() * 255.0);
	}

	/**
	 * Returns the time computed from the NTP transaction.
	 *
	 * @return time value computed from NTP server response.
	 */
	public long getClockTime() {
		return clockTime;
	}

	/**
	 * Returns the reference clock value (value of SystemClock.elapsedRealtime())
	 * corresponding to the NTP office time.
	 *
	 * @return reference clock corresponding to the NTP office time.
	 */
	public long getReferenceElapsedTime() {
		return referenceElapsedTime;
	}

	/**
	 * Returns the round trip time of the NTP transaction
	 *
	 * @return round trip time in milliseconds.
	 */
	public long getRoundTripDelay() {
		return roundTripDelay;
	}

	/**
	 * Sends an NTP request to the given host and processes the response.
	 *
	 * @param host host name of the server.
	 * @param timeout network timeout in milliseconds.
	 */
	public void queryServer(String host, int timeout) throws Exception {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

			// First byte 0x1B: mode 3 (client) in the low three bits, version 3 in bits 3-5.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			// The wall clock is read once. The response time is derived from elapsedRealtime, so a
			// clock change during the exchange does not skew it.
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeNtpTime(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			// The response overwrites the request in the same buffer. The server echoes our
			// transmit time as the originate time.
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();

			final long responseRealtime = requestTime + (responseTicks - requestTicks);

			// extract the results
			long originTime = readNtpTime(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readNtpTime(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readNtpTime(buffer, TRANSMIT_TIME_OFFSET);

			// clock offset = ((receive - origin) + (transmit - responseRealtime)) / 2

			long delay = (responseTicks - requestTicks)  - (transmitTime - receiveTime);

			roundTripDelay = delay;

			clockTime = responseRealtime + ((receiveTime - originTime) + (transmitTime - responseRealtime)) / 2;

			referenceElapsedTime = responseTicks;

		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return;
	}

	public interface TimeCallback {
		void onResult(Long time, Exception exc);
	}
}
