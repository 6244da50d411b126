package com.cyrovik.sdk.out.listener;

/**
 * Phone high-precision status callback: the open or closed state and the sound to play.
 */
public interface ESMobileHighStatusListener {
    void onChange(int status);

    void onPlaySounds(int sound);
}
