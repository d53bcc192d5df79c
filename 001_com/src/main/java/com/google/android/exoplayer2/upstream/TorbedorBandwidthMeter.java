/*
 * Estimates download bitrate from transfer callbacks: onTransferStart opens a sample, and
 * onBytesTransferred adds bytes and, once a sample spans at least one second, replaces the
 * estimate with that sample's rate and starts the next one. getBitrateEstimate returns the latest
 * value, or the initial estimate before any sample completes. Each sample result, plus a zero
 * sample at each transfer start, can be posted to an optional listener through a Handler. The
 * shared counters are guarded by synchronized methods on the instance.
 */
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Clock;

public final class TorbedorBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
  private static final int ELAPSED_MILLIS_FOR_ESTIMATE = 1000;
  public static final int DEFAULT_SLIDING_WINDOW_MAX_WEIGHT = 2000;
  /**
   * One million bits per second, reported until the first full sample replaces it.
   */
  public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1000000;

  private final Handler eventHandler;
  private final EventListener eventListener;
  private final Clock clock;

  private long sampleStartTimeMs;
  private long sampleBytesTransferred;
  private long bitrateEstimate;

  /**
   * No handler or listener, so samples are not reported.
   */
  public TorbedorBandwidthMeter() {
    this(null, null, DEFAULT_INITIAL_BITRATE_ESTIMATE, DEFAULT_SLIDING_WINDOW_MAX_WEIGHT, Clock.DEFAULT);
  }

  @Deprecated
  public TorbedorBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    this(eventHandler, eventListener, DEFAULT_INITIAL_BITRATE_ESTIMATE, DEFAULT_SLIDING_WINDOW_MAX_WEIGHT,
            Clock.DEFAULT);
  }

  @Deprecated
  public TorbedorBandwidthMeter(Handler eventHandler, EventListener eventListener,
                                int maxWeight) {
    this(eventHandler, eventListener, DEFAULT_INITIAL_BITRATE_ESTIMATE, maxWeight, Clock.DEFAULT);
  }

  private TorbedorBandwidthMeter(Handler eventHandler, EventListener eventListener,
          long initialBitrateEstimate, int maxWeight, Clock clock) {
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.clock = clock;
    this.bitrateEstimate = initialBitrateEstimate;
  }

  @Override
  public synchronized long getBitrateEstimate() {
    return bitrateEstimate;
  }

  @Override
  public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
    // Starting a transfer discards any partial sample; the notification reports zero time and zero
    // bytes with the current estimate.
    sampleStartTimeMs = clock.elapsedRealtime();
    sampleBytesTransferred = 0;
    notifyBandwidthSample(0, 0, bitrateEstimate);
  }

  @Override
  public synchronized void onBytesTransferred(Object source, int bytes) {
    sampleBytesTransferred += bytes;
    long nowMs = clock.elapsedRealtime();
    // Elapsed time is narrowed to int. The estimate is not updated while it stays under
    // ELAPSED_MILLIS_FOR_ESTIMATE, so a transfer shorter than one second leaves the estimate
    // unchanged.
    int sampleElapsedTimeMs = (int) (nowMs - sampleStartTimeMs);
    // Re-estimate once at least a full sample window has elapsed, then start a new sample.
    if (sampleElapsedTimeMs >= ELAPSED_MILLIS_FOR_ESTIMATE) {
      // bytes * 8000 / ms gives bits per second. For example, 250000 bytes over 1250 ms gives
      // 1600000. The divisor is at least 1000, so it is never zero.
      bitrateEstimate = sampleBytesTransferred * 8000 / sampleElapsedTimeMs;
      notifyBandwidthSample(sampleElapsedTimeMs, sampleBytesTransferred, bitrateEstimate);
      // The new sample starts at nowMs, the same instant the old one was measured to.
      sampleStartTimeMs = nowMs;
      sampleBytesTransferred = 0;
    }
  }

  @Override
  public synchronized void onTransferEnd(Object source) {
    // Drops the bytes of an unfinished sample; the start time stays until the next onTransferStart
    // resets it.
    sampleBytesTransferred = 0;
  }

  /**
   * Does nothing unless both handler and listener were given; otherwise it posts the values to the
   * handler, so the listener runs later on that handler's looper.
   */
  private void notifyBandwidthSample(final int elapsedMs, final long bytes, final long bitsPerSecond) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable()  {
        @Override
        public void run() {
          eventListener.onBandwidthSample(elapsedMs, bytes, bitsPerSecond);
        }
      });
    }
  }

  public static final class Builder {
    private Handler eventHandler;
    private EventListener eventListener;
    private Clock clock;
    private int slidingWindowMaxWeight;
    private long initialBitrateEstimate;

    public Builder() {
      initialBitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;
      slidingWindowMaxWeight = DEFAULT_SLIDING_WINDOW_MAX_WEIGHT;
      clock = Clock.DEFAULT;
    }

    public Builder setEventListener(Handler eventHandler, EventListener eventListener) {
      // Handler and listener must be given together; if either is null, the argument check fails.
      Assertions.checkArgument(eventHandler != null && eventListener != null);
      this.eventHandler = eventHandler;
      this.eventListener = eventListener;
      return this;
    }

    public Builder setSlidingWindowMaxWeight(int slidingWindowMaxWeight) {
      this.slidingWindowMaxWeight = slidingWindowMaxWeight;
      return this;
    }

    public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
      this.initialBitrateEstimate = initialBitrateEstimate;
      return this;
    }

    public Builder setClock(Clock clock) {
      this.clock = clock;
      return this;
    }

    public TorbedorBandwidthMeter build() {
      return new TorbedorBandwidthMeter(eventHandler, eventListener, initialBitrateEstimate,
              slidingWindowMaxWeight, clock);
    }
  }

}
