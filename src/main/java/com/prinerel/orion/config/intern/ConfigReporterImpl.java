/*
 * Posts, over and over, the configuration keys that have been looked up, with their current
 * values, to a report endpoint. Callers register keys through putReportKey, and a loop calls
 * execute. execute resolves the endpoint from the configuration, falling back to a built-in
 * default, and builds a small XML document from a locked snapshot of the keys. It then sends that
 * document as one URL-encoded form field in an HTTP POST. A read-write lock guards the sorted key
 * set, and two counters limit how often success and failure are logged.
 */
package com.prinerel.orion.config.intern;

import com.prinerel.orion.config.ConfigConstants;
import com.prinerel.orion.config.ExtConfiguration;
import com.prinerel.orion.util.net.NetUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 配置上报类，通过post上报方式
 * </pre>
 * 
 */
public class ConfigReporterImpl implements ConfigReporter {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Used only when configReportUrl has no value in the configuration.
	 */
	private static final String DEFAULT_REPORT_URL = "http://infra.example/admin/inbound/config/report";

	protected final ExtConfiguration configuration;

	/**
	 * A TreeSet is not thread-safe itself, so every access goes through rlock or wlock; its
	 * ordering makes report items appear sorted by key.
	 */
	protected final Set<String> reportKeys = new TreeSet<String>();

	/**
	 * Counts consecutive failures for log throttling; execute resets it to zero after each
	 * successful send.
	 */
	private long errorLogFactor = 0;
	/**
	 * Counts successful sends for log throttling and is never reset.
	 */
	private long costLogFactor = 0;

	protected ReadWriteLock rwlock = new ReentrantReadWriteLock();
	protected Lock rlock = rwlock.readLock();
	protected Lock wlock = rwlock.writeLock();

	/**
	 * Constructs a instance
	 * @param configuration
	 */
	public ConfigReporterImpl(ExtConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void putReportKey(String key) {
		// Checking under the read lock first lets keys that are already present, the usual case on
		// repeat lookups, skip the write lock; if two threads both pass the check, the second add
		// is a no-op on the set.
		if (containsKey(key) == false) {
			wlock.lock();
			try {
				reportKeys.add(key);
			}
			finally {
				wlock.unlock();
			}
		}
	}

	/**
	 * 判断是否包含key
	 * @param key
	 * @return
	 */
	private boolean containsKey(String key) {
		rlock.lock();
		try {
			return this.reportKeys.contains(key);
		}
		finally {
			rlock.unlock();
		}
	}

	@Override
	public void execute() throws Exception {
		String reportUrl = null;
		long begin = System.currentTimeMillis();
		try {
			// Resolved on every run through getProperty(key, default), so a missing key always
			// yields the default endpoint.
			reportUrl = this.configuration.getProperty(ConfigConstants.CONFIG_REPORT_URL, DEFAULT_REPORT_URL);
			this.sendReport(reportUrl, this.buildReportContent());
			this.errorLogFactor = 0; // reset
			// Post-increment tests the old value, so the 1st, 11th, 21st, and so on, successful
			// sends are logged.
			if ((this.costLogFactor++) % 10 == 0) {
				this.logger.info("Send config report with http post succeed, it cost " + (System.currentTimeMillis() - begin) + "ms.");
			}
		}
		catch (Exception e) {
			// The old value below 5 logs the first five consecutive failures; after that, the new
			// value being a multiple of 10 logs the 10th, 20th, and so on. For example, failures 1
			// to 5, then 10 and 20, are logged.
			if ((this.errorLogFactor++) < 5 || (this.errorLogFactor % 10 == 0)) {
				this.logger.warn("Send config report with http post to '" + reportUrl + "' failed.", e);
			}
		}
	}

	/**
	 * 发送上报数据
	 * @param reportUrl
	 * @param reportContent
	 * @throws IOException
	 */
	protected void sendReport(String reportUrl, String reportContent) throws IOException {
		// The whole XML goes into a single form field named content, URL-encoded as UTF-8 so
		// characters such as & and = inside it cannot split the form body.
		int responseCode = executePost(reportUrl, "content=" + URLEncoder.encode(reportContent, "UTF-8"));
		// A non-200 status is turned into an exception so that execute counts it as a failure and
		// resets neither counter.
		if (responseCode != HttpURLConnection.HTTP_OK) { throw new RuntimeException("Post returned incorrect response code[" + responseCode + "]."); }
	}

	/**
	 * 执行post方法
	 * @param url
	 * @param encodedParams
	 * @return
	 * @throws IOException
	 */
	private static int executePost(String url, String encodedParams) throws IOException {
		HttpURLConnection connection = null;

		try {
			URL reportUrl = new URL(url);
			connection = (HttpURLConnection) reportUrl.openConnection();
			// The 3 s connect and 5 s read timeouts bound how long one report run can block the
			// loop thread.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true); // output data(use POST and pass data)
			connection.setRequestMethod("POST");
			// just for 'get' method, 'post' forbid use cache
			connection.setUseCaches(false);
			// POST form content type
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			DataOutputStream os = null;
			try {
				os = new DataOutputStream(connection.getOutputStream());
				// writeBytes keeps only the low byte of each char, which is enough here because
				// URLEncoder output consists of ASCII characters.
				os.writeBytes(encodedParams);
				os.flush();
			}
			catch (IOException e) {
				throw e;
			}
			finally {
				if (os != null) {
					os.close();
				}
			}
			// Reading the response code completes the exchange after the body has been written and
			// the stream closed.
			return connection.getResponseCode();
		}
		finally {
			if (connection != null) {
				try {
					// Errors from disconnect are swallowed so that they cannot replace the
					// returned code or an exception already in flight.
					connection.disconnect();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 构造上报报文内容
	 * @return
	 */
	private String buildReportContent() {
		String environment = this.configuration.getEnvironment();
		String appname = this.configuration.getAppName();
		// The simple class name of the configuration implementation, such as LocalConfig, tells
		// the receiver which kind of source sent the report.
		String configType = this.configuration.getClass().getSimpleName();
		String localIP = NetUtil.getLocalHost();
		long timestamp = System.currentTimeMillis();

		StringBuilder builder = new StringBuilder();
		builder.append("<config-report>");
		builder.append("<environment>").append(environment).append("</environment>");
		builder.append("<appname>").append(appname).append("</appname>");
		builder.append("<config-type>").append(configType).append("</config-type>");
		builder.append("<sender-ip>").append(localIP).append("</sender-ip>");
		builder.append("<send-time>").append(timestamp).append("</send-time>");
		builder.append("<config-items>");
		appendConfigItems(builder);
		builder.append("</config-items>");
		builder.append("</config-report>");
		return builder.toString();
	}

	/**
	 * 添加key和value
	 * @param builder
	 */
	private void appendConfigItems(StringBuilder builder) {
		// 新加TreeSet来获取reportkeys数据，缩小读锁区间占用时间
		Set<String> reportKeys = new TreeSet<String>();
		this.rlock.lock();
		try {
			// Copies the keys under the read lock so that the value lookups below run without
			// holding it, and putReportKey writers are not blocked while the report is built.
			reportKeys.addAll(this.reportKeys);
		}
		finally {
			this.rlock.unlock();
		}

		for (String reportKey : reportKeys) {
			builder.append("<config-item>");
			// key
			String[] keyAndValue = getConfigKeyAndValue(reportKey);
			builder.append("<key>").append(this.cdata(keyAndValue[0])).append("</key>");
			// value
			builder.append("<value>").append(this.cdata(keyAndValue[1])).append("</value>");
			builder.append("</config-item>");
		}
	}

	/**
	 * 获取key和value
	 * @param reportKey
	 * @return
	 */
	protected String[] getConfigKeyAndValue(String reportKey) {
		// Protected hook for subclasses; the value comes from getProperty and may be null for keys
		// that have no value.
		return new String[] { reportKey, this.configuration.getProperty(reportKey) };
	}

	/**
	 * 构造xml转义cdata
	 * @param text
	 * @return
	 */
	private String cdata(String text) {
		// 使用cdata段包裹内容，避免内容破坏报文的xml结构
		return ConfigConstants.CDATA_PREFIX + this.escapeCDataText(text) + ConfigConstants.CDATA_SUFFIX;
	}

	/**
	 * 替换转义字符
	 * @param text
	 * @return
	 */
	private String escapeCDataText(String text) {
		// Replaces a literal CDATA opener or terminator inside the text with its substitute word,
		// so an embedded terminator cannot close the section early. A null passes through, and the
		// string concatenation in cdata then writes the word null.
		return text != null ? text.replace(ConfigConstants.CDATA_PREFIX, ConfigConstants.CDATA_PREFIX_SUBST).replace(
			ConfigConstants.CDATA_SUFFIX,
			ConfigConstants.CDATA_SUFFIX_SUBST) : null;
	}

}
