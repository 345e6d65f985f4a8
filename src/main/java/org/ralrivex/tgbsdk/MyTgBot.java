/*
 * Callback contract a bot implements: each handler gets the chat id, the parsed payload, the
 * sender as the bot's own user type K, and the raw update JSON.
 */
package org.ralrivex.tgbsdk;

import com.fasterxml.jackson.databind.JsonNode;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.TgUser;

public interface MyTgBot<K extends TgUser> {
	Class<K> userClass();

	void onCallbackQuery(final long chatId, final String data, final K user, final JsonNode json);
	void onCommand(final long chatId, final String command, final K user, final JsonNode json);
	void onText(final long chatId, final String text, final K user, final JsonNode json);
	void onMedia(final long chatId, final TgMedia media, final K user, final JsonNode json);
}
