/*
 * Animation media, a file with duration, width and height, built from its JSON node with an
 * optional caption or as an id-only reference.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import ru.melvanix.model.enums.MediaType;

public class TgAnimation extends WithVisualDurableFile {
    public TgAnimation() {
    }

    public TgAnimation(final JsonNode node) {
        this(node, null);
    }

    public TgAnimation(final JsonNode node, final String caption) {
        super(MediaType.ANIMATION, caption, node);
    }

    public TgAnimation(final String refId) {
        super(MediaType.ANIMATION, refId);
    }
}
