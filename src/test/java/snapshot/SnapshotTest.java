package snapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Test;

import runtime.Record;

public class SnapshotTest {
    @Test
    public void idSetAddsShiftsPastTheWindowAndIteratesInOrder() {
        SnapshotIdSet set = SnapshotIdSet.EMPTY.add(3).add(70);
        assertTrue(set.contains(70));
        assertFalse(set.contains(4));
        assertSame(set, set.add(3));
        assertTrue(set.toString().endsWith(" [3, 70]"));
        assertTrue(SnapshotIdSet.EMPTY.toString().endsWith(" []"));

        // 200 lies 128 or more above offset 0: the window moves to 192, 3 and 70 go to overflow
        SnapshotIdSet shifted = set.add(200).add(1);
        assertEquals(192, shifted.offset);
        assertArrayEquals(new int[] {1, 3, 70}, shifted.overflow);
        assertTrue(shifted.contains(1) && shifted.contains(70) && shifted.contains(200));
        assertFalse(shifted.contains(2) || set.contains(200));
        assertTrue(shifted.toString().endsWith(" [1, 3, 70, 200]"));

        Random random = new Random(7);
        TreeSet<Integer> expected = new TreeSet<>();
        SnapshotIdSet ids = SnapshotIdSet.EMPTY;
        for (int i = 0; i < 500; i++) {
            int id = random.nextInt(1000);
            expected.add(id);
            ids = ids.add(id);
        }
        List<Object> actual = new ArrayList<>();
        ids.forEach(actual::add);
        assertEquals(new ArrayList<>(expected), actual);
    }

    @Test
    public void recordsAreReadFromTheGlobalSnapshotAndSnapshotsPinTheirLowestInvalidId() {
        Record record = new Record();
        record.snapshotId = 1;
        assertSame(record, SnapshotKt.readRecord(record));
        record.snapshotId = 2;
        assertThrows(IllegalStateException.class, () -> SnapshotKt.readRecord(record));
        assertNull(SnapshotKt.findReadable(record, 5, SnapshotIdSet.EMPTY.add(2)));
        assertSame(record, SnapshotKt.findReadable(record, 5, SnapshotIdSet.EMPTY.add(3)));
        Record older = new Record();
        older.snapshotId = 1;
        record.next = older;
        // the head (2) is newer than the global snapshot: the older record under it is read
        assertSame(older, SnapshotKt.readRecord(record));
        record.next = null;
        older.next = record;
        // of two readable records the newer is read, wherever it stands in the chain
        assertSame(record, SnapshotKt.findReadable(older, 5, SnapshotIdSet.EMPTY));

        new Snapshot(9, SnapshotIdSet.EMPTY.add(67).add(130));
        int[] pinned = SnapshotKt.snapshotIdPool.values;
        assertEquals(1, pinned[0]);
        assertTrue(Arrays.stream(pinned).anyMatch(id -> id == 67));
    }
}
