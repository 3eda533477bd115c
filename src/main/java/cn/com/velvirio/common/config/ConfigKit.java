/*
 * Loads properties files under aliases into a static registry and answers lookups against them.
 * init must run before any copying load, because it fixes the per-application directory. Each
 * classpath file is copied into that directory once and read back from there, with keys missing
 * from the copy filled in from the classpath version. The first item stored becomes the default
 * used by get, getInt and the like, while find, findInt and the other find methods search every
 * loaded item. All state is static and shared by the whole process.
 */
package cn.com.velvirio.common.config;

import cn.com.velvirio.common.util.OSUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 配置文件读取工具类
 * <p>
 * 优化配置文件读取，优先读取中心的配置文件
 */
public final class ConfigKit {
	/**
	 * Root directory on systems other than Windows; see getConfigHome.
	 */
	private static final String DIR_ROOT_LINUX = "/icooper";
	private static final String DIR_CONFIG_HOME = "config";

	private static String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Set by init and used as the target directory for copied files.
	 */
	private static File appConfigHome = null;
	/**
	 * The default item is the first one stored by a load; later loads don't replace it, and only
	 * remove or clear reset it.
	 */
	private static ConfigItem configItem = null;
	/**
	 * Keyed by alias. ConcurrentHashMap iteration order is unspecified, so when several items hold
	 * the same key, which one find and getByPrefix take is not fixed.
	 */
	private static final Map<String, ConfigItem> configMap = new ConcurrentHashMap<String, ConfigItem>();

	public static void init(String appName) {
		init(appName, getConfigHome());
	}

	public static void init(String appName, String configHome) {
		if (isEmpty(appName)) {
			throw new IllegalArgumentException("appName can't be null or empty");
		}
		if (configHome == null) {
			throw new IllegalArgumentException("configHome can't be null");
		}
		// For example, appName "shop" on Linux gives /icooper/config/shop.
		appConfigHome = new File(configHome, appName);
		if (!appConfigHome.exists()) {
			appConfigHome.mkdirs();
		}
		System.out.println("App config dir:" + appConfigHome.getPath());
	}

	/**
	 * 加载文件
	 * 
	 * @param filename
	 */
	public static void loadConfig(String filename) {
		loadConfig(filename, filename);
	}

	/**
	 * 加载文件
	 * 
	 * @param filename
	 * @param alias
	 *            配置文件别名，供use方法调用
	 */
	public static void loadConfig(String filename, String alias) {
		loadConfig(filename, alias, true, DEFAULT_ENCODING);
	}

	public static void loadConfig(String filename, String alias, boolean isCopyConfig) {
		loadConfig(filename, alias, isCopyConfig, DEFAULT_ENCODING);
	}

	public static void loadConfig(String filename, String alias, boolean isCopyConfig, String encoding) {
		// Copying loads go through the copy-and-merge path; otherwise the classpath file is read
		// directly.
		if (isCopyConfig) {
			loadConfig(filename, alias, encoding);
		} else {
			loadConfigInProject(filename, alias, encoding);
		}
	}

	/**
	 * 加载文件
	 * 
	 * @param filename
	 * @param alias
	 *            配置文件别名，供use方法调用
	 */
	private static void loadConfig(String filename, String alias, String encoding) {
		if (isEmpty(filename)) {
			throw new IllegalArgumentException("filename can't be null or empty");
		}
		if (isEmpty(alias)) {
			throw new IllegalArgumentException("alias can't be null or empty");
		}

		File configFile = null;
		// 将配置文件拷贝到配置目录下面
		try {
			// Copy failures are only logged; configFile then stays null and is still passed to
			// ConfigItem below.
			configFile = copyConfigFile(filename, encoding);
		} catch (IOException e) {
			System.err.println(String.format("Copy config file[%s] to dir[%s] error: %s", filename, appConfigHome, e.getMessage()));
		}

		// An alias that is already loaded is left as is: the copy above still happens, but the
		// registry entry isn't rebuilt, so reloading needs remove first.
		if (!configMap.containsKey(alias)) {
			ConfigItem systemConfig = new ConfigItem(configFile, encoding);
			// 如果系统配置文件中缺少应用配置文件中的配置，则给补全
			ConfigItem appConfig = new ConfigItem(filename, encoding);
			Properties properties = appConfig.getProperties();
			for (Object key : properties.keySet()) {
				// Only missing keys are added, so a value edited in the copied file wins. If the
				// copy has port=81 and the classpath has port=80 and host=a, the result is port=81
				// and host=a.
				if (!systemConfig.getProperties().containsKey(key)) {
					Object value = properties.get(key);
					systemConfig.getProperties().put(key, value);
					System.out.println(String.format("File[%s] add new config[%s=%s]", filename, key, String.valueOf(value)));
				}
			}

			configMap.put(alias, systemConfig);
			if (configItem == null) {
				configItem = systemConfig;
			}
		}
	}

	/**
	 * 加载文件
	 * 
	 * @param filename
	 * @param alias
	 *            配置文件别名，供use方法调用
	 */
	private static void loadConfigInProject(String filename, String alias, String encoding) {
		ConfigItem appConfig = new ConfigItem(filename, encoding);
		// Unlike the copying path, this replaces any item already stored under the alias.
		configMap.put(alias, appConfig);
		if (configItem == null) {
			configItem = appConfig;
		}

	}

	/**
	 * 使用配置文件
	 * 
	 * @param alias
	 *            配置文件别名，也就是加载文件时曾用过的别名，不可以为null
	 */
	public static ConfigItem use(String alias) {
		// Throws for an unknown alias, whereas getConfigItem(String) returns null.
		if (!configMap.containsKey(alias)) {
			throw new RuntimeException(String.format("Can't find config by alias[%s], plz call ConfigKit.loadProp(%s) before", alias, alias));
		}

		return configMap.get(alias);
	}

	private static File copyConfigFile(String filename, String encoding) throws IOException {
		String newFilename = filename;
		// Both the platform separator and '/' are stripped, and the '/' check runs last on the
		// whole name. "conf/app.properties" becomes "app.properties", and on Windows
		// "a\b/c.properties" becomes "c.properties".
		int index = filename.lastIndexOf(File.separator);

		if (index >= 0) {
			newFilename = filename.substring(index + File.separator.length());
		}

		index = filename.lastIndexOf("/");
		if (index >= 0) {
			newFilename = filename.substring(index + 1);
		}

		return copyConfigFile(appConfigHome, newFilename, filename, encoding);
	}

	/**
	 * 拷贝配置文件到特定的目录
	 * 
	 * @param dir
	 *            保存文件到指定目录
	 * @throws IOException
	 */
	private static File copyConfigFile(File dir, String newFilename, String srcFile, String encoding) throws IOException {
		File copyFile = new File(dir, newFilename);

		// An existing copy is never overwritten, so edits in the config directory survive
		// restarts, and a newer classpath version is not copied over them.
		if (copyFile.exists()) {
			return copyFile;
		}

		BufferedReader reader = null;
		BufferedWriter writer = null;
		String lineInfo = null;

		try {
			// srcFile is resolved as a classpath resource. Both the reader and the writer use the
			// encoding that the copy is read with later.
			InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(srcFile);
			reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(copyFile), encoding));

			// The file is copied line by line, so line endings become the platform's own through
			// newLine.
			while ((lineInfo = reader.readLine()) != null) {
				writer.write(lineInfo);
				writer.newLine();
			}
		} finally {

			if (writer != null) {
				writer.close();
			}

			if (reader != null) {
				reader.close();
			}
		}

		System.out.println(String.format("Copy config file[%s] to dir[%s] succ", srcFile, appConfigHome));

		return copyFile;
	}

	public static String getConfigHome() {
		boolean isWindows = OSUtils.isWindow();
		// On Windows this yields <user.home>\config; elsewhere it yields /icooper/config.
		String rootDir = isWindows ? System.getProperty("user.home") : DIR_ROOT_LINUX;
		return rootDir + File.separator + DIR_CONFIG_HOME;
	}

	/**
	 * small checking string
	 * 
	 * @param str
	 * @return
	 */
	private static boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static String findReplace(String configKey) {
		// Placeholders are expanded one level only. With a=x and b={a}/y, findReplace("b") gives
		// "x/y", but any placeholders inside x stay as they are. An unknown placeholder becomes an
		// empty string.
		String configVal = find(configKey, "").trim();

		if (isEmpty(configVal)) {
			return "";
		}

		Set<String> replaceKeys = parseReplaceKey(configVal);

		if (replaceKeys.size() == 0) {
			return configVal;
		}

		for (String replaceKey : replaceKeys) {
			String replaceValue = find(replaceKey, "").trim();
			replaceKey = "{" + replaceKey + "}";

			if (configVal.contains(replaceKey)) {
				configVal = configVal.replace(replaceKey, replaceValue);
			}
		}

		return configVal;
	}

	public static Set<String> parseReplaceKey(String configVal) {
		// Matches a brace pair with no closing brace inside. Keys that are blank after the braces
		// are removed are skipped, and duplicates collapse in the set, so "{a}-{a}-{ }" yields
		// just "a".
		Pattern pattern = Pattern.compile("\\{[^\\}]+\\}");
		Matcher matcher = pattern.matcher(configVal);
		Set<String> replaceKeys = new HashSet<String>();
		String key;

		while (matcher.find()) {
			key = matcher.group().replaceAll("[\\{\\}]", "");

			if (!isEmpty(key)) {
				replaceKeys.add(key);
			}
		}

		return replaceKeys;
	}

	public static String getReplace(String configKey) {
		return getConfigItem().getReplace(configKey);
	}

	public static String getReplace(String configKey, String alias) {
		return use(alias).getReplace(configKey);
	}

	public static ConfigItem remove(String alias) {
		ConfigItem previous = configMap.remove(alias);
		// Only a removed default is cleared, and no other item takes its place, so get and the
		// other default lookups throw until the next load.
		if (configItem == previous) {
			configItem = null;
		}
		return previous;
	}

	public static void clear() {
		configItem = null;
		configMap.clear();
	}

	public static ConfigItem getConfigItem() {
		if (configItem == null) {
			throw new IllegalStateException("Load propties file by invoking ConfigItem.use(String filename) method first.");
		}

		return configItem;
	}

	public static ConfigItem getConfigItem(String filename) {
		// Keyed by alias like use, but returns null for an unknown alias instead of throwing.
		return configMap.get(filename);
	}

	public static String get(String key) {
		return getConfigItem().get(key);
	}

	public static String get(String key, String defaultValue) {
		return getConfigItem().get(key, defaultValue);
	}

	public static String find(String key, String defaultValue) {
		// The first item found holding the key decides the result; the default is returned
		// directly only when no item holds the key.
		for (ConfigItem item : configMap.values()) {
			if (item.containsKey(key)) {
				return item.get(key, defaultValue);
			}
		}

		return defaultValue;
	}

	public static Integer getInt(String key) {
		return getConfigItem().getInt(key);
	}

	public static Integer getInt(String key, Integer defaultValue) {
		return getConfigItem().getInt(key, defaultValue);
	}

	public static Integer findInt(String key, Integer defaultValue) {
		for (ConfigItem item : configMap.values()) {
			if (item.containsKey(key)) {
				return item.getInt(key, defaultValue);
			}
		}

		return defaultValue;
	}

	public static Long getLong(String key) {
		return getConfigItem().getLong(key);
	}

	public static Long getLong(String key, Long defaultValue) {
		return getConfigItem().getLong(key, defaultValue);
	}

	public static Long findLong(String key, Long defaultValue) {
		for (ConfigItem item : configMap.values()) {
			if (item.containsKey(key)) {
				return item.getLong(key, defaultValue);
			}
		}

		return defaultValue;
	}

	public static Boolean getBoolean(String key) {
		return getConfigItem().getBoolean(key);
	}

	public static Boolean getBoolean(String key, Boolean defaultValue) {
		return getConfigItem().getBoolean(key, defaultValue);
	}

	public static Boolean findBoolean(String key, Boolean defaultValue) {
		for (ConfigItem item : configMap.values()) {
			if (item.containsKey(key)) {
				return item.getBoolean(key, defaultValue);
			}
		}

		return defaultValue;
	}

	public static Map<String, String> getByPrefix(String prefix) {
		Map<String, String> map = new HashMap<String, String>();

		if (prefix == null || prefix.isEmpty()) {
			return map;
		}

		for (ConfigItem item : configMap.values()) {
			// Items are merged in iteration order, so for a key held by several items, the value
			// that survives is whichever item came last.
			map.putAll(item.getByPrefix(prefix));
		}

		return map;
	}

	public static boolean containsKey(String key) {
		return getConfigItem().containsKey(key);
	}

}
