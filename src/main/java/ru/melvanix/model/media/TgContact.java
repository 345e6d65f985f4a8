/*
 * Contact card media parsed from JSON, holding a user id, phone, names and vCard, with no file
 * attached. When the message caption is empty it builds one from the names, with u followed by the
 * id as the alternative.
 */
package ru.melvanix.model.media;

import com.fasterxml.jackson.databind.JsonNode;

import org.ralrivex.helpers.Digits;
import org.ralrivex.helpers.Texts;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.enums.MediaType;

public class TgContact extends TgMedia {
    public long id;
    public String phone;
    public String firstName;
    public String lastName;
    public String vcard;

    public TgContact() {
    }

    public TgContact(final JsonNode node) {
        this(node, null);
    }

    public TgContact(final JsonNode node, final String caption) {
        super(MediaType.CONTACT, caption);
        // user_id arrives as text through ifhas and is parsed by Digits.getLong.
        id = Digits.getLong(ifhas(node, "user_id"));
        firstName = ifhas(node, "first_name");
        lastName = ifhas(node, "last_name");
        vcard = ifhas(node, "vcard");
        phone = ifhas(node, "phone_number");
        // The joined names and u plus the id (e.g. u42) are passed to Texts.notNull as the two
        // candidates.
        if (Texts.isEmpty(this.caption))
            this.caption = Texts.notNull(
                Texts.notNull(firstName) + " " + Texts.notNull(lastName),
                Texts.notNull("u" + id)
            );
    }
}
