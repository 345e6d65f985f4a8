/*
 * Adds a duration to the common file fields; shared by audio, voice and video note and, through
 * WithVisualDurableFile, by animation and video.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Digits;

import ru.melvanix.model.enums.MediaType;

public abstract class WithDurableFile extends WithFile {
    public int duration;

    WithDurableFile() {
    }

    WithDurableFile(final MediaType type, final String caption, final JsonNode node) {
        super(type, caption, node);
        // Read after the file fields; the reference constructor leaves duration 0.
        duration = Digits.getInt(ifhas(node, "duration"));
    }

    WithDurableFile(final MediaType type, final String refId) {
        super(type, refId);
    }
}
