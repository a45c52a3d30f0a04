/*
 * Stand-in of the Sobot customer-service chat SDK (com.sobot.chat), which no registry serves in
 * this form. It opens no chat and talks to no service: it only keeps what it is handed (the app key
 * and user of initSobotSDK, the last Information a chat was started with, whether a chat is on).
 */
package com.sobot.chat;

import android.content.Context;

import com.sobot.chat.api.model.Information;

public class SobotApi {

    private static String appKey;
    private static String uid;
    private static Information lastInformation;
    private static boolean chatStarted;

    public static void initSobotSDK(Context context, String appKey, String uid) {
        SobotApi.appKey = appKey;
        SobotApi.uid = uid;
    }

    public static void startSobotChat(Context context, Information info) {
        lastInformation = info;
        chatStarted = true;
    }

    public static void exitSobotChat(Context context) {
        chatStarted = false;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getUid() {
        return uid;
    }

    public static Information getLastInformation() {
        return lastInformation;
    }

    public static boolean isChatStarted() {
        return chatStarted;
    }
}
