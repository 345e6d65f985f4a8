// Stand-in for the maker's HTTP library, which can't be had: only the members this project calls.
package org.ralrivex.fairhttp.service.api.helpers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.ralrivex.fairhttp.service.http.Request;
import org.ralrivex.fairhttp.service.http.Response;

/**
 * A handler served at one method and path; the map it is handed holds the query's parameters.
 */
public final class Endpoint {
	public enum Method {
		POST
	}

	@FunctionalInterface
	public interface Handler {
		Response handle(Request request, Map<String, String> params) throws Exception;
	}

	public final Method method;
	public final String path;
	private final Handler handler;

	private Endpoint(final Method method, final String path, final Handler handler) {
		this.method = method;
		this.path = path;
		this.handler = handler;
	}

	public static Endpoint sync(final Method method, final String path, final Handler handler) {
		return new Endpoint(method, path, handler);
	}

	/**
	 * Answers 404 for a longer path under this one, 405 for another method, 500 when the handler
	 * throws.
	 */
	public void serve(final HttpExchange exchange) throws IOException {
		final Request request = new Request(exchange.getRequestBody().readAllBytes());
		int status;
		if (!exchange.getRequestURI().getPath().equals(path)) {
			status = 404;
		}
		else if (!exchange.getRequestMethod().equals(method.name())) {
			status = 405;
		}
		else {
			final Map<String, String> params = new HashMap<>();
			final String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					final String[] kv = pair.split("=", 2);
					params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
			try {
				status = handler.handle(request, params).status;
			}
			catch (Exception e) {
				status = 500;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
