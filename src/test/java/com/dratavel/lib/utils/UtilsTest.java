/*
 * Unit tests, run under Robolectric, that pin down the string helpers: path and extension
 * splitting, repair of mis-decoded UTF-8 text, lenient number parsing and colour-string
 * conversion.
 */
package com.dratavel.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void modelNamesFromPathsAndCacheReferences() {
        assertEquals("aboutus.json", StrUtils.lastPathComponent("json/aboutus.json"));
        assertEquals("aboutus", StrUtils.stringByDeletingPathExtension("aboutus.json"));
        assertEquals("json/aboutus", StrUtils.stringByDeletingPathExtension("json/aboutus"));
        // The dot in "v1.2" sits before the last slash, so it must not be taken as an extension
        // and the string comes back whole.
        assertEquals("v1.2/aboutus", StrUtils.stringByDeletingPathExtension("v1.2/aboutus"));
    }

    @Test
    public void filenameParts() {
        Filename f = new Filename("json/aboutus.json", '/', '.');
        assertEquals("json", f.extension());
        assertEquals("json/aboutus", f.withoutExtension());
        assertEquals("aboutus", f.filename());
        // Filename follows the same rule: "a.b/readme" has no extension, which gives an empty
        // string rather than null.
        Filename noExt = new Filename("a.b/readme", '/', '.');
        assertEquals("", noExt.extension());
        assertEquals("a.b/readme", noExt.withoutExtension());
        assertEquals("readme", noExt.filename());
    }

    @Test
    public void convertUTF8ToString() {
        assertNull(StrUtils.convertUTF8ToString(null));
        // é encoded as UTF-8 and read byte by byte as Latin-1 becomes "Ã©"; the helper must turn
        // it back into é, while text that is already correct, as next, stays as it is.
        assertEquals("caf\u00e9", StrUtils.convertUTF8ToString("caf\u00c3\u00a9"));
        assertEquals("caf\u00e9 \u2019", StrUtils.convertUTF8ToString("caf\u00e9 \u2019"));
    }

    @Test
    public void numbersFallBackToZero() {
        // Surrounding spaces are trimmed; text that isn't a number, and null, give 0 instead of an
        // exception.
        assertEquals(12, StrUtils.getInt(" 12 ", "test"));
        assertEquals(0, StrUtils.getInt("v2", "test"));
        assertEquals(0, StrUtils.getLong(null, "test"));
    }

    @Test
    public void toRGB() {
        // Six hex digits get full alpha 0xFF; eight digits carry the alpha first, as ARGB; null or
        // too-short input gives -1.
        assertEquals(0xFF2C94C5, Common.toRGB("#2c94c5", "test"));
        assertEquals(0x802C94C5, Common.toRGB("#802c94c5", "test"));
        assertEquals(-1, Common.toRGB(null, "test"));
        assertEquals(-1, Common.toRGB("#12", "test"));
    }
}
