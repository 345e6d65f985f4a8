// Stand-in for the maker's HTTP library, which can't be had: only the members this project calls.
package org.ralrivex.fairhttp.service.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public final class Json {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Json() {}

	public static ObjectNode newObject() {
		return MAPPER.createObjectNode();
	}

	public static JsonNode parse(final String text) throws JsonProcessingException {
		return MAPPER.readTree(text);
	}

	/**
	 * The bytes as JSON, or null when they are empty or not JSON.
	 */
	public static JsonNode parseOrNull(final byte[] bytes) {
		try {
			final JsonNode node = MAPPER.readTree(bytes);
			return node == null || node.isMissingNode() ? null : node;
		}
		catch (IOException e) {
			return null;
		}
	}
}
