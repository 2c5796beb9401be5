package ninja.sesame.app.background;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.Settle;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest {

    private final Set<String> responses = new TreeSet<>();
    private WebServices services;
    private Settle settle;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        services = new WebServices().start();
        settle = new Settle();
    }

    @After
    public void tearDown() {
        services.stop();
    }

    private BackgroundTasks.ResponseHolder holder() {
        return new BackgroundTasks.ResponseHolder() {
            @Override
            public void run() {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                responses.add(url + " -> " + response);
            }
        };
    }

    @Test
    public void postTaskPostsItsFormAndHandsTheAnswerToTheMainThread() {
        services.answer("api.example/app/auth/spotify_exchange.php", "{\"access_token\":\"abc\"}");

        new BackgroundTasks.PostTask(holder()).execute("https://api.example/app/auth/spotify_exchange.php",
                "code", "a b&c", "redirect_uri", "sesame://spotify");
        settle.run();

        WebServices.Request sent = services.received("api.example/app/auth/spotify_exchange.php").get(0);
        assertEquals("POST", sent.method);
        assertEquals("code=a+b%26c&redirect_uri=sesame%3A%2F%2Fspotify", sent.body);
        assertEquals("[https://api.example/app/auth/spotify_exchange.php -> {\"access_token\":\"abc\"}]", responses.toString());
    }

    @Test
    public void requestTaskSendsGzipBase64AndReadsPlainOrEncodedAnswers() throws Exception {
        services.answer("infocards.example/app/plain.php", "[1,2]");
        services.answer("infocards.example/app/packed.php", WebServices.encode("[{\"id\":\"x/y\"}]"));

        new BackgroundTasks.RequestTask(holder()).execute("{\"build\":\"release\"}", "https://infocards.example/app/%s.php", "plain");
        new BackgroundTasks.RequestTask(holder()).execute("{}", "https://infocards.example/app/packed.php");
        settle.run();

        WebServices.Request sent = services.received("infocards.example/app/plain.php").get(0);
        assertEquals("POST", sent.method);
        assertNotEquals(sent.body, sent.decodedBody);
        assertEquals("{\"build\":\"release\"}", sent.decodedBody);
        assertEquals("[https://infocards.example/app/packed.php -> [{\"id\":\"x/y\"}], "
                + "https://infocards.example/app/plain.php -> [1,2]]", responses.toString());
    }

    @Test
    public void aFailedRequestGivesNull() {
        services.answer("api.example/app/auth/spotify_exchange.php", 500, "{\"error\":\"down\"}");

        new BackgroundTasks.PostTask(holder()).execute("https://api.example/app/auth/spotify_exchange.php", "code", "c");
        new BackgroundTasks.RequestTask(holder()).execute("{}", "https://infocards.example/app/get_info_cards.php");
        settle.run();

        assertEquals("[https://api.example/app/auth/spotify_exchange.php -> null, "
                + "https://infocards.example/app/get_info_cards.php -> null]", responses.toString());
    }
}
