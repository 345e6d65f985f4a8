/*
 * Generic document file media, holding only the file fields of WithFile, parsed from JSON or made
 * as an id-only reference.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import ru.melvanix.model.enums.MediaType;

public class TgDocument extends WithFile {
    public TgDocument(final JsonNode node) {
        this(node, null);
    }

    public TgDocument(final JsonNode node, final String caption) {
        super(MediaType.DOCUMENT, caption, node);
    }

    public TgDocument() {
    }

    /**
     * Used by TgMedia.refOf for DOCUMENT.
     */
    public TgDocument(final String fileId) {
        super(MediaType.DOCUMENT, fileId);
    }
}
