package ninja.sesame.app.activities;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ninja.sesame.app.Fresh;
import ninja.sesame.app.R;
import ninja.sesame.app.views.TitleColorSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogLauncherActivityTest {

    @Before
    public void setUp() throws Exception {
        Fresh.start();
    }

    @Test
    public void showsTheLayoutItIsGivenUntilOk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogLauncherActivity.class)
                .putExtra("ninja.sesame.app.extra.RESOURCE", R.layout.info_03_assist_dialog);
        DialogLauncherActivity dialog = Robolectric.buildActivity(DialogLauncherActivity.class, intent).setup().get();

        // the message is shown as HTML: the bold words in the regular typeface
        TextView message = (TextView) dialog.findViewById(R.id.txtMessage);
        assertEquals("Choose Sesame as your assist app, then long-press home to open it.", message.getText().toString());
        Spanned text = (Spanned) message.getText();
        TitleColorSpan[] bold = text.getSpans(0, text.length(), TitleColorSpan.class);
        assertEquals("Sesame", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.ftux_btnOk).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void withoutALayoutItFinishesAtOnce() {
        DialogLauncherActivity dialog = Robolectric.buildActivity(DialogLauncherActivity.class).setup().get();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void dismissKeyguardActivityFinishesAfterItsDelay() {
        DismissKeyguardActivity activity = Robolectric.buildActivity(DismissKeyguardActivity.class).setup().get();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }
}
