/*
 * Adds width and height to a file with duration, for animations and videos.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Digits;

import ru.melvanix.model.enums.MediaType;

public abstract class WithVisualDurableFile extends WithDurableFile {
    public int width;
    public int height;

    /**
     * Public, unlike the other constructors here, which are package-private and reached only by
     * subclasses in this package.
     */
    public WithVisualDurableFile() {
    }

    WithVisualDurableFile(final MediaType type, final String caption, final JsonNode node) {
        super(type, caption, node);
        width = Digits.getInt(ifhas(node, "width"));
        // Both stay 0 on the reference path.
        height = Digits.getInt(ifhas(node, "height"));
    }

    WithVisualDurableFile(final MediaType type, final String refId) {
        super(type, refId);
    }
}
