/*
 * Runs a bot through TgBot. main passes a token, a name, and either a webhook URL or polling to
 * TgBot.init, which then calls the on* handlers for each update. Each handler replies through the
 * BotApi that api() fetches from DI, so the handlers rely on init having run first. Every reply
 * goes through call, so a refused or failed API call is printed and the handler returns normally.
 */
package example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;

import org.ralrivex.fairhttp.service.DI;
import org.ralrivex.fairhttp.service.tools.Json;
import org.ralrivex.helpers.gears.Either;
import org.ralrivex.tgbsdk.MyTgBot;
import org.ralrivex.tgbsdk.TgBot;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.TgUser;
import ru.melvanix.service.BotApi;
import ru.melvanix.throwz.ApiException;

/**
 * A short example bot: answers /start with a button, echoes texts, answers a press of the button and
 * sends received media back. Arguments: the bot's token, then a webhook URL to start on the webhook
 * instead of polling.
 */
public class EchoBot implements MyTgBot<TgUser> {
    /**
     * One row holding one inline button. Its callback_data "pressed" comes back as data in
     * onCallbackQuery, so the answer reads "You pressed pressed".
     */
    private static final BotApi.Keyboard BUTTON = () -> {
        final ObjectNode keyboard = Json.newObject();
        keyboard.withArray("inline_keyboard").addArray()
                .add(Json.newObject().put("text", "Press me").put("callback_data", "pressed"));
        return keyboard;
    };

    public static void main(final String[] args) throws Exception {
        // The second argument is the name TgBot strips from "/cmd@name" commands and "@name"
        // texts, as PollingTest checks. A malformed URL in args[1] throws here and aborts startup.
        TgBot.init(args[0], "echobot", args.length > 1 ? Either.left(new URI(args[1]).toURL()) : Either.right(0), new EchoBot());
        System.out.println("EchoBot started");
    }

    private static BotApi api() {
        return DI.gain(BotApi.class);
    }

    @Override
    public Class<TgUser> userClass() {
        return TgUser.class;
    }

    @Override
    public void onCallbackQuery(final long chatId, final String data, final TgUser user, final JsonNode json) {
        // The query id arrives as text, e.g. "901", and asLong parses it to 901.
        call(() -> api().sendReaction(new BotApi.ReactionMessage(json.get("callback_query").get("id").asLong(), "You pressed " + data, false)));
    }

    @Override
    public void onCommand(final long chatId, final String command, final TgUser user, final JsonNode json) {
        // The match is exact: "/start now" arrives as that whole string, as PollingTest shows, so
        // it gets no reply.
        if (command.equals("/start"))
            call(() -> api().sendText(new BotApi.TextMessage(new BotApi.Chat(chatId), "Hello, " + user.fullName, null, BUTTON)));
    }

    @Override
    public void onText(final long chatId, final String text, final TgUser user, final JsonNode json) {
        call(() -> api().sendText(new BotApi.TextMessage(new BotApi.Chat(chatId), text, null, null)));
    }

    @Override
    public void onMedia(final long chatId, final TgMedia media, final TgUser user, final JsonNode json) {
        call(() -> api().sendMedia(new BotApi.MediaMessage(new BotApi.Chat(chatId), media, null, media.caption, null, null)));
    }

    private interface ApiCall {
        void run() throws ApiException;
    }

    /**
     * BotApi methods throw the checked ApiException, which a plain Runnable can't, hence ApiCall.
     * Other exceptions still propagate.
     */
    private static void call(final ApiCall call) {
        try {
            call.run();
        } catch (ApiException e) {
            System.out.println("Bot API call failed: " + e.getMessage());
        }
    }
}
