/*
 * Round video message media, a file with duration plus a diameter, built from JSON or as an
 * id-only reference.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Digits;

import ru.melvanix.model.enums.MediaType;

public class TgVideoNote extends WithDurableFile {
    public int diameter;

    public TgVideoNote() {
    }

    public TgVideoNote(final JsonNode node) {
        this(node, null);
    }

    public TgVideoNote(final JsonNode node, final String caption) {
        super(MediaType.VIDEO_NOTE, caption, node);
        // The diameter comes from the length field.
        diameter = Digits.getInt(ifhas(node, "length"));
    }

    public TgVideoNote(final String fileId) {
        super(MediaType.VIDEO_NOTE, fileId);
    }
}
