/*
 * One photo size or thumbnail, with width and height from WithVisualFile. Two photos are equal
 * when their file ids match, whatever their sizes, and compareTo and square both use the area,
 * width times height.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

import ru.melvanix.model.enums.MediaType;

public class TgPhoto extends WithVisualFile implements Comparable<TgPhoto> {
    public TgPhoto() {
    }

    public TgPhoto(final JsonNode node) {
        this(node, null);
    }

    public TgPhoto(final JsonNode node, final String caption) {
        super(MediaType.PHOTO, caption, node);
    }

    public TgPhoto(final String fileId) {
        super(MediaType.PHOTO, fileId);
    }

    @Override
    public int compareTo(final TgPhoto o) {
        // Ascending by area: a 90x90 photo (8100) sorts before a 320x320 one (102400).
        return Integer.compare(height * width, o.height * o.width);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof TgPhoto tgPhoto)) return false;
        // Only refId counts, matching hashCode below.
        return refId.equals(tgPhoto.refId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(refId);
    }

    /**
     * Area used by TgMedia.fromMessage to rank photo sizes.
     */
    public int square() {
        return width * height;
    }
}
