/*
 * Checks that ApiImpl turns bad input into ApiException. It points ApiImpl at a local port where
 * nothing listens, so no server can take part. The album cases show which mixes are refused: a
 * sticker with a voice, a document with a photo, and an empty album. editMedia refuses a sticker,
 * editText a message id of 0, and updateReplyMarkup a null keyboard.
 */
package org.ralrivex.tgbsdk;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.enums.MediaType;
import ru.melvanix.service.BotApi;
import ru.melvanix.throwz.ApiException;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ApiImplTest {
	// nothing listens on port 1: a call that got past the checks answers an empty reply
	private final ApiImpl api = new ApiImpl("http://127.0.0.1:1/bot0:x/");
	private final BotApi.Chat chat = new BotApi.Chat(42);

	private BotApi.MediaMessage media(final MediaType type) {
		// A reference-only message with file id "f" and no rawMedia, caption or keyboard.
		return new BotApi.MediaMessage(chat, TgMedia.refOf("f", type), null, null, null, null);
	}

	@Test
	void inputChecksThrowBeforeAnyCall() throws Exception {
		assertThrows(ApiException.class, () -> api.sendText(new BotApi.TextMessage(chat, " ", null, null)));
		assertThrows(ApiException.class, () -> api.sendText(new BotApi.TextMessage(null, "hi", null, null)));
		assertThrows(ApiException.class, () -> api.sendAlbum(List.of(), chat));
		assertThrows(ApiException.class, () -> api.sendAlbum(List.of(media(MediaType.STICKER), media(MediaType.VOICE)), chat));
		assertThrows(ApiException.class, () -> api.sendAlbum(List.of(media(MediaType.DOCUMENT), media(MediaType.PHOTO)), chat));
		assertThrows(ApiException.class, () -> api.editMedia(media(MediaType.STICKER), 5));
		assertThrows(ApiException.class, () -> api.editText(new BotApi.TextMessage(chat, "hi", null, null), 0));
		assertThrows(ApiException.class, () -> api.updateReplyMarkup(5, null, chat));
		// a one-item album is sent as one media message, whatever its type
		assertNotNull(api.sendAlbum(List.of(media(MediaType.STICKER)), chat));
	}
}
