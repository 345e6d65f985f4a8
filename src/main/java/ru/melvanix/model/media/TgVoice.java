/*
 * Voice message media, a file with duration, built from JSON with an optional caption or as an
 * id-only reference.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import ru.melvanix.model.enums.MediaType;

public class TgVoice extends WithDurableFile {
    public TgVoice() {
    }

    public TgVoice(final JsonNode node) {
        this(node, null);
    }

    public TgVoice(final JsonNode node, final String caption) {
        super(MediaType.VOICE, caption, node);
    }

    public TgVoice(final String fileId) {
        super(MediaType.VOICE, fileId);
    }
}
