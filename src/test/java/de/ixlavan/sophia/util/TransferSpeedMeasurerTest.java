/*
 * Checks that the transfer speed measurer turns byte deltas fed at set clock times into an average
 * bytes-per-second figure. Robolectric's shadow system clock is moved between updates, so the
 * elapsed time between samples is exact.
 */
package de.ixlavan.sophia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// instrumented, so that the measurer reads the test's clock
@Config(instrumentedPackages = "de.ixlavan.sophia.util")
public class TransferSpeedMeasurerTest {

    @Test
    public void speedIsBytesOverTimeAveragedOverSamples() {
        TransferSpeedMeasurer measurer = new TransferSpeedMeasurer();
        // A zero delta as the first sample reads as speed 0.
        measurer.updateFromProgressDelta(0);
        assertEquals(0, measurer.getAverageSpeedBytes());

        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // 5000 bytes arriving 500 ms after the zero sample gives 5000 / 0.5 s = 10000 bytes per
        // second.
        measurer.updateFromProgressDelta(5000);
        assertEquals(10000, measurer.getAverageSpeedBytes());

        // the window spans the last three samples: 5000 + 15000 bytes over one second
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        measurer.updateFromProgressDelta(15000);
        assertEquals(15000, measurer.getAverageSpeedBytes());
    }
}
