package ninja.sesame.app.linkers;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import ninja.sesame.app.Apps;
import ninja.sesame.app.Fresh;
import ninja.sesame.app.LockScreens;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.Settle;
import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.background.LocationProvider;
import ninja.sesame.app.models.Link;
import ninja.sesame.app.models.RideComparison;
import ninja.sesame.app.models.RideComparison.ServiceType;
import ninja.sesame.app.models.ScoredLink;
import ninja.sesame.app.recycler.ride.RideViewHolder;
import ninja.sesame.app.util.JsonUtils;
import ninja.sesame.app.util.Prefs;
import standin.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RidesTest {

    private static final String TOKEN = "launcher-service.example/app/auth/lyft_get_token.php";
    private static final String ETA = "api.lyft.com/v1/eta";
    private static final String COST = "api.lyft.com/v1/cost";
    private static final String UBER_TIME = "api.uber.com/v1.2/estimates/time";
    private static final String UBER_PRICE = "api.uber.com/v1.2/estimates/price";
    private static final String ECHO = "launcher-service.example/app/remote_echo.php";

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final Location berlin = new Location(LocationManager.GPS_PROVIDER);
    private final AtomicInteger refreshed = new AtomicInteger();
    private final Runnable refresher = refreshed::incrementAndGet;
    private WebServices services;
    private Settle settle;

    @Before
    public void setUp() throws Exception {
        Fresh.start();
        set(LocationProvider.class, "lastLocation", null);
        set(LocationProvider.class, "fetching", false);
        set(LyftRides.class, "retryCount", 0L);
        for (Class<?> callback : LyftRides.class.getDeclaredClasses()) {
            if (callback.getSimpleName().endsWith("Callback")) {
                set(callback, "failureCount", 0);
            }
        }
        GlobalState.rideComparison = new RideComparison();
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.405);
        berlin.setTime(System.currentTimeMillis());
        services = new WebServices().start()
                .answer(TOKEN, "{\"access_token\":\"t0k\",\"expires_in\":3600}")
                .answer(ETA, "{\"eta_estimates\":[{\"ride_type\":\"lyft_line\",\"display_name\":\"Lyft Line\",\"eta_seconds\":180}]}")
                .answer(COST, "{\"cost_estimates\":[{\"ride_type\":\"lyft_line\",\"display_name\":\"Lyft Line\",\"primetime_percentage\":\"25%\"}]}")
                .answer(UBER_TIME, "{\"times\":[{\"product_id\":\"a1\",\"display_name\":\"uberX\",\"estimate\":240}]}")
                .answer(UBER_PRICE, "{\"prices\":[{\"product_id\":\"a1\",\"display_name\":\"uberX\",\"surge_multiplier\":1.6}]}");
        settle = new Settle();
    }

    @After
    public void tearDown() {
        services.stop();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private LockScreenActivity lockScreenWithRideApps(String... packages) throws Exception {
        Apps.install(packages);
        for (String pkg : packages) {
            Link.App ride = Sesame.linkStore.getOrMake(pkg, Link.Type.APP_LINK);
            ride.lastUsed = System.currentTimeMillis();
        }
        Prefs.putBoolean("ftux_complete", true);
        LockScreenActivity lockScreen = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        settle.run();
        return lockScreen;
    }

    private void setLyftToken(long expiresOn) {
        Prefs.putString("lyft_auth_granted", JsonUtils.toJson("accessToken", "t0k", "expiresOn", expiresOn));
    }

    private String echoes() {
        StringBuilder all = new StringBuilder();
        for (WebServices.Request echo : services.received(ECHO)) {
            all.append(echo.decodedBody).append('\n');
        }
        return all.toString();
    }

    @Test
    public void rideCardsListLyftAndUberRidesForAFreshLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LockScreenActivity lockScreen = lockScreenWithRideApps("me.lyft.android", "com.ubercab");
        assertTrue(LocationProvider.isFetching());
        assertEquals(0, services.received(ETA).size() + services.received(UBER_TIME).size());

        shadowOf(locations).simulateLocation(berlin);
        settle.run();

        assertEquals(berlin, LocationProvider.getLastLocation());
        assertEquals(1, services.received(TOKEN).size());
        WebServices.Request eta = services.received(ETA).get(0);
        assertEquals("lat=52.52&lng=13.405", eta.query);
        assertEquals("Bearer t0k", eta.headers.get("Authorization").get(0));
        WebServices.Request uber = services.received(UBER_PRICE).get(0);
        assertEquals("Token YOUR_UBER_SERVER_TOKEN", uber.headers.get("Authorization").get(0));
        assertEquals("start_latitude=52.52&start_longitude=13.405&end_latitude=52.52&end_longitude=13.405", uber.query);
        String shown = LockScreens.texts(lockScreen.findViewById(R.id.cardRecycler));
        assertTrue(shown, shown.contains("Lyft Line +25%|3 min|"));
        assertTrue(shown, shown.contains("uberX @1.6X|4 min|"));
    }

    @Test
    public void withoutLocationPermissionTheCardAsksForItAndThenShowsRides() throws Exception {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LockScreenActivity lockScreen = lockScreenWithRideApps("me.lyft.android");
        View recycler = lockScreen.findViewById(R.id.cardRecycler);
        TextView ask = (TextView) ((ViewGroup) recycler.findViewById(R.id.li_rideInfoContainer)).getChildAt(0);
        assertTrue(ask.getText().toString(), ask.getText().toString().contains("Tap here to allow location access"));

        ScoredLink lyft = new ScoredLink(Sesame.linkStore.get("me.lyft.android"), 1);
        View overlayCard = LayoutInflater.from(app).inflate(R.layout.li_ride_service_container, null);
        new RideViewHolder(overlayCard).bind(lyft, true, true);
        ((ViewGroup) overlayCard.findViewById(R.id.li_rideInfoContainer)).getChildAt(0).performClick();
        View untapped = LayoutInflater.from(app).inflate(R.layout.li_ride_service_container, null);
        RideViewHolder untappedRow = new RideViewHolder(untapped);
        untappedRow.bind(lyft, true, true);
        assertNull(shadowOf(lockScreen).getLastRequestedPermission());  // the overlay's card has no activity to ask from

        ask.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(lockScreen).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lockScreen.onRequestPermissionsResult(101, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        settle.run();

        assertTrue(LockScreens.texts(recycler), LockScreens.texts(recycler).contains("Lyft Line +25%|3 min|"));
        untappedRow.bind(lyft, true, true); // granted elsewhere, rides known
        assertTrue(LockScreens.texts(untapped), LockScreens.texts(untapped).contains("Lyft Line +25%|3 min|"));
    }

    @Test
    public void lyftAndUberErrorAnswersAreEchoedAndLyftRetries() {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
        setLyftToken(System.currentTimeMillis() + 600000);
        services.answer(ETA, 401, "{\"error\":\"invalid_token\",\"error_description\":\"revoked\"}");
        services.answer(UBER_PRICE, 401, "{\"code\":\"unauthorized\",\"message\":\"Invalid server token\"}");

        LyftRides.fetchRideEstimates(berlin, refresher);
        UberRides.fetchRideEstimates(berlin, refresher);
        settle.run();

        assertTrue(echoes(), echoes().contains("ERROR: cannot contact Lyft servers: err='invalid_token', desc='revoked', details='N/A'"));
        assertTrue(echoes(), echoes().contains("ERROR: cannot contact Uber servers: code='unauthorized', message='Invalid server token'"));
        assertEquals(2, refreshed.get());

        settle.after(Duration.ofSeconds(3));
        assertEquals(2, services.received(ETA).size());
        assertEquals(1, services.received(UBER_PRICE).size());
    }

    @Test
    public void aTokenThatExpiresBeforeTheRequestIsRefreshedAndTheRefresherStillRuns() {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
        setLyftToken(System.currentTimeMillis() + 600000);
        LyftRides.fetchRideEstimates(berlin, refresher);
        setLyftToken(System.currentTimeMillis() - 1);

        settle.run();

        assertTrue(services.received(TOKEN).size() > 0);
        assertTrue(refreshed.get() > 0);
        assertEquals("", echoes());
        assertEquals(180, GlobalState.rideComparison.getRideEta(ServiceType.LYFT, "lyft_line"));
    }

    @Test
    public void aLyftTokenErrorIsEchoedAndAskedForAgain() {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
        services.answer(TOKEN, "{\"error\":\"invalid_client\",\"error_description\":\"unknown\"}");

        LyftRides.fetchRideEstimates(null, refresher);
        settle.after(Duration.ofSeconds(3));

        assertEquals(2, services.received(TOKEN).size());
        assertTrue(echoes(), echoes().contains("ERROR: cannot authenticate with Lyft: err='invalid_client', desc='unknown', details='N/A'"));
        assertEquals(0, services.received(ETA).size() + refreshed.get());

        settle.after(Duration.ofSeconds(3));
        settle.after(Duration.ofSeconds(3)); // the retries stop after three requests
        assertEquals(3, services.received(TOKEN).size());
        LyftRides.fetchRideEstimates(null, refresher); // a later refresh asks again
        settle.run();
        assertEquals(4, services.received(TOKEN).size());
    }

    @Test
    public void withoutAnyLocationNothingIsFetched() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationProvider.LocationCallback callback = new LocationProvider.LocationCallback() {
            @Override
            public void run() {
                refreshed.incrementAndGet();
            }
        };

        LocationProvider.fetchLocation(callback);
        LyftRides.fetchRideEstimates(null, refresher);
        UberRides.fetchRideEstimates(null, refresher);
        settle.run();

        assertEquals(null, LocationProvider.getLastLocation());
        assertEquals(0, refreshed.get());
        assertEquals(0, services.requests.size());
    }
}
