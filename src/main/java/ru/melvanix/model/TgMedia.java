/*
 * Turns the media part of a Telegram message JSON into a typed object, or builds a file-only
 * reference from an id. fromMessage reads the shared caption once, walks the MediaType values in
 * declaration order, and hands the first matching field's node to the matching subclass
 * constructor. A photo field is an array of sizes, which is first narrowed to one entry by a
 * PhotoTakePolicy. refOf skips parsing and wraps just an id for the types that carry a file.
 * Subclasses read their fields through ifhas and may replace caption afterwards.
 */
package ru.melvanix.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.ralrivex.helpers.Texts;

import ru.melvanix.model.enums.MediaType;
import ru.melvanix.model.media.TgAnimation;
import ru.melvanix.model.media.TgAudio;
import ru.melvanix.model.media.TgContact;
import ru.melvanix.model.media.TgDocument;
import ru.melvanix.model.media.TgLocation;
import ru.melvanix.model.media.TgMeetPoint;
import ru.melvanix.model.media.TgPhoto;
import ru.melvanix.model.media.TgSticker;
import ru.melvanix.model.media.TgVideo;
import ru.melvanix.model.media.TgVideoNote;
import ru.melvanix.model.media.TgVoice;

public abstract class TgMedia {
    /**
     * Chooses which entry of a photo's size array fromMessage keeps: Biggest or Smallest by area,
     * Widest or Thinest by width, Highest or Lowest by height. Any keeps the array's own first
     * entry.
     */
    public enum PhotoTakePolicy {
        TakeBiggest,
        TakeSmallest,
        TakeWidest,
        TakeThinest,
        TakeHighest,
        TakeLowest,
        Any
    }

    /**
     * Set by every parsing and reference constructor; left null by the no-argument constructors.
     */
    public MediaType type;
    /**
     * May be null; several subclasses fill it from their own fields when the message gave none.
     */
    public String caption;

    protected TgMedia(MediaType t, String cap) {
        type = t;
        caption = cap;
    }

    /**
     * Leaves type and caption null; reached through the no-argument constructors of the
     * subclasses.
     */
    protected TgMedia() {

    }

    /**
     * Builds a media object holding only a file id, with caption null and no parsed metadata. An
     * empty id or a null type throws NullPointerException before the switch runs.
     */
    public static TgMedia refOf(String refId, MediaType mt) {
        if (Texts.isEmpty(refId))
            throw new NullPointerException("fileId");
        if (mt == null)
            throw new NullPointerException("type");

        switch (mt) {
            case AUDIO: return new TgAudio(refId);
            // Contact, location and venue carry no file, so they break out of the switch and reach
            // the IllegalArgumentException below.
            case CONTACT:
            case LOCATION:
            case VENUE: break;
            case DOCUMENT: return new TgDocument(refId);
            case PHOTO: return new TgPhoto(refId);
            case STICKER: return new TgSticker(refId);
            case VIDEO: return new TgVideo(refId);
            case ANIMATION: return new TgAnimation(refId);
            case VIDEO_NOTE: return new TgVideoNote(refId);
            case VOICE: return new TgVoice(refId);
        }
        throw new IllegalArgumentException("Not referencable media type: " + mt);
    }

    /**
     * Same as the two-argument form with TakeBiggest.
     */
    public static TgMedia fromMessage(JsonNode msgNode) {
        return fromMessage(msgNode, PhotoTakePolicy.TakeBiggest);
    }

    /**
     * Returns the first media kind found, or null when the message has none of the MediaType field
     * names. Declaration order decides when there are several: a message holding both animation
     * and document fields yields a TgAnimation, since ANIMATION is declared before DOCUMENT.
     */
    public static TgMedia fromMessage(JsonNode msgNode, final PhotoTakePolicy photoTakePolicy) {
        // Read once and passed to whichever constructor runs; subclasses may still replace a
        // missing caption.
        final String caption = msgNode.has("caption") ? msgNode.get("caption").asText() : null;

        for (MediaType t : MediaType.values()) {
            // Field names are the lower-cased constant names, e.g. video_note for VIDEO_NOTE.
            if (!msgNode.has(t.getParamName()))
                continue;

            JsonNode tn = msgNode.get(t.getParamName());

            TgMedia media;
            switch (t) {
                case ANIMATION:
                    media = new TgAnimation(tn, caption);
                    break;
                case AUDIO:
                    media = new TgAudio(tn, caption);
                    break;
                case CONTACT:
                    media = new TgContact(tn, caption);
                    break;
                case DOCUMENT:
                    media = new TgDocument(tn, caption);
                    break;
                case LOCATION:
                    media = new TgLocation(tn, caption);
                    break;
                case STICKER:
                    media = new TgSticker(tn, caption);
                    break;
                case VENUE:
                    media = new TgMeetPoint(tn, caption);
                    break;
                case VIDEO:
                    media = new TgVideo(tn, caption);
                    break;
                case VIDEO_NOTE:
                    media = new TgVideoNote(tn, caption);
                    break;
                case VOICE:
                    media = new TgVoice(tn, caption);
                    break;
                // Only PHOTO reaches here, as every other constant has its own case; its node is
                // an array of sizes of the same picture.
                default:
                    List<TgPhoto> list = new ArrayList<>();
                    for (int i = 0; i < tn.size(); i++)
                        list.add(new TgPhoto(tn.get(i), caption));

                    switch (photoTakePolicy) {
                        // Sorts so the wanted size comes first. With sizes 90x90 (area 8100) and
                        // 320x320 (area 102400), TakeBiggest orders by area descending and keeps
                        // 320x320, while TakeSmallest keeps 90x90.
                        case TakeBiggest:
                            list.sort((TgPhoto o1, TgPhoto o2) -> Integer.compare(o2.square(), o1.square()));
                            break;
                        case TakeSmallest:
                            list.sort(Comparator.comparingInt(TgPhoto::square));
                            break;
                        case TakeWidest:
                            list.sort((TgPhoto o1, TgPhoto o2) -> Integer.compare(o2.width, o1.width));
                            break;
                        case TakeThinest:
                            list.sort(Comparator.comparingInt(o -> o.width));
                            break;
                        case TakeHighest:
                            list.sort((TgPhoto o1, TgPhoto o2) -> Integer.compare(o2.height, o1.height));
                            break;
                        case TakeLowest:
                            list.sort(Comparator.comparingInt(o -> o.height));
                            break;
                        default:
                            break;
                    }

                    // getFirst needs at least one size; an empty array makes it throw
                    // NoSuchElementException.
                    media = list.getFirst();
                    break;
            }

            return media;
        }

        return null;
    }

    /**
     * Returns a field's text, or null when the field is absent. Jackson's asText turns numeric and
     * boolean values into their text, which is why numeric fields elsewhere are parsed through
     * Digits.
     */
    protected String ifhas(JsonNode node, String name) {
        return node.has(name) ? node.get(name).asText() : null;
    }
}
