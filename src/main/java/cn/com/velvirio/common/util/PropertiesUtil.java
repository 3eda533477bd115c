/*
 * Reads and merges string-keyed settings held in generic maps. It selects keys by prefix or
 * suffix, reads a value with a default, splits a delimited value, and copies entries between maps.
 * Keys are compared through toString, and null keys are skipped. A null map or key argument gives
 * an empty result or the default rather than an exception, while the two merge methods throw if
 * the target is null.
 */
package cn.com.velvirio.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 属性的工具类
 */
public final class PropertiesUtil {

	/**
	 * This one zero-length array is returned for every empty result.
	 */
	private static final String[] EMPTY_ARR = new String[0];

	public static <K, V> boolean hasKeyPrefix(Map<? super K, V> map, String keyPrefix) {
		if (map == null || keyPrefix == null)
			return false;

		// Returns on the first match; an empty prefix matches any non-null key.
		for (Object key : map.keySet()) {
			if (key == null)
				continue;
			String keyStr = key.toString();
			if (keyStr.startsWith(keyPrefix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 查找指定key前缀的key集合
	 */
	public static <K, V> String[] findPrefixKeys(Map<? super K, V> map, String keyPrefix) {
		if (map == null || keyPrefix == null)
			return EMPTY_ARR;

		ArrayList<String> keys = new ArrayList<String>();
		for (Object key : map.keySet()) {
			if (key == null)
				continue;
			String keyStr = key.toString();
			if (keyStr.startsWith(keyPrefix)) {
				keys.add(keyStr);
			}
		}

		// Keys come out in the map's iteration order.
		return keys.isEmpty() ? EMPTY_ARR : keys.toArray(new String[keys.size()]);
	}

	/**
	 * 获取指定前缀属性，subKey=true时返回去除前缀（及其后的'.'）后的key，如前缀为prop：
	 * prop.key1=user ( subKey = false） -> prop.key1=user; ( subKey = true) -> key1=user
	 * 
	 * @param subKey true-返回subKey
	 */
	public static <K, V> Map<String, String> getByPrefix(Map<? super K, V> map, String keyPrefix, boolean subKey) {
		if (map == null || keyPrefix == null)
			return Collections.emptyMap();

		// A new mutable map is returned even when nothing matches; only null arguments get the
		// immutable empty map.
		HashMap<String, String> ret = new HashMap<String, String>();
		for (Map.Entry<? super K, V> ent : map.entrySet()) {
			if (ent.getKey() == null)
				continue;
			String keyStr = ent.getKey().toString();
			if (keyStr.startsWith(keyPrefix)) {
				if (subKey) {
					int subIdx = keyPrefix.length();
					// Strips every dot after the prefix. With prefix "prop", "prop..a" becomes "a"
					// and "prop" becomes "". Because startsWith needs no dot, "property" becomes
					// "erty". When two keys strip to the same name, the one iterated later wins.
					while (subIdx < keyStr.length() && keyStr.charAt(subIdx) == '.') {
						subIdx++;
					}
					keyStr = keyStr.substring(subIdx);
				}

				// Null values are kept as entries with a null value.
				String valStr = ent.getValue() == null ? null : ent.getValue().toString();

				ret.put(keyStr, valStr);
			}
		}

		return ret;
	}

	/**
	 * 获取指定前缀属性
	 */
	public static <K, V> Map<String, String> getByPrefix(Map<? super K, V> map, String keyPrefix) {
		return getByPrefix(map, keyPrefix, false);
	}

	/**
	 * 获取指定key后缀的key集合
	 */
	public static <K, V> String[] findSuffixKeys(Map<? super K, V> map, String keySuffix) {
		if (map == null || keySuffix == null)
			return EMPTY_ARR;

		ArrayList<String> keys = new ArrayList<String>();
		for (Object key : map.keySet()) {
			if (key == null)
				continue;
			String keyStr = key.toString();
			if (keyStr.endsWith(keySuffix)) {
				keys.add(keyStr);
			}
		}

		return keys.isEmpty() ? EMPTY_ARR : keys.toArray(new String[keys.size()]);
	}

	/**
	 * 获取指定key对应的字符串值
	 * 
	 * @param defaultValue key对应值为null时返回
	 */
	public static <K, V> String getValue(Map<? super K, V> map, String key, String defaultValue) {
		if (map == null || key == null)
			return defaultValue;

		// A key that is mapped to null also gives defaultValue.
		V val = map.get(key);
		if (val == null)
			return defaultValue;

		return val.toString();
	}

	/**
	 * 根据key获取多值，否则为空数组
	 * 
	 * @param map
	 * @param key
	 */
	public static <K, V> String[] getMultiValues(Map<K, V> map, String key) {
		return getMultiValues(map, key, ",");
	}

	/**
	 * 根据key获取多值，多值分隔符为delim， 无对应key的值时返回空数组
	 * 
	 * @param map
	 * @param key
	 */
	public static <K, V> String[] getMultiValues(Map<K, V> map, String key, String delim) {
		if (map == null || key == null) {
			return EMPTY_ARR;
		}

		// Checked only after the map and key checks have passed.
		if (delim == null)
			throw new IllegalArgumentException("delim can't be null");

		V val = map.get(key);
		if (val == null) {
			return EMPTY_ARR;
		}

		String valStr = val.toString().trim();
		ArrayList<String> ret = new ArrayList<String>();
		// Each character of delim is a separator, and empty tokens are skipped. Blank tokens still
		// trim to "", so "a, ,b" gives ["a", "", "b"].
		StringTokenizer st = new StringTokenizer(valStr, delim);
		while (st.hasMoreTokens()) {
			ret.add(st.nextToken().trim());
		}

		return ret.isEmpty() ? EMPTY_ARR : ret.toArray(new String[ret.size()]);
	}

	/**
	 * target中合并当前map，已经存在则会覆盖
	 * 
	 * @param target
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <K, V> void mergeKeyValues(Map<? super K, ? super V> target, Map<K, V>... others) {
		if (target == null) {
			throw new NullPointerException("target can't be null");
		}
		// Maps later in others overwrite earlier ones for the same key.
		for (Map<K, V> src : others) {
			if (src == null || src.isEmpty())
				continue;
			target.putAll(src);
		}
	}

	/**
	 * target中合并当前map（target已有的key在当前map中也存在则覆盖，其他则不处理）
	 * 
	 * @param target
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <K, V> void mergeExistKeyValues(Map<? super K, ? super V> target, Map<K, V>... others) {
		if (target == null) {
			throw new NullPointerException("target can't be null");
		}

		for (Map<K, V> src : others) {
			if (src == null || src.isEmpty())
				continue;

			// Updates only keys the target already has, through Map.Entry.setValue, so the
			// target's entries must support it. When several sources hold a key, the last one
			// wins, and a source mapping it to null sets null.
			for (Map.Entry<? super K, ? super V> ent : target.entrySet()) {
				if (src.containsKey(ent.getKey())) {
					ent.setValue(src.get(ent.getKey()));
				}
			}
		}
	}

}
