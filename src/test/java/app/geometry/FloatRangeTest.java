/*
 * Checks that FloatRange adds the third argument to both bounds and caps each at 32760, while
 * toString shows the shifted max without the cap.
 */
package app.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FloatRangeTest {
    @Test
    public void boundsAreShiftedAndClampedAt32760() {
        FloatRange range = new FloatRange(10f, 40000f, 5f);
        assertEquals(15f, range.clampedMin(), 0f);
        assertEquals(32760f, range.clampedMax(), 0f);
        assertEquals("min=15.0, max=40005.0", range.toString());
        // Moves the lower bound past the cap, so the minimum is capped as well.
        range.lower = 40000f;
        assertEquals(32760f, range.clampedMin(), 0f);
    }
}
