// Stand-in for the maker's HTTP library, which can't be had: only the members this project calls.
package org.ralrivex.fairhttp.service;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.ralrivex.fairhttp.service.api.helpers.Endpoint;

/**
 * Providers by type, and endpoints served from one HTTP server on this machine, on the port in
 * system property fairhttp.port (8080 when unset), started at the first call to endpoints.
 */
public final class DI {
	private static final Map<Class<?>, Supplier<?>> providers = new ConcurrentHashMap<>();
	private static HttpServer server;

	private DI() {}

	public static <T> void bindProvider(final Class<T> type, final Supplier<? extends T> provider) {
		providers.put(type, provider);
	}

	/**
	 * The bound provider's value, or null when nothing is bound to the type.
	 */
	public static <T> T gain(final Class<T> type) {
		final Supplier<?> provider = providers.get(type);
		return provider == null ? null : type.cast(provider.get());
	}

	public static synchronized void endpoints(final Endpoint... endpoints) {
		try {
			if (server == null) {
				server = HttpServer.create(new InetSocketAddress(Integer.getInteger("fairhttp.port", 8080)), 0);
				server.start();
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (Endpoint endpoint : endpoints) {
			server.createContext(endpoint.path, endpoint::serve);
		}
	}
}
