/*
 * Sends SMS text and listens for sent, delivered and incoming-message broadcasts, forwarding each
 * outcome to native methods. The constructor registers one receiver for all three actions, so an
 * instance must be constructed before sendSms results or incoming texts can be seen. sendSms
 * attaches pending intents that fire the sent and delivered actions, which the same receiver then
 * handles.
 */
package com.welmeza.guioapp.java;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.Collections;

public class SmsController {

    /**
     * Context used both to register the receiver and to create the pending intents in sendSms.
     */
    private Context m_context;

    public final String ACTION_SENT_SMS = "ACTION_SENT_SMS";
    public final String ACTION_DELIVERED_SMS = "ACTION_DELIVERED_SMS";
    public final String ACTION_RECEIVED_SMS = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Messages longer than this many characters are split with divideMessage and sent as a
     * multipart message.
     */
    public final int MAX_MESSAGE_LENGTH = 70;

    public SmsController(Context context) {

        this.m_context = context;

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_SENT_SMS);
        intentFilter.addAction(ACTION_DELIVERED_SMS);
        intentFilter.addAction(ACTION_RECEIVED_SMS);

        // Stays registered for the lifetime of the context, since nothing here unregisters it.
        m_context.registerReceiver(broadcastReceiver, intentFilter);
    }

    native private void smsError(int code, String errorMessage);

    native private void smsDelivered();

    native private void smsReceived(String number, String text);

    /**
     * Handles all three actions: a sent broadcast reports only failures, a delivered broadcast
     * calls smsDelivered, and an incoming SMS is reassembled and passed to smsReceived.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!intent.getAction().equals(ACTION_SENT_SMS)) {

                if (intent.getAction().equals(ACTION_DELIVERED_SMS)) {

                    smsDelivered();

                } else if (intent.getAction().equals(ACTION_RECEIVED_SMS)) {

                    Bundle bundle = intent.getExtras();
                    SmsMessage[] messages;

                    if (bundle != null) {

                        // Each entry is one raw PDU; a long incoming message arrives as several
                        // parts in order.
                        final Object[] pdus = (Object[]) bundle.get("pdus");

                        // An empty PDU array reports error code -1 instead of calling smsReceived.
                        if (pdus.length == 0) {
                            smsError(-1, "Error receiving sms");
                            return;
                        }

                        messages = new SmsMessage[pdus.length];
                        StringBuilder text = new StringBuilder();

                        // Part bodies are concatenated in array order to rebuild the full text.
                        for (int i = 0; i < pdus.length; i++) {

                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            text.append(messages[i].getMessageBody());
                        }

                        // All parts share one sender, so the first part's address is used.
                        String number = messages[0].getOriginatingAddress();
                        String message = text.toString();

                        smsReceived(number, message);
                    }
                }
            } else if (getResultCode() != Activity.RESULT_OK) {
                // The result code set by SmsManager is passed through; a successful send produces
                // no callback.
                smsError(getResultCode(), "Error sending sms");
            }
        }
    };

    /**
     * Sends message to number; results arrive later through the registered receiver.
     */
    public void sendSms(String number, String message) {

        SmsManager smsManager = SmsManager.getDefault();

        // Every send reuses the same request code, so the pending intents for sent and delivered
        // share one broadcast each.
        PendingIntent sentIntent = PendingIntent.getBroadcast(m_context, 0, new Intent(ACTION_SENT_SMS), 0);
        PendingIntent deliveredIntent = PendingIntent.getBroadcast(m_context, 0, new Intent(ACTION_DELIVERED_SMS), 0);

        if (message.length() > MAX_MESSAGE_LENGTH) {

            ArrayList<String> messages = smsManager.divideMessage(message);
            // Each part gets the same sent and delivered intents, so a three-part message can
            // trigger up to three delivered callbacks and up to three error callbacks.
            ArrayList<PendingIntent> sentIntents = new ArrayList<>(Collections.nCopies(messages.size(), sentIntent));
            ArrayList<PendingIntent> deliveredIntents = new ArrayList<>(Collections.nCopies(messages.size(), deliveredIntent));

            smsManager.sendMultipartTextMessage(number, null, messages, sentIntents, deliveredIntents);

        } else {
            smsManager.sendTextMessage(number, null, message, sentIntent, deliveredIntent);
        }
    }
}
