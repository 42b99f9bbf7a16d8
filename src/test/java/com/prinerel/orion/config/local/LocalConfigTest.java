/*
 * Tests LocalConfig through start-up from a classpath application.properties, the lookup order
 * between system properties and files, online versus offline runMode, extra property files, and
 * posting a report of looked-up keys over HTTP. Each test runs with a copied set of system
 * properties and a context class loader serving a temporary folder, so files a test writes are
 * found as classpath resources. tearDown puts both back and clears the singleton, so tests don't
 * share an instance.
 */
package com.prinerel.orion.config.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prinerel.orion.config.ConfigurationException;
import com.prinerel.orion.config.intern.ConfigReporterImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs LocalConfig as a develop machine would (os.name set to a mac name), with environment and
 * runMode given as system properties and the classpath files written to a folder that the
 * thread's context class loader serves.
 */
public class LocalConfigTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Properties savedSystemProperties;
	private ClassLoader savedContextLoader;
	private LocalConfig config;

	@Before
	public void setUp() throws Exception {
		// Cloned because the tests set and clear system properties, os.name among them;
		// System.setProperties in tearDown restores this copy.
		this.savedSystemProperties = (Properties) System.getProperties().clone();
		this.savedContextLoader = Thread.currentThread().getContextClassLoader();
		System.setProperty("os.name", "Mac OS X");
		System.setProperty("environment", "test");
		System.setProperty("runMode", "offline");
		// The folder's loader asks the saved loader first, so a resource of the same name
		// elsewhere on the classpath would win over a file written here.
		Thread.currentThread().setContextClassLoader(
			new URLClassLoader(new URL[] { this.folder.getRoot().toURI().toURL() }, this.savedContextLoader));
		// Default file for every test; a test rewrites it before calling getInstance to change
		// what start-up sees.
		this.write("application.properties", "applicationName=orion-test\ngreeting=file\nfileOnly=file-only\n");
	}

	@After
	public void tearDown() {
		// Guarded because config stays null when a test fails before getInstance returns.
		if (this.config != null) {
			this.config.noreport();
		}
		LocalConfig.clearInstance();
		Thread.currentThread().setContextClassLoader(this.savedContextLoader);
		System.setProperties(this.savedSystemProperties);
	}

	private File write(String name, String content) throws IOException {
		File file = new File(this.folder.getRoot(), name);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes("ISO-8859-1"));
		}
		finally {
			out.close();
		}
		return file;
	}

	@Test
	public void startUpGivesRootKeysAndCopiesThemToSystemProperties() {
		this.config = LocalConfig.getInstance();
		assertEquals("test", this.config.getEnvironment());
		assertEquals("offline", this.config.getRunMode());
		assertEquals("orion-test", this.config.getAppName());
		assertEquals("orion-test", System.getProperty("applicationName"));
		// getInstance returns the same instance until clearInstance, after which a new one is
		// built.
		assertSame(this.config, LocalConfig.getInstance());

		LocalConfig.clearInstance();
		assertNotSame(this.config, LocalConfig.getInstance());
	}

	@Test
	public void startUpRefusesMissingApplicationNameAndAConflictingInstance() throws Exception {
		// Without applicationName, start-up throws a ConfigurationException naming that key.
		this.write("application.properties", "greeting=file\n");
		// a failed start keeps no instance, so the second call fails too
		for (int i = 0; i < 2; i++) {
			try {
				LocalConfig.getInstance();
				fail("applicationName is required");
			}
			catch (ConfigurationException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("applicationName"));
			}
		}

		this.write("application.properties", "applicationName=orion-test\n");
		this.config = LocalConfig.getInstance();
		try {
			// getInstance(true) is refused while an instance exists, with a message naming
			// appPropForceAvailable.
			LocalConfig.getInstance(true);
			fail("the instance is unique");
		}
		catch (ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("appPropForceAvailable"));
		}
	}

	@Test
	public void lookUpPrefersSystemPropertiesAndCachesValues() {
		// Set before start-up so the system property shadows the file's greeting=file.
		System.setProperty("greeting", "system");
		this.config = LocalConfig.getInstance();
		PrintStream savedErr = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The lookup's log line goes to standard error, captured here to check that the key
		// appears and the value doesn't.
		System.setErr(new PrintStream(log, true));
		try {
			assertEquals("system", this.config.getProperty("greeting"));
		}
		finally {
			System.setErr(savedErr);
		}
		// the key is logged, its value is not
		assertTrue(log.toString(), log.toString().contains("Got config[greeting]"));
		assertFalse(log.toString(), log.toString().contains("system"));
		// offline runMode lets a key only in the classpath file through
		assertEquals("file-only", this.config.getProperty("fileOnly"));
		// Changing the system property after the first lookup leaves the answer unchanged, because
		// the value is cached per key.
		System.setProperty("fileOnly", "set later");
		assertEquals("file-only", this.config.getProperty("fileOnly"));
		assertEquals("fallback", this.config.getProperty("missing", "fallback"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void lookUpRejectsNullKey() {
		this.config = LocalConfig.getInstance();
		this.config.getProperty(null);
	}

	@Test
	public void onlineLookUpReadsClasspathFilesOnlyWhenAllowed() {
		// In online runMode start-up still reads applicationName from the file, but a lookup
		// ignores a classpath key such as greeting.
		System.setProperty("runMode", "online");
		this.config = LocalConfig.getInstance();
		assertEquals("orion-test", this.config.getAppName());
		assertNull(this.config.getProperty("greeting"));
		// config.override set to true, even after start-up, lets the file's keys through again.
		System.setProperty("config.override", "true");
		assertEquals("file-only", this.config.getProperty("fileOnly"));

		// A fresh instance from getInstance(true) reads the classpath file in online mode without
		// config.override.
		this.config.noreport();
		LocalConfig.clearInstance();
		System.clearProperty("config.override");
		this.config = LocalConfig.getInstance(true);
		assertEquals("file", this.config.getProperty("greeting"));
	}

	@Test
	public void extraFilesOverlayInOrderAndMissingOnesFailOnlyWhenChecked() throws Exception {
		this.write("extra.properties", "a=classpath\nb=classpath\n");
		File plain = this.write("plain.properties", "b=plain\n");
		this.config = LocalConfig.getInstance();
		// Comma separated entries: a classpath resource, a blank entry, a plain file path, then
		// one missing file of each kind.
		this.config.setApplicationPropertyFiles("classpath:/extra.properties, ," + plain.getPath()
				+ ",classpath:/absent.properties," + new File(this.folder.getRoot(), "absent.properties").getPath());
		// Files are applied in list order, so b comes from plain.properties, read after
		// extra.properties; missing files are skipped while the fail check is off.
		this.config.loadAppProperties();
		assertEquals("classpath", this.config.getProperty("a"));
		assertEquals("plain", this.config.getProperty("b"));

		Properties added = new Properties();
		added.setProperty("c", "added");
		// Keys added this way are visible to later lookups.
		this.config.addAppProperties(added);
		assertEquals("added", this.config.getProperty("c"));

		// With the fail check on, the same list throws, naming a missing file.
		this.config.setLoadAppPropertiesFailCheck(true);
		try {
			this.config.loadAppProperties();
			fail("a missing file fails when checked");
		}
		catch (ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("absent.properties"));
		}
	}

	@Test
	public void reportPostsLookedUpKeysWithTheirValues() throws Exception {
		// The value contains ]]>, which would close a CDATA section early; the report must replace
		// it with CDATA_END.
		System.setProperty("odd", "a]]>b");
		this.config = LocalConfig.getInstance();
		// the JDK's sockets read os.name too
		System.setProperty("os.name", this.savedSystemProperties.getProperty("os.name"));
		final List<String> bodies = new CopyOnWriteArrayList<String>();
		final int[] status = { 200 };
		// Port 0 lets the system pick a free port, read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/admin/inbound/config/report", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				// The \A delimiter matches only at the start of input, so next() returns the whole
				// body as one token.
				bodies.add(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				exchange.sendResponseHeaders(status[0], -1);
				exchange.close();
			}
		});
		server.start();
		try {
			// Set after start-up and before the reporter is built, pointing it at this server.
			System.setProperty("configReportUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/admin/inbound/config/report");
			ConfigReporterImpl reporter = new ConfigReporterImpl(this.config);
			this.config.setConfigReporter(reporter);
			// Only keys looked up before execute are expected in the report, each with its value;
			// execute posts before returning, so the body is already recorded.
			this.config.getProperty("greeting");
			this.config.getProperty("odd");
			reporter.execute();

			assertEquals(1, bodies.size());
			// The body is a form field named content holding the URL-encoded XML report.
			assertTrue(bodies.get(0).startsWith("content="));
			String content = URLDecoder.decode(bodies.get(0).substring("content=".length()), "UTF-8");
			assertTrue(content, content.contains("<environment>test</environment><appname>orion-test</appname>"));
			assertTrue(content, content.contains("<key><![CDATA[greeting]]></key><value><![CDATA[file]]></value>"));
			assertTrue(content, content.contains("<key><![CDATA[odd]]></key><value><![CDATA[aCDATA_ENDb]]></value>"));

			// a non-200 answer is only logged
			status[0] = 500;
			// A 500 answer doesn't make execute throw, and the second post still arrives.
			reporter.execute();
			assertEquals(2, bodies.size());
		}
		finally {
			server.stop(0);
		}
	}
}
