/*
 * Runs an H.264 MediaCodec encoder that takes its frames through a Surface and forwards each
 * encoded buffer over the current connection. Callers draw into getInputSurface(), call
 * drainEncoder(false) to send whatever output is ready, call drainEncoder(true) once at the end,
 * and call pause() last, after which the codec cannot be used again. send() copies each output
 * buffer into a pooled CommHandler buffer, so the codec's buffer can be released at once.
 */
package com.tallelio.webcam;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.tallelio.webcam.comm.CommHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An H.264 encoder fed through its input surface. Each encoded buffer goes to the computer as a
 * video message: the header, the presentation time in microseconds (8 bytes), the buffer's flags
 * (4 bytes), then the bytes.
 */
public class Encoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int IFRAME_INTERVAL = 1;
    /** How long the last drain waits for the codec to flush, in microseconds. */
    private static final long END_TIMEOUT_USEC = 10000;
    /**
     * The 8-byte timestamp plus the 4-byte flags, which sit between the 16-byte message header and
     * the encoded bytes.
     */
    private static final int VIDEO_HEADER_SIZE = 12;

    private final MediaCodec mEncoder;
    private final Surface mInputSurface;
    /**
     * Reused for every dequeue, so its values hold only until the next dequeueOutputBuffer call.
     */
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public Encoder(int width, int height, int bitRate, int frameRate) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        try {
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // MediaCodec needs this order: configure, then createInputSurface, then start. The input
        // surface can only be created between configure and start.
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /** The connection that the video goes out on. */
    protected CommHandler commHandler() {
        return MainActivity.commHandler;
    }

    /** Sends every encoded buffer that is ready, and returns when no more is. */
    public void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        while (true) {
            // With a timeout of 0, a normal drain returns at once when nothing is ready. At end of
            // stream each wait lasts up to 10 ms, so the last buffers have time to arrive.
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? END_TIMEOUT_USEC : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index < 0) {
                continue; // output format or buffers changed
            }
            // A buffer of size 0, such as one that only carries the end-of-stream flag, is
            // released without being sent.
            if (mBufferInfo.size > 0) {
                send(mEncoder.getOutputBuffer(index), mBufferInfo);
            }
            // send() has already copied the bytes, so the codec buffer goes back right away and
            // the encoder can reuse it.
            mEncoder.releaseOutputBuffer(index, false);
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    private void send(ByteBuffer encoded, MediaCodec.BufferInfo info) {
        CommHandler comm = commHandler();
        if (comm == null) {
            return;
        }
        // For a 1000-byte buffer, length = 12 + 1000 = 1012 and the pooled buffer needs 16 + 1012
        // = 1028 bytes. The timestamp goes at offset 16, the flags at 24 and the data from 28.
        int length = VIDEO_HEADER_SIZE + info.size;
        CommHandler.DataBuffer dataBuffer = comm.GetBuffer(CommHandler.HEADER_SIZE + length);
        if (dataBuffer == null) {
            return; // no free send buffer: the frame is dropped
        }
        byte[] buffer = dataBuffer.data;
        CommHandler.putHeader(buffer, CommHandler.MSG_VIDEO, length);
        // Absolute puts at offsets 16 and 24 leave the wrapper's position alone, and little-endian
        // matches putHeader's byte order.
        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(CommHandler.HEADER_SIZE, info.presentationTimeUs)
                .putInt(CommHandler.HEADER_SIZE + 8, info.flags);
        // Position and limit bound the copy to this buffer's valid region, offset to offset +
        // size.
        encoded.position(info.offset);
        encoded.limit(info.offset + info.size);
        encoded.get(buffer, CommHandler.HEADER_SIZE + VIDEO_HEADER_SIZE, info.size);
        // GetBuffer already set size to the request; it is set again here to the bytes actually
        // filled.
        dataBuffer.size = CommHandler.HEADER_SIZE + length;
        comm.sendQ(dataBuffer);
    }

    /** Stops the codec and frees it. */
    public void pause() {
        mEncoder.stop();
        mEncoder.release();
    }
}
