/*
 * Measures this app's received plus sent bytes and splits them into use during Wi-Fi-enabled
 * segments and everything else. Readings come from /proc/uid_stat through readUidBytes, or from
 * TrafficStats once start finds the proc values are not positive. beginRecording and endRecording
 * bracket a Wi-Fi segment, and the end queues that segment's bytes in pendingDeltas. update drains
 * that queue, moves the last readings forward and recomputes foregroundUsage and backgroundUsage
 * as the change since the previous update. start must run first so that uid and the baselines are
 * set.
 */
package com.ixreza.traffic;

import android.net.TrafficStats;

import com.ixreza.agent.android.util.LatchedTaskThread;
import com.ixreza.logging.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class TrafficMonitor {

	private Queue<Long> pendingDeltas = null; // WIFI关闭时记录下的各段WIFI期间流量，等待下一次统计
	private long lastRxBytes = 0; // 上一次统计时的接收字节数
	private long lastTxBytes = 0; // 上一次统计时的发送字节数
	private int uid; // 应用的UID
	private long rxMark; // 本段记录开始时的接收字节数
	private long txMark; // 本段记录开始时的发送字节数
	/**
	 * Set only by start when the proc readings are missing or not positive; after that every
	 * reading goes through TrafficStats.
	 */
	private boolean useManualCounters = false;
	/**
	 * True between beginRecording and endRecording; update then also counts the still-open segment
	 * and moves its marks.
	 */
	private boolean recording = false;
	long backgroundUsage; // 除WIFI开启期间外产生的流量
	long foregroundUsage; // WIFI开启期间产生的流量
	/**
	 * Cleared by the first beginRecording, so only that call can fall back to the last update's
	 * readings.
	 */
	private boolean firstStart = true;

	TrafficMonitor() {
		pendingDeltas = new ConcurrentLinkedQueue<Long>();
	}

	public final void start() {
		uid = android.os.Process.myUid();

		long[] uidTraffic = readUidBytes(uid);
		if (uidTraffic.length == 2) {
			lastRxBytes = uidTraffic[0];
			lastTxBytes = uidTraffic[1];
		}

		// A failed proc read leaves -1, and an unread slot stays 0; both cases switch this and all
		// later readings to TrafficStats.
		if (lastRxBytes <= 0 || lastTxBytes <= 0) {
			useManualCounters = true;

			try {
				lastRxBytes = TrafficStats.getUidRxBytes(uid);
				lastTxBytes = TrafficStats.getUidTxBytes(uid);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public final void update() {
		long rxBytes = 0L;
		long txBytes = 0L;
		if (useManualCounters) {
			try {
				rxBytes = TrafficStats.getUidRxBytes(uid);
				txBytes = TrafficStats.getUidTxBytes(uid);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			long[] traffic = readUidBytes(uid);
			if (traffic.length == 2) {
				rxBytes = traffic[0];
				txBytes = traffic[1];
			}
		}
		if (rxBytes < 0 || txBytes < 0) {
			// 读取失败时保留基准和待统计流量，留到下一次统计
			foregroundUsage = 0L;
			backgroundUsage = 0L;
			return;
		}

		// 自上一次统计以来的总数据流量
		long rxDelta = rxBytes - lastRxBytes;
		long txDelta = txBytes - lastTxBytes;

		// 累加WIFI关闭时记录下的各段WIFI期间流量
		long pendingDeltaSum = 0L;
		// Draining empties the queue, so each ended segment is added to exactly one update.
		while (!pendingDeltas.isEmpty()) {
			Long delta = pendingDeltas.poll();
			if (delta != null) {
				pendingDeltaSum += delta.longValue();
			}
		}

		// The baselines move forward before the split, so the next update's deltas start from
		// these readings.
		lastRxBytes = rxBytes;
		lastTxBytes = txBytes;

		if (recording) {
			// 正在记录时，加上当前这段WIFI期间的流量，并把基准移到当前读数
			long rx = rxBytes - rxMark;
			long tx = txBytes - txMark;

			rxMark = rxBytes;
			txMark = txBytes;

			// Example: a total change of 1000, one queued segment of 300 and 200 bytes in the open
			// segment give foreground 500 and background 500.
			foregroundUsage = pendingDeltaSum + rx + tx;
			backgroundUsage = (rxDelta + txDelta) - foregroundUsage;

			// 结果为负时，只计当前这段WIFI期间的流量
			if (backgroundUsage < 0) {
				// Example: a total change of 400 with 300 queued and 200 open would give
				// background -100; dropping the queued part gives foreground 200 and background
				// 200.
				foregroundUsage = rx + tx;
				backgroundUsage = (rxDelta + txDelta) - foregroundUsage;
			}
		} else {
			// With no open segment, only the queued segments count as Wi-Fi use, and the rest of
			// the total change is background.
			backgroundUsage = (rxDelta + txDelta) - pendingDeltaSum;
			foregroundUsage = pendingDeltaSum;
		}
	}

	final void beginRecording() {
		recording = true;

		if (useManualCounters) {
			try {
				rxMark = TrafficStats.getUidRxBytes(uid);
				txMark = TrafficStats.getUidTxBytes(uid);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			long[] uidTraffic = readUidBytes(uid);
			if (uidTraffic.length == 2) {
				rxMark = uidTraffic[0];
				txMark = uidTraffic[1];
			}
		}

		// 首次开始记录且信号强度为负时，以上一次统计的读数为基准
		final int wifiLevel = com.ixreza.device.DeviceStateModule.getWifiLevel();
		if (wifiLevel < 0) {
			if (firstStart) {
				rxMark = lastRxBytes;
				txMark = lastTxBytes;
			}
		}

		firstStart = false;
	}

	/**
	 * Does nothing unless a segment is open, so repeated disabled broadcasts queue each segment
	 * only once.
	 */
	final void endRecording() {
		if (recording) {
			long rx = 0L, tx = 0L;
			if (useManualCounters) {
				try {
					rx = TrafficStats.getUidRxBytes(uid);
					tx = TrafficStats.getUidTxBytes(uid);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				long[] uidTraffic = readUidBytes(uid);
				if (uidTraffic.length == 2) {
					rx = uidTraffic[0];
					tx = uidTraffic[1];
				}
			}

			rx = rx - rxMark;
			tx = tx - txMark;

			// This is the bytes counted since the mark, which update may have moved forward. They
			// wait in the queue until the next update adds them to foregroundUsage.
			pendingDeltas.add(rx + tx);

			recording = false;
		}
	}

	/**
	 * Runs the proc read on a LatchedTaskThread, passing 500 as its limit. If the thread yields no
	 * result, the read is repeated on this thread. Returns {-1, -1} if anything throws.
	 */
	private static long[] readUidBytes(final int uid) {
		long[] bytes = new long[] { -1, -1 };
		try {
			LatchedTaskThread thread = new LatchedTaskThread(500, new UidTrafficTask(uid));
			thread.startAndWait();

			if (thread.getResult() == null) {
				bytes = readUidBytesFromProc(uid);
			} else {
				bytes = (long[]) thread.getResult();
			}
		} catch (Exception ex) {
			// 读取失败时返回 {-1, -1}
		}

		return bytes;
	}

	/**
	 * Returns {received, sent} from the first lines of tcp_rcv and tcp_snd under
	 * /proc/uid_stat/<uid>. A slot stays -1 if the directory can't be listed, has no folder for
	 * this uid, the file is empty, or reading or parsing fails before that slot is set.
	 */
	static long[] readUidBytesFromProc(final int uid) {
		long[] uidCounters = { -1L, -1L };
		FileReader uidReceivedBytesFileReader = null;
		FileReader uidSentBytesFileReader = null;
		BufferedReader uidReceivedBytesBufferedReader = null;
		BufferedReader uidSentBytesBufferedReader = null;

		try {
			final File uidStatsDirectory = new File("/proc/uid_stat/");

			final String[] uidFolders = uidStatsDirectory.list();
			if (uidFolders == null || uidFolders.length == 0) {
				return uidCounters;
			}

			final List<String> uidFoldersList = Arrays.asList(uidFolders);
			if (!uidFoldersList.contains(String.valueOf(uid))) {
				return uidCounters;
			}

			final File uidFile = new File("/proc/uid_stat/" + String.valueOf(uid));
			final File uidActualReceivedBytesFile = new File(uidFile, "tcp_rcv");
			final File uidActualSentBytesFile = new File(uidFile, "tcp_snd");

			uidReceivedBytesFileReader = new FileReader(uidActualReceivedBytesFile);
			uidSentBytesFileReader = new FileReader(uidActualSentBytesFile);

			uidReceivedBytesBufferedReader = new BufferedReader(uidReceivedBytesFileReader);
			uidSentBytesBufferedReader = new BufferedReader(uidSentBytesFileReader);

			String str;
			if ((str = uidReceivedBytesBufferedReader.readLine()) != null) {
				uidCounters[0] = Long.parseLong(str.trim());
			}

			if ((str = uidSentBytesBufferedReader.readLine()) != null) {
				uidCounters[1] = Long.parseLong(str.trim());
			}

		} catch (final Exception ex) {
			LogManager.getLogger().logException("Exception getTotalBytesManual", ex);
		} finally {
			try {
				if (uidReceivedBytesFileReader != null) {
					uidReceivedBytesFileReader.close();
				}
				if (uidSentBytesFileReader != null) {
					uidSentBytesFileReader.close();
				}
				if (uidReceivedBytesBufferedReader != null) {
					uidReceivedBytesBufferedReader.close();
				}
				if (uidSentBytesBufferedReader != null) {
					uidSentBytesBufferedReader.close();
				}
			} catch (Exception ex) {
				LogManager.getLogger().logException("Exception getTotalBytesManual BufferedReader", ex);
			}
		}
		return uidCounters;
	}

}
