/*
 * Shows a live status-bar notification inside a list row by inflating its RemoteViews into a
 * container, and forwards taps to the notification's own PendingIntents. bind stores the
 * notification, which onClick and sendDeleteIntent read later; both can end in cancelNotification,
 * which announces the notification through a local broadcast. Failures from sending intents are
 * logged and reported, except PendingIntent.CanceledException, which is silently ignored.
 */
package ninja.sesame.app.recycler.ride;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.GlobalState;
import ninja.sesame.app.R;
import ninja.sesame.app.Sesame;
import ninja.sesame.app.util.Analytics;
import ninja.sesame.app.util.AppUtils;
import ninja.sesame.app.util.JsonUtils;

public class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set by bind. onClick and sendDeleteIntent require it to be set.
     */
    public StatusBarNotification statusBarNotification;
    protected ViewGroup container;

    public NotificationViewHolder(View itemView) {
        super(itemView);

        container = (ViewGroup) itemView.findViewById(R.id.li_additionalLinksContainer);
    }

    public void bind(StatusBarNotification sbn) {
        this.statusBarNotification = sbn;

        Notification notification = statusBarNotification.getNotification();

        // prefer the expanded layout when there is one
        RemoteViews notificationView = notification.bigContentView != null
            ? notification.bigContentView
            : notification.contentView != null ? notification.contentView : Notification.Builder.recoverBuilder(Sesame.getContext(), notification).createContentView();

        // Old content is cleared before apply inflates the new views with the container as parent.
        container.removeAllViews();
        View view = notificationView.apply(Sesame.getContext(), container);

        // give views with a transparent background a dark one
        Drawable background = view.getBackground();
        if(background instanceof ColorDrawable){
            int color = ((ColorDrawable) background).getColor();
            if(color == Color.TRANSPARENT){
                view.setBackgroundColor(Color.DKGRAY);
            }
        }

        // The background is read again because it may have just been replaced with dark gray. The
        // alpha works out to 255 × 0.6666667 = 170 above KitKat, and 255 × 0.55 = 140.25, rounded
        // to 140, otherwise.
        background = view.getBackground();
        if(background != null){
            float alpha = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? 0.6666667f : 0.55f;
            background.setAlpha(Math.round(255 * alpha)); // alpha value 0..255
        }

        container.addView(view);
        view.setOnClickListener(this);
    }

    public void sendDeleteIntent() {
        Notification notification = statusBarNotification.getNotification();
        // Without a delete intent only the local cancel broadcast is sent.
        if (notification.deleteIntent != null) {
            try {
                notification.deleteIntent.send();
            } catch (Throwable t) {
                if (t instanceof PendingIntent.CanceledException) {
                    // ignore, don't report
                } else {
                    String message = "could not send pending delete intent for notification from " + statusBarNotification.getPackageName();
                    Log.e("SSM[5324] ", message, t);
                    DebugLog.reportError(AppUtils.buildErrorReport(message, t,
                            JsonUtils.gson.toJsonTree(statusBarNotification, JsonUtils.statusBarNotificationType)));
                }
            }
        }

        // Runs whether or not the delete intent was sent successfully.
        cancelNotification();
    }

    @Override
    public void onClick(View v) {
        try {
            Notification notification = statusBarNotification.getNotification();
            // A missing content intent is only logged; the auto-cancel check below still runs.
            if(notification.contentIntent == null){
                DebugLog.logError("WARN: contentIntent == null for %s",
                        statusBarNotification.getPackageName());
            }
            else{
                notification.contentIntent.send();

                // These state updates happen only after send() returns; a failed send skips them.
                GlobalState.leavingSesame = true;
                GlobalState.lastLaunchedId = null;
                GlobalState.nothingLaunched = false;

                Analytics.sendEvent(
                        GlobalState.launchSource,
                        "click",
                        statusBarNotification.getPackageName() + "_notificationopen");
            }

            // A notification flagged FLAG_AUTO_CANCEL is also cancelled after the tap.
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0){
                cancelNotification();
            }
        } catch (Throwable t) {
            if(t instanceof PendingIntent.CanceledException){
                // ignore, don't report
            }
            else {
                String message = "could not send pending content intent for notification from " + statusBarNotification.getPackageName();
                Log.e("SSM[5324] ", message, t);
                DebugLog.reportError(AppUtils.buildErrorReport(message, t,
                        JsonUtils.gson.toJsonTree(statusBarNotification, JsonUtils.statusBarNotificationType)));
            }
        }
    }

    private void cancelNotification() {
        Intent intent = new Intent("ninja.sesame.app.action.CANCEL_NOTIFICATION");
        intent.putExtra("ninja.sesame.app.extra.DATA", statusBarNotification);
        // LocalBroadcastManager delivers the broadcast only to receivers registered in this
        // process.
        LocalBroadcastManager.getInstance(Sesame.getContext()).sendBroadcast(intent);
    }
}
