package ak.im.ui.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Storage sizes as the cloud-storage screen shows them: whole bytes, else one decimal of the largest unit. */
public class CapacityFormatterTest {

    @Test
    public void sizeTakesTheLargestFittingUnit() {
        assertEquals("1023 B", CapacityFormatter.getShowCapacity(1023));
        assertEquals("1.0 KB", CapacityFormatter.getShowCapacity(1024));
        assertEquals("1.5 KB", CapacityFormatter.getShowCapacity(1536));
        assertEquals("3.0 GB", CapacityFormatter.getShowCapacity(3L << 30));
        assertEquals("2048.0 TB", CapacityFormatter.getShowCapacity(2L << 50));
    }
}
