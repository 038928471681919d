/*
 * Checks that the file-name input filter passes legal text through and strips characters a file
 * name cannot hold, looking only at the given range.
 */
package com.ls.iris.common.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FileNameInputFilterTest {

    private final FileNameInputFilter filter = new FileNameInputFilter();

    @Test
    public void keepsLegalInputAndDropsCharactersFileNamesCannotHold() {
        // A null result means the input is accepted unchanged, as with any Android InputFilter.
        assertNull(filter.filter("Meeting 2014-05-01 (draft).m4a", 0, 30, null, 0, 0));
        // Of the 12 characters, only a and b are kept; the slashes, colon, wildcards, quote, angle
        // brackets, bar and newline are all dropped.
        assertEquals("ab", filter.filter("a/\\:*?\"<>|\nb", 0, 12, null, 0, 0).toString());
        // Only the given range is filtered
        assertEquals("c", filter.filter("ab/c", 2, 4, null, 0, 0).toString());
    }
}
