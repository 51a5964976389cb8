/*
 * A plain holder with public, mutable fields; timestamp is in nanoseconds, since VideoEncode
 * divides it by 1000 to get microseconds.
 */
package com.baidu.idl.face.platform.ui;

/**
 * One NV21 frame for VideoEncode; end marks the end of the stream.
 */
public class MyData {
    public byte[] data;
    public long timestamp;
    public boolean end;

    public MyData(byte[] data, long timestamp, boolean end) {
        this.data = data;
        this.timestamp = timestamp;
        this.end = end;
    }
}
