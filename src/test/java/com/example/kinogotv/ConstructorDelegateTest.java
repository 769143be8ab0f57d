/*
 * Checks that a ConstructorDelegate of type 1 given a class makes an instance without running its
 * constructor, while type 0 given a Constructor runs it.
 */
package com.example.kinogotv;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ConstructorDelegateTest {
    public static class Made {
        public final String by;

        public Made() {
            by = "constructor";
        }
    }

    @Test
    public void typeOneSkipsTheConstructorAndOthersRunIt() throws NoSuchMethodException {
        // A null field proves no constructor ran, because Made's only constructor sets it.
        assertNull(((Made) new ConstructorDelegate(1, Made.class).construct()).by);
        Object made = new ConstructorDelegate(0, Made.class.getDeclaredConstructor()).construct();
        assertEquals("constructor", ((Made) made).by);
    }
}
