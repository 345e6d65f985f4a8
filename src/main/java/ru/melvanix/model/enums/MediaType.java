package ru.melvanix.model.enums;

import org.ralrivex.helpers.Texts;

/**
 * Media kinds; the lower-case name is the JSON key, and the capitalised name forms the send method
 * path.
 */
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
        // For example, VIDEO_NOTE gives "send" plus the capitalised "VIDEO_NOTE".
        return "send" + Texts.capitalize(name());
    }

    public String getParamName() {
        return name().toLowerCase();
    }

    /**
     * Only AUDIO, DOCUMENT, PHOTO and VIDEO override this to return true.
     */
    public boolean isAlbumable() {
        return false;
    }
}
