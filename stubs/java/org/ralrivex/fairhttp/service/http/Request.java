// Stand-in for the maker's HTTP library, which can't be had: only the members this project calls.
package org.ralrivex.fairhttp.service.http;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.fairhttp.service.tools.Json;

/**
 * A served request, its body read in full before the handler runs, so the body can still be read
 * after the handler has answered.
 */
public final class Request {
	private final byte[] body;

	public Request(final byte[] body) {
		this.body = body;
	}

	/**
	 * The body as JSON, or null when it is not JSON.
	 */
	public JsonNode bodyJson() {
		return Json.parseOrNull(body);
	}
}
