// A plain stand-in for the Bot API server, which these machines can't reach: it serves the calls this
// library makes, from chats, messages, files and updates kept in memory, and a user's side to drive it.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imitates a Telegram Bot API server in memory, reached over plain HTTP on the loopback address.
 * Bot calls go through serve to call, and act under this object's lock, where they change the kept
 * chats and messages. Paths under /user/ play the user's side: they feed updates, upload files and
 * list a chat's messages. getUpdates waits on this object until accept adds an update and calls
 * notifyAll.
 */
public final class BotApiStandIn {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final List<String> MEDIA = List.of("photo", "audio", "document", "video", "animation", "voice", "video_note", "sticker");
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern PART_FILENAME = Pattern.compile("[; ]filename=\"([^\"]*)\"");
	private static final Pattern PART_TYPE = Pattern.compile("(?i)Content-Type: *(\\S+)");

	private record StoredFile(String id, byte[] bytes, String name, String mimeType) {}

	/**
	 * An answer of ok:false with the Bot API's error code and description.
	 */
	private static final class Refusal extends RuntimeException {
		private final int code;

		private Refusal(final int code, final String description) {
			super(description);
			this.code = code;
		}
	}

	private final Map<String, Map<Long, ObjectNode>> chats = new HashMap<>();
	private final Map<String, StoredFile> files = new HashMap<>();
	private final List<ObjectNode> updates = new ArrayList<>();
	private final Set<String> queries = new HashSet<>();
	private final HttpClient client = HttpClient.newHttpClient();
	private long lastMessageId;
	private long lastUpdateId;
	private String webhook = "";

	public static void main(final String[] args) throws IOException {
		final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("Bot API stand-in at http://localhost:" + server.getAddress().getPort());
	}

	/**
	 * Serves a new stand-in on this machine's loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(final int port) throws IOException {
		final BotApiStandIn standIn = new BotApiStandIn();
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", standIn::serve);
		// getUpdates may wait for updates, so requests are served side by side
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private void serve(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		byte[] answer;
		try {
			if (path.startsWith("/file/bot")) {
				answer = file(path.substring(path.indexOf('/', 6) + 1)).bytes;
			}
			else {
				// Any path segment stands in for the token and is never checked, unlike the Bot
				// API, which answers 401 for a wrong token.
				final JsonNode result = path.startsWith("/user/") ? user(path.substring(6), exchange, body)
						: call(path.substring(path.lastIndexOf('/') + 1).toLowerCase(), request(exchange, body));
				answer = JSON.createObjectNode().put("ok", true).set("result", result).toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		catch (Refusal r) {
			status = r.code;
			answer = refusal(r.code, r.getMessage());
		}
		catch (Exception e) {
			status = 500;
			answer = refusal(500, "Internal Server Error: " + e);
		}
		final boolean json = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).contains("json");
		System.out.println(exchange.getRequestMethod() + " " + path + " " + (json ? new String(body, StandardCharsets.UTF_8) : "(" + body.length + " bytes)") + " -> " + status);
		exchange.getResponseHeaders().set("Content-Type", path.startsWith("/file/") && status == 200 ? "application/octet-stream" : "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private static byte[] refusal(final int code, final String description) {
		return JSON.createObjectNode().put("ok", false).put("error_code", code).put("description", description)
				.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The call's parameters from a JSON or multipart/form-data body; an uploaded file is kept, and its
	 * parameter holds its new file_id.
	 */
	private ObjectNode request(final HttpExchange exchange, final byte[] body) throws IOException {
		final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (!type.startsWith("multipart/form-data")) {
			return body.length == 0 ? JSON.createObjectNode() : (ObjectNode) JSON.readTree(body);
		}
		final ObjectNode params = JSON.createObjectNode();
		final String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		// ISO-8859-1 keeps each byte as one char, so file contents pass unchanged
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			final int split = part.indexOf("\r\n\r\n");
			final Matcher name = PART_NAME.matcher(part);
			if (split < 0 || !name.find()) {
				continue;
			}
			final String head = part.substring(0, split);
			final byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			final Matcher filename = PART_FILENAME.matcher(head);
			final Matcher mimeType = PART_TYPE.matcher(head);
			if (filename.find()) {
				params.put(name.group(1), store(content, filename.group(1), mimeType.find() ? mimeType.group(1) : null).id);
			}
			else {
				params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
		if (params.path("reply_markup").isTextual()) {
			params.set("reply_markup", JSON.readTree(params.get("reply_markup").asText()));
		}
		return params;
	}

	private JsonNode call(final String method, final ObjectNode req) throws InterruptedException {
		switch (method) {
			case "getupdates":
				return getUpdates(req.path("offset").asLong(), req.path("timeout").asLong());
			case "setwebhook":
				synchronized (this) {
					// Later getUpdates calls still work and only find no new updates, unlike the
					// Bot API, which refuses getUpdates with 409 while a webhook is set.
					webhook = req.path("url").asText();
				}
				return BooleanNode.TRUE;
			case "getfile":
				// file_path is the file_id itself, so the download URL ends with the id, unlike
				// the Bot API, whose file_path is a separate path on its file server.
				return fileNode(file(need(req, "file_id").asText())).put("file_path", req.get("file_id").asText());
			default:
				synchronized (this) {
					return act(method, req);
				}
		}
	}

	private JsonNode act(final String method, final ObjectNode req) {
		switch (method) {
			case "sendmessage":
				return post(req, "text", need(req, "text"));
			case "sendcontact":
				return post(req, "contact", copy(req, "phone_number", "first_name", "last_name", "vcard"));
			case "sendlocation":
				return post(req, "location", copy(req, "latitude", "longitude", "horizontal_accuracy", "live_period", "heading", "proximity_alert_radius"));
			case "sendvenue": {
				final ObjectNode venue = copy(req, "title", "address", "foursquare_id", "foursquare_type", "google_place_id", "google_place_type");
				venue.set("location", copy(req, "latitude", "longitude"));
				// the Bot API sets "location" beside "venue"
				return post(req, "venue", venue).set("location", venue.get("location"));
			}
			case "sendmediagroup": {
				final JsonNode items = need(req, "media");
				if (items.size() < 2 || items.size() > 10) {
					throw new Refusal(400, "Bad Request: media group must include 2-10 items");
				}
				final ArrayNode sent = JSON.createArrayNode();
				final long group = lastMessageId + 1;
				// Any of the MEDIA types is taken here, while the Bot API groups only photos,
				// videos, audio and documents.
				for (JsonNode item : items) {
					final String type = need(item, "type").asText();
					final ObjectNode message = post(req, type, media(type, need(item, "media").asText())).put("media_group_id", String.valueOf(group));
					sent.add(item.hasNonNull("caption") ? message.set("caption", item.get("caption")) : message);
				}
				return sent;
			}
			case "editmessagetext": {
				final ObjectNode message = message(req);
				if (!message.has("text")) {
					throw new Refusal(400, "Bad Request: there is no text in the message to edit");
				}
				// Editing to the same text succeeds here, while the Bot API refuses that with
				// "message is not modified".
				return markup(edited(message.put("text", need(req, "text").asText())), req);
			}
			case "editmessagecaption": {
				final ObjectNode message = message(req);
				if (req.hasNonNull("caption")) {
					message.set("caption", req.get("caption"));
				}
				else {
					message.remove("caption");
				}
				return markup(edited(message), req);
			}
			case "editmessagemedia": {
				final ObjectNode message = message(req);
				final String type = need(need(req, "media"), "type").asText();
				final JsonNode media = media(type, need(req.get("media"), "media").asText());
				message.remove(MEDIA);
				message.set(type, media);
				return markup(edited(message), req);
			}
			case "editmessagereplymarkup":
				return markup(edited(message(req)), req);
			case "deletemessage":
				message(req);
				chats.get(req.get("chat_id").asText()).remove(req.get("message_id").asLong());
				return BooleanNode.TRUE;
			case "answercallbackquery":
				if (!queries.remove(req.path("callback_query_id").asText())) {
					throw new Refusal(400, "Bad Request: query is too old and response timeout expired or query ID is invalid");
				}
				return BooleanNode.TRUE;
			default:
				for (String type : MEDIA) {
					if (method.equals("send" + type.replace("_", ""))) {
						return post(req, type, media(type, need(req, type).asText()));
					}
				}
				throw new Refusal(404, "Not Found: method not found");
		}
	}

	/**
	 * The user's side: POST update (queued for getUpdates, or posted to the webhook), POST file, GET
	 * chat/id.
	 */
	private JsonNode user(final String what, final HttpExchange exchange, final byte[] body) throws IOException, InterruptedException {
		if (what.equals("update")) {
			final ObjectNode update = (ObjectNode) JSON.readTree(body);
			final String hook = accept(update);
			if (!hook.isEmpty()) {
				final HttpResponse<Void> sent = client.send(HttpRequest.newBuilder(URI.create(hook))
						.header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(update.toString())).build(), HttpResponse.BodyHandlers.discarding());
				if (sent.statusCode() != 200) {
					throw new Refusal(502, "Webhook answered " + sent.statusCode());
				}
			}
			return update;
		}
		if (what.equals("file")) {
			final String query = String.valueOf(exchange.getRequestURI().getRawQuery());
			final String name = query.startsWith("name=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "file";
			synchronized (this) {
				return fileNode(store(body, name, URLConnection.guessContentTypeFromName(name)));
			}
		}
		if (what.startsWith("chat/")) {
			synchronized (this) {
				return JSON.valueToTree(chats.getOrDefault(what.substring(5), Map.of()).values());
			}
		}
		throw new Refusal(404, "Not Found");
	}

	/**
	 * Completes the update and keeps it; answers the webhook to post it to, or "" when it is queued.
	 */
	private synchronized String accept(final ObjectNode update) {
		update.put("update_id", ++lastUpdateId);
		if (update.get("message") instanceof ObjectNode message) {
			if (message.has("message_id")) {
				lastMessageId = Math.max(lastMessageId, message.get("message_id").asLong());
			}
			else {
				message.put("message_id", ++lastMessageId);
			}
			if (!message.has("date")) {
				message.put("date", System.currentTimeMillis() / 1000);
			}
			if (!message.has("chat")) {
				message.set("chat", chat(message.path("from").path("id").asText()));
			}
			chats.computeIfAbsent(message.get("chat").path("id").asText(), c -> new LinkedHashMap<>()).put(message.get("message_id").asLong(), message);
		}
		if (update.has("callback_query")) {
			queries.add(update.get("callback_query").path("id").asText());
		}
		if (webhook.isEmpty()) {
			updates.add(update);
			notifyAll();
		}
		return webhook;
	}

	private synchronized JsonNode getUpdates(final long offset, final long timeout) throws InterruptedException {
		final long until = System.currentTimeMillis() + 1000 * timeout;
		while (true) {
			// Confirmed updates are never dropped, and a negative offset returns them all, unlike
			// the Bot API, which forgets updates below the offset and counts a negative offset
			// from the end.
			final List<ObjectNode> found = updates.stream().filter(u -> u.get("update_id").asLong() >= offset).toList();
			final long left = until - System.currentTimeMillis();
			if (!found.isEmpty() || left <= 0) {
				return JSON.valueToTree(found);
			}
			wait(left);
		}
	}

	/**
	 * Keeps a new message in the chat named by chat_id, with content under key, and answers it.
	 */
	private ObjectNode post(final ObjectNode req, final String key, final JsonNode content) {
		final String chat = need(req, "chat_id").asText();
		final ObjectNode message = JSON.createObjectNode().put("message_id", ++lastMessageId).put("date", System.currentTimeMillis() / 1000);
		message.set("chat", chat(chat));
		message.set(key, content);
		if (req.hasNonNull("caption")) {
			message.set("caption", req.get("caption"));
		}
		markup(message, req);
		chats.computeIfAbsent(chat, c -> new LinkedHashMap<>()).put(message.get("message_id").asLong(), message);
		return message;
	}

	private static ObjectNode chat(final String id) {
		final ObjectNode chat = JSON.createObjectNode();
		// Negative numeric ids also give a private chat, while in the Bot API such ids belong to
		// groups and channels.
		return id.matches("-?\\d+") ? chat.put("id", Long.parseLong(id)).put("type", "private") : chat.put("id", id).put("type", "channel");
	}

	private ObjectNode message(final ObjectNode req) {
		final Map<Long, ObjectNode> chat = chats.get(need(req, "chat_id").asText());
		final ObjectNode message = chat == null ? null : chat.get(need(req, "message_id").asLong());
		if (message == null) {
			throw new Refusal(400, "Bad Request: message not found");
		}
		return message;
	}

	private static ObjectNode edited(final ObjectNode message) {
		return message.put("edit_date", System.currentTimeMillis() / 1000);
	}

	/**
	 * Sets the request's reply_markup on the message, or takes the message's away when there is none.
	 */
	private static ObjectNode markup(final ObjectNode message, final JsonNode req) {
		if (req.hasNonNull("reply_markup")) {
			message.set("reply_markup", req.get("reply_markup"));
		}
		else {
			message.remove("reply_markup");
		}
		return message;
	}

	private static JsonNode need(final JsonNode req, final String field) {
		final JsonNode value = req.get(field);
		if (value == null || value.isNull() || value.asText().isEmpty() && value.isValueNode()) {
			throw new Refusal(400, "Bad Request: " + field + " is empty");
		}
		return value;
	}

	private static ObjectNode copy(final ObjectNode req, final String required1, final String required2, final String... optional) {
		final ObjectNode copy = JSON.createObjectNode();
		copy.set(required1, need(req, required1));
		copy.set(required2, need(req, required2));
		for (String field : optional) {
			if (req.hasNonNull(field)) {
				copy.set(field, req.get(field));
			}
		}
		return copy;
	}

	private synchronized StoredFile store(final byte[] bytes, final String name, final String mimeType) {
		final StoredFile file = new StoredFile("file" + (files.size() + 1), bytes, name, mimeType);
		files.put(file.id, file);
		return file;
	}

	private synchronized StoredFile file(final String fileId) {
		final StoredFile file = files.get(fileId);
		if (file == null) {
			throw new Refusal(400, "Bad Request: wrong file identifier/HTTP URL specified");
		}
		return file;
	}

	private static ObjectNode fileNode(final StoredFile file) {
		final ObjectNode node = JSON.createObjectNode().put("file_id", file.id).put("file_unique_id", "u" + file.id).put("file_size", file.bytes.length);
		if (file.name != null) {
			node.put("file_name", file.name);
		}
		return file.mimeType == null ? node : node.put("mime_type", file.mimeType);
	}

	/**
	 * A kept file as the content of a message of that type: photos come as an array of sizes.
	 */
	private JsonNode media(final String type, final String fileId) {
		final ObjectNode node = fileNode(file(fileId));
		// One size only, where the Bot API sends several sizes of each photo.
		return type.equals("photo") ? JSON.createArrayNode().add(node) : node;
	}
}
