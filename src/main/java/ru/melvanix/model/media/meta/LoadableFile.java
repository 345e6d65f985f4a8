package ru.melvanix.model.media.meta;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Digits;

/**
 * A Bot API File: the reference to download it by, and its path on the server once it is ready.
 */
public class LoadableFile {
    public String refId;
    public String ltsId;
    public long filesize;
    public String path;

    public LoadableFile(final JsonNode node) {
        refId = node.has("file_id") ? node.get("file_id").asText() : null;
        ltsId = node.has("file_unique_id") ? node.get("file_unique_id").asText() : null;
        filesize = Digits.getLong(node.has("file_size") ? node.get("file_size").asText() : null);
        path = node.has("file_path") ? node.get("file_path").asText() : null;
    }
}
