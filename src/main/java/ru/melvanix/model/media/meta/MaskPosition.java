package ru.melvanix.model.media.meta;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Digits;

/**
 * Where a mask sticker sits on a face: the face point, shifts in face widths and heights, and
 * scale.
 */
public class MaskPosition {
    public String point;
    public float xShift;
    public float yShift;
    public float scale;

    public MaskPosition(final JsonNode node) {
        point = node.has("point") ? node.get("point").asText() : null;
        xShift = Digits.getFloat(node.has("x_shift") ? node.get("x_shift").asText() : null);
        yShift = Digits.getFloat(node.has("y_shift") ? node.get("y_shift").asText() : null);
        scale = Digits.getFloat(node.has("scale") ? node.get("scale").asText() : null);
    }
}
