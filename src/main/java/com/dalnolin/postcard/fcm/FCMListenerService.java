/*
 * Receives Firebase data messages, turns each type code into a notification text, a user-setting
 * check and an app broadcast, and keeps the server's push token current. onMessageReceived picks
 * the gating preference and broadcast action for the type. It calls showNotification only while
 * the app is in the background. showNotification uses isQuietHours and a mute setting to choose
 * between a silent and a sounding channel. updateToken and onNewToken share the stored
 * "PUSH_TOKEN" value, which is written only after the server accepts a token, so sending the same
 * token again skips the network call.
 */
package com.dalnolin.postcard.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import app.ads.AdCounter;
import app.callback.CompletionListener;
import app.log.Logger;
import app.network.BaseResponseCallback;
import app.network.ServiceFactory;
import app.util.DateRangeChecker;
import app.util.DeviceIdUtils;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard._main.login.LoginActivity;
import com.dalnolin.postcard.application.AppLifecycle;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMListenerService extends FirebaseMessagingService {

    /**
     * Returns false whenever the quiet-hours setting is off. Otherwise the answer comes from
     * DateRangeChecker.compareDates on the stored start and end strings.
     */
    private boolean isQuietHours(Context context) {
        if(!PreferenceUtil.readBoolean(context, "SETTING_ALRAM_TIME")){
            return false;
        }
        String startQuietHour = PreferenceUtil.readString(context, "SETTING_ALRAM_TIME_START");
        String endQuietHour = PreferenceUtil.readString(context, "SETTING_ALRAM_TIME_END");
        return new DateRangeChecker().compareDates(startQuietHour, endQuietHour);
    }



    private void showNotification(Context context, String strTitle, String strText) {
        Intent sIntent;

        // Tapping the notification opens LoginActivity in a fresh task with the older activities
        // cleared. The PendingIntent uses request code 0 and FLAG_ONE_SHOT, so it can be sent at
        // most once.
        sIntent = new Intent(this, LoginActivity.class);
        sIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    /* 태스크가 실행된 상태에서 다시 태스트의 첫 액티비트 호출시 백그라운드에 있는 모든 액티비티를 head 까지 삭제 */
        sIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);	/* 현재 호출하는 액티비티 이외의 액티비티 삭제 */
        sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent sPendingIntent = PendingIntent.getActivity(this, 0, sIntent,  PendingIntent.FLAG_ONE_SHOT);

        Notification.Builder sDefaultNotiBuilder = new Notification.Builder(this);
        // Above KitKat a dedicated notification icon is used; KitKat and older use the launcher
        // icon.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            sDefaultNotiBuilder.setSmallIcon(R.mipmap.ic_notification);
        } else {
            sDefaultNotiBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // ring starts as the app-mute setting and becomes true below for quiet hours too. From
        // then on true means silent, not ringing.
        boolean ring = PreferenceUtil.readBoolean(context, "SETTING_ALRAM_APP_MUTE");
        sDefaultNotiBuilder.setContentTitle(strTitle)
                .setContentText(strText)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(sPendingIntent);


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On the silent path, clearing the defaults removes the DEFAULT_SOUND set above, and a
        // null sound plus a single zero vibration keep it quiet. Otherwise the pattern waits 0 ms,
        // vibrates 200, pauses 100 and vibrates 500.
        if(isQuietHours(context)|| ring){ //묵음 모드
            sDefaultNotiBuilder.setVibrate(new long[] {0});
            sDefaultNotiBuilder.setDefaults(0);
            sDefaultNotiBuilder.setSound(null);
            ring = true;
        } else {
            // vibrate
            sDefaultNotiBuilder.setVibrate(new long[] {0,200,100,500});
            // noti sound
            sDefaultNotiBuilder.setSound(soundUri);
        }

        //noti manager 를 이용하여 builder 에서 추가한 기본 정보들로 Noti 생성
        NotificationManager sNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O, sound and vibration belong to the channel and are fixed once it exists.
        // Silent and sounding notifications therefore use separate channels, "Postcard_push_true"
        // and "Postcard_push_false", each always built with the same settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Postcard_"+ring;
            String channelId = "Postcard_push"+"_"+ring;
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this

            if(!ring){
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                channel.setSound(soundUri, audioAttributes);

                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[] {0,200,100,500});
                channel.setLightColor(getColor(R.color.colorAccent));
            }else {
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[] {0,0,0,0});
                channel.setSound(null, null);
            }


            sNotiManager.createNotificationChannel(channel);

            sDefaultNotiBuilder.setChannelId(channelId);

        }
        // The fixed id 1000 makes each new notification replace the one still showing instead of
        // stacking.
        if (sNotiManager != null)
            sNotiManager.notify(1000, sDefaultNotiBuilder.build());
    }
    /**
     * Posts the token with the device id only when it differs from the stored one. The token is
     * saved only on a successful response, so a failed upload is tried again on the next call with
     * the same token.
     */
    public static void updateToken(Context context, final String token, CompletionListener completionListener) {
        if (token.equals(PreferenceUtil.readString(context, "PUSH_TOKEN")))
            return;
        ServiceFactory.call().updatePushToken(DeviceIdUtils.getDeviceID(context), token).enqueue(new BaseResponseCallback() {
            @Override
            public void onResponse(boolean success, String message, String data) {
                if (success) {
                    PreferenceUtil.write(context, "PUSH_TOKEN", token);
                }
            }
        });

    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data payloads are handled. "body" carries the type code and "title" the text that
        // some types append or format in; an empty map or an empty type code drops the message.
        if (remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            String message = null, title = remoteMessage.getData().get("title"), receiveType = remoteMessage.getData().get("body");
            Intent intent = null;
            boolean readBoolean = true;
            if (StringUtils.isEmpty(receiveType))
                return;
            // Each type picks a broadcast action, a notification text and the preference that
            // gates it. For types 1 and 2 a title X yields the push_type string followed by " from
            // X".
            switch (receiveType) {
                case "1":
                    intent = new Intent("com.dalnolin.postcard.incomming.postcard.new");
                    message = getString(R.string.push_type_1) + (StringUtils.isNotEmpty(title) ? " from " + title : "");
                    readBoolean = PreferenceUtil.readBoolean(this, "SETTING_ALRAM_NEW");
                    break;
                case "2":
                    intent = new Intent("com.dalnolin.postcard.incomming.postcard.reply");
                    message = getString(R.string.push_type_2) + (StringUtils.isNotEmpty(title) ? " from " + title : "");
                    readBoolean = PreferenceUtil.readBoolean(this, "SETTING_ALRAM_REPLY");
                    break;
                case "4":
                    intent = new Intent("com.dalnolin.postcard.incomming.postcard.inquiry");
                    message = getString(R.string.push_type_3);
                    readBoolean = PreferenceUtil.readBoolean(this, "SETTING_ALRAM_APP");
                    break;
                case "3":
                    intent = new Intent("com.dalnolin.postcard.incomming.postcard.notice");
                    message = getString(R.string.push_type_4);
                    readBoolean = PreferenceUtil.readBoolean(this, "SETTING_ALRAM_APP");
                    break;
                // Type 5 sets no message, so it never notifies or counts, but it still broadcasts
                // with a null "msg" extra.
                case "5":
                    intent = new Intent("com.dalnolin.postcard.incomming.postcard.ad");
                    readBoolean = PreferenceUtil.readBoolean(this, "SETTING_ALRAM_APP");
                    break;
                // Type 6 shares the ad action with type 5 and inserts the title into push_type_5
                // through String.format.
                case "6":
                    intent = new Intent("com.dalnolin.postcard.incomming.postcard.ad");
                    readBoolean = PreferenceUtil.readBoolean(this, "SETTING_ALRAM_MENTION");
                    message = String.format(getString(R.string.push_type_5), title);
                    break;
                // An unknown code becomes the notification text itself, and no broadcast is sent
                // because intent stays null.
                default:
                    readBoolean = PreferenceUtil.readBoolean(this, "SETTING_ALRAM_APP");
                    message = receiveType;
            }

            // If the lifecycle lookup throws, the app counts as background, so a notification may
            // still be shown.
            boolean isForeground = false;
            try {
                isForeground = AppLifecycle.get(getApplication()).isForeground();
            } catch (Exception e) {
            }
            if (StringUtils.isNotEmpty(message) && !isForeground) {
                    // A notification needs both the per-type setting and the master SETTING_ALRAM
                    // switch.
                    if (readBoolean && PreferenceUtil.readBoolean(this, "SETTING_ALRAM")) {
                        showNotification(this, getResources().getString(R.string.name_app), message);
                    }
                // Types 1, 2 and 4 add one to AdCounter whenever they arrive in the background
                // with a message, even when their notifications are switched off.
                switch (receiveType){
                    case "1":
                    case "2":
                    case "4":
                        AdCounter.updateCount(this, 1, false);
                        break;
                }
            }

            // The broadcast goes out whether or not the app is in the foreground, carrying the raw
            // type code and the text built above.
            if(intent != null){
                intent.putExtra("type", receiveType);
                intent.putExtra("msg", message);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Logger.e("ddddddddddddddd 4");
        // Same duplicate check as in updateToken; the upload is started with a null listener.
        if (token.equals(PreferenceUtil.readString(this, "PUSH_TOKEN")))
            return;
        updateToken(this, token, null);
    }


}
