package de.ixlavan.sophia.util;

import java.util.Arrays;

/**
 * Collects transfer speed information from a download by accumulating the progress and timing information.
 *
 */
public class TransferSpeedMeasurer {
    
    /**
     * Sliding window of the last three progress samples.
     */
    private static final int VALUE_COUNT = 3;
    private static final int LAST_INDEX = VALUE_COUNT - 1;
    
    // capacity of the speed history used for the average speed
    private static final int HISTORY_SIZE = 20;
    
    private final long[] timestamps = new long[VALUE_COUNT];
    private final long[] bytesDelta = new long[VALUE_COUNT];
    
    private final double[] history = new double[HISTORY_SIZE];
    private long averageSpeed; // bytes per second
    
    
    public void updateFromProgressDelta(long progressDelta) {
        // Shifts the window left, dropping the oldest sample; the newest always sits at
        // LAST_INDEX.
        System.arraycopy(timestamps, 1, timestamps, 0, LAST_INDEX);
        System.arraycopy(bytesDelta, 1, bytesDelta, 0, LAST_INDEX);
        bytesDelta[LAST_INDEX] = progressDelta;
        timestamps[LAST_INDEX] = System.currentTimeMillis();
        
        // count back
        long oldestTimestamp = timestamps[LAST_INDEX];
        long totalBytesDelta = 0;
        // A zero timestamp marks an empty slot, so the walk stops at the start of recorded data.
        // On the first call after reset, oldestTimestamp is the newest timestamp, timeDelta is 0,
        // and no speed is computed. The bytes counted are those reported after the oldest sample.
        for (int i = 1; i <= LAST_INDEX && timestamps[LAST_INDEX - i] != 0; i++) {
            oldestTimestamp = timestamps[LAST_INDEX - i];
            totalBytesDelta += bytesDelta[LAST_INDEX - i + 1];
        }
        
        // push down value list
        
        System.arraycopy(history, 1, history, 0, HISTORY_SIZE - 1);
        long timeDelta = timestamps[LAST_INDEX] - oldestTimestamp;
        if (timeDelta > 0) {
            // Milliseconds are converted to seconds; for example, 5000 bytes over 500 ms gives
            // 10000 bytes per second.
            history[HISTORY_SIZE - 1] = 1000.0 * totalBytesDelta / timeDelta;
            double average = 0;
            int i = HISTORY_SIZE - 1;
            // Sums the newest history entries back to the first one that is not positive. A stall
            // that stored 0 therefore restarts the average, and a zero newest entry gives an
            // average of 0.
            while (i >= 0) {
                double speed = history[i];
                if (!(speed > 0.0)) {
                    break;
                }
                average += speed;
                i--;
            }
            
            averageSpeed = Math.round(average / (HISTORY_SIZE - 1 - i));
        } else {
            // speed is 0 for a short moment
            history[HISTORY_SIZE - 1] = 0;
        }
    }
    
    public long getAverageSpeedBytes() {
        return averageSpeed;
    }
    
    public CharSequence getAverageSpeed() {
        return new StringBuffer(ResourceUtil.getHumanReadableSize(averageSpeed)).append("/s");
    }
    
    /**
     * Zeroed arrays double as the empty marker that the loops in updateFromProgressDelta test for.
     */
    public void reset() {
        Arrays.fill(bytesDelta, 0);
        Arrays.fill(timestamps, 0);
        Arrays.fill(history, 0);
        averageSpeed = 0;
    }
}
