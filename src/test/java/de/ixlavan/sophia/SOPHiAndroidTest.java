package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SOPHiAndroidTest {
    @Test
    public void resolvesString() {
        assertEquals("Playback notification", RuntimeEnvironment.getApplication().getString(R.string.playback_notification_channel_name));
    }
}
