/*
 * Audio file media that adds performer and title to the file and duration fields, and uses the
 * title as caption when none was given.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Texts;

import ru.melvanix.model.enums.MediaType;

public class TgAudio extends WithDurableFile {
    public String performer;
    public String title;

    public TgAudio() {
    }

    public TgAudio(final JsonNode node) {
        this(node, null);
    }

    public TgAudio(final JsonNode node, final String caption) {
        super(MediaType.AUDIO, caption, node);
        performer = ifhas(node, "performer");
        title = ifhas(node, "title");
        // Checked after super has stored the passed caption, so a non-empty message caption wins
        // over the title.
        if (Texts.isEmpty(this.caption))
            this.caption = title;
    }

    /**
     * Reference form: performer, title and caption stay null.
     */
    public TgAudio(final String refId) {
        super(MediaType.AUDIO, refId);
    }
}
