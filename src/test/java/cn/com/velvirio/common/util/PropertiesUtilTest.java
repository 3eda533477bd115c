/*
 * Tests check PropertiesUtil's key search, prefix filtering and stripping, default lookup, comma
 * splitting and map merging against small sorted maps built by the map helper. A second test
 * checks that a null delimiter or a null target map is rejected.
 */
package cn.com.velvirio.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

public class PropertiesUtilTest {

	/**
	 * Pairs consecutive arguments as key then value, so callers must pass an even count; TreeMap
	 * keeps keys sorted, which fixes the order the array assertions expect.
	 */
	private static Map<String, String> map(String... keyValues) {
		Map<String, String> map = new TreeMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	@Test
	public void findsAndMergesByKeys() {
		Map<String, String> props = map("db.url", "jdbc", "db..user", "sa", "list", "a, ,b", "mq.url", "tcp");

		assertTrue(PropertiesUtil.hasKeyPrefix(props, "db."));
		assertFalse(PropertiesUtil.hasKeyPrefix(props, "x"));
		// Sorted order puts "db..user" before "db.url" because '.' sorts before 'u'.
		assertArrayEquals(new String[] { "db..user", "db.url" }, PropertiesUtil.findPrefixKeys(props, "db"));
		assertArrayEquals(new String[] { "db.url", "mq.url" }, PropertiesUtil.findSuffixKeys(props, ".url"));
		// Stripping drops the prefix and the dots after it, so "db..user" becomes "user".
		assertEquals(map("url", "jdbc", "user", "sa"), PropertiesUtil.getByPrefix(props, "db", true));
		assertEquals(map("db.url", "jdbc", "db..user", "sa"), PropertiesUtil.getByPrefix(props, "db"));
		assertEquals("jdbc", PropertiesUtil.getValue(props, "db.url", "d"));
		assertEquals("d", PropertiesUtil.getValue(props, "none", "d"));
		// The blank middle item trims to an empty string and is kept rather than dropped.
		assertArrayEquals(new String[] { "a", "", "b" }, PropertiesUtil.getMultiValues(props, "list"));
		assertArrayEquals(new String[0], PropertiesUtil.getMultiValues(props, "none"));

		Map<String, String> target = map("a", "1", "b", "2");
		// Only the existing key "a" is overwritten; "c" is not added.
		PropertiesUtil.mergeExistKeyValues(target, map("a", "x", "c", "3"));
		assertEquals(map("a", "x", "b", "2"), target);
		// The null source is skipped and later maps win, so "c" ends as "4".
		PropertiesUtil.mergeKeyValues(target, map("c", "3"), null, map("c", "4"));
		assertEquals(map("a", "x", "b", "2", "c", "4"), target);
	}

	@Test
	public void nullDelimAndTargetAreRejected() {
		Map<String, String> props = Collections.singletonMap("k", "v");

		assertThrows(IllegalArgumentException.class, () -> PropertiesUtil.getMultiValues(props, "k", null));
		assertThrows(NullPointerException.class, () -> PropertiesUtil.mergeKeyValues(null, props));
		assertThrows(NullPointerException.class, () -> PropertiesUtil.mergeExistKeyValues(null, props));
	}
}
