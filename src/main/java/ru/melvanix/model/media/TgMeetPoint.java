/*
 * Venue media: an address, optional Foursquare and Google Places identifiers and a nested
 * TgLocation. The venue title serves as caption when none is given.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Texts;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.enums.MediaType;

public class TgMeetPoint extends TgMedia {
    public String address;
    public String fsId;
    public String fsType;
    public String glId;
    public String glType;
    /**
     * Null when the venue node has no location field.
     */
    public TgLocation location;

    public TgMeetPoint() {
    }

    public TgMeetPoint(final JsonNode node) {
        // Uses the title as caption directly, which gives the same result as the fallback in the
        // main constructor.
        this(node, node.has("title") ? node.get("title").asText() : null);
    }

    public TgMeetPoint(final JsonNode node, final String caption) {
        super(MediaType.VENUE, caption);
        // Venue messages carry no caption, so the venue title, which sendVenue sends, is used.
        if (Texts.isEmpty(this.caption))
            this.caption = ifhas(node, "title");
        address = ifhas(node, "address");
        // fs fields come from the foursquare_ fields, and gl fields from the google_place_ fields.
        fsId = ifhas(node, "foursquare_id");
        fsType = ifhas(node, "foursquare_type");
        glId = ifhas(node, "google_place_id");
        glType = ifhas(node, "google_place_type");

        // The nested field name comes from MediaType.LOCATION, i.e. location; the nested point
        // gets no caption.
        if (node.has(MediaType.LOCATION.getParamName()))
            location = new TgLocation(node.get(MediaType.LOCATION.getParamName()));
    }
}
