/*
 * Reuses SendAudio's recording loop; only the connection hook differs, so the loop ends by
 * MainActivityFront's connection.
 */
package com.tallelio.webcam;

import com.tallelio.webcam.comm.CommHandler;

/** MainActivityFront's audio: it goes out on that activity's connection. */
public class SendAudioFront extends SendAudio {
    @Override
    protected CommHandler commHandler() {
        return MainActivityFront.commHandler;
    }
}
