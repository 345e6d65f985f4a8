/*
 * Runs one process-wide Telegram bot. A single instance, reached through static methods, takes the
 * token, bot name, update source and handler in init. It then builds the user constructor, binds a
 * checking BotApi wrapper and a scheduler in DI, and either registers a webhook endpoint or clears
 * the webhook and polls for updates every 500 ms. Each update goes through route, which builds the
 * user and sends callback queries, commands, text or media to the handler asynchronously. webAuth
 * checks web app init data with HMAC-SHA256 keyed from the token, so it needs init to have run
 * first.
 */
package org.ralrivex.tgbsdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ralrivex.fairhttp.Fair;
import org.ralrivex.fairhttp.FairCall;
import org.ralrivex.fairhttp.flow.FairResponse;
import org.ralrivex.fairhttp.service.DI;
import org.ralrivex.fairhttp.service.api.helpers.Endpoint;
import org.ralrivex.fairhttp.service.http.Response;
import org.ralrivex.fairhttp.service.tools.Json;
import org.ralrivex.helpers.Texts;
import org.ralrivex.helpers.gears.Either;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.TgUser;
import ru.melvanix.service.BotApi;
import ru.melvanix.throwz.ApiException;

final public class TgBot {
    private static final Logger logger = LoggerFactory.getLogger(TgBot.class);

    /**
     * Created eagerly at class load; every static entry point delegates to this one instance.
     */
    private static final AtomicReference<TgBot> ref = new AtomicReference<>(new TgBot());

    /**
     * Read once at class load, so the system property must be set before the class is first used.
     */
    private static final String API = System.getProperty("tgbot.api", "https://api.telegram.org");

    /**
     * Uppercase digits; the hash comparison in _webAuth ignores case, so lowercase server hashes
     * still match.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Makes the body of _init run at most once per process, even under concurrent init calls.
     */
    private final AtomicBoolean init = new AtomicBoolean(false);

    private String botName;

    private String botToken;
    /**
     * Must accept a single JsonNode; every user object, from updates and from webAuth, is built
     * through it.
     */
    private Constructor<? extends TgUser> userConstructor;

    private TgBot() {}

    /**
     * Calls after the first still validate their arguments and throw on bad input, but otherwise
     * do nothing.
     */
    public static void init(String botToken, String botName, Either<URL, Integer> updateData, MyTgBot<?> bot) {
        ref.get()._init(botToken, botName, updateData, bot);
    }

    /**
     * Returns null for empty data or a hash mismatch; a missing hash or user field ends in a
     * RuntimeException.
     */
    public static TgUser webAuth(String webInitData) {
        return ref.get()._webAuth(webInitData);
    }

    /**
     * The rawCall methods return responses unchecked; every other method passes the response
     * through checkSuccess and then reads "result".
     */
    private static BotApi getBotApi(String botToken) {
        final ApiImpl api = new ApiImpl(API + "/bot" + botToken + "/");
        return new BotApi() {
            public FairResponse rawCallSendText(TextMessage message) throws ApiException {return api.sendText(message);}
            public FairResponse rawCallSendMedia(MediaMessage message) throws ApiException {return api.sendMedia(message);}
            public FairResponse rawCallSendAlbum(Collection<MediaMessage> album, Chat target) throws ApiException {return api.sendAlbum(album, target);}
            public FairResponse rawCallEditText(TextMessage message, long editMessageId) throws ApiException {return api.editText(message, editMessageId);}
            public FairResponse rawCallEditMedia(MediaMessage message, long editMessageId) throws ApiException {return api.editMedia(message, editMessageId);}
            public FairResponse rawCallSendReaction(ReactionMessage message) throws ApiException {return api.sendReaction(message);}
            public FairResponse rawCallDropMessage(long messageId, Chat target) throws ApiException {return api.dropMessage(messageId, target);}
            public FairResponse rawCallUpdateReplyMarkup(long messageId, Keyboard replyMarkup, Chat target) throws ApiException {return api.updateReplyMarkup(messageId, replyMarkup, target);}

            // Rejects a null or empty body, a non-JSON body, and any reply whose "ok" is missing
            // or false, logging the call trace each time.
            private FairResponse checkSuccess(FairResponse r) throws ApiException {
                if (r == null || Texts.isEmpty(r.asString())) {
                    if (r != null) logger.error(r.callData.trace());
                    throw new ApiException("Reply is null");
                }
                final JsonNode js = r.asJson();

                if (js == null) {
                    logger.error(r.callData.trace());
                    throw new ApiException("Reply is not a json");
                }
                if (js.has("ok") && js.get("ok").asBoolean())
                    return r;
                logger.error(r.callData.trace());
                // The server's "description" becomes the exception message when present.
                throw new ApiException(js.has("description") ? js.get("description").asText() : "Call is not ok");
            }

            public JsonNode getUpdates(long offset) throws ApiException {
                return checkSuccess(api.getUpdates(offset)).asJson().get("result");
            }

            // Takes two requests: the first resolves the reference to a "file_path", the second
            // downloads the bytes from the file URL, and that second reply is not passed through
            // checkSuccess.
            public byte[] downloadFile(String refId) throws ApiException {
                final JsonNode meta = checkSuccess(api.downloadFile(refId)).asJson();
                final String file = API + "/file/bot" + botToken + "/" + meta.get("result").get("file_path").asText();
                return Fair.url(file).get().body;
            }

            public long sendText(TextMessage message) throws ApiException {
                return checkSuccess(api.sendText(message)).asJson().get("result").get("message_id").asLong();
            }

            public long sendMedia(MediaMessage message) throws ApiException {
                return checkSuccess(api.sendMedia(message)).asJson().get("result").get("message_id").asLong();
            }

            // "result" is an array of sent messages; ids are returned in array order.
            public List<Long> sendAlbum(Collection<MediaMessage> album, Chat target) throws ApiException {
                final JsonNode result = checkSuccess(api.sendAlbum(album, target)).asJson().get("result");
                final List<Long> list = new ArrayList<>();
                result.forEach(jsonNode -> list.add(jsonNode.get("message_id").asLong()));
                return list;
            }

            public void editText(TextMessage message, long editMessageId) throws ApiException {
                checkSuccess(api.editText(message, editMessageId));
            }

            public void editMedia(MediaMessage message, long editMessageId) throws ApiException {
                checkSuccess(api.editMedia(message, editMessageId));
            }

            public void sendReaction(ReactionMessage message) throws ApiException {
                checkSuccess(api.sendReaction(message));
            }

            public void dropMessage(long messageId, Chat target) throws ApiException {
                checkSuccess(api.dropMessage(messageId, target));
            }

            public void updateReplyMarkup(long messageId, Keyboard replyMarkup, Chat target) throws ApiException {
                checkSuccess(api.updateReplyMarkup(messageId, replyMarkup, target));
            }
        };
    }

    private TgUser _webAuth(String webInitData) {
        if (Texts.isEmpty(webInitData))
            return null;
        // Atomic holders let the stream lambda record values, since captured locals must be
        // effectively final.
        final AtomicReference<String> hashRef = new AtomicReference<>(null);
        final AtomicReference<String> user = new AtomicReference<>(null);

        // data-check string: all decoded pairs except hash, sorted and joined by newlines
        final String check = Arrays.stream(webInitData.split("&"))
                .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8))
                .peek(s -> {
                    // Pairs are already URL-decoded here; if a key repeats, the later pair
                    // overwrites the earlier one.
                    if (s.startsWith("user="))
                        user.set(s);
                    else if (s.startsWith("hash="))
                        hashRef.set(s);
                })
                .filter(s -> !s.startsWith("hash="))
                .sorted()
                .collect(Collectors.joining("\n"));

        try {
            // The secret key is HMAC-SHA256 of the token keyed with "WebAppData"; the check string
            // is then signed with that key and compared as hex with the text after "hash=". A
            // missing hash gives a null pointer, caught below.
            if (!bytesToHex(hmacSha256(check, hmacSha256(botToken, "WebAppData".getBytes(StandardCharsets.UTF_8)))).equalsIgnoreCase(hashRef.get().split("=")[1].trim()))
                return null;
            // The limit of 2 keeps any '=' inside the user JSON intact.
            return buildUser(Json.parse(user.get().split("=", 2)[1]));
        } catch (Exception e) {
            throw new RuntimeException("Cant auth webapp: " + e.getMessage(), e);
        }
    }

    private byte[] hmacSha256(String data, byte[] key) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each byte becomes two hex digits; for byte -1, masking gives 255, and 255>>>4 = 15 and
     * 255&15 = 15, giving "FF". Without the mask, the sign-extended negative index would throw.
     */
    private String bytesToHex(byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            final int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * A callback_query is checked before a message; other update kinds are ignored. The user is
     * built on the calling thread, so constructor failures reach the caller, while handlers run on
     * the common pool.
     */
    private <K extends TgUser> void route(JsonNode node, MyTgBot<K> bot) {
        if (node.has("callback_query")) {
            final JsonNode cbNode = node.get("callback_query");
            final K user = buildUser(cbNode.get("from"));
            // path() yields 0 as the chat id when the callback carries no message.
            CompletableFuture.runAsync(() -> bot.onCallbackQuery(cbNode.path("message").path("chat").path("id").asLong(), cbNode.get("data").asText(), user, node));
        } else if (node.has("message")) {
            final JsonNode msg = node.get("message");
            final K user = buildUser(msg.get("from"));
            if (msg.has("text")) {
                // "/cmd@botName arg" keeps the space before its argument
                String t = Texts.notNull(msg.get("text").asText()).replaceFirst("^(/\\w+)@" + Pattern.quote(botName) + "(?=\\s|$)", "$1").replace("@" + botName + " ", "");
                // For a bot named MyBot, the text "@MyBot " shrinks to an empty string and is
                // dropped here, as is a bare "/".
                if (t.isBlank() || t.equals("/"))
                    return;
                if (t.startsWith("/"))
                    CompletableFuture.runAsync(() -> bot.onCommand(msg.get("chat").get("id").asLong(), t, user, node));
                else
                    CompletableFuture.runAsync(() -> bot.onText(msg.get("chat").get("id").asLong(), t, user, node));
            } else {
                // Messages without text go to TgMedia; a null result means an unhandled kind and
                // is dropped.
                TgMedia media = TgMedia.fromMessage(msg);

                if (media != null)
                    CompletableFuture.runAsync(() -> bot.onMedia(msg.get("chat").get("id").asLong(), media, user, node));
            }
        }
    }

    /**
     * Runs from the JVM shutdown hook; any failure, including no bound scheduler, is ignored.
     */
    private void _shutdown() {
        try {
            DI.gain(ScheduledExecutorService.class).close();
        } catch (Exception ignored) {}
    }

    private void _init(String botToken, String botName, Either<URL, Integer> updateData, MyTgBot<?> bot) {
        // These checks run before the once-guard, so repeated calls with bad arguments still
        // throw.
        if (Texts.isEmpty(botToken)) throw new NullPointerException("botToken is null");
        if (updateData == null) throw new NullPointerException("updateData is null");
        if (Texts.isEmpty(botName)) throw new NullPointerException("botName is null");

        if (!init.compareAndSet(false, true))
            return;

        // Hook is added before the scheduler exists; _shutdown tolerates that.
        Runtime.getRuntime().addShutdownHook(new Thread(this::_shutdown));

        this.botName = botName;
        this.botToken = botToken;

        Class<? extends TgUser> userClass = bot.userClass();

        // A handler without its own user class gets plain TgUser objects.
        if (userClass == null)
            userClass = TgUser.class;

        try {
            // At this point the init flag is already set, so a later init call returns without
            // retrying this lookup.
            userConstructor = userClass.getDeclaredConstructor(JsonNode.class);
        } catch (Exception e) {
            throw new NullPointerException("Cant build user constructor from class '" + userClass + "' :: " + e.getMessage());
        }

        final BotApi impl = getBotApi(botToken);
        DI.bindProvider(BotApi.class, () -> impl);

        // The same setwebhook call serves both branches: set a URL, or clear it.
        final FairCall call = Fair.url(API + "/bot" + botToken + "/setwebhook");

        final ObjectNode payload = Json.newObject();

        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);

        // Bound in DI so the shutdown hook can close the same instance.
        DI.bindProvider(ScheduledExecutorService.class, () -> scheduler);

        // The left side (a URL) selects webhook mode; otherwise updates are polled.
        if (updateData.left.isPresent()) {

            // The endpoint sits on the URL's path and replies Ok at once; routing runs on another
            // thread so slow handlers never delay the reply.
            DI.endpoints(Endpoint.sync(Endpoint.Method.POST, updateData.left.get().getPath(), (request, map) -> {
                CompletableFuture.runAsync(() -> route(request.bodyJson(), bot));
                return Response.Ok();
            }));
            call.post(payload.put("url", updateData.left.get().toExternalForm()));
        } else {
            // empty url clears the webhook, updates are polled instead
            call.post(payload);
            // A single payload node is reused; fixed-delay scheduling never overlaps runs, so it
            // is not shared concurrently.
            final ObjectNode updatesNode = Json.newObject();
            final FairCall ucall = Fair.url(API + "/bot" + botToken + "/getUpdates");
            // Starting at 0 asks for all pending updates.
            AtomicLong offset = new AtomicLong(0);

            // Each run starts 500 ms after the previous one finished, after a first delay of 500
            // ms.
            scheduler.scheduleWithFixedDelay(() -> {
                try {
                    updatesNode.put("offset", offset.get());
                    final JsonNode updates = ucall.post(updatesNode).asJson().get("result");

                    // A missing or empty "result" just waits for the next run.
                    if (updates == null || updates.isEmpty())
                        return;

                    for (int i = 0; i < updates.size(); i++) {
                        int id = updates.get(i).get("update_id").asInt();

                        // Offset becomes the highest id plus one, e.g. ids 41 and 42 give 43, so
                        // the server drops them. It is set before routing, so a failing update is
                        // not fetched again.
                        if (id >= offset.get())
                            offset.set(id + 1);

                        // A failure in one update is logged without stopping the rest of the
                        // batch.
                        try {
                            route(updates.get(i), bot);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    // Catching here keeps the task scheduled; an exception escaping the runnable
                    // would cancel all later runs.
                    logger.error(e.getMessage(), e);
                }
            }, 500, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The cast to K is unchecked, so a class mismatch surfaces at the caller. Calling this before
     * init has set the constructor throws.
     */
    private <K extends TgUser> K buildUser(JsonNode node) {
        if (userConstructor == null)
            throw new NullPointerException("No user constructor defined");
        try {
            return (K) userConstructor.newInstance(node);
        } catch (Exception e) {
            throw new RuntimeException("Cant build user :" + e.getMessage(), e);
        }
    }
}
