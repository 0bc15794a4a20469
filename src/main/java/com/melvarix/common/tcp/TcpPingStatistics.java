package com.melvarix.common.tcp;

import com.melvarix.common.util.RingBuffer;

/**
 * Represents a snapshot of connection quality metrics at the TCP connection level.
 * 
 */
public final class TcpPingStatistics {
	/**
	 * Minimum received ping time, in milliseconds.
	 */
	private final int minMilliseconds;

	/**
	 * Average received ping time, in milliseconds.
	 */
	private final int averageMilliseconds;

	/**
	 * Maximum received ping time, in milliseconds.
	 */
	private final int maxMilliseconds;

	/**
	 * Number of samples in this snapshot.
	 */
	private final int sampleSize;
	
	/**
	 * @param minMilliseconds Minimum received ping time, in milliseconds.
	 * @param averageMilliseconds Average received ping time, in milliseconds.
	 * @param maxMilliseconds Maximum received ping time, in milliseconds.
	 * @param sampleSize Number of samples in this snapshot.
	 */
	public TcpPingStatistics(int minMilliseconds, int averageMilliseconds, int maxMilliseconds, int sampleSize) {
		this.minMilliseconds = minMilliseconds;
		this.averageMilliseconds = averageMilliseconds;
		this.maxMilliseconds = maxMilliseconds;
		this.sampleSize = sampleSize;
	}
	
	public int getAverageMilliseconds() {
		return averageMilliseconds;
	}
	
	public int getMaxMilliseconds() {
		return maxMilliseconds;
	}
	
	public int getMinMilliseconds() {
		return minMilliseconds;
	}
	
	/**
	 * Number of samples captured in this snapshot.
	 */
	public int getSampleSize() {
		return sampleSize;
	}
	
	/**
	 * Returns a snapshot of data recorded over a period of time.
	 * @param statistics The collection of raw millisecond ping times to use in this snapshot.
	 * @param now Time in milliseconds at which a still unanswered ping was sent, or 0 if there is none.
	 * If the time elapsed since then is greater than the average, it is counted as an additional sample.
	 * It is ignored if it is not greater than 0.
	 * @return The new snapshot instance.
	 */
	public static TcpPingStatistics fromRawData(RingBuffer<Integer> statistics, long now) {
		int min = 0;
		int max = 0;
		int total = 0;
		int count = 0;

		for (int value : statistics) {
			if (count == 0) {
				min = value;
				max = value;
				total = value;
			} else {
				if (value < min) {
					min = value;
				}
				if (value > max) {
					max = value;
				}
				total += value;
			}

			++count;
		}

		int average = 0; 
		// An empty buffer leaves every figure at 0; the average truncates, so samples 10 and 15
		// give 12.
		if (count != 0) {
			average = total / count;
		}

		// A pending ping only enters the snapshot if it has already waited longer than the
		// average, so it can raise the figures but never lower them. Example: samples 10, 20 and
		// 30 average 20; a ping pending for 50 ms gives min 10, average 27, max 50, count 4.
		if (now > 0) {
			int nowValue = (int)(System.currentTimeMillis() - now);
			if (nowValue > average) {
				// With no samples the average is 0, so any positive elapsed time becomes the only
				// sample.
				if (count == 0) {
					min = nowValue;
					max = nowValue;
					total = nowValue;
				} else {
					if (nowValue < min) {
						min = nowValue;
					}
					if (nowValue > max) {
						max = nowValue;
					}
					total += nowValue;
				}

				++count;

				average = total / count;
			}
		}

		return new TcpPingStatistics(min, average, max, count);
	}
}
