// Stand-in for the outside secure-REST client (com.dorrerio.token), which no registry serves. The
// real one sends the request through a token-authenticated handler found in handlerBinDir; this
// one POSTs the payload to the URL over plain HTTP and returns the response body.
package com.dorrerio.token.implementation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.dorrerio.token.dto.CavTokenRequest;

public class ProcessRequest {

	public Object processPostRequest(CavTokenRequest request, String handlerBinDir) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(request.getPayload().getBytes(StandardCharsets.UTF_8));
			}
			// an error status throws IOException here
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			con.disconnect();
		}
	}
}
