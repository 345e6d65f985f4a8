/*
 * Runs the SDK end to end against the local BotApiStandIn server. start launches the server, inits
 * TgBot in polling mode with a RecordingBot, and uploads two files whose ids the tests reuse.
 * Tests either post updates as a user and read the recorded callback lines, or call BotApi and
 * read the resulting messages back from the server's chat 42. All tests share one bot, one server
 * and one static setup, so each expects only the lines its own updates cause.
 */
package org.ralrivex.tgbsdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralrivex.fairhttp.Fair;
import org.ralrivex.fairhttp.service.DI;
import org.ralrivex.fairhttp.service.tools.Json;
import org.ralrivex.helpers.gears.Either;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.TgUser;
import ru.melvanix.model.enums.MediaType;
import ru.melvanix.service.BotApi;
import ru.melvanix.throwz.ApiException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PollingTest {
	/**
	 * Used both by init and to sign the web app data in webAuthChecksTheSignature, so the two uses
	 * must stay equal.
	 */
	private static final String TOKEN = "123:abc";
	private static final BotApi.Chat CHAT = new BotApi.Chat(42);
	private static final BotApi.Keyboard KEYBOARD = () -> {
		final ObjectNode keyboard = Json.newObject();
		keyboard.putArray("inline_keyboard").addArray().addObject().put("text", "ok").put("callback_data", "ok");
		return keyboard;
	};
	// userClass() null: TgBot builds plain TgUsers
	private static final RecordingBot<TgUser> bot = new RecordingBot<>(null);
	private static BotApi api;
	private static String photo;
	private static String document;

	@BeforeAll
	static void start() throws Exception {
		// Must run before TgBot.init, because it sets the tgbot.api property TgBot reads. DI.gain
		// only answers after init.
		RecordingBot.startStandIn();
		TgBot.init(TOKEN, "testbot", Either.right(0), bot);
		api = DI.gain(BotApi.class);
		photo = upload("a.png");
		document = upload("b.pdf");
	}

	private static String upload(final String name) {
		// the file's bytes are a small JSON body: its content doesn't matter here
		return Fair.url(RecordingBot.standIn + "/user/file?name=" + name).post(Json.newObject()).asJson().get("result").get("file_id").asText();
	}

	/**
	 * Scans every message in chat 42 for the id and answers null once the message is gone, which
	 * dropMessage relies on.
	 */
	private static JsonNode message(final long id) throws Exception {
		for (JsonNode m : Fair.url(RecordingBot.standIn + "/user/chat/42").get().asJson().get("result")) {
			if (m.get("message_id").asLong() == id)
				return m;
		}
		return null;
	}

	private static BotApi.MediaMessage ref(final String fileId, final MediaType type, final String caption) {
		return new BotApi.MediaMessage(CHAT, TgMedia.refOf(fileId, type), null, caption, null, null);
	}

	@Test
	void pollingRoutesEachKindOfUpdate() throws Exception {
		RecordingBot.user("update", "{'message':{'from':{'id':42,'first_name':'Ann'},'text':'hello'}}");
		// With no chat object, the chat id recorded is 42, the sender's id.
		assertEquals("text 42 hello TgUser Ann", bot.next());
		// a lone slash reaches no callback
		RecordingBot.user("update", "{'message':{'from':{'id':42,'first_name':'Ann'},'text':'/'}}");
		// a command addressed to the bot in a group loses the mention, not the space before its argument
		RecordingBot.user("update", "{'message':{'from':{'id':42,'first_name':'Ann'},'chat':{'id':-100},'text':'/start@testbot now'}}");
		// If the lone slash had produced a callback, its line would come first and this check
		// would fail.
		assertEquals("command -100 /start now TgUser Ann", bot.next());
		RecordingBot.user("update", "{'message':{'from':{'id':42,'first_name':'Ann'},'chat':{'id':-100},'text':'/stop@testbot'}}");
		assertEquals("command -100 /stop TgUser Ann", bot.next());
		RecordingBot.user("update", "{'message':{'from':{'id':42,'first_name':'Ann'},'text':'@testbot how are you'}}");
		assertEquals("text 42 how are you TgUser Ann", bot.next());
		// a button press gives the chat of the button's message
		RecordingBot.user("update", "{'callback_query':{'id':'901','from':{'id':42,'first_name':'Ann'},'message':{'message_id':1,'chat':{'id':-100}},'data':'pressed'}}");
		assertEquals("callback -100 pressed TgUser Ann", bot.next());
		RecordingBot.user("update", "{'message':{'from':{'id':42,'first_name':'Ann'},'caption':'look','photo':[{'file_id':'" + photo + "','width':1,'height':1}]}}");
		// The caption comes from the message, and the type from its photo array.
		assertEquals("media 42 PHOTO look TgUser Ann", bot.next());
	}

	@Test
	void sendTextAndUpdateReplyMarkup() throws Exception {
		final long id = api.sendText(new BotApi.TextMessage(CHAT, "hi", BotApi.ParseMode.HTML, null));
		assertEquals("hi", message(id).get("text").asText());
		assertFalse(message(id).has("reply_markup"));
		api.updateReplyMarkup(id, KEYBOARD, CHAT);
		// Equality with a fresh toJson build shows the markup is stored as sent.
		assertEquals(KEYBOARD.toJson(), message(id).get("reply_markup"));
	}

	@Test
	void sendMediaByReferenceAndByUploadThenDownload() throws Exception {
		final long byRef = api.sendMedia(ref(document, MediaType.DOCUMENT, "doc"));
		assertEquals(document, message(byRef).get("document").get("file_id").asText());
		assertEquals("doc", message(byRef).get("caption").asText());

		// The zero and 255 bytes check that binary content survives upload and download unchanged.
		final byte[] bytes = {1, 2, 3, 0, (byte) 255};
		final long uploaded = api.sendMedia(new BotApi.MediaMessage(CHAT, null,
				new BotApi.RawMedia(MediaType.VIDEO_NOTE, "v.mp4", "video/mp4", new ByteArrayInputStream(bytes)), null, null, null));
		final JsonNode note = message(uploaded).get("video_note");
		assertEquals("video/mp4", note.get("mime_type").asText());
		assertArrayEquals(bytes, api.downloadFile(note.get("file_id").asText()));
	}

	@Test
	void sendAlbum() throws Exception {
		// The second item sends the document's file id as a PHOTO, and the server files it under
		// photo, so the message kind follows the MediaMessage type. Only the first item carries a
		// caption.
		final List<Long> ids = api.sendAlbum(List.of(ref(photo, MediaType.PHOTO, "first"), ref(document, MediaType.PHOTO, null)), CHAT);
		assertEquals(2, ids.size());
		assertEquals("first", message(ids.get(0)).get("caption").asText());
		assertEquals(document, message(ids.get(1)).get("photo").get(0).get("file_id").asText());
	}

	@Test
	void editTextAndMedia() throws Exception {
		final long text = api.sendText(new BotApi.TextMessage(CHAT, "draft", null, null));
		api.editText(new BotApi.TextMessage(CHAT, "final", null, null), text);
		assertEquals("final", message(text).get("text").asText());

		final long media = api.sendMedia(ref(photo, MediaType.PHOTO, "old"));
		// With no media and no rawMedia, only the caption changes.
		api.editMedia(new BotApi.MediaMessage(CHAT, null, null, "new", null, null), media);
		assertEquals("new", message(media).get("caption").asText());
		// Replacing the photo with a document removes the photo key entirely.
		api.editMedia(ref(document, MediaType.DOCUMENT, null), media);
		assertEquals(document, message(media).get("document").get("file_id").asText());
		assertFalse(message(media).has("photo"));
	}

	@Test
	void sendReactionAnswersADeliveredQueryOnce() throws Exception {
		RecordingBot.user("update", "{'callback_query':{'id':'555','from':{'id':42,'first_name':'Ann'},'message':{'message_id':1,'chat':{'id':42}},'data':'x'}}");
		assertEquals("callback 42 x TgUser Ann", bot.next());
		// The update gave the id as the text "555"; the answer passes it as the long 555.
		api.sendReaction(new BotApi.ReactionMessage(555, "done", true));
		final ApiException e = assertThrows(ApiException.class, () -> api.sendReaction(new BotApi.ReactionMessage(555, "again", false)));
		// The exception message is the server's error description, word for word.
		assertEquals("Bad Request: query is too old and response timeout expired or query ID is invalid", e.getMessage());
	}

	@Test
	void dropMessage() throws Exception {
		final long id = api.sendText(new BotApi.TextMessage(CHAT, "bye", null, null));
		api.dropMessage(id, CHAT);
		assertNull(message(id));
		assertThrows(ApiException.class, () -> api.dropMessage(id, CHAT));
	}

	@Test
	void getUpdatesFromOffset() throws Exception {
		// an edited message routes to no callback
		final long id = RecordingBot.user("update", "{'edited_message':{'message_id':1,'text':'x'}}").get("update_id").asLong();
		// Only that update comes back, so the update at the offset is included and earlier updates
		// from other tests are skipped.
		final JsonNode updates = api.getUpdates(id);
		assertEquals(1, updates.size());
		assertEquals("x", updates.get(0).get("edited_message").get("text").asText());
	}

	@Test
	void webAuthChecksTheSignature() throws Exception {
		final String user = "{\"id\":7,\"first_name\":\"Eve\"}";
		// The secret is HMAC-SHA256 of the token keyed with "WebAppData". The hash is HMAC-SHA256,
		// under that secret, of the fields sorted by key and joined by newlines, hex-encoded.
		final Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("WebAppData".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		mac.init(new SecretKeySpec(mac.doFinal(TOKEN.getBytes(StandardCharsets.UTF_8)), "HmacSHA256"));
		final String hash = HexFormat.of().formatHex(mac.doFinal(("auth_date=1700000000\nquery_id=q1\nuser=" + user).getBytes(StandardCharsets.UTF_8)));
		// The query lists the fields in a different order from the signed string, so webAuth is
		// expected to sort them itself. The user JSON is URL-encoded as in a query string.
		final String signed = "query_id=q1&user=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&auth_date=1700000000&hash=" + hash;

		assertEquals("Eve", TgBot.webAuth(signed).firstName);
		// Changing the name after signing must make the check fail and answer null.
		assertNull(TgBot.webAuth(signed.replace("Eve", "Mallory")));
		assertNull(TgBot.webAuth(""));
	}
}
