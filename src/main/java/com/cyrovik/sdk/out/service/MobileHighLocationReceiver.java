/*
 * Turns survey-sound broadcasts into calls on the status listener of the shared
 * RtkLocationReporter. The extra is split on '$' into a kind and a code. For kind "jingtai", code
 * 13 reports the open state, and code 14 stops the reporter and reports the closed state. Every
 * code, including 13 and 14, is then forwarded as a sound number. The reporter singleton is
 * created here if it is absent, and nothing is delivered while its listener is null.
 */
package com.cyrovik.sdk.out.service;

import app.antenna.RtkLocationReporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrovik.sdk.out.data.Constant;
import com.cyrovik.sdk.out.listener.ESMobileHighStatusListener;

public class MobileHighLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (intent.getAction() != null) {
                // Only this action is handled. A null intent, any other action or a missing
                // surveySound extra returns with no effect.
                if (intent.getAction().equals("cn.programmer.SURVEY_SOUND")) {
                    String strContent = intent.getStringExtra("surveySound");
                    if (strContent != null) {
                        try {
                            // split takes a regex, so '$' must be escaped. For "jingtai$14" the
                            // array is ["jingtai","14"]. Input without a '$' gives one element, so
                            // arr[1] throws, and the catch below absorbs that.
                            String[] arr = strContent.split("\\$");
                            String param1 = arr[0];
                            String param2 = arr[1];
                            if ("jingtai".equals(param1)) {
                                if ("13".equals(param2)) {
                                    // Makes sure the shared reporter exists before its listener is
                                    // read. The same lazy creation is repeated in each branch.
                                    if (RtkLocationReporter.instance == null) {
                                        RtkLocationReporter.instance = new RtkLocationReporter();
                                    }
                                    RtkLocationReporter reporter = RtkLocationReporter.instance;
                                    ESMobileHighStatusListener listener = reporter.highStatusListener;
                                    if (listener != null) {
                                        listener.onChange(Constant.MOBILE_HIGH_OPEN);
                                    }
                                } else if ("14".equals(param2)) {
                                    if (RtkLocationReporter.instance == null) {
                                        RtkLocationReporter.instance = new RtkLocationReporter();
                                    }
                                    RtkLocationReporter reporter = RtkLocationReporter.instance;
                                    // The reporter is stopped before notifying, so listeners
                                    // receive MOBILE_HIGH_CLOSE only after stop has returned.
                                    reporter.stop();
                                    ESMobileHighStatusListener listener = reporter.highStatusListener;
                                    if (listener != null) {
                                        listener.onChange(Constant.MOBILE_HIGH_CLOSE);
                                    }
                                }
                                // Runs for every "jingtai" message. A 13 or 14 message therefore
                                // produces a status change first and then onPlaySounds with the
                                // same code.
                                if (RtkLocationReporter.instance == null) {
                                    RtkLocationReporter.instance = new RtkLocationReporter();
                                }
                                RtkLocationReporter reporter = RtkLocationReporter.instance;
                                // A non-numeric code such as "abc" throws NumberFormatException
                                // here, after any 13 or 14 handling has already run. No sound is
                                // reported in that case.
                                int sound = Integer.parseInt(param2);
                                ESMobileHighStatusListener listener = reporter.highStatusListener;
                                if (listener != null) {
                                    listener.onPlaySounds(sound);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
