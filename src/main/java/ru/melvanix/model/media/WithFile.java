/*
 * Base for media backed by a stored file. It reads the file id, unique id, name, MIME type, size
 * and an optional thumbnail from JSON, or holds only an id.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Digits;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.enums.MediaType;

public abstract class WithFile extends TgMedia {
    public String refId;
    public String ltsId;
    public String filename;
    public String mimetype;
    public long filesize;
    public TgPhoto thumbnail;

    WithFile() {
    }

    WithFile(final MediaType type, final String caption, final JsonNode node) {
        super(type, caption);

        // refId holds the file_id value, the same id refOf takes; ltsId holds file_unique_id.
        refId = ifhas(node, "file_id");
        ltsId = ifhas(node, "file_unique_id");
        filename = ifhas(node, "file_name");
        mimetype = ifhas(node, "mime_type");
        // file_size arrives as text through ifhas and is parsed by Digits.getLong.
        filesize = Digits.getLong(ifhas(node, "file_size"));

        if (node.has("thumbnail"))
            thumbnail = new TgPhoto(node.get("thumbnail"));
    }

    /**
     * Reference form: caption is null and every field but refId stays at its default.
     */
    WithFile(final MediaType type, final String refId) {
        super(type, null);
        this.refId = refId;
    }
}
