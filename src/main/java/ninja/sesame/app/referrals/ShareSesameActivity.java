/*
 * Hosts the two-step referral flow: choosing contacts, then reviewing and sending the message.
 * Both fragments are created once with the activity and swapped into the same container by
 * showFragment, which also hands over the selected contact ids. The contacts step is the root of
 * the back stack, and the message step is pushed on top of it so Back returns to contacts. An
 * analytics event is sent the first time each step is shown per activity instance, and SEND_SMS
 * permission results are routed to the message fragment.
 */
package ninja.sesame.app.referrals;

import android.Manifest;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Set;

import ninja.sesame.app.R;
import ninja.sesame.app.DebugLog;
import ninja.sesame.app.background.DailyImageScheduler;
import ninja.sesame.app.util.Analytics;

public class ShareSesameActivity extends AppCompatActivity {
    /**
     * Both fragments live as long as the activity, so switching steps reuses the same instances
     * and their state.
     */
    private ContactsFragment contactsFragment;
    private MessageFragment messageFragment;
    /**
     * These flags ensure each view event is sent at most once per activity instance.
     */
    private boolean contactsTracked;
    private boolean messageTracked;

    public ShareSesameActivity() {
        contactsFragment = new ContactsFragment();
        messageFragment = new MessageFragment();
        contactsTracked = false;
        messageTracked = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();

        // Draw an opaque black status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucency must be cleared and system bar drawing enabled, otherwise
            // setStatusBarColor has no effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xff000000);
        }

        // Lets this screen appear over the lock screen and dismiss a non-secure keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // applyDailyImage returns the OutOfMemoryError instead of throwing it; a non-null result
        // is handled as a failed background.
        OutOfMemoryError oomError = DailyImageScheduler.applyDailyImage(getWindow());
        if(oomError != null) {
            // Fall back to a transparent background
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DebugLog.sendRemoteEcho(String.format("ERROR: OOM when setting daily image in %s: %s", getClass().getSimpleName(), oomError.getCause()));
        }

        setContentView(R.layout.activity_share_sesame);

        // The contacts step is added as the first screen, without animation or a back stack entry.
        getFragmentManager().beginTransaction()
            .replace(R.id.share_vgContent, contactsFragment, "contacts_fragment")
            .commit();

        if(!contactsTracked) {
            Analytics.sendEvent("refer", "referralflow", "view_selectfriends");
            contactsTracked = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            // Messages are sent only if SEND_SMS is among the results and was granted; a denial or
            // a missing entry does nothing.
            case 120:
                int permissionIndex = Arrays.asList(permissions).indexOf(Manifest.permission.SEND_SMS);
                if(permissionIndex != -1 && grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED) {
                    messageFragment.sendMessages();
                }
                break;
        }
    }

    /**
     * Unknown tags are ignored, and a null id set leaves the target fragment's current selection
     * unchanged.
     */
    public void showFragment(String fragmentTag, Set<String> selectedContactIds) {
        switch(fragmentTag) {
            case "contacts_fragment":
                if(selectedContactIds != null) {
                    contactsFragment.setSelectedIds(selectedContactIds);
                }
                // The back stack is emptied first so the contacts step is never stacked on itself;
                // allowing state loss lets the switch happen even after the activity state has
                // been saved.
                clearBackStack();
                getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.slide_in_from_left, R.animator.slide_out_to_right, R.animator.slide_in_from_right, R.animator.slide_out_to_left)
                    .replace(R.id.share_vgContent, contactsFragment, "contacts_fragment")
                    .commitAllowingStateLoss();
                if(!contactsTracked) {
                    Analytics.sendEvent("refer", "referralflow", "view_selectfriends");
                    contactsTracked = true;
                }

                break;

            case "message_fragment":
                if(selectedContactIds != null) {
                    messageFragment.setSelectedIds(selectedContactIds);
                }
                // The message step goes on top of an emptied stack and is added to the back stack,
                // so Back pops it and restores contacts with the reverse animations.
                clearBackStack();
                getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right)
                    .replace(R.id.share_vgContent, messageFragment, "message_fragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
                if(!messageTracked) {
                    Analytics.sendEvent("refer", "referralflow", "view_messagereview");
                    messageTracked = true;
                }

                break;
        }
    }

    /**
     * Popping with a null name and the inclusive flag removes every entry on the back stack.
     */
    private void clearBackStack() {
        // Pop back to the beginning of the stack
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
