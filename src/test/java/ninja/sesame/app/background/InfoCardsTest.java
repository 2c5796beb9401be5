package ninja.sesame.app.background;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.LockScreens;
import ninja.sesame.app.R;
import ninja.sesame.app.Settle;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.util.Prefs;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InfoCardsTest {

    private static final String CARDS = "infocards.example/app/get_info_cards.php";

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

    private static String card(String id, String text, int afterLinkCount) {
        return "{\"id\":\"info://ninja.sesame/edu#" + id + "\",\"contentLayout\":\"ninja.sesame.app:layout/info_card_basic\","
                + "\"content\":[{\"id\":\"ninja.sesame.app:id/info_txtMessage\",\"type\":\"android.widget.TextView\",\"src\":\"" + text + "\"}],"
                + "\"displayConditions\":{\"afterLinkCount\":" + afterLinkCount + "}}";
    }

    private void joinWifi() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        settle.after(Duration.ofMinutes(2));
    }

    @Test
    public void joiningWifiFetchesInfoCardsThatTheLockScreenShowsWhenTheirConditionsHold() throws Exception {
        services.answer(CARDS, WebServices.encode("[" + card("20_Tip", "Try <b>Sesame</b>", 0) + "," + card("21_Later", "Not yet", 99) + "]"));

        joinWifi();
        joinWifi();

        assertEquals(1, services.received(CARDS).size());
        assertEquals("{\"build\":\"release\",\"versionCode\":54}", services.received(CARDS).get(0).decodedBody);
        assertEquals("[info://ninja.sesame/edu#20_Tip, info://ninja.sesame/edu#21_Later]", AppCaches.infoCardTemplates.keySet().toString());

        Prefs.putBoolean("ftux_complete", true);
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        settle.run();
        String shown = LockScreens.texts(lockScreen.findViewById(R.id.cardRecycler));
        assertTrue(shown, shown.contains("Try Sesame|"));
        assertTrue(shown, !shown.contains("Not yet"));
    }

    @Test
    public void aMalformedAnswerAddsNoCards() {
        services.answer(CARDS, "{\"error\":\"maintenance\"}");

        joinWifi();

        assertEquals(1, services.received(CARDS).size());
        assertTrue(AppCaches.infoCardTemplates.isEmpty());
    }
}
