/*
 * Checks how the library's settings are read. Each test writes an SDKConfig.properties into a
 * JUnit temporary directory, points user.dir at it and reloads, then asserts the static fields of
 * PropertiesValue that Init.initConfig or the AllerioServiceTool constructor fill. Those fields
 * are static and outlive a test, so load clears sysCode and clientKey before each reload, and
 * restore resets user.dir and the env property afterwards. One test starts the stubs server as a
 * config service and expects its values to take precedence over the file's.
 */
package com.allerio.sdk.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.allerio.sdk.properties.Env;
import com.allerio.sdk.properties.EnvUtils;
import com.allerio.sdk.properties.PropertiesService;
import com.allerio.sdk.properties.PropertiesValue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings from the working directory's SDKConfig.properties. */
class SettingsTest {
	@TempDir
	Path dir;
	/**
	 * Read when JUnit creates the test instance, before any test moves user.dir, so restore can
	 * put it back instead of leaving it on a deleted temp directory.
	 */
	final String userDir = System.getProperty("user.dir");

	@AfterEach
	void restore() {
		System.setProperty("user.dir", userDir);
		// environmentNames sets env, and EnvUtils prefers it to the file's env, so leaving it set
		// would change what later tests see.
		System.clearProperty("env");
	}

	void load(String file) throws Exception {
		Files.write(dir.resolve("SDKConfig.properties"), file.getBytes("UTF-8"));
		System.setProperty("user.dir", dir.toString());
		// The second load in sysCodeAndClientKeyAreRequired omits client.key and still expects the
		// client.key error, so K1 from the first load must not remain in these static fields.
		PropertiesValue.sysCode = null;
		PropertiesValue.clientKey = null;
		PropertiesService.initProperties();
	}

	@Test
	void fileValuesAndBuiltInDefaults() throws Exception {
		load("server.ip=http://mq.local:9000\nsys.code=S1\nclient.key=K1\nack.core.pool.size=\nack.batch.min.size=7\n");
		Init.initConfig();
		assertEquals("http://mq.local:9000", PropertiesValue.serverIp);
		assertEquals("S1", PropertiesValue.sysCode);
		// The file gives ack.core.pool.size as an empty value, which is expected to fall back to
		// the built-in 50, while the given 7 for ack.batch.min.size is kept.
		assertEquals("50", PropertiesValue.ackCorePoolSize);
		assertEquals("7", PropertiesValue.ackBatchMinSize);
		// These three keys are absent from the file, so their built-in defaults are expected.
		assertEquals("endpointWisely", PropertiesValue.websocketEndpoint);
		assertEquals("FAIL_FAST", PropertiesValue.clusterType);
		assertEquals("3", PropertiesValue.clusterRetry);
	}

	@Test
	void sysCodeAndClientKeyAreRequired() throws Exception {
		// A key that is present but empty counts as missing.
		load("sys.code=\nclient.key=K1\n");
		// initConfig wraps the error in a RuntimeException; the coded message (SDK10103 here) is
		// on its cause.
		assertEquals("SDK10103:配置项 sys.code 为空", assertThrows(RuntimeException.class, Init::initConfig).getCause().getMessage());
		load("sys.code=S1\n");
		assertEquals("SDK10106:配置项 client.key 为空", assertThrows(RuntimeException.class, Init::initConfig).getCause().getMessage());
	}

	@Test
	void configServiceValuesWinWhenEnabled() throws Exception {
		Path app = Files.createDirectories(dir.resolve("configs/APP/default"));
		Files.write(app.resolve("application.properties"), "server.ip=http://from-config:1\nsys.code=S2\nclient.key=K2\nack.batch.send.size=50\n".getBytes("UTF-8"));
		// Stub.start replaces %d with the server's port, so dev.meta points the config lookup at
		// it; --server.port=0 takes a free port, and config-dir makes it serve
		// APP/default/application.properties as app APP, cluster default, namespace application.
		Stub.start(dir, "apollo.bootstrap.enabled=true\napp.id=APP\nenv=dev\ndev.meta=http://localhost:%d\n"
				+ "server.ip=http://from-file:1\nsys.code=S1\n", "--server.port=0", "--stub.config-dir=" + dir.resolve("configs"));
		// Here the constructor alone reads the settings; neither load nor Init.initConfig is
		// called.
		new AllerioServiceTool();
		// The file says from-file and S1, so these values can only have come from the config
		// service.
		assertEquals("http://from-config:1", PropertiesValue.serverIp);
		assertEquals("S2", PropertiesValue.sysCode);
		assertEquals("50", PropertiesValue.ackBatchSendSize);
		assertEquals("endpointWisely", PropertiesValue.websocketEndpoint);
	}

	@Test
	void environmentNames() throws Exception {
		load("env=uat\n");
		// The system property wins over the file's uat; surrounding spaces are trimmed, and prod
		// maps to PRO.
		System.setProperty("env", " prod ");
		assertEquals(Env.PRO, EnvUtils.getEnv());
		System.setProperty("env", "fws");
		assertEquals(Env.FAT, EnvUtils.getEnv());
		// An unknown name in the system property falls back to the file's uat.
		System.setProperty("env", "nowhere");
		assertEquals(Env.UAT, EnvUtils.getEnv());
		// The env property is still nowhere, so now neither source names a known environment and
		// getEnv throws.
		load("env=nowhere\n");
		assertThrows(IllegalArgumentException.class, EnvUtils::getEnv);
	}
}
