/*
 * Holds one properties file, read either from a file in the config directory or from the
 * classpath, and offers typed lookups over it. Both constructors feed one load step, which reads
 * through a reader in the given encoding and closes the stream afterwards. The numeric and boolean
 * getters share a parse helper that trims the text before converting it and falls back to the
 * default when the key is absent.
 */
package cn.com.velvirio.common.config;

import cn.com.velvirio.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * 一个配置文件的内容，由ConfigKit加载和管理
 */
public class ConfigItem {
	/**
	 * Filled only during construction; it stays empty when the file constructor gets null or a
	 * path that is not a file.
	 */
	private final Properties properties = new Properties();

	/**
	 * 读取配置目录中的文件；文件为null或不存在时为空配置
	 */
	public ConfigItem(File file, String encoding) {
		if (file == null || !file.isFile()) {
			return;
		}
		try {
			// Any IOException becomes an IllegalArgumentException naming the file, including a
			// file that vanished after the isFile check.
			load(new FileInputStream(file), encoding);
		} catch (IOException e) {
			throw new IllegalArgumentException("Can't read config file: " + file, e);
		}
	}

	/**
	 * 读取classpath中的文件
	 */
	public ConfigItem(String filename, String encoding) {
		// Looked up through the calling thread's context class loader; unlike the file
		// constructor, a missing resource is an error rather than an empty config.
		InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
		if (inputStream == null) {
			throw new IllegalArgumentException("Config file not found in classpath: " + filename);
		}
		try {
			load(inputStream, encoding);
		} catch (IOException e) {
			throw new IllegalArgumentException("Can't read config file: " + filename, e);
		}
	}

	private void load(InputStream inputStream, String encoding) throws IOException {
		try {
			properties.load(new InputStreamReader(inputStream, encoding));
		} finally {
			inputStream.close();
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public String get(String key) {
		return properties.getProperty(key);
	}

	public String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public Integer getInt(String key) {
		return getInt(key, null);
	}

	public Integer getInt(String key, Integer defaultValue) {
		return parse(key, defaultValue, Integer::valueOf);
	}

	public Long getLong(String key) {
		return getLong(key, null);
	}

	public Long getLong(String key, Long defaultValue) {
		return parse(key, defaultValue, Long::valueOf);
	}

	public Boolean getBoolean(String key) {
		return getBoolean(key, null);
	}

	public Boolean getBoolean(String key, Boolean defaultValue) {
		return parse(key, defaultValue, Boolean::valueOf);
	}

	/**
	 * 取得去除首尾空白后转换的值，key不存在时返回默认值
	 */
	private <T> T parse(String key, T defaultValue, Function<String, T> parser) {
		String value = get(key);
		// Integer and Long conversion throw NumberFormatException on malformed text, while
		// Boolean.valueOf gives false for anything but "true" in any case; e.g. " 8080 " is
		// trimmed and read as 8080.
		return value == null ? defaultValue : parser.apply(value.trim());
	}

	public boolean containsKey(String key) {
		return properties.containsKey(key);
	}

	public Map<String, String> getByPrefix(String prefix) {
		return PropertiesUtil.getByPrefix(properties, prefix);
	}

	/**
	 * 取得配置值，并将其中的{key}替换为本文件中key的值
	 */
	public String getReplace(String key) {
		String value = get(key, "").trim();
		for (String replaceKey : ConfigKit.parseReplaceKey(value)) {
			value = value.replace("{" + replaceKey + "}", get(replaceKey, "").trim());
		}
		return value;
	}
}
