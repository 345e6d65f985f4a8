/*
 * Wraps the Telegram Bot API methods this SDK uses. Each method except getUpdates checks its
 * arguments and throws ApiException before any request is made. Most then post a JSON body built
 * by ApiJson to apiUrl plus the method name, and return the FairResponse unread. Media sends
 * branch: messages carrying rawMedia go to a multipart upload, and the rest reference their
 * content in JSON. Album sends and media edits add type rules first, and no state is kept beyond
 * the base URL.
 */
package org.ralrivex.tgbsdk;

import java.util.Collection;

import org.ralrivex.fairhttp.Fair;
import org.ralrivex.fairhttp.FairCall;
import org.ralrivex.fairhttp.flow.FairResponse;
import org.ralrivex.helpers.std.MimeType;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.enums.MediaType;
import ru.melvanix.model.media.WithFile;
import ru.melvanix.service.BotApi;
import ru.melvanix.throwz.ApiException;

import static org.ralrivex.fairhttp.service.tools.Json.newObject;
import static org.ralrivex.helpers.Texts.isEmpty;
import static org.ralrivex.tgbsdk.ApiJson.answerCallbackQuery;
import static org.ralrivex.tgbsdk.ApiJson.deleteMessage;
import static org.ralrivex.tgbsdk.ApiJson.editMessageCaption;
import static org.ralrivex.tgbsdk.ApiJson.editMessageText;
import static org.ralrivex.tgbsdk.ApiJson.sendMessage;
import static org.ralrivex.tgbsdk.ApiJson.typedMedia;
import static ru.melvanix.model.enums.MediaType.ANIMATION;
import static ru.melvanix.model.enums.MediaType.AUDIO;
import static ru.melvanix.model.enums.MediaType.DOCUMENT;
import static ru.melvanix.model.enums.MediaType.PHOTO;
import static ru.melvanix.model.enums.MediaType.VIDEO;

class ApiImpl {
	/**
	 * The method name is appended by plain concatenation, so this prefix must already end with the
	 * path separator.
	 */
	private final String apiUrl;

	ApiImpl(final String apiUrl) {
		this.apiUrl = apiUrl;
	}

	/**
	 * Offset is passed through unchecked, so the caller must advance it past the last handled
	 * update id or the same updates come back.
	 */
	FairResponse getUpdates(final long offset) {
		return Fair
				.url(apiUrl + "getUpdates")
				.post(ApiJson.getUpdates(offset));
	}

	/**
	 * This only asks getFile about the file with this id; the response holds what Telegram returns
	 * for that call, not the file's bytes.
	 */
	FairResponse downloadFile(final String refId) throws ApiException {
		if (isEmpty(refId)) {
			throw new ApiException("Not getting file with empty id");
		}

		return Fair
				.url(apiUrl + "getFile")
				.post(newObject()
						.put("file_id", refId)
				);
	}

	FairResponse sendText(final BotApi.TextMessage msg) throws ApiException {
		if (isEmpty(msg.body)) {
			throw new ApiException("Not send empty text to " + msg.chat, new Exception());
		}
		if (msg.chat == null) {
			throw new ApiException("Not send anything to null target");
		}

		return Fair
				.url(apiUrl + "sendMessage")
				.post(sendMessage(msg));
	}

	/**
	 * A one-item album is sent as a plain media message through sendMedia, which addresses that
	 * item's own chat, not target.
	 */
	FairResponse sendAlbum(final Collection<BotApi.MediaMessage> album, final BotApi.Chat target) throws ApiException {
		if (album == null || album.isEmpty()) {
			throw new ApiException("Not send anything");
		}
		if (album.size() == 1) {
			return sendMedia(album.iterator().next());
		}

		// One item without a type, or with a type that is not albumable, rejects the whole album.
		if (album.stream().anyMatch(m -> m.media.type == null || !m.media.type.isAlbumable())) {
			throw new ApiException("Collection contains not albumable media");
		}

		// documents and audio can only be grouped with media of the same type
		final boolean shouldBeSame = album.stream().anyMatch(m -> m.media.type == DOCUMENT || m.media.type == AUDIO);
		// Example: DOCUMENT plus PHOTO sets shouldBeSame, must becomes DOCUMENT, and the PHOTO
		// item throws; PHOTO plus VIDEO skips this loop entirely.
		if (shouldBeSame) {
			final MediaType must = album.iterator().next().media.type;
			for (BotApi.MediaMessage m : album) {
				if (m.media.type != must) {
					throw new ApiException("Media type mismatch");
				}
			}
		}

		return Fair
				.url(apiUrl + "sendMediaGroup")
				.post(ApiJson.sendMediaGroup(album, target));
	}

	FairResponse sendMedia(final BotApi.MediaMessage msg) throws ApiException {
		// rawMedia is checked before chat and media, so a message with both an upload and a media
		// reference is uploaded and its media field is ignored.
		if (msg.rawMedia != null) {
			return uploadMedia(msg);
		}

		if (msg.chat == null) {
			throw new ApiException("Not send anything to null target");
		}
		if (msg.media == null) {
			throw new ApiException("Not send empty media to " + msg.chat);
		}
		if (msg.media.type == null) {
			throw new ApiException("Not send null-typed media to " + msg.chat);
		}

		// The endpoint comes from the media type, so each type reaches its own send method while
		// typedMedia fills the matching fields.
		return Fair
				.url(apiUrl + msg.media.type.getUrlPath())
				.post(typedMedia(msg));
	}

	FairResponse sendReaction(final BotApi.ReactionMessage msg) throws ApiException {
		if (msg.text == null) {
			throw new ApiException("Not send <nil> reaction to " + msg.queryId);
		}
		// queryId is numeric here, and zero or a negative value counts as a missing target.
		if (msg.queryId <= 0) {
			throw new ApiException("Not send anything to null target");
		}

		return Fair
				.url(apiUrl + "answerCallbackQuery")
				.post(answerCallbackQuery(msg));
	}

	FairResponse editText(final BotApi.TextMessage msg, final long editMessageId) throws ApiException {
		if (msg.chat == null) {
			throw new ApiException("Not send anything to null target");
		}
		if (isEmpty(msg.body)) {
			throw new ApiException("Not send edited empty text to " + msg.chat);
		}

		if (editMessageId <= 0L) {
			throw new ApiException("Not editing message #0");
		}

		return Fair
				.url(apiUrl + "editMessageText")
				.post(editMessageText(msg, editMessageId));
	}

	FairResponse editMedia(final BotApi.MediaMessage msg, final long editMessageId) throws ApiException {
		if (msg.chat == null) {
			throw new ApiException("Not send anything to null target");
		}
		// A caption-only edit needs a non-empty caption; when media is present the caption may be
		// empty.
		if (isEmpty(msg.caption) && msg.media == null) {
			throw new ApiException("Not send empty caption to " + msg.chat);
		}
		if (editMessageId <= 0L) {
			throw new ApiException("Not editing message #0");
		}

		// With media set, only the media is edited through the private overload, and this
		// message's caption, parse mode and keyboard are not sent.
		if (msg.media != null)
			return editMedia(msg.media, msg.chat, editMessageId);

		return Fair
				.url(apiUrl + "editMessageCaption")
				.post(editMessageCaption(msg, editMessageId));
	}

	FairResponse dropMessage(final long messageId, final BotApi.Chat target) throws ApiException {
		if (messageId <= 0L) {
			throw new ApiException("Not deleting message #0");
		}
		if (target == null) {
			throw new ApiException("Not delete anything of null target");
		}

		return Fair
				.url(apiUrl + "deleteMessage")
				.post(deleteMessage(messageId, target));
	}

	/**
	 * The multipart body is chat_id, then the file part named by the type's param name with its
	 * filename and MIME type, then an optional caption, parse mode and keyboard.
	 */
	private FairResponse uploadMedia(final BotApi.MediaMessage msg) throws ApiException {
		if (msg.chat == null) {
			throw new ApiException("Not send anything to null target");
		}
		if (msg.rawMedia == null || !msg.rawMedia.isComplete()) {
			throw new ApiException("Not send empty media to " + msg.chat);
		}

		final FairCall call = Fair
				.url(apiUrl + msg.rawMedia.type.getUrlPath());

		// Any failure while adding the chat id or file part is rethrown as ApiException, so
		// callers deal with one exception type.
		try {
			call
					.multipart("chat_id", msg.chat.toString())
					.multipart(msg.rawMedia.filename, msg.rawMedia.type.getParamName(),
							new MimeType(msg.rawMedia.mimeType), msg.rawMedia.src);
		}
		catch (Exception e) {
			throw new ApiException(e);
		}

		if (!isEmpty(msg.caption)) {
			call.multipart("caption", msg.caption);
			// parse_mode is sent only alongside a caption, because nothing else in this upload is
			// formatted.
			if (msg.mode != null)
				call.multipart("parse_mode", msg.mode.asText());
		}

		// Multipart fields are text, so the keyboard goes as its JSON string rather than a nested
		// object.
		if (msg.kbd != null)
			call.multipart("reply_markup", msg.kbd.toJson().toString());

		return call.post();
	}

	private FairResponse editMedia(final TgMedia media, final BotApi.Chat target, final long editMessageId) throws ApiException {
		if (media == null) {
			throw new ApiException("Not send empty media to " + target);
		}
		if (target == null) {
			throw new ApiException("Not send anything to null target");
		}
		if (media.type == null) {
			throw new ApiException("Not send null-typed media to " + target);
		}
		if (editMessageId <= 0L) {
			throw new ApiException("Not editing message #0");
		}
		// Only these five types may replace a message's media; ApiJson.editMessageMedia then casts
		// the media to WithFile.
		if (media.type != ANIMATION && media.type != DOCUMENT && media.type != AUDIO && media.type != PHOTO && media.type != VIDEO) {
			throw new ApiException("Not editable media type");
		}

		return Fair
				.url(apiUrl + "editMessageMedia")
				.post(ApiJson.editMessageMedia((WithFile) media, editMessageId, target));
	}

	/**
	 * Only the inline keyboard of an existing message is replaced; its text and media stay as they
	 * are.
	 */
	public FairResponse updateReplyMarkup(final long messageId, final BotApi.Keyboard keyboard, final BotApi.Chat target) throws ApiException {
		if (keyboard == null) {
			throw new ApiException("Not send empty reply markup to " + target);
		}
		if (target == null) {
			throw new ApiException("Not send anything to null target");
		}
		if (messageId <= 0L) {
			throw new ApiException("Not editing message #0");
		}

		return Fair
				.url(apiUrl + "editMessageReplyMarkup")
				.post(ApiJson.editMessageReplyMarkup(messageId, keyboard, target));
	}
}
