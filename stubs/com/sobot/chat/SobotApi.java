/*
 * Stand-in of the Sobot customer-service chat SDK (com.sobot.chat), which no registry serves in
 * this form. It opens no chat and talks to no service: it only keeps the last Information a chat
 * was started with and whether a chat is on.
 */
package com.sobot.chat;

import android.content.Context;

import com.sobot.chat.api.model.Information;

public class SobotApi {

    private static Information lastInformation;
    private static boolean chatStarted;

    public static void initSobotSDK(Context context, String appKey, String uid) {
    }

    public static void startSobotChat(Context context, Information info) {
        lastInformation = info;
        chatStarted = true;
    }

    public static void exitSobotChat(Context context) {
        chatStarted = false;
    }

    public static Information getLastInformation() {
        return lastInformation;
    }

    public static boolean isChatStarted() {
        return chatStarted;
    }
}
