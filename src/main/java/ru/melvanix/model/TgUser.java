/*
 * Reads a user object from JSON into final fields, building a display name and defaulting the
 * language code.
 */
package ru.melvanix.model;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Texts;

public class TgUser {
    public final long id;
    public final String langCode;
    public final String fullName;
    public final String firstName;
    public final String lastName;
    public final String nickName;

    public TgUser(JsonNode node) {
        // id is required: node.get gives null for a missing field, so asLong would throw.
        id = node.get("id").asLong();

        firstName = node.has("first_name") ? node.get("first_name").asText() : null;
        lastName = node.has("last_name") ? node.get("last_name").asText() : null;
        nickName = node.has("username") ? node.get("username").asText() : null;
        // The joined first and last names go to Texts.notNull together with the nickname, which is
        // itself paired with u plus the id, e.g. u42.
        fullName = Texts.notNull(
            Texts.notNull(firstName) + " " + Texts.notNull(lastName),
            Texts.notNull(nickName, "u" + id)
        );

        // Defaults to en when the user object has no language_code.
        langCode = node.has("language_code") ? node.get("language_code").asText() : "en";
    }
}
