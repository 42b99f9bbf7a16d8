/*
 * Reads configuration once at startup and answers lookups from a cache. It checks JVM system
 * properties first, then a runtime properties file at a fixed path, then application property
 * files that are consulted only under certain conditions. The synchronized getInstance creates and
 * initializes a single instance. init runs fixed steps in order: decide whether the runtime file
 * is mandatory, load it, load the application files, require environment, runMode and
 * applicationName, copy them into system properties, and possibly start a reporter thread. Every
 * cache miss also registers the key with the reporter, whose loop posts the looked-up keys.
 */
package com.prinerel.orion.config.local;

import com.prinerel.orion.config.ConfigChangeListener;
import com.prinerel.orion.config.ConfigConstants;
import com.prinerel.orion.config.Configuration;
import com.prinerel.orion.config.ConfigurationException;
import com.prinerel.orion.config.ExtConfiguration;
import com.prinerel.orion.config.intern.ConfigReporter;
import com.prinerel.orion.config.intern.ConfigReporterImpl;
import com.prinerel.orion.config.intern.MiscUtil;
import com.prinerel.orion.config.intern.Reportable;
import com.prinerel.orion.util.io.ClassLoaderUtils;
import com.prinerel.orion.util.misc.Reference;
import com.prinerel.orion.util.thread.LoopTaskRunnable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 本地配置类，实现Configuration接口，从local读取配置信息
 * 目前只实现配置读，约定大于配置方式
 * 一般application扩展配置为：classpath:/pyxis-config.properties
 * 1. 从/app/etc/runtime.properties读取基础配置，初始化环境（environment）、运行模式（runMode）、应用名称（applicationName）
 * 2. 从classpath扩展配置文件（classpath之间使用逗号分隔），按照优先级从低到高加载，优先级覆盖，高优先级覆盖低优先级同名配置值
 * 3. jvm系统属性优先级最高
 * 4. 一次读取，通过属性缓存
 * 
 */
public class LocalConfig implements ExtConfiguration, Reportable {
	/**
	 * Logs under the Configuration interface's category, not under this class's name.
	 */
	private static Logger logger = LoggerFactory.getLogger(Configuration.class);

	private static final String RUNTIME_PROPS_FILE = "/app/etc/runtime.properties";
	/**
	 * Comma-separated and loaded left to right into one Properties object; for a key present in
	 * both files, the later file's value wins because load overwrites existing entries.
	 */
	private static final String DEFAULT_APP_PROP_FILES = "classpath:/pyxis-config.properties,classpath:/application.properties";

	// 单例
	private static LocalConfig instance = null;

	// 配置缓存，存储经过层次优先级获取后配置值，这里提高性能，不再实时读取，仅从启动配置读取，运行时配置不在运行时动态加载
	private String environment; // 环境
	/**
	 * runMode and the two neighbouring fields are set by init and returned by the getters as they
	 * are; they stay null until init assigns them.
	 */
	private String runMode; // 模式
	private String applicationName; // 应用

	// runtime.properties配置文件
	private Properties runtimeProperties = new Properties();
	// 默认的classpath资源文件
	private Properties applicationProperties = new Properties();
	// 默认的classpath资源文件，支持自定义设置
	private String applicationPropertyFiles = DEFAULT_APP_PROP_FILES;

	// 应用属性白名单,在非离线模式下默认不支持从application.properties读取配置
	// 这里添加几个白名单，这将有助于做到配置兼容
	private Set<String> appPropWhitelist = new HashSet<String>();

	// 非arch的应用不能用arch兜底,主要用来arch框架的模块
	// 默认false，需要手动开启
	private boolean appPropForceAvailable = false;

	// 加载app的配置文件失败是否check
	// 当前参数默认为 false，不检查加载文件
	private boolean loadAppPropertiesFailCheck = false;

	// 业务需要在windows，mac电脑上调试，runtime.properties需要在对应的磁盘路径上创建，这里特殊处理支持
	// 通过判断运行环境是非windows或者mac电脑默认需要在/app/etc/runtime.properties上创建
	// 总之：在开发机调试app应用这个不强制要求
	private boolean runtimePropsRequired = true;

	/**配置上报接口,根据上报开关判断是不是需要向配置中心上报*/
	private ConfigReporter configReporter = new ConfigReporterImpl(this);

	// 上报任务(本地变量)
	private LoopTaskRunnable loopReporterTask;

	/**
	 * 配置值在本地的缓存
	 */
	private ConcurrentMap<String, Reference<String>> configurations = new ConcurrentHashMap<String, Reference<String>>();

	/**
	 * Constructs a instance
	 * @param appPropForceAvailable 
	 */
	private LocalConfig(boolean appPropForceAvailable) {
		// applicationName is whitelisted so that it can be read from the application files in any
		// run mode.
		this.appPropForceAvailable = appPropForceAvailable;
		// applicationName add to white for arch inner
		this.appPropWhitelist.add(ConfigConstants.CONFIG_APPNAME);
	}

	/**
	 * 获取实例
	 */
	public static LocalConfig getInstance() {
		// Asks for the non-forced variant, so it throws if the existing instance was created with
		// true.
		return getInstance(false);
	}

	/**
	 * 获取本地配置项实例
	 * @return
	 */
	public synchronized static LocalConfig getInstance(boolean appPropForceAvailable) {
		// 单例
		if (instance == null) {
			// single object instance
			LocalConfig config = new LocalConfig(appPropForceAvailable);
			// init runs under the class lock, so concurrent first callers wait until loading has
			// finished. The instance is kept only once init has succeeded.
			config.init();
			// Assigned only after init returns; if init throws, instance stays null and the next
			// call builds and initializes a fresh object.
			instance = config;
		}
		// 全局唯一实例，appPropForceAvailable 与已有实例不相同时抛出异常
		if (instance.appPropForceAvailable != appPropForceAvailable) {
			// A later call with the other flag value fails instead of silently returning an
			// instance configured differently.
			throw new ConfigurationException(LocalConfig.class.getSimpleName() + " instance must be unique in application level,"
					+ " existing instance appPropForceAvailable is [" + instance.appPropForceAvailable + "], this time is ["
					+ appPropForceAvailable + "].");
		}

		return instance;
	}

	/**
	 * 强制清空已存在的实例
	 */
	public synchronized static void clearInstance() {
		// The next getInstance builds a new instance and runs init again, which may start another
		// reporter thread; nothing here stops the old instance's thread.
		instance = null;
	}

	/**
	 * 根据key获取，优先级查找配置值，并放入缓存
	 * @param key
	 * @return 获取到的配置值
	 */
	@Override
	public String getProperty(String key) throws ConfigurationException {
		if (key == null) { throw new IllegalArgumentException("key cannot be null."); }
		// 从缓存中get
		Reference<String> reference = this.configurations.get(key);
		// Misses are cached too, as a Reference holding null. Properties added or changed after a
		// key's first lookup therefore never affect that key.
		if (reference != null) { return reference.get(); }

		// 记录配置key，用于上报
		this.configReporter.putReportKey(key);

		// 从jvm环境变量中获取，优先级最高
		String configval = System.getProperty(key);

		// 从runtime配置读取
		if (configval == null) {
			// Reached only when no JVM system property of the same name exists.
			configval = this.runtimeProperties.getProperty(key);
		}
		// 从应用配置文件读取
		if (configval == null) {
			// Last source, and only when getFromAppProperties allows it for this key.
			configval = this.getFromAppProperties(key);
		}

		// 放入本地缓存
		Reference<String> oldref = this.configurations.putIfAbsent(key, new Reference<String>(configval));
		// putIfAbsent keeps the first value when two threads miss at once; only the thread whose
		// entry was stored logs, and each caller returns the value it computed itself.
		if (configval != null && oldref == null) {
			logger.info(">>>>>Got config[" + key + "] from 'local'.");
		}

		return configval;
	}

	// ==================================//

	private String getFromAppProperties(String key) {
		// The override switch is read from system properties on every uncached lookup.
		String override = System.getProperty(ConfigConstants.INTERN_CONFIG_OVERRIDE, "false");
		// While init is running, runMode is still null, so the offline clause cannot help when
		// environment and runMode themselves are looked up, and those results are then cached.
		boolean readAllowed = this.appPropForceAvailable // 框架模块支持读取
				|| ConfigConstants.OFFLINE_MODE.equals(this.runMode) // 离线模式支持
				|| this.appPropWhitelist.contains(key) // 白名单支持
				|| "true".equals(override); // 允许覆盖
		return readAllowed ? this.applicationProperties.getProperty(key) : null;
	}

	@Override
	public String getProperty(String key, String defaultVal) throws ConfigurationException {
		String configval = this.getProperty(key);
		// The default replaces only a null; an empty string is returned as it is. The cached entry
		// stays null, so the default is not stored.
		return configval != null ? configval : defaultVal;
	}

	@Override
	public String getEnvironment() throws ConfigurationException {
		return environment;
	}

	@Override
	public String getRunMode() throws ConfigurationException {
		return runMode;
	}

	@Override
	public String getAppName() throws ConfigurationException {
		return applicationName;
	}

	@Override
	public Configuration addChangeListener(ConfigChangeListener listener) {
		// The listener is dropped: cached values never change, so no callback could ever fire.
		logger.warn(LocalConfig.class.getSimpleName() + " not support config change listener.");
		return this;
	}

	/**
	 * 加载runtime配置
	 */
	private void loadRuntimeProperties() {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(RUNTIME_PROPS_FILE);
			this.runtimeProperties.load(inputStream);
		}
		catch (Exception e) {
			// With the file required, a missing or unreadable file aborts init; the finally block
			// below still closes the stream.
			if (this.runtimePropsRequired) {
				// 需要runtime.properties强校验，无法兼容windows、mac等开发机
				throw new RuntimeException("Load " + RUNTIME_PROPS_FILE + " file failed, maybe it's inexistent, "
						+ "but it's required, if you use windows, put it at ${project_workspace_disk}:" + RUNTIME_PROPS_FILE + ".", e);
			}
			else {
				logger.warn("------------------------------------------------------------------");
				logger.warn("Load " + RUNTIME_PROPS_FILE + " file from ${project_workspace_disk}"
						+ " failed, but we detect you are in develop environment['windows/mac' os], so ignore it.");
				logger.warn("------------------------------------------------------------------");
			}
		}
		finally {
			// Only on development machines, and only for keys the file did not supply, whether or
			// not it loaded: with no file, environment becomes dev and runMode becomes offline.
			if (!this.runtimePropsRequired) {
				// environment和runMode配置默认值
				if (!this.runtimeProperties.containsKey(ConfigConstants.CONFIG_ENV)) {
					this.runtimeProperties.setProperty(ConfigConstants.CONFIG_ENV, ConfigConstants.ENV_DEV);
				}
				if (!this.runtimeProperties.containsKey(ConfigConstants.CONFIG_RUNMODE)) {
					this.runtimeProperties.setProperty(ConfigConstants.CONFIG_RUNMODE, ConfigConstants.OFFLINE_MODE);
				}
			}
			// 关闭
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {
					logger.warn("Close runtime.properties file failed.", e);
				}
			}
		}
	}

	/**
	 * 加载classpath的application属性
	 */
	public void loadAppProperties() {
		// Blank entries, such as those left by a trailing comma, are skipped below.
		String[] propFiles = this.applicationPropertyFiles.split(",");
		for (String propFile : propFiles) {
			propFile = propFile.trim();
			if (propFile.isEmpty()) {
				continue;
			}
			InputStream inputStream = null;
			try {
				if (propFile.startsWith(ConfigConstants.CLASSPATH_PREFIX)) {
					// Strips the prefix, so classpath:/application.properties is looked up as
					// /application.properties through ClassLoaderUtils with LocalConfig.class.
					inputStream = ClassLoaderUtils.getResourceAsStream(
						propFile.substring(ConfigConstants.CLASSPATH_PREFIX.length()),
						LocalConfig.class);
				}
				else {
					inputStream = new FileInputStream(propFile);
				}
				// A null stream comes only from the classpath branch; a missing plain file makes
				// FileInputStream throw, which the catch below handles.
				if (inputStream == null) {
					if (this.loadAppPropertiesFailCheck) {
						throw new ConfigurationException("Local app config file[" + propFile + "] is not found.");
					}
					else {
						logger.warn("Local app config file[" + propFile + "] is not found, ignore it.");
					}
				}
				else {
					this.applicationProperties.load(inputStream);
				}
			}
			catch (Exception e) {
				if (this.loadAppPropertiesFailCheck) {
					// When checking is on, the not-found ConfigurationException thrown above is
					// also caught here and rethrown wrapped with this message.
					throw new ConfigurationException("Load local app config file[" + propFile + "] failed.", e);
				}
				else {
					logger.warn("Load local app config file[" + propFile + "] failed, ignore it.", e);
				}
			}
			finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					}
					catch (IOException e) {
						logger.warn("Close local app config file[" + propFile + "] failed.", e);
					}
				}
			}
		}
	}

	/**
	 * 补充配置文件
	 * 
	 * @param properties
	 */
	public void addAppProperties(Properties properties) {
		// putAll overwrites same-named keys, but only keys not yet looked up will see the new
		// values, because of the cache.
		if (applicationProperties == null) {
			applicationProperties = new Properties();
		}
		applicationProperties.putAll(properties);
	}

	/**
	 * 检测程序依赖runtime配置项
	 */
	private void checkRuntimeNecessity() {
		if (MiscUtil.isDevelopMachine()) {
			this.runtimePropsRequired = false;
		}
	}

	// ==================================//
	public void setApplicationPropertyFiles(String applicationPropertyFiles) {
		// Read only by loadAppProperties; since getInstance has already run init, a change here
		// needs an explicit loadAppProperties call.
		this.applicationPropertyFiles = applicationPropertyFiles;
	}

	public void setLoadAppPropertiesFailCheck(boolean checkWhenLoadConfigFileFailed) {
		this.loadAppPropertiesFailCheck = checkWhenLoadConfigFileFailed;
	}

	/**
	 * The reporter loop captures the reporter when init starts it, so a later replacement receives
	 * only new cache-miss keys and is not the one the loop executes.
	 */
	public void setConfigReporter(ConfigReporter configReporter) {
		this.configReporter = configReporter;
	}

	// ==================================//

	public void init() {
		// 判断runtime是否必须，某些机器可能不强制要求
		this.checkRuntimeNecessity();
		// 加载runtime配置
		this.loadRuntimeProperties();
		// 加载默认配置文件
		this.loadAppProperties();

		// 校验基础配置的正确性
		this.checkRequiredConfigs();

		// 初始化环境、运行模式，应用名称，没有值将抛出异常
		this.environment = getProperty(ConfigConstants.CONFIG_ENV);
		// checkRequiredConfigs has already ensured that this value is non-null, which matters
		// because System.setProperty rejects null values; the value comes from the cache filled
		// during that check.
		System.setProperty(ConfigConstants.CONFIG_ENV, this.environment); // Don't forget to add the key/value to system properties
		this.runMode = getProperty(ConfigConstants.CONFIG_RUNMODE);
		System.setProperty(ConfigConstants.CONFIG_RUNMODE, this.runMode); // Don't forget to add the key/value to system properties
		this.applicationName = getProperty(ConfigConstants.CONFIG_APPNAME);
		System.setProperty(ConfigConstants.CONFIG_APPNAME, this.applicationName); // Don't forget to add the key/value to system properties

		// 启动上报线程
		this.startReporter();
	}

	@Override
	public void noreport() {
		// 本地变量上报线程
		if (this.loopReporterTask != null) {
			// Only a loop started by startReporter can be stopped; otherwise this does nothing.
			this.loopReporterTask.setLoopingBreak();
		}
	}

	/**
	 * 开启本地配置项上报的线程<br>
	 * 若非在线模式且未打开上报开关，不启动此线程
	 */
	private void startReporter() {
		// 决定是不是启动上报线程，只有在运行模式为online或者系统开关（config.report）打开才会启动
		if (ConfigConstants.ONLINE_MODE.equals(this.runMode) || "true".equals(System.getProperty(ConfigConstants.INTERN_CONFIG_REPORT))) {
			// Passes 120000 and 600000 ms to LoopTaskRunnable along with the reporter as the task.
			this.loopReporterTask = new LoopTaskRunnable(this.configReporter, 2 * 60 * 1000, 10 * 60 * 1000);
			Thread reporterThread = new Thread(this.loopReporterTask, "orion-local-config-reporter");
			// A daemon thread, so the reporter loop does not keep the JVM running.
			reporterThread.setDaemon(true);
			reporterThread.start();
			logger.info("Local config reporter is started.");
		}
	}

	// ==================================//

	/**
	 * 校验最基本的配置项
	 */
	private void checkRequiredConfigs() {
		// 校验最基础的三个配置：environment、runMode、applicationName
		this.checkRequiredConfig(ConfigConstants.CONFIG_ENV);
		this.checkRequiredConfig(ConfigConstants.CONFIG_RUNMODE);
		this.checkRequiredConfig(ConfigConstants.CONFIG_APPNAME);
	}

	/**
	 * 校验指定配置key值
	 * @param key
	 */
	private void checkRequiredConfig(String key) {
		// This lookup also caches the value and registers the key for reporting. The exception
		// aborts init, so getInstance never stores the instance.
		if (this.getProperty(key) == null) {
			String errormsg = "Required config[" + key + "] is not supplied, app is not allowed to startup!!!!!!";
			logger.error(errormsg);
			throw new ConfigurationException(errormsg);
		}
	}

}
