/*
 * Runs the online score client Input through three setups in order: nothing listening, a local
 * HTTP server whose answers cannot be parsed, and a server process from OnlineScoresTest. Each
 * call's result code is checked, and the profile installed as GameState.currentProfile is watched
 * so that its category, enabled and visible fields change only after a call returns 0.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** The online client (Input) against no server, a server whose answers cannot be read, and the stand-in. */
public class ScoreClientTest {

	@Test
	public void eachResultCodeComesBackAndOnlySuccessChangesTheProfile() throws Exception {
		GameRunner.start();
		// Client calls begin only once SelectorScreen.count is 8, the state StartupTest waits for
		// as the language picker.
		GameRunner.waitFor("the start-up to end", new GameRunner.Check() {
			public boolean holds() {
				return SelectorScreen.count == 8;
			}
		});
		Profile p = new Profile("Cleo", 0);
		GameState.currentProfile = p;

		// nothing listening: 2 (no connection)
		assertEquals(2, Input.readKey());
		assertEquals(2, Input.submitScore(0, 10));
		assertEquals(2, Input.validateTable(0));
		assertEquals(2, Input.readKey(true));
		assertEquals("-", p.category);
		assertFalse(p.enabled);

		// answers that cannot be read: 1 (an HTTP error, no code, a registration or a row cut short)
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 18181), 0);
		bad.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws java.io.IOException {
				String path = e.getRequestURI().getPath();
				// /up gets "<html>" with no code, /top a code followed by a row of only two
				// fields, and every other path a bare "0"; /score also gets status 500.
				byte[] body = (path.equals("/up") ? "<html>" : path.equals("/top") ? "0\n1\tCleo" : "0").getBytes("UTF-8");
				e.sendResponseHeaders(path.equals("/score") ? 500 : 200, body.length);
				OutputStream out = e.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		bad.start();
		try {
			assertEquals(1, Input.submitScore(0, 10));
			assertEquals(1, Input.readKey(true));
			assertEquals(1, Input.readKey());
			assertEquals(1, Input.validateTable(0));
			assertEquals("-", p.category);
			assertFalse(p.enabled);
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			bad.stop(0);
		}

		Process server = OnlineScoresTest.startServer();
		try {
			assertEquals(403, Input.readKey(true)); // not registered
			assertEquals(0, Input.submitScore(0, 500)); // an unregistered player may send
			assertEquals(400, Input.submitScore(3, 500)); // no table 3
			assertEquals(0, Input.readKey());
			assertTrue(p.enabled);
			assertFalse("-".equals(p.category) || "-".equals(p.subtitle));
			// ScoreServer answers 202 while a player has a key but has not yet sent /up, which is
			// the state right after the registration above.
			assertEquals(202, Input.submitScore(0, 700)); // the earlier results are not on the server yet
			p.visible = true;
			assertEquals(0, Input.readKey(true));
			assertFalse(p.visible);
			assertEquals(0, Input.submitScore(0, 600));

			assertEquals(0, Input.validateTable(0));
			assertEquals(1, Input.rowCount);
			assertEquals("1", Input.rankList[0]);
			assertEquals("Cleo", Input.nameList[0]);
			// 700 and not the later 600, because the server keeps the best score per mode.
			assertEquals("700", Input.scoreList[0]);
			assertTrue(Input.ownRow[0]);
			assertEquals(0, Input.validateTable(1));
			assertEquals(0, Input.rowCount);

			String key = p.subtitle;
			p.subtitle = "wrong";
			p.visible = true;
			assertEquals(403, Input.submitScore(0, 800));
			assertEquals(403, Input.readKey(true));
			assertTrue(p.visible);
			p.subtitle = key;
			assertEquals(0, Input.submitScore(0, 800));
		} finally {
			server.destroy();
		}
	}
}
