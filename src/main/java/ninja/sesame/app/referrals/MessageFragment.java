package ninja.sesame.app.referrals;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import ninja.sesame.app.AppCaches;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.Equality;
import ninja.sesame.app.util.LinkUtils;
import ninja.sesame.app.util.SystemHelper;
import ninja.sesame.app.util.TypefaceUtils;
import ninja.sesame.app.models.Link;

/**
 * This class lets the user review a message for the selected contacts
 * and send it to them by SMS.
 */
public class MessageFragment extends Fragment {
    private ViewGroup rootView;
    private View backButton;
    private View sendButton;
    private ImageView appIcon;
    private EditText messageEditText;
    private TextView selectedCountText;
    private ImageView successImage;
    private Set<String> selectedIds = new TreeSet<>();
    private InputMethodManager inputMethodManager;

    /**
     * Number of SMS sends in the current run, counting sends made from the phone choice dialogs.
     * It is reset by sendMessages and reported to analytics.
     */
    private int sentCount = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Number of image flips; the fourth flip ends the activity.
     */
    private int danceCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.frag_share_message, container, false);
        backButton = rootView.findViewById(R.id.share_imgBack);
        sendButton = rootView.findViewById(R.id.share_imgSend);
        appIcon = (ImageView) rootView.findViewById(R.id.share_imgAppIcon);
        messageEditText = (EditText) rootView.findViewById(R.id.share_txtMessage);
        selectedCountText = (TextView) rootView.findViewById(R.id.share_txtSelectedCount);
        successImage = (ImageView) rootView.findViewById(R.id.share_imgSuccessDance);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        TypefaceUtils.applyTypeface(rootView, AppCaches.typefaceItalic);
        selectedCountText.setText(getString(R.string.share_contact_count, selectedIds.size()));

        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessages();
                    return true;
                }

                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessages();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ShareSesameActivity) getActivity()).showFragment("contacts_fragment", selectedIds);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        inputMethodManager.showSoftInput(messageEditText, 0);
        selectedCountText.setText(getString(R.string.share_contact_count, selectedIds.size()));
        messageEditText.setEnabled(true);
        sendButton.setEnabled(true);

        // Null when no default SMS app is recorded; the icon is then left unchanged.
        String defaultMessagingApp = Settings.Secure.getString(getActivity().getContentResolver(), "sms_default_application");
        if(defaultMessagingApp != null) {
            appIcon.setImageURI(SystemHelper.getAppIconUri(defaultMessagingApp));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending celebration steps so they do not touch views or finish the activity after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }

    public void setSelectedIds(Set<String> selectedIds) {
        this.selectedIds.clear();
        this.selectedIds.addAll(selectedIds);
    }

    public void sendMessages() {
        // Reset even when permission is missing; the activity calls this method again once the
        // grant arrives.
        sentCount = 0;

        // First make sure we have permission to send
        if(!SystemHelper.hasPermission(Manifest.permission.SEND_SMS)) {
            // Request code 120 must match the case handled in
            // ShareSesameActivity.onRequestPermissionsResult.
            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.SEND_SMS}, 120);
            return;
        }

        // This map guarantees consistent ordering
        Map<String, List<Link.ContactPhoneSmsDeepLink>> multiLinkMap = new TreeMap<>();
        List<Link.ContactPhoneSmsDeepLink> singleLinkList = new ArrayList<>();

        for(String contactId : selectedIds) {
            Link.Contact contact = (Link.Contact) Sesame.linkStore.get(contactId);
            List<Link> allContactLinks = Sesame.linkStore.gatherLinks(contact.childIds);


            // Get only mobile phones, don't use home or work numbers
            List<Link.ContactPhoneSmsDeepLink> contactPhoneSmsLinks = new ArrayList<>();
            for(Link link : allContactLinks) {
                boolean isMobile = (link.getType() == Link.Type.DEEP_LINK_CONTACT_PHONE_SMS);

                if(isMobile) {
                    isMobile = Equality.equal(((Link.ContactPhoneSmsDeepLink) link).numberType.toLowerCase(Locale.US), "mobile");
                }

                if(isMobile) {
                    contactPhoneSmsLinks.add((Link.ContactPhoneSmsDeepLink) link);
                }
            }

            // Duplicate numbers are dropped so a number stored twice does not force a choice;
            // contacts left with none are skipped silently.
            List<Link.ContactPhoneSmsDeepLink> phoneSmsLinks = LinkUtils.removeDuplicates(contactPhoneSmsLinks);

            if(phoneSmsLinks.size() == 0) continue;

            if(phoneSmsLinks.size() == 1) {
                singleLinkList.add(phoneSmsLinks.get(0));
            }

            if(phoneSmsLinks.size() > 1) {
                multiLinkMap.put(contactId, phoneSmsLinks);
            }
        }

        String message = messageEditText.getText().toString();

        // Get the single items out of the way
        for(Link.ContactPhoneSmsDeepLink sendLink : singleLinkList) {
            Link.Contact contact = (Link.Contact) Sesame.linkStore.get(sendLink.parentId);

            sendSms(sendLink.normalizedNumber, message);
        }

        // Then deal with the multi phone link map, if we have anything there
        boolean celebrate = sentCount > 0;
        if(!multiLinkMap.isEmpty()) {
            Dialog dialog = buildPhoneChoiceDialog(multiLinkMap, message);

            if(dialog != null) {
                dialog.show();
                celebrate = false;
            }
        }

        if(celebrate) celebrateSuccess();
    }

    /**
     * Counts one send even when a long message is divided into several parts; the null intents
     * mean send and delivery results are not observed.
     */
    private void sendSms(String phoneNumber, String message) {
        sentCount++;
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(message), null, null);
    }

    /**
     * Takes and removes the first remaining contact from the shared map, so each call moves the
     * chain forward. Returns null only for an empty map.
     */
    private Dialog buildPhoneChoiceDialog(Map<String, List<Link.ContactPhoneSmsDeepLink>> multiLinkMap, String message) {
        // TODO: need to add to translatable strings
        Dialog dialog = null;

        if(!multiLinkMap.isEmpty()) {
            String currentId = multiLinkMap.keySet().iterator().next();
            Link.Contact contact = (Link.Contact) Sesame.linkStore.get(currentId);
            List<Link.ContactPhoneSmsDeepLink> links = multiLinkMap.get(currentId);
            multiLinkMap.remove(currentId);

            CharSequence[] items = new String[links.size()];
            for(int i = 0; i < links.size(); i++) items[i] = links.get(i).getDisplayLabel();

            String title = "Choose a phone number for " + contact.getDisplayLabel();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
            builder.setTitle(title);
            PhoneChoiceListener listener = new PhoneChoiceListener(multiLinkMap, links, message);

            builder.setItems(items, listener);
            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Disables input so a second send cannot start. Timeline: image shown at 200 ms, flips at 900,
     * 1600, 2300 and 3000 ms, then the activity finishes.
     */
    private void celebrateSuccess() {
        Analytics.sendEvent("refer", "referralflow", "sent", sentCount);

        messageEditText.setEnabled(false);
        sendButton.setEnabled(false);
        Toast.makeText(getActivity(), "Message sent. You're the best!", Toast.LENGTH_LONG).show();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                successImage.setVisibility(View.VISIBLE);
                successImage.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Negating scaleX mirrors the image horizontally on each step.
                        successImage.setScaleX(successImage.getScaleX() * -1f);
                        successImage.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                        danceCount++;
                        if(danceCount < 4) {
                            handler.postDelayed(this, 700);
                        } else {
                            getActivity().finish();
                        }
                    }
                }, 700);
            }
        }, 200);
    }

    /**
     * Sends to the chosen number, then shows the next contact's dialog or celebrates after the
     * last. Dismissing a dialog without choosing ends the chain with no further sends or
     * celebration.
     */
    private class PhoneChoiceListener implements DialogInterface.OnClickListener {
        private Map<String, List<Link.ContactPhoneSmsDeepLink>> remainingChoices;
        private List<Link.ContactPhoneSmsDeepLink> choices;
        private String message;

        public PhoneChoiceListener(Map<String, List<Link.ContactPhoneSmsDeepLink>> remainingChoices, List<Link.ContactPhoneSmsDeepLink> choices, String message) {
            this.remainingChoices = remainingChoices;
            this.choices = choices;
            this.message = message;
        }

        @Override
        public void onClick(DialogInterface dialog, int choice) {
            // choice indexes items, which were built in the same order as choices.
            Link.ContactPhoneSmsDeepLink sendLink = choices.get(choice);
            sendSms(sendLink.normalizedNumber, message);

            boolean celebrate = true;
            if(!remainingChoices.isEmpty()) {
                Dialog newDialog = buildPhoneChoiceDialog(remainingChoices, message);
                if(newDialog != null) {
                    celebrate = false;
                    newDialog.show();
                }
            }
            if(celebrate) celebrateSuccess();
        }
    }
}
