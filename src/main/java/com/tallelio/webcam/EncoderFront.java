/*
 * Reuses all of Encoder's codec setup and framing and overrides only the connection hook, so
 * send() reads MainActivityFront's static connection for every buffer.
 */
package com.tallelio.webcam;

import com.tallelio.webcam.comm.CommHandler;

/** MainActivityFront's encoder: its video goes out on that activity's connection. */
public class EncoderFront extends Encoder {
    public EncoderFront(int width, int height, int bitRate, int frameRate) {
        super(width, height, bitRate, frameRate);
    }

    @Override
    protected CommHandler commHandler() {
        return MainActivityFront.commHandler;
    }
}
