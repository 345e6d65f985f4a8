/*
 * Records each callback as a line of text in a queue, and starts the BotApiStandIn server that
 * tests post updates to. Tests call startStandIn before TgBot.init, post updates with user, and
 * read the lines back in order with next.
 */
package org.ralrivex.tgbsdk;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ralrivex.fairhttp.Fair;
import org.ralrivex.fairhttp.service.tools.Json;

import ru.melvanix.model.TgMedia;
import ru.melvanix.model.TgUser;
import standin.BotApiStandIn;

/**
 * A bot that writes each callback it gets as a line, and the stand-in the tests run it against.
 */
class RecordingBot<K extends TgUser> implements MyTgBot<K> {
	/**
	 * Callbacks add lines as updates arrive, and the test thread takes them in the same order.
	 */
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
	private final Class<K> userClass;
	static String standIn;

	RecordingBot(final Class<K> userClass) {
		this.userClass = userClass;
	}

	/**
	 * Starts the stand-in and points TgBot at it, before TgBot is loaded.
	 */
	static void startStandIn() throws IOException {
		// Port 0 lets the system choose a free port, and the actual port is read back.
		standIn = "http://localhost:" + BotApiStandIn.start(0).getAddress().getPort();
		System.setProperty("tgbot.api", standIn);
	}

	static JsonNode user(final String path, final String json) throws Exception {
		// Every single quote becomes a double quote, so tests can write JSON in Java strings but
		// can't put an apostrophe in a value.
		return Fair.url(standIn + "/user/" + path).post(Json.parse(json.replace('\'', '"'))).asJson().get("result");
	}

	String next() throws InterruptedException {
		// Answers null after 10 seconds with no callback, so a missing callback fails the test's
		// assertEquals instead of hanging.
		return calls.poll(10, TimeUnit.SECONDS);
	}

	@Override
	public Class<K> userClass() {
		return userClass;
	}

	@Override
	public void onCallbackQuery(final long chatId, final String data, final K user, final JsonNode json) {
		// E.g. "callback -100 pressed TgUser Ann". The class name shows which user class TgBot
		// built.
		calls.add("callback " + chatId + " " + data + " " + user.getClass().getSimpleName() + " " + user.firstName);
	}

	@Override
	public void onCommand(final long chatId, final String command, final K user, final JsonNode json) {
		calls.add("command " + chatId + " " + command + " " + user.getClass().getSimpleName() + " " + user.firstName);
	}

	@Override
	public void onText(final long chatId, final String text, final K user, final JsonNode json) {
		calls.add("text " + chatId + " " + text + " " + user.getClass().getSimpleName() + " " + user.firstName);
	}

	@Override
	public void onMedia(final long chatId, final TgMedia media, final K user, final JsonNode json) {
		calls.add("media " + chatId + " " + media.type + " " + media.caption + " " + user.getClass().getSimpleName() + " " + user.firstName);
	}
}
