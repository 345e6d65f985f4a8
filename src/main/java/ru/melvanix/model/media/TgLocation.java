/*
 * Geographic point media with no file, read from JSON. Each numeric field is taken as text by
 * ifhas and parsed with Digits.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Digits;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.enums.MediaType;

public class TgLocation extends TgMedia {
    public float latitude;
    public float longitude;
    /**
     * Parsed from horizontal_accuracy.
     */
    public float horAccuracy;
    public int livePeriod;
    public int heading;
    /**
     * Parsed from proximity_alert_radius.
     */
    public int proxAlertRad;

    public TgLocation() {
    }

    public TgLocation(final JsonNode node) {
        this(node, null);
    }

    /**
     * Also reached with a null caption from TgMeetPoint for a venue's nested location.
     */
    public TgLocation(final JsonNode node, final String caption) {
        super(MediaType.LOCATION, caption);

        latitude = Digits.getFloat(ifhas(node, "latitude"));
        longitude = Digits.getFloat(ifhas(node, "longitude"));
        horAccuracy = Digits.getFloat(ifhas(node, "horizontal_accuracy"));
        livePeriod = Digits.getInt(ifhas(node, "live_period"));
        heading = Digits.getInt(ifhas(node, "heading"));
        proxAlertRad = Digits.getInt(ifhas(node, "proximity_alert_radius"));
    }
}
