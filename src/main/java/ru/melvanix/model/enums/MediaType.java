/*
 * Lists the media kinds and maps each one to the JSON field name that holds it and to a send
 * method path. Four constants override isAlbumable to return true. The declaration order is also
 * the order in which TgMedia.fromMessage looks for fields, so the earlier constant wins when a
 * message has several.
 */
package ru.melvanix.model.enums;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.ralrivex.helpers.Texts;

public enum MediaType {
    AUDIO {
        @Override
        public boolean isAlbumable() {
            return true;
        }
    },
    ANIMATION,
    DOCUMENT {
        @Override
        public boolean isAlbumable() {
            return true;
        }
    },
    PHOTO {
        @Override
        public boolean isAlbumable() {
            return true;
        }
    },
    STICKER,
    VIDEO {
        @Override
        public boolean isAlbumable() {
            return true;
        }
    },
    VOICE,
    CONTACT,
    VIDEO_NOTE,
    VENUE,
    LOCATION;

    public String getUrlPath() {
        // Each word is capitalised and the underscores dropped: VIDEO_NOTE gives sendVideoNote.
        return "send" + Arrays.stream(name().split("_")).map(Texts::capitalize).collect(Collectors.joining());
    }

    /**
     * Lower-cased constant name, used as the JSON field name: VIDEO_NOTE gives video_note,
     * LOCATION gives location.
     */
    public String getParamName() {
        return name().toLowerCase();
    }

    /**
     * False unless overridden; AUDIO, DOCUMENT, PHOTO and VIDEO return true.
     */
    public boolean isAlbumable() {
        return false;
    }
}
