/*
 * Captures 16-bit mono microphone audio at 44100 Hz on an AsyncTask background thread and streams
 * it as raw PCM chunks, each wrapped in a CommHandler message header. The recorder is started
 * before the loop and is always stopped and released in finally, even if sending throws.
 */
package com.tallelio.webcam;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.tallelio.webcam.comm.CommHandler;

/**
 * Records the microphone and, until cancelled or its connection is gone, sends each chunk read as
 * an audio message.
 */
public class SendAudio extends AsyncTask<String, Void, Void> {
    public static final int SAMPLE_RATE = 44100;

    /** The connection that the audio goes out on. */
    protected CommHandler commHandler() {
        return MainActivity.commHandler;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Each read asks for this minimum buffer size, so a chunk is at most that many bytes.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        byte[] chunk = new byte[bufferSize];
        // The connection that asked for audio: once the activity has dropped it (a disconnect, or
        // leaving the activity), this task ends, freeing the recorder and AsyncTask's serial
        // executor for the next task.
        CommHandler comm = commHandler();
        recorder.startRecording();
        try {
            // These conditions are checked once per chunk, so after cancel() or a change of
            // connection the loop ends within one blocking read.
            while (!isCancelled() && comm != null && comm == commHandler()) {
                int read = recorder.read(chunk, 0, chunk.length);
                if (read <= 0) {
                    continue;
                }
                // For a 3528-byte read the pooled buffer needs 16 + 3528 = 3544 bytes, and the
                // header's length field is 3528.
                CommHandler.DataBuffer dataBuffer = comm.GetBuffer(CommHandler.HEADER_SIZE + read);
                if (dataBuffer == null) {
                    continue; // no free send buffer: the chunk is dropped
                }
                CommHandler.putHeader(dataBuffer.data, CommHandler.MSG_AUDIO, read);
                System.arraycopy(chunk, 0, dataBuffer.data, CommHandler.HEADER_SIZE, read);
                dataBuffer.size = CommHandler.HEADER_SIZE + read;
                comm.sendQ(dataBuffer);
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
        return null;
    }
}
