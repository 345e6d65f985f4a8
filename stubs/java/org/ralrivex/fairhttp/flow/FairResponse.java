// Stand-in for the maker's HTTP library, which can't be had: only the members this project calls.
package org.ralrivex.fairhttp.flow;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;

import org.ralrivex.fairhttp.service.tools.Json;

public final class FairResponse {
	/**
	 * What was sent where and what came back, for the logs.
	 */
	public record CallData(String trace) {}

	public final byte[] body;
	public final CallData callData;

	public FairResponse(final byte[] body, final String trace) {
		this.body = body;
		this.callData = new CallData(trace);
	}

	public String asString() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * The body as JSON, or null when it is not JSON.
	 */
	public JsonNode asJson() {
		return Json.parseOrNull(body);
	}
}
