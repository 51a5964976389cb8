/*
 * initVideo records the frame size and the queue to drain. stopVideoEncode runs one synchronous
 * MediaCodec loop: it feeds frames in, muxes the encoded output into the file, and releases the
 * codec and muxer. Each pass offers at most one input frame, then takes at most one output buffer,
 * waiting up to 10 ms for each. The loop ends only when the end-of-stream flag comes out of the
 * encoder.
 */
package com.baidu.idl.face.platform.ui;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Queue;

/**
 * Encodes the queued NV21 frames to an H.264 MP4. The frames are upright portrait, so the width
 * is the shorter side. The queue is filled on the main thread and encoded there when the
 * recording stops, so the file is complete when stopVideoEncode returns.
 */
public class VideoEncode {
    private static final String MIME = "video/avc";
    private static final long TIMEOUT_US = 10000;

    private int width;
    private int height;
    private File outFile;
    private Queue<MyData> queue;

    public void initVideo(int width, int height, File outFile, Queue<MyData> queue) {
        // The order of the arguments doesn't matter, e.g. (1280, 720) is stored as width 720,
        // height 1280.
        this.width = Math.min(width, height);
        this.height = Math.max(width, height);
        this.outFile = outFile;
        this.queue = queue;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void stopVideoEncode() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The bit rate is five times the pixel count, e.g. 720x1280 gives 4,608,000 bits per
        // second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        // With the declared 15 frames per second, this asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME);
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // track stays -1 until the encoder reports its output format; no sample is written
            // before that.
            int track = -1;
            long first = -1;
            long pts = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        MyData frame = queue.poll();
                        // An empty queue and an end frame both close the input with an empty
                        // end-of-stream buffer that reuses the last pts.
                        if (frame == null || frame.end) {
                            codec.queueInputBuffer(inIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            if (first < 0) {
                                // Timestamps are made relative to the first frame, so the video
                                // starts at zero; e.g. a frame 66,000,000 ns after the first gets
                                // pts 66,000 microseconds.
                                first = frame.timestamp;
                            }
                            pts = (frame.timestamp - first) / 1000;
                            byte[] nv12 = toNV12(frame.data);
                            ByteBuffer input = codec.getInputBuffer(inIndex);
                            input.clear();
                            input.put(nv12);
                            codec.queueInputBuffer(inIndex, 0, nv12.length, pts, 0);
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can take a track only once the encoder gives its real output
                    // format, and it must be started before any sample is written.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (outIndex >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(outIndex);
                    // Codec config data is already part of the format passed to addTrack, so it is
                    // skipped; empty buffers and buffers that arrive before the track exists are
                    // dropped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        // Position and limit are narrowed to exactly this sample's bytes before
                        // they are handed to the muxer.
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        muxer.writeSampleData(track, output, info);
                    }
                    // Every output buffer goes back to the codec, whether or not it was written,
                    // so the encoder doesn't run out of buffers.
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // stop is valid only after start; if the format never arrived, nothing was muxed and
            // stop is skipped.
            if (track >= 0) {
                muxer.stop();
            }
        } finally {
            // The codec and muxer are released even when encoding throws.
            codec.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /** NV21 has V before U; the semi-planar encoder input wants U first. */
    private static byte[] toNV12(byte[] nv21) {
        byte[] nv12 = nv21.clone();
        // In 4:2:0 data the Y plane is two thirds of the frame; e.g. 1,382,400 bytes for 720x1280
        // gives a 921,600-byte Y plane. Y is copied as is, and only the chroma pairs after it are
        // swapped.
        int frameSize = nv21.length * 2 / 3;
        // The test i + 1 < length stops an odd trailing byte from being read past the end.
        for (int i = frameSize; i + 1 < nv21.length; i += 2) {
            nv12[i] = nv21[i + 1];
            nv12[i + 1] = nv21[i];
        }
        return nv12;
    }
}
