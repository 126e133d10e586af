/*
 * Turns one RequestDetails into one HTTP exchange: it builds the full URL with encoded query
 * parameters, writes the payload with Jackson, reads the body from the input or error stream and
 * maps it to a ResponsePayload. When the body holds no status, the HTTP status fills it in. All
 * callers share one instance and its one ObjectMapper, which is configured once. Each call opens
 * its own connection and disconnects it before returning.
 */
package com.dalvarel.licenseClient.tomcatHttpClient;

import com.dalvarel.licenseClient.dto.RequestDetails;
import com.dalvarel.licenseClient.dto.ResponsePayload;
import com.dalvarel.licenseClient.dto.StatusDetails;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a RequestDetails to the SAAS and turns the answer into a ResponsePayload. The payload is
 * written as JSON from its getters; the reply always carries a status, taken from the body when it
 * has one and from the HTTP status otherwise.
 */
public class HttpClient {

	private static final Logger logger = LogManager.getLogger(HttpClient.class);

	private static final HttpClient instance = new HttpClient();

	/**
	 * With empty beans allowed, a payload with no getters, such as CheckoutSessionDetails, is
	 * written as {} instead of failing; reply fields that ResponsePayload lacks are ignored.
	 */
	private final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	private HttpClient() {
	}

	public static HttpClient getInstance() {
		return instance;
	}

	public ResponsePayload processHttpRequest(RequestDetails requestDetails) throws Exception {
		StringBuilder url = new StringBuilder(requestDetails.getUrl());
		if (requestDetails.getQueryParameters() != null) {
			char separator = url.indexOf("?") < 0 ? '?' : '&';
			for (Map.Entry<String, String> parameter : requestDetails.getQueryParameters().entrySet()) {
				url.append(separator).append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
				separator = '&';
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			connection.setRequestMethod(requestDetails.getReqtype());
			connection.setRequestProperty("Accept", "application/json");
			// Without a payload, no body and no Content-Type are sent.
			if (requestDetails.getPayload() != null) {
				byte[] payload = mapper.writeValueAsBytes(requestDetails.getPayload());
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(payload);
				}
			}
			// Sends the request and waits for the reply.
			int statusCode = connection.getResponseCode();
			String body = "";
			// Codes of 400 and above are read from the error stream, which can be null; the body
			// then stays empty.
			try (InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null)
					body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			logger.debug("Response of {} {}: {} {}.", requestDetails.getReqtype(), url, statusCode, body);
			ResponsePayload responsePayload = null;
			// An empty or non-JSON body throws here and leaves responsePayload null, so the status
			// is built from the HTTP reply below.
			try {
				responsePayload = mapper.readValue(body, ResponsePayload.class);
			} catch (IOException e) {
				logger.debug("Response body is not a response payload: {}.", e.getMessage());
			}
			if (responsePayload == null)
				responsePayload = new ResponsePayload();
			// For example, a 403 with body "denied" gives StatusDetails(403, "denied"); with an
			// empty body, the reason phrase becomes the message.
			if (responsePayload.getStatus() == null)
				responsePayload.setStatus(new StatusDetails(statusCode, body.isEmpty() ? connection.getResponseMessage() : body));
			return responsePayload;
		} finally {
			connection.disconnect();
		}
	}
}
