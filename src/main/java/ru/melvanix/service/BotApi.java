/*
 * Describes the Bot API calls and the value objects they take. A Chat names the target,
 * TextMessage, MediaMessage and ReactionMessage carry what to send, and Keyboard supplies reply
 * markup as JSON. The send methods answer the new message id, or a list of ids in album order for
 * sendAlbum, and edit, drop and updateReplyMarkup take such an id back. ApiImplTest shows the
 * checked calls refusing bad input with ApiException before any request: a blank body, a null
 * chat, an empty or mixed album, or an edit id of 0.
 */
package ru.melvanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.ralrivex.fairhttp.flow.FairResponse;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.enums.MediaType;
import ru.melvanix.throwz.ApiException;

/**
 * The Bot API calls: the rawCall* ones answer the server's reply as it is, the others check that it
 * is ok and answer its result.
 */
public interface BotApi {
    enum ParseMode {
        HTML,
        Markdown,
        MarkdownV2;

        /**
         * The constant's name is sent as is, e.g. "MarkdownV2", so renaming a constant changes the
         * value sent.
         */
        public String asText() {
            return name();
        }
    }

    /**
     * Reply markup, built by the caller.
     */
    interface Keyboard {
        /**
         * The interface has one abstract method, so a lambda serves. toJson may be called more
         * than once and should build equal JSON each time: PollingTest compares a second build
         * against the stored markup.
         */
        JsonNode toJson();
    }

    /**
     * A chat by its numeric id or by its @username.
     */
    class Chat {
        /**
         * Exactly one of id and username is non-null, since each constructor sets one and nulls
         * the other. The boxed Long lets null mark the username form.
         */
        private final Long id;
        private final String username;

        public Chat(final long id) {
            this.id = id;
            this.username = null;
        }

        public Chat(final String username) {
            this.id = null;
            this.username = username;
        }

        /**
         * Writes this chat under key into node and returns node.
         */
        public ObjectNode set(final String key, final ObjectNode node) {
            // A numeric id is written as a JSON number, e.g. Chat(42) gives "key":42, while a
            // username is written as a JSON string.
            return id != null ? node.put(key, id) : node.put(key, username);
        }

        @Override
        public String toString() {
            return id != null ? id.toString() : username;
        }
    }

    class TextMessage {
        public final Chat chat;
        public final String body;
        public final ParseMode mode;
        public final Keyboard kbd;

        public TextMessage(final Chat chat, final String body, final ParseMode mode, final Keyboard kbd) {
            this.chat = chat;
            this.body = body;
            this.mode = mode;
            this.kbd = kbd;
        }
    }

    /**
     * A file to upload with its message.
     */
    class RawMedia {
        public final MediaType type;
        public final String filename;
        public final String mimeType;
        public final InputStream src;

        public RawMedia(final MediaType type, final String filename, final String mimeType, final InputStream src) {
            this.type = type;
            this.filename = filename;
            this.mimeType = mimeType;
            this.src = src;
        }

        public boolean isComplete() {
            // True only when all four fields are non-null.
            return type != null && filename != null && mimeType != null && src != null;
        }
    }

    /**
     * Media by reference, or rawMedia to upload, which is sent in its place when set.
     */
    class MediaMessage {
        public final Chat chat;
        public final TgMedia media;
        /**
         * With both media and rawMedia null, editMedia with a caption changes only the caption, as
         * PollingTest checks.
         */
        public final RawMedia rawMedia;
        public final String caption;
        public final ParseMode mode;
        public final Keyboard kbd;

        public MediaMessage(final Chat chat, final TgMedia media, final RawMedia rawMedia, final String caption, final ParseMode mode, final Keyboard kbd) {
            this.chat = chat;
            this.media = media;
            this.rawMedia = rawMedia;
            this.caption = caption;
            this.mode = mode;
            this.kbd = kbd;
        }
    }

    /**
     * The answer to a callback query.
     */
    class ReactionMessage {
        /**
         * Answering the same query id twice fails the second time with ApiException.
         */
        public final long queryId;
        public final String text;
        public final boolean alert;

        public ReactionMessage(final long queryId, final String text, final boolean alert) {
            this.queryId = queryId;
            this.text = text;
            this.alert = alert;
        }
    }

    FairResponse rawCallSendText(TextMessage message) throws ApiException;
    FairResponse rawCallSendMedia(MediaMessage message) throws ApiException;
    FairResponse rawCallSendAlbum(Collection<MediaMessage> album, Chat target) throws ApiException;
    FairResponse rawCallEditText(TextMessage message, long editMessageId) throws ApiException;
    FairResponse rawCallEditMedia(MediaMessage message, long editMessageId) throws ApiException;
    FairResponse rawCallSendReaction(ReactionMessage message) throws ApiException;
    FairResponse rawCallDropMessage(long messageId, Chat target) throws ApiException;
    FairResponse rawCallUpdateReplyMarkup(long messageId, Keyboard replyMarkup, Chat target) throws ApiException;

    /**
     * The update at offset itself is returned, and updates with lower ids are not.
     */
    JsonNode getUpdates(long offset) throws ApiException;
    byte[] downloadFile(String refId) throws ApiException;
    long sendText(TextMessage message) throws ApiException;
    long sendMedia(MediaMessage message) throws ApiException;
    List<Long> sendAlbum(Collection<MediaMessage> album, Chat target) throws ApiException;
    void editText(TextMessage message, long editMessageId) throws ApiException;
    void editMedia(MediaMessage message, long editMessageId) throws ApiException;
    void sendReaction(ReactionMessage message) throws ApiException;
    void dropMessage(long messageId, Chat target) throws ApiException;
    void updateReplyMarkup(long messageId, Keyboard replyMarkup, Chat target) throws ApiException;
}
