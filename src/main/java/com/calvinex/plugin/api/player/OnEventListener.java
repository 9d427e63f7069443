package com.calvinex.plugin.api.player;

public interface OnEventListener {
    // A state or an error of the player, with its values
    void onEvent(AbstractPlayer player, String event, Object... values);

    // A stream is being opened
    void onPrepare();

    // The stream plays
    void onStart();

    // The stream ended by itself
    void onFinished();
}
