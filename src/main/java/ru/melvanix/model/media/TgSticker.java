/*
 * Sticker media: a visual file plus emoji, set name, sticker type, flags, an optional premium
 * animation and an optional mask position, all read from JSON. Missing text fields stay null,
 * missing flags stay false and missing objects stay null.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import ru.melvanix.model.enums.MediaType;
import ru.melvanix.model.media.meta.LoadableFile;
import ru.melvanix.model.media.meta.MaskPosition;

public class TgSticker extends WithVisualFile {
    /**
     * Hides TgMedia's MediaType field named type. Inside this class, type is the sticker's type
     * text, and the MediaType stays reachable through super.type.
     */
    public String type;
    public boolean isAnimated;
    public boolean isVideo;
    public String emoji;
    public String setName;
    public LoadableFile premAnimation;
    public MaskPosition maskPosition;
    public String emojiId;
    public boolean needsRepaint;

    public TgSticker() {
    }

    public TgSticker(final JsonNode node) {
        this(node, null);
    }

    public TgSticker(final JsonNode node, final String caption) {
        super(MediaType.STICKER, caption, node);
        emoji = ifhas(node, "emoji");
        setName = ifhas(node, "set_name");
        emojiId = ifhas(node, "custom_emoji_id");
        type = ifhas(node, "type");

        // A flag is true only when the field is present and its value reads as true.
        isAnimated = node.has("is_animated") && node.get("is_animated").asBoolean();
        isVideo = node.has("is_video") && node.get("is_video").asBoolean();
        needsRepaint = node.has("needs_repainting") && node.get("needs_repainting").asBoolean();

        // Wrapped as a LoadableFile; stays null without premium_animation.
        if (node.has("premium_animation"))
            premAnimation = new LoadableFile(node.get("premium_animation"));

        if (node.has("mask_position"))
            maskPosition = new MaskPosition(node.get("mask_position"));
    }

    /**
     * Used by TgMedia.refOf for STICKER; every sticker field stays at its default.
     */
    public TgSticker(final String fileId) {
        super(MediaType.STICKER, fileId);
    }
}
