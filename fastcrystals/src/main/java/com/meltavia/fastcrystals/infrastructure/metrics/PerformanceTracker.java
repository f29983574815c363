/*
 * Counts optimized and normal interactions and sums processing times in separate atomic fields, so
 * any thread can record without locking, and works out rates and averages only when they are read.
 * reset zeroes every counter and restarts the session clock that uptime and throughput are
 * measured from.
 */
package com.meltavia.fastcrystals.infrastructure.metrics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PerformanceTracker {
    private final AtomicInteger optimizedInteractions = new AtomicInteger(0);
    private final AtomicInteger normalInteractions = new AtomicInteger(0);
    private final AtomicLong totalProcessingTimeNs = new AtomicLong(0);
    private final AtomicInteger processingCount = new AtomicInteger(0);
    private final AtomicLong sessionStartMs = new AtomicLong(System.currentTimeMillis());

    public void addOptimizedInteraction() {
        this.optimizedInteractions.incrementAndGet();
    }

    public void addNormalInteraction() {
        this.normalInteractions.incrementAndGet();
    }

    public void recordProcessingTime(long durationNs) {
        // Negative durations are dropped without being counted, so they never lower the total or
        // the average.
        if (durationNs < 0) return;
        this.totalProcessingTimeNs.addAndGet(durationNs);
        this.processingCount.incrementAndGet();
    }

    public int getOptimizedCount() {
        return this.optimizedInteractions.get();
    }

    public int getNormalCount() {
        return this.normalInteractions.get();
    }

    public int getTotalInteractions() {
        return getOptimizedCount() + getNormalCount();
    }

    public double getOptimizationRate() {
        int total = getTotalInteractions();
        if (total == 0) return 0.0;
        // Returns a percentage, not a fraction: 3 optimized out of 4 total gives 75.0.
        return getOptimizedCount() * 100.0 / total;
    }

    public double getAverageProcessingTimeMs() {
        int count = this.processingCount.get();
        if (count == 0) return 0.0;
        // Converts the nanosecond sum to milliseconds, then divides by the sample count: 6,000,000
        // ns over 3 samples gives 2.0 ms.
        return this.totalProcessingTimeNs.get() / 1_000_000.0 / count;
    }

    public double getInteractionsPerSecond() {
        long elapsedMs = System.currentTimeMillis() - this.sessionStartMs.get();
        // A clock that has not moved, or has stepped backwards, gives 0 instead of a division by
        // zero or a negative rate.
        if (elapsedMs <= 0) return 0.0;
        // Elapsed time is in milliseconds, hence the factor of 1000: 50 interactions over 2,000 ms
        // gives 25.0 per second.
        return (double) getTotalInteractions() / elapsedMs * 1000.0;
    }

    public long getUptimeMs() {
        return Math.max(0, System.currentTimeMillis() - this.sessionStartMs.get());
    }

    public void reset() {
        this.optimizedInteractions.set(0);
        this.normalInteractions.set(0);
        this.totalProcessingTimeNs.set(0);
        this.processingCount.set(0);
        this.sessionStartMs.set(System.currentTimeMillis());
    }
}
