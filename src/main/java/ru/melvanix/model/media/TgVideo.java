/*
 * Video media with file, duration and size fields, built from JSON with an optional caption or as
 * an id-only reference.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import ru.melvanix.model.enums.MediaType;

public class TgVideo extends WithVisualDurableFile {
    public TgVideo() {
    }

    public TgVideo(final JsonNode node) {
        this(node, null);
    }

    public TgVideo(final JsonNode node, final String caption) {
        super(MediaType.VIDEO, caption, node);
    }

    public TgVideo(final String fileId) {
        super(MediaType.VIDEO, fileId);
    }
}
