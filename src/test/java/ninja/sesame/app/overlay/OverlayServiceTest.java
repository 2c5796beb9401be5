package ninja.sesame.app.overlay;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.activities.MainActivity;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private Application app;
    private ServiceController<OverlayService> service;
    private ViewGroup overlay;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        app = RuntimeEnvironment.getApplication();
        Tracker.hits.clear();
        String[] packages = {"com.whatsapp", "com.spotify.music", "com.ubercab"};
        Apps.install(packages);
        for (int i = 0; i < packages.length; i++) {
            Link.App link = Sesame.linkStore.getOrMake(packages[i], Link.Type.APP_LINK);
            link.displayLabel = new String[]{"WhatsApp", "Spotify", "Uber"}[i];
            link.lastUsed = System.currentTimeMillis() + i;
            LinkUtils.createStaticDeepLink(link, null);
        }
        ShadowSettings.setCanDrawOverlays(true);
        Prefs.putBoolean("ftux_complete", true);
    }

    // the settings switch starts the overlay (or, switched off, stops it)
    private void toggleEdgeLaunchInSettings() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.settings_edgeLaunchEnabled).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(OverlayService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(WindowManager.class))).getViews();
        View last = views.get(views.size() - 1);
        overlay = last instanceof OverlayRootView ? (ViewGroup) last : null;
    }

    private void click(int... ids) {
        for (int id : ids) {
            overlay.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View firstResult() {
        RecyclerView results = overlay.findViewById(R.id.edge_recycler);
        results.measure(0, 0);
        results.layout(0, 0, 320, 470);
        return results.getChildAt(0);
    }

    // the service gets the intent the app sent it, as Android would deliver it
    private void deliverNextServiceIntent(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        service.withIntent(intent).startCommand(0, 2);
    }

    private static boolean sent(String category, String action, String label) {
        return Tracker.hits.stream().anyMatch(hit -> category.equals(hit.get("&ec")) && action.equals(hit.get("&ea")) && label.equals(hit.get("&el")));
    }

    private boolean shows(int id) {
        return overlay.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void settingsSwitchShowsTheEdgeWhoseSearchLaunchesAnApp() {
        toggleEdgeLaunchInSettings();
        assertTrue(shows(R.id.edge_clickArea));
        assertFalse(shows(R.id.edge_recents) || shows(R.id.keysContainer));

        click(R.id.edge_clickArea);
        assertTrue(shows(R.id.edge_recents) && shows(R.id.keysContainer));
        assertTrue(sent("edgelaunch", "show", "edgelaunch"));

        click(R.id.key_W, R.id.key_H);
        assertTrue(shows(R.id.edge_recycler));
        assertFalse(shows(R.id.edge_recents));
        View row = firstResult();
        assertEquals(1, ((RecyclerView) overlay.findViewById(R.id.edge_recycler)).getAdapter().getItemCount());
        assertEquals("WhatsApp", ((TextView) row.findViewById(R.id.li_displayLabel)).getText().toString());

        row.findViewById(R.id.li_header).performClick();
        assertEquals("com.whatsapp", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        deliverNextServiceIntent(OverlayService.ACTION_EDGE_LAUNCH_RESET);
        assertTrue(shows(R.id.edge_clickArea));
        assertFalse(shows(R.id.edge_recycler) || shows(R.id.keysContainer));
    }

    @Test
    public void recentAppTapLaunchesItAndBackSystemDialogsAndTheSwitchCloseTheOverlay() {
        toggleEdgeLaunchInSettings();
        click(R.id.edge_clickArea);
        assertTrue(shows(R.id.edge_imgRecentsIcon_02));
        assertFalse(shows(R.id.edge_imgRecentsIcon_03));

        // the most recently used app comes first
        click(R.id.edge_imgRecentsIcon_00);
        assertEquals("com.ubercab", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(sent("edgelaunch", "click", "com.ubercab"));
        // the link and the overlay each ask for the reset
        deliverNextServiceIntent(OverlayService.ACTION_EDGE_LAUNCH_RESET);
        deliverNextServiceIntent(OverlayService.ACTION_EDGE_LAUNCH_RESET);
        assertFalse(shows(R.id.edge_recents));

        click(R.id.edge_clickArea);
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        deliverNextServiceIntent(OverlayService.ACTION_EDGE_LAUNCH_RESET);
        assertFalse(shows(R.id.edge_recents));

        click(R.id.edge_clickArea);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        deliverNextServiceIntent(OverlayService.ACTION_EDGE_LAUNCH_RESET);
        assertFalse(shows(R.id.edge_recents));

        toggleEdgeLaunchInSettings();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(overlay);
    }

    @Test
    public void withoutTheOverlayPermissionTheServiceStopsAtOnce() {
        ShadowSettings.setCanDrawOverlays(false);
        toggleEdgeLaunchInSettings();
        assertNull(overlay);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void locationPromptOfARideAppInTheOverlayIsHarmless() {
        toggleEdgeLaunchInSettings();
        click(R.id.edge_clickArea, R.id.key_U, R.id.key_B, R.id.key_E, R.id.key_R);
        ViewGroup rides = firstResult().findViewById(R.id.li_rideInfoContainer);
        rides.getChildAt(0).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
