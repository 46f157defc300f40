/*
 * Checks that AndyProp keeps only the latest value set for a key and returns null for a key that
 * was never set.
 */
package org.lorvetra.andy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AndyPropTest {
    @Test
    public void readsWhatWasLastSetAndNullForUnknown() {
        AndyProp.set("/Andy/Test/Value", "first");
        AndyProp.set("/Andy/Test/Value", "second");

        assertEquals("second", AndyProp.get("/Andy/Test/Value"));
        assertNull(AndyProp.get("/Andy/Test/Unknown"));
    }
}
