// Stand-in for the maker's HTTP library, which can't be had: only the members this project calls.
package org.ralrivex.fairhttp;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.ralrivex.fairhttp.flow.FairResponse;
import org.ralrivex.helpers.std.MimeType;

/**
 * One HTTP call to one address. Multipart parts are kept, so a call can be posted again.
 */
public final class FairCall {
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private final String url;
	private final List<byte[]> parts = new ArrayList<>();
	private final String boundary = UUID.randomUUID().toString();

	FairCall(final String url) {
		this.url = url;
	}

	public FairResponse get() {
		return send(HttpRequest.newBuilder().GET(), "GET");
	}

	public FairResponse post(final JsonNode json) {
		return send(HttpRequest.newBuilder()
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json.toString())), "POST " + json);
	}

	/**
	 * Sends the parts collected so far as multipart/form-data.
	 */
	public FairResponse post() {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		parts.forEach(body::writeBytes);
		body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder()
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), "POST multipart, " + parts.size() + " parts");
	}

	public FairCall multipart(final String name, final String value) {
		return part("name=\"" + name + "\"\r\n", value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads src to its end at once, so the part can be sent again.
	 */
	public FairCall multipart(final String filename, final String name, final MimeType type, final InputStream src) throws IOException {
		return part("name=\"" + name + "\"; filename=\"" + filename + "\"\r\nContent-Type: " + type + "\r\n", src.readAllBytes());
	}

	private FairCall part(final String head, final byte[] content) {
		final ByteArrayOutputStream part = new ByteArrayOutputStream();
		part.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; " + head + "\r\n").getBytes(StandardCharsets.UTF_8));
		part.writeBytes(content);
		part.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
		parts.add(part.toByteArray());
		return this;
	}

	/**
	 * A call that fails to reach the server answers an empty body, with the reason in its trace.
	 */
	private FairResponse send(final HttpRequest.Builder request, final String sent) {
		final String trace = sent + " -> " + url;
		try {
			final HttpResponse<byte[]> response = CLIENT.send(request.uri(URI.create(url)).timeout(Duration.ofSeconds(60)).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			return new FairResponse(response.body(), trace + " <- " + response.statusCode() + " "
					+ new String(response.body(), StandardCharsets.UTF_8));
		}
		catch (Exception e) {
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			return new FairResponse(new byte[0], trace + " failed: " + e);
		}
	}
}
