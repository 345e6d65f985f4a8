/*
 * Adds width and height to the common file fields, for photos and stickers. It declares the same
 * size fields as WithVisualDurableFile because it does not extend WithDurableFile.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Digits;

import ru.melvanix.model.enums.MediaType;

public abstract class WithVisualFile extends WithFile {
    public int width;
    public int height;

    WithVisualFile(final MediaType type, final String refId) {
        super(type, refId);
    }

    WithVisualFile() {
    }

    WithVisualFile(final MediaType type, final String caption, final JsonNode node) {
        super(type, caption, node);
        // Read after WithFile's fields; the refId constructor leaves both 0.
        width = Digits.getInt(ifhas(node, "width"));
        height = Digits.getInt(ifhas(node, "height"));
    }
}
