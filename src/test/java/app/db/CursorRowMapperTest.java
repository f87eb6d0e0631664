/*
 * Tests CursorRowMapper in two ways. Built over a caller's map of row sets, it folds cursor rows
 * into that same map, keyed by the first column. Built over registry entries, it exposes a map
 * from key to value. Robolectric supplies a working MatrixCursor.
 */
package app.db;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import persistence.KeyValue;

@RunWith(RobolectricTestRunner.class)
public class CursorRowMapperTest {

    @Test
    public void groupsRowsByIdIntoTheCallersMap() {
        HashMap<Long, Set<KeyValue>> rows = new HashMap<>();
        // The set already stored for id 9 must survive. The mapper adds the new pair to it instead
        // of replacing it.
        rows.put(9L, new HashSet<>(Set.of(new KeyValue("k", "v"))));
        MatrixCursor cursor = new MatrixCursor(new String[]{"event_id", "name", "value"});
        cursor.addRow(new Object[]{5L, "a", "x"});
        cursor.addRow(new Object[]{9L, "b", "y"});
        cursor.addRow(new Object[]{5L, "b", "y"});
        // This row repeats an earlier one and collapses into the same set entry, so id 5 ends with
        // two pairs, not three.
        cursor.addRow(new Object[]{5L, "a", "x"});

        new CursorRowMapper(rows).apply(cursor);

        assertEquals(Map.of(
                5L, Set.of(new KeyValue("a", "x"), new KeyValue("b", "y")),
                9L, Set.of(new KeyValue("k", "v"), new KeyValue("b", "y"))), rows);
    }

    @Test
    public void eachRegistryEntryKeepsItsValue() {
        RegistryEntry a = new RegistryEntry(), b = new RegistryEntry();
        a.key = 1L;
        a.value = "a";
        b.key = 2L;
        b.value = "b";
        assertEquals(Map.of(1L, "a", 2L, "b"), new CursorRowMapper(Set.of(a, b)).rowsByKey);
    }
}
