/*
 * Checks how TgMedia.fromMessage picks a media kind from a message and fills in its class, and
 * which references refOf refuses. Each case parses a single-quoted JSON literal and checks the
 * fields the parser sets, including values taken from outside the media object, such as the
 * message caption.
 */
package ru.melvanix.model;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.ralrivex.fairhttp.service.tools.Json;

import ru.melvanix.model.enums.MediaType;
import ru.melvanix.model.media.TgAnimation;
import ru.melvanix.model.media.TgAudio;
import ru.melvanix.model.media.TgContact;
import ru.melvanix.model.media.TgDocument;
import ru.melvanix.model.media.TgLocation;
import ru.melvanix.model.media.TgMeetPoint;
import ru.melvanix.model.media.TgPhoto;
import ru.melvanix.model.media.TgSticker;
import ru.melvanix.model.media.TgVideoNote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TgMediaTest {
    /**
     * Single quotes become double quotes, so no value here may hold an apostrophe.
     */
    private static JsonNode json(String text) throws Exception {
        return Json.parse(text.replace('\'', '"'));
    }

    @Test
    void eachPhotoPolicyPicksItsSize() throws Exception {
        // Widths by heights: tall is 100x300 (area 30000), square 200x200 (40000), wide 300x50
        // (15000).
        final JsonNode msg = json("{'photo':[{'file_id':'tall','width':100,'height':300},"
                + "{'file_id':'square','width':200,'height':200},{'file_id':'wide','width':300,'height':50}]}");
        // The biggest area is square's 40000 and the smallest wide's 15000. The widest is wide at
        // 300 and the thinnest tall at 100. The highest is tall at 300 and the lowest wide at 50.
        // Any is expected to give the first size, tall.
        final String[][] expected = {{"TakeBiggest", "square"}, {"TakeSmallest", "wide"}, {"TakeWidest", "wide"},
                {"TakeThinest", "tall"}, {"TakeHighest", "tall"}, {"TakeLowest", "wide"}, {"Any", "tall"}};
        for (String[] e : expected) {
            final TgPhoto photo = (TgPhoto) TgMedia.fromMessage(msg, TgMedia.PhotoTakePolicy.valueOf(e[0]));
            // The policy name is the failure message, so a failing check names its policy.
            assertEquals(e[1], photo.refId, e[0]);
        }
    }

    @Test
    void photoKeepsMessageCaption() throws Exception {
        assertEquals("sunset", TgMedia.fromMessage(json("{'caption':'sunset','photo':[{'file_id':'p','width':1,'height':1}]}")).caption);
    }

    @Test
    void kindsParseIntoTheirClasses() throws Exception {
        final TgAudio audio = (TgAudio) TgMedia.fromMessage(json("{'audio':{'file_id':'a','duration':61,'performer':'Band','title':'Song'}}"));
        assertEquals("Band", audio.performer);
        // The audio title becomes the caption.
        assertEquals("Song", audio.caption);
        assertEquals(61, audio.duration);

        final TgContact contact = (TgContact) TgMedia.fromMessage(json("{'contact':{'phone_number':'+100','first_name':'Ann','user_id':7}}"));
        assertEquals("+100", contact.phone);
        // The contact id comes from user_id.
        assertEquals(7, contact.id);

        final TgLocation location = (TgLocation) TgMedia.fromMessage(json("{'location':{'latitude':55.75,'longitude':37.5,'live_period':60}}"));
        assertEquals(55.75F, location.latitude);
        assertEquals(60, location.livePeriod);

        final TgSticker sticker = (TgSticker) TgMedia.fromMessage(json("{'sticker':{'file_id':'s','width':512,'height':512,'emoji':'x',"
                + "'type':'mask','is_animated':true,'premium_animation':{'file_id':'pa','file_size':10},'mask_position':{'point':'eyes','scale':1.5}}}"));
        // Fields resolve by static type, so the cast reads TgMedia's type, which holds STICKER
        // while the JSON's own type is "mask".
        assertEquals(MediaType.STICKER, ((TgMedia) sticker).type);
        assertTrue(sticker.isAnimated);
        // premium_animation is read as a file, so its file_id becomes refId.
        assertEquals("pa", sticker.premAnimation.refId);
        assertEquals(1.5F, sticker.maskPosition.scale);

        final TgVideoNote note = (TgVideoNote) TgMedia.fromMessage(json("{'video_note':{'file_id':'v','length':240,'duration':5}}"));
        // The video note's length becomes its diameter.
        assertEquals(240, note.diameter);

        final TgDocument doc = (TgDocument) TgMedia.fromMessage(json("{'caption':'c','document':{'file_id':'d','file_name':'a.pdf',"
                + "'file_size':1024,'thumbnail':{'file_id':'t','width':90,'height':90}}}"));
        assertEquals("a.pdf", doc.filename);
        assertEquals(1024L, doc.filesize);
        assertEquals(90, doc.thumbnail.width);
        // The document's caption comes from the message, beside the document object.
        assertEquals("c", doc.caption);

        // A message with no media key gives null, not an exception.
        assertNull(TgMedia.fromMessage(json("{'text':'no media'}")));
    }

    @Test
    void venueAndAnimationWinOverTheKeysSentBesideThem() throws Exception {
        // A venue also sends a location beside it; the venue wins, and its title becomes the
        // caption.
        final TgMedia venue = TgMedia.fromMessage(json("{'venue':{'title':'Cafe','address':'Main st','location':{'latitude':1,'longitude':2}},"
                + "'location':{'latitude':1,'longitude':2}}"));
        assertInstanceOf(TgMeetPoint.class, venue);
        assertEquals("Cafe", venue.caption);
        assertEquals(2F, ((TgMeetPoint) venue).location.longitude);

        // An animation comes with a document for the same file; the animation wins.
        final TgMedia animation = TgMedia.fromMessage(json("{'animation':{'file_id':'g','width':10},'document':{'file_id':'g'}}"));
        assertInstanceOf(TgAnimation.class, animation);
    }

    @Test
    void refOfRefusesWhatCantBeReferenced() {
        assertEquals(MediaType.VIDEO_NOTE, TgMedia.refOf("id", MediaType.VIDEO_NOTE).type);
        // A blank id and a null type both throw NullPointerException, while LOCATION is refused
        // with IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> TgMedia.refOf(" ", MediaType.PHOTO));
        assertThrows(NullPointerException.class, () -> TgMedia.refOf("id", null));
        assertThrows(IllegalArgumentException.class, () -> TgMedia.refOf("id", MediaType.LOCATION));
    }
}
