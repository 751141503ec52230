/*
 * Checks IntRange and LongRange as inclusive ranges: iteration, containment, equality, hashing,
 * text form and the empty case where the start lies past the end.
 */
package ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangesTest {
    /**
     * Collects any Iterable through forEach so a range can be compared with a plain list.
     */
    private static <T> List<T> list(Iterable<T> values) {
        List<T> out = new ArrayList<>();
        values.forEach(out::add);
        return out;
    }

    @Test
    public void intRangeIteratesComparesAndTellsEmptiness() {
        IntRange range = new IntRange(2, 5);
        // Both ends are included: 2 to 5 gives four values and contains 5 but not 6.
        assertEquals(Arrays.asList(2, 3, 4, 5), list(range));
        assertTrue(range.contains(5));
        assertFalse(range.contains(6));
        assertEquals(new IntRange(2, 5), range);
        // 67 equals 31 * 2 + 5, the start weighted by 31 plus the end.
        assertEquals(67, range.hashCode());
        assertNotEquals(new IntRange(2, 6), range);
        assertEquals("2..5", range.toString());

        // A start above the end makes the range empty; it then equals the shared empty range and
        // hashes to -1, whatever its bounds.
        IntRange empty = new IntRange(5, 1);
        assertTrue(empty.isEmpty());
        assertEquals(IntRange.Companion.getEmpty(), empty);
        assertEquals(-1, empty.hashCode());
        Iterator<Integer> iterator = empty.iterator();
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
    }

    @Test
    public void longRangeIteratesComparesAndTellsEmptiness() {
        LongRange range = new LongRange(3, 5);
        assertEquals(Arrays.asList(3L, 4L, 5L), list(range));
        assertTrue(range.contains(3L));
        assertEquals(new LongRange(3, 5), range);
        // The same weighting gives 31 * 1 + 2 = 33 for the long range from 1 to 2.
        assertEquals(new LongRange(1, 2).hashCode(), 31 + 2);
        assertTrue(new LongRange(9, 0).isEmpty());
        // Any empty long range, here 9 to 0, equals EMPTY.
        assertEquals(LongRange.EMPTY, new LongRange(9, 0));
        assertNotEquals(LongRange.EMPTY, range);
        Iterator<Long> iterator = range.iterator();
        iterator.next();
        iterator.next();
        // The third next returns the end value 5; the fourth has nothing left and throws.
        assertEquals(5L, (long) iterator.next());
        assertThrows(NoSuchElementException.class, iterator::next);
    }
}
