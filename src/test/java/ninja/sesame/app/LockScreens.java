package ninja.sesame.app;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ninja.sesame.app.activities.LockScreenActivity;
import ninja.sesame.app.util.Prefs;
import ninja.sesame.app.util.SystemHelper;

import static org.robolectric.Shadows.shadowOf;

/** Opens the lock screen as SystemHelper.startLockScreen starts it, and works its views as a user would. */
public class LockScreens {

    public static ActivityController<LockScreenActivity> open(String launchSource, boolean ftuxComplete) {
        Application app = RuntimeEnvironment.getApplication();
        GlobalState.launchSource = launchSource;
        Prefs.putBoolean("ftux_complete", ftuxComplete);
        SystemHelper.startLockScreen(app);
        ActivityController<LockScreenActivity> screen = Robolectric.buildActivity(LockScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return screen;
    }

    /** Runs the main looper, animations included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    public static void tap(Activity screen, int... ids) {
        for (int id : ids) {
            screen.findViewById(id).performClick();
            idle();
        }
    }

    public static RecyclerView cards(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.cardRecycler);
    }

    public static RecyclerView.ViewHolder row(Activity screen, int position) {
        return cards(screen).findViewHolderForAdapterPosition(position);
    }

    public static void tapRow(Activity screen, int position) {
        row(screen, position).itemView.findViewById(R.id.li_header).performClick();
        idle();
    }

    /** The text of every TextView in the tree, in order, each followed by "|". */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
