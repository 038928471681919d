/*
 * Checks that SortedVector keeps its elements in ascending order with no duplicates, whatever the
 * add or set call asks for. It also checks the boolean results of add and addAll, and the value
 * that set returns.
 */
package com.ls.iris.common.sortedset;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SortedVectorTest {

    @Test
    public void keepsItsElementsSortedAndUnique() {
        SortedVector<Integer> vector = new SortedVector<Integer>();
        assertTrue(vector.add(30));
        // The index given to add is not kept: 20 is still placed before 30 by its order.
        vector.add(0, 20);
        assertTrue(vector.addAll(Arrays.asList(10, 30, 40)));
        assertFalse(vector.add(20));
        // addAll returns false when every element is already present.
        assertFalse(vector.addAll(Arrays.asList(10, 40)));
        assertEquals(Arrays.asList(10, 20, 30, 40), vector);
    }

    @Test
    public void setReplacesAndResortsButNeverDuplicates() {
        SortedVector<Integer> vector = new SortedVector<Integer>();
        vector.addAll(Arrays.asList(10, 20, 30));
        // set returns the replaced element, 10, and 35 is moved to its sorted place, giving 20,
        // 30, 35.
        assertEquals(10, vector.set(0, 35));
        assertEquals(Arrays.asList(20, 30, 35), vector);
        // An element already present replaces nothing; the element at the index is returned
        assertEquals(20, vector.set(0, 30));
        assertEquals(Arrays.asList(20, 30, 35), vector);
    }
}
