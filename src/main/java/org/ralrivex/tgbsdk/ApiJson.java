/*
 * Builds the JSON request bodies that ApiImpl posts, with one static builder per Bot API method,
 * each starting from a new node. Chat addressing is delegated: the chat object is asked to set
 * chat_id on the node, while message fields are written directly. Parse mode and keyboard are
 * added only when present. The builders do no checks of their own, so a null chat or media
 * reaching them fails with a NullPointerException.
 */
package org.ralrivex.tgbsdk;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;

import ru.melvanix.model.media.TgContact;
import ru.melvanix.model.media.TgLocation;
import ru.melvanix.model.media.TgMeetPoint;
import ru.melvanix.model.media.WithFile;
import ru.melvanix.service.BotApi;

import static org.ralrivex.fairhttp.service.tools.Json.newObject;
import static org.ralrivex.helpers.Texts.isEmpty;
import static ru.melvanix.model.enums.MediaType.CONTACT;
import static ru.melvanix.model.enums.MediaType.LOCATION;
import static ru.melvanix.model.enums.MediaType.VENUE;

class ApiJson {
	static ObjectNode deleteMessage(final long messageId, final BotApi.Chat target) {
		final ObjectNode node = newObject();
		target.set("chat_id", node);
		node.put("message_id", messageId);
		return node;
	}

	/**
	 * Builds the nested media object for editMessageMedia from the type's param name and the
	 * stored file reference; no caption is included.
	 */
	static ObjectNode editMessageMedia(final WithFile media, final long messageId, final BotApi.Chat target) {
		final ObjectNode node = newObject();

		final ObjectNode whichMedia = node.withObject("media");
		whichMedia.put("type", media.type.getParamName());
		whichMedia.put("media", media.refId);

		node.put("message_id", messageId);
		target.set("chat_id", node);
		return node;
	}

	static ObjectNode editMessageText(final BotApi.TextMessage msg, final long messageId) {
		final ObjectNode node = newObject();
		msg.chat.set("chat_id", node);
		node.put("text", msg.body);
		node.put("message_id", messageId);
		// Link previews are turned off for edited text, as they are in sendMessage.
		node.put("disable_web_page_preview", true);
		if (msg.mode != null) {
			node.put("parse_mode", msg.mode.asText());
		}
		if (msg.kbd != null) {
			node.set("reply_markup", msg.kbd.toJson());
		}
		return node;
	}

	static ObjectNode answerCallbackQuery(final BotApi.ReactionMessage msg) {
		final ObjectNode node = newObject();

		node.put("callback_query_id", msg.queryId);
		node.put("text", msg.text);
		node.put("show_alert", msg.alert);
		// A cache_time of 0 keeps clients from caching the answer, so each button press reaches
		// the bot again.
		node.put("cache_time", 0);

		return node;
	}

	/**
	 * Contacts, locations and venues write their own fields and get no caption; other types write
	 * a file reference under the type's param name, plus an optional caption.
	 */
	static ObjectNode typedMedia(final BotApi.MediaMessage msg) {
		final ObjectNode node = newObject();
		msg.chat.set("chat_id", node);
		if (msg.media.type == CONTACT) {
			final TgContact contact = TgContact.class.cast(msg.media);
			node.put("phone_number", contact.phone);
			node.put("first_name", contact.firstName);
			node.put("last_name", contact.lastName);
			node.put("vcard", contact.vcard);
		}
		else if (msg.media.type == LOCATION) {
			final TgLocation location = TgLocation.class.cast(msg.media);
			node.put("horizontal_accuracy", location.horAccuracy);
			node.put("live_period", location.livePeriod);
			node.put("heading", location.heading);
			node.put("proximity_alert_radius", location.proxAlertRad);
			node.put("latitude", location.latitude);
			node.put("longitude", location.longitude);
		}
		else if (msg.media.type == VENUE) {
			final TgMeetPoint venue = TgMeetPoint.class.cast(msg.media);
			node.put("address", venue.address);
			node.put("foursquare_id", venue.fsId);
			node.put("foursquare_type", venue.fsType);
			node.put("google_place_id", venue.glId);
			node.put("google_place_type", venue.glType);
			node.put("title", venue.caption);
			node.put("latitude", venue.location.latitude);
			node.put("longitude", venue.location.longitude);
		}
		else {
			if (msg.media instanceof WithFile)
				node.put(msg.media.type.getParamName(), WithFile.class.cast(msg.media).refId);
			if (!isEmpty(msg.caption)) {
				node.put("caption", msg.caption);
				if (msg.mode != null)
					node.put("parse_mode", msg.mode.asText());
			}
		}
		// The keyboard is added after the branch, so every media kind can carry one.
		if (msg.kbd != null)
			node.set("reply_markup", msg.kbd.toJson());
		return node;
	}

	static ObjectNode sendMessage(final BotApi.TextMessage msg) {
		final ObjectNode node = newObject();
		msg.chat.set("chat_id", node);
		node.put("text", msg.body);
		node.put("disable_web_page_preview", true);
		if (msg.mode != null) {
			node.put("parse_mode", msg.mode.asText());
		}
		if (msg.kbd != null) {
			node.set("reply_markup", msg.kbd.toJson());
		}
		return node;
	}

	/**
	 * Only messages and button callbacks are requested, and a timeout of 5 lets Telegram hold the
	 * poll up to five seconds when nothing is pending.
	 */
	static ObjectNode getUpdates(final long offset) {
		final ObjectNode node = newObject();
		node.withArray("allowed_updates")
				.add("message")
				.add("callback_query");
		node.put("timeout", 5);
		node.put("offset", offset);
		return node;
	}

	static ObjectNode editMessageReplyMarkup(final long messageId, final BotApi.Keyboard keyboard, final BotApi.Chat target) {
		return target.set("chat_id",
				newObject()
						.put("message_id", messageId)
						.set("reply_markup", keyboard.toJson())
		);
	}

	static ObjectNode editMessageCaption(final BotApi.MediaMessage msg, final long messageId) {
		final ObjectNode node = newObject();
		msg.chat.set("chat_id", node);
		node.put("message_id", messageId);
		// The caption is written even if empty, but ApiImpl.editMedia only gets here with a
		// non-empty caption, because it rejects an empty caption without media and sends media
		// edits elsewhere.
		node.put("caption", msg.caption);

		if (msg.mode != null) {
			node.put("parse_mode", msg.mode.asText());
		}
		if (msg.kbd != null) {
			node.set("reply_markup", msg.kbd.toJson());
		}
		return node;
	}

	static ObjectNode sendMediaGroup(final Collection<BotApi.MediaMessage> group, final BotApi.Chat target) {
		final ObjectNode node = newObject();
		target.set("chat_id", node);
		// Every item is cast to WithFile; ApiImpl.sendAlbum only checks isAlbumable before this,
		// not WithFile. Each item keeps its own caption and parse mode; an album takes no keyboard.
		group.forEach(m -> {
			final ObjectNode item = newObject()
					.put("type", m.media.type.getParamName())
					.put("media", WithFile.class.cast(m.media).refId);
			if (!isEmpty(m.caption)) {
				item.put("caption", m.caption);
				if (m.mode != null)
					item.put("parse_mode", m.mode.asText());
			}
			// withArray creates the media array on the first item and returns that same array
			// afterwards, so items keep the collection's iteration order.
			node.withArray("media").add(item);
		});

		return node;
	}
}
