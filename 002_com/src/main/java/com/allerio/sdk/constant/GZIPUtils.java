/*
 * Compresses text with gzip and returns it as Base64 text, so the bytes can be carried inside a
 * text header.
 */
package com.allerio.sdk.constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * 功能: gzip 压缩，结果以 Base64 文本返回（可放入 STOMP 头）
 */
public class GZIPUtils {

	public static String compress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The gzip stream must be closed before the buffer is read, since closing writes the gzip
		// trailer.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(str.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
