/*
 * Pins down the StringUtils helpers: version comparison, lenient number parsing, MD5 and ids from
 * it, stream names, copying or draining queues, JSON reading and the step separator. Each test
 * feeds edge inputs (trailing zeros, spaces, null, bad JSON) and checks the value returned.
 */
package com.ixreza.agent.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixreza.agent.android.comm.data.ModuleConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers, so 12 beats 9 even though "3.9" sorts higher as text.
        assertEquals(1, StringUtils.compareVersion("3.12.14", "3.9"));
        assertEquals(-1, StringUtils.compareVersion("30", "31"));
        // A missing part counts as 0, so "3.12" equals "3.12.0" but is below "3.12.1".
        assertEquals(0, StringUtils.compareVersion("3.12", "3.12.0"));
        assertEquals(-1, StringUtils.compareVersion("3.12", "3.12.1"));
    }

    @Test
    public void numbersAndIdsConvert() {
        // Spaces around the digits are trimmed, while any other non-digit or null gives 0 rather
        // than an exception.
        assertEquals(42, StringUtils.toInt(" 42 "));
        assertEquals(0, StringUtils.toInt("4x"));
        assertEquals(0, StringUtils.toInt(null));
        // The double is truncated, not rounded, so .9 is dropped.
        assertEquals(1700000000123L, StringUtils.toLong(1700000000123.9));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc"));
        // The id is built from the first 24 hex characters of the MD5; it must not be negative and
        // must be the same each time for the same input.
        long id = StringUtils.toUniqueId(StringUtils.md5("http://a/b").substring(0, 24));
        assertTrue(id >= 0);
        assertEquals(id, StringUtils.toUniqueId(StringUtils.md5("http://a/b").substring(0, 24)));
    }

    @Test
    public void streamNamesDropPathAndQuery() {
        // Path and query are cut, leaving only the last segment; plain names pass through and null
        // gives an empty string.
        assertEquals("s1", StringUtils.parseStreamName("rtmp://host/app/s1?token=9"));
        assertEquals("s2", StringUtils.parseStreamName("s2"));
        assertEquals("", StringUtils.parseStreamName(null));
    }

    @Test
    public void queuesCopyAndDrainOnRequest() {
        Queue<String> queue = new LinkedList<>(Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b"), StringUtils.toList(queue, false));
        assertEquals(2, queue.size());
        // With false the queue keeps its items; with true the same call empties it.
        assertEquals(Arrays.asList("a", "b"), StringUtils.toList(queue, true));
        assertTrue(queue.isEmpty());
    }

    @Test
    public void jsonReadsFromTextAndBytes() {
        String json = "{\"n\":\"lag\",\"tv\":45}";
        ModuleConfiguration fromText = StringUtils.fromJson(json, ModuleConfiguration.class);
        ModuleConfiguration fromBytes = StringUtils.fromJson(json.getBytes(StandardCharsets.UTF_8), ModuleConfiguration.class);
        assertEquals("lag", fromBytes.mModuleName);
        assertEquals(45.0, fromBytes.mThreshold, 0);
        // fromText gets mConPercent 100 although the JSON has no such key, so the class supplies
        // that value when the key is absent.
        assertEquals(100, fromText.mConPercent);
        // Malformed JSON yields null, and formatJson gives back text it cannot parse unchanged.
        assertNull(StringUtils.fromJson("{not json", ModuleConfiguration.class));
        assertEquals("not json", StringUtils.formatJson("not json"));
    }

    @Test
    public void actionStepsSplitOnTheSeparatorOnly() {
        String steps = "onClicked(Button,0x1)(300)" + StringUtils.SEPARATOR + "onPageSelected(2)(700)";
        assertArrayEquals(new String[]{"onClicked(Button,0x1)(300)", "onPageSelected(2)(700)"},
                steps.split(StringUtils.SEPARATOR_REGEX));
        // The separator must contain neither ";" nor "@".
        assertTrue(!StringUtils.SEPARATOR.contains(";") && !StringUtils.SEPARATOR.contains("@"));
    }
}
