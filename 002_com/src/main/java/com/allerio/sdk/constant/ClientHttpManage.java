/*
 * Posts a JSON body to a server URL and returns the reply text, whatever its HTTP status. A String
 * argument is sent as it is, and any other object is turned into JSON with fastjson first. Only
 * failures to connect, write or read become an SDKException with the server connect error code.
 */
package com.allerio.sdk.constant;

import com.alibaba.fastjson.JSON;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * 功能: 向服务端发送 JSON 格式的 POST 请求，返回应答内容
 */
public class ClientHttpManage {
	private static Logger logger = Logger.getLogger(ClientHttpManage.class);

	// 默认超时，单位ms
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * @param params JSON 字符串，或按其 JSON 发送的对象
	 */
	public static String sendPost(String url, Object params) throws SDKException {
		// A String is taken as ready JSON and is not serialized a second time.
		String json = params instanceof String ? (String) params : JSON.toJSONString(params);
		return sendPost(url, json, CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	public static String sendPost(String url, String json, int connectTimeout, int readTimeout) throws SDKException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			// For status 400 and above the body comes from the error stream, so an error reply is
			// returned as text rather than thrown.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream is = in) {
				// The error stream can be null when the server sent no body, which leaves an empty
				// string as the result.
				if (is != null) {
					is.transferTo(body);
				}
			}
			return body.toString(StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			logger.info("请求 " + url + " 失败：" + e.getMessage());
			throw new SDKException(SDKCode.SERVER_CONNECT_ERROR.getCode(), SDKCode.SERVER_CONNECT_ERROR.getDescription() + "：" + e.getMessage(), e);
		}
	}
}
