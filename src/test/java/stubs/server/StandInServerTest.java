package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Smoke test of the server stand-in (stubs/server): a new player's guest login gets the refresh
 * token alone, and after complete_tutorial the same device gets a full login packet. It talks
 * through plain HttpsURLConnection with the JVM's default trust, so it also checks that
 * javax.net.ssl.trustStore names the stand-in's keystore.
 */
public class StandInServerTest {

    private static final String GUEST = "grant_type=" + enc("urn:athinkingape:temporary:v1")
            + "&client_information=" + enc("{\"android_id\":\"smoke-test\"}");

    private StandInServer server;
    private File state;

    @Before
    public void setUp() throws Exception {
        state = Files.createTempFile("standin-accounts", ".properties").toFile();
        state.delete();
        server = new StandInServer(new File("stubs/server"), state, "auto",
                new PrintStream(new ByteArrayOutputStream()));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        state.delete();
    }

    @Test
    public void guestLoginThenTutorialThenReturningLogin() throws Exception {
        String first = post("game/login/oauth/", GUEST);
        assertTrue(first, first.matches("\\{\"refresh_token\":\"[^\"]+\"\\}"));
        String token = first.replaceAll(".*\"refresh_token\":\"([^\"]+)\".*", "$1");

        post("game/registration/oauth/create_game_user/", "refresh_token=" + token + "&username=Smoke");
        assertEquals("{\"refresh_token\":\"" + token + "\",\"tutorial\":true}", post("game/login/oauth/", GUEST));

        String packet = post("game/registration/oauth/complete_tutorial/", "refresh_token=" + token);
        assertTrue(packet, packet.startsWith("{") && packet.contains("\"access_token\": \"at-" + token + "\""));

        String returning = post("game/login/oauth", "grant_type=refresh_token&refresh_token=" + token);
        assertTrue(returning, returning.contains("\"username\": \"Smoke\"") && returning.contains("\"game_user\""));

        assertEquals("0", post("game/relationship/get_follower_count/", ""));
        assertEquals("{\"exception\":\"Not available offline\"}", post("game/no/such/path/", ""));
    }

    private static String post(String path, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + StandInServer.API_PORT + "/" + path)
                .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
