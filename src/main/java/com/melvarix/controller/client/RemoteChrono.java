package com.melvarix.controller.client;

import com.melvarix.common.LocalChrono;

/** A remote clock. This remote clock is independent of other remote clocks, meaning it may have a different
 * offset than others, and time drift. When the offset gets adjusted, it happens gradually over a local
 * duration. */
public class RemoteChrono {

	private final LocalChrono localChrono;
	private long offset;  // offset when not taking into account the offsetAdjustment
	/**
	 * A zero adjustment means none is in progress; baseline and duration are local times.
	 */
	private long offsetAdjustment = 0;
	private long offsetAdjustmentLocalBaseline = 0;
	private long offsetAdjustmentLocalDuration = 0;

	public RemoteChrono(LocalChrono localChrono, long clockOffset) {
		this.localChrono = localChrono;
		this.offset = clockOffset;
	}

	/**
	 * Synchronized so reads never see a half-updated adjustment from adjustOffset.
	 */
	public synchronized long now() {
		final long now = localChrono.now();
		return now + getEffectiveOffset(now);
	}

	public synchronized long msUntilFuture(long futureTime) {
		final long now = localChrono.now();
		final long nowRemote = now + getEffectiveOffset(now);
		if (futureTime <= nowRemote) {
			// It's the past.
			return 0;
		}

		if (offsetAdjustment == 0) {
			// No adjustment in progress.
			return futureTime - (now + offset + offsetAdjustment);
		}

		// Compares against the remote time at which the adjustment ends; later targets use the
		// settled offset.
		if (futureTime < (offset + offsetAdjustmentLocalBaseline + offsetAdjustmentLocalDuration + offsetAdjustment)) {
			final long timeToEnd = offsetAdjustmentLocalDuration - (now - offsetAdjustmentLocalBaseline);
			// Remote time runs faster or slower while adjusting, so remote ms are converted to
			// local ms by this ratio.
			final long adjustedTimeToEnd = timeToEnd + timeToEnd * offsetAdjustment / offsetAdjustmentLocalDuration;
			return (futureTime - nowRemote) * timeToEnd / adjustedTimeToEnd;
		} else {
			return futureTime - (now + offset + offsetAdjustment);
		}
	}

	public synchronized void adjustOffset(long newOffset, long localDuration) {
		final long now = localChrono.now();
		final long oldOffset = getEffectiveOffset(now);
		offset = oldOffset;
		if (newOffset == oldOffset) {
			offsetAdjustment = 0;
			offsetAdjustmentLocalBaseline = 0;
			offsetAdjustmentLocalDuration = 0;
		} else {
			offsetAdjustment = newOffset - oldOffset;

			// Make sure the duration over which this happens is adequate given the size.
			if (offsetAdjustment < 0 && offsetAdjustment * -2 > localDuration) {
				localDuration = offsetAdjustment * -2;
			} else if (offsetAdjustment > 0 && offsetAdjustment > localDuration) {
				localDuration = offsetAdjustment;
			}
			offsetAdjustmentLocalBaseline = now;
			offsetAdjustmentLocalDuration = localDuration;
		}
	}

	private long getEffectiveOffset(long now) {
		if (offsetAdjustment == 0) {
			return offset;
		} else if (now >= (offsetAdjustmentLocalBaseline + offsetAdjustmentLocalDuration)) {
			return offset + offsetAdjustment;
		} else {
			// Linear ramp, e.g. adjustment 1000 over 2000 ms, 500 ms in, adds 250.
			return offset + offsetAdjustment * (now - offsetAdjustmentLocalBaseline) / offsetAdjustmentLocalDuration;
		}
	}
}
