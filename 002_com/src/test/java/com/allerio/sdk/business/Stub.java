package com.allerio.sdk.business;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.SpringApplication;

import stubs.StubServer;

/** Test helper: starts the stand-in of stubs/ in this JVM and points the library's settings at it. */
class Stub {

	/** Starts the stand-in and writes SDKConfig.properties (the given lines with %d for its port) into dir, the working directory. */
	static int start(Path dir, String settings, String... args) throws Exception {
		int port = Integer.parseInt(SpringApplication.run(StubServer.class, args).getEnvironment().getProperty("local.server.port"));
		Files.write(dir.resolve("SDKConfig.properties"), settings.replace("%d", String.valueOf(port)).getBytes("UTF-8"));
		System.setProperty("user.dir", dir.toString());
		return port;
	}
}
