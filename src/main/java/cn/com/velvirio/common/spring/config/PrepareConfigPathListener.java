/*
 * Works out the user configuration directory when the web application starts and publishes it as
 * the system property user.conf. getConfigPath prefers the userConfigPath init parameter. Without
 * it, the path joins a base (the userConfigBase init parameter, or an OS-dependent default) with a
 * name (the userConfigName init parameter, or the context path). Blank parameters count as absent,
 * and values that are set are trimmed.
 */
package cn.com.velvirio.common.spring.config;

import cn.com.velvirio.common.util.OSUtils;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 确定用户配置目录并写入系统属性 user.conf.
 * 
 * 未指定完整路径时，为配置根目录后添加配置名称(默认为上下文路径).
 */
public class PrepareConfigPathListener implements ServletContextListener {
	// 日志记录器
	private static final Logger LOGGER = LoggerFactory.getLogger(PrepareConfigPathListener.class);

	/*
	 * 用户定义的地址中相应参数(在web.xml中定义)
	 */
	private static final String KEY_CFG_BASE = "userConfigBase";
	private static final String KEY_CFG_NAME = "userConfigName";
	private static final String KEY_CFG_PATH = "userConfigPath";

	private static final String CFG_BASE_LINUX = "/icooper/config";
	/**
	 * Resolved once when the class loads, from the home directory of the user running the JVM.
	 */
	private static final String CFG_BASE_WINDOWS = System.getProperty("user.home") + "\\scooper";

	public void contextInitialized(ServletContextEvent sce) {
		String userConfigPath = getConfigPath(sce.getServletContext());

		// 注册系统路径
		System.setProperty("user.conf", userConfigPath);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("userConfigPath = " + userConfigPath);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	/*
	 * Linux系统判断
	 */
	protected boolean isLinux() {
		return OSUtils.isLinux();
	}

	/*
	 * 取得用户配置文件根目录的物理目录(根据OS名称确定)
	 */
	protected String getConfigBase(ServletContext ctx) {
		String configBase = ctx.getInitParameter(KEY_CFG_BASE);
		if (StringUtils.isNotBlank(configBase)) {
			return StringUtils.trim(configBase);
		}

		// Any OS that is not Linux gets the Windows-style default.
		return isLinux() ? CFG_BASE_LINUX : CFG_BASE_WINDOWS;
	}

	protected String getConfigName(ServletContext ctx) {
		String configName = ctx.getInitParameter(KEY_CFG_NAME);
		if (StringUtils.isNotBlank(configName)) {
			return StringUtils.trim(configName);
		}

		// The root context has an empty context path, so the name then adds only the separator.
		return ctx.getContextPath();
	}

	/*
	 * 取得文件配置文件路径的物理目录
	 */
	protected String getConfigPath(ServletContext ctx) {
		String configPath = ctx.getInitParameter(KEY_CFG_PATH);

		if (StringUtils.isNotBlank(configPath)) {
			return StringUtils.trim(configPath);
		}

		String configName = getConfigName(ctx);

		StringBuilder buf = new StringBuilder();
		buf.append(getConfigBase(ctx));

		// Example: on Linux, with context path /app and no init parameters, the result is
		// /icooper/config/app. A name without a leading slash, such as app, gets one inserted.
		if (!configName.startsWith("/")) {
			buf.append('/');
		}

		buf.append(configName);

		return buf.toString();
	}
}
