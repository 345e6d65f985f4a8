/*
 * Starts TgBot in webhook mode with a custom user class. It then checks that an update posted to
 * BotApiStandIn reaches onText with a Member built for the sender.
 */
package org.ralrivex.tgbsdk;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.ServerSocket;
import java.net.URI;

import org.junit.jupiter.api.Test;
import org.ralrivex.helpers.gears.Either;

import ru.melvanix.model.TgUser;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WebhookTest {
	public static class Member extends TgUser {
		public Member(final JsonNode node) {
			super(node);
		}
	}

	@Test
	void webhookUpdateReachesItsCallback() throws Exception {
		RecordingBot.startStandIn();
		// Binding port 0 finds a free port. The socket closes before init so the webhook can bind
		// that port, which is named both in fairhttp.port and in the URL.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("fairhttp.port", String.valueOf(free.getLocalPort()));
		}
		final RecordingBot<Member> bot = new RecordingBot<>(Member.class);
		TgBot.init("123:abc", "testbot", Either.left(new URI("http://localhost:" + System.getProperty("fairhttp.port") + "/hook").toURL()), bot);

		RecordingBot.user("update", "{'message':{'from':{'id':42,'first_name':'Ann'},'text':'hello'}}");
		assertEquals("text 42 hello Member Ann", bot.next());
	}
}
