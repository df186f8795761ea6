/*
 * decodeData and StopRecord each receive an int count, of decoded frames and of recorded bytes;
 * the other three hooks take nothing.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * Debug hooks around a recognition: its start, each decoded frame, the end of capture and the end
 * of the request.
 */
public interface AVSDebugListener {
    void recognizeAVS();

    void decodeData(int decodedCount);

    void StopRecord(int recordedBytes);

    void start();

    void complete();
}
