/*
 * Creates every executor once, eagerly, in a static singleton and hands each out through a getter,
 * so all callers of one kind share it. A single-thread executor runs its tasks one at a time in
 * submission order, which keeps event, decode, parse, data, send, downchannel and heartbeat work
 * in sequence within each kind. The three cached pools start a thread for any task that finds no
 * idle one and keep idle threads for a while. None is shut down here, so they last as long as the
 * process.
 */
package com.zentalia.lpvr.avslib.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: one executor per kind of work. Work that must stay in order runs on a single
 * thread; getExecutor runs long tasks side by side.
 */
public class AvsExecutors {
    private static final AvsExecutors instance = new AvsExecutors();
    /**
     * A cached pool has no task limit: tasks submitted together run at once, each on its own
     * thread if needed.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ExecutorService audioExecutor = Executors.newCachedThreadPool();
    private final ExecutorService accountExecutor = Executors.newCachedThreadPool();
    /**
     * A long or blocking task here holds back every later task of the same kind, because only one
     * runs at a time.
     */
    private final ExecutorService eventExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService parseExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService dataExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService downchannelExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService heartbeatExecutor = Executors.newSingleThreadExecutor();

    public static AvsExecutors getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ExecutorService getAudioExecutor() {
        return audioExecutor;
    }

    public ExecutorService getAccountExecutor() {
        return accountExecutor;
    }

    public ExecutorService getEventExecutor() {
        return eventExecutor;
    }

    public ExecutorService getDecodeExecutor() {
        return decodeExecutor;
    }

    public ExecutorService getParseExecutor() {
        return parseExecutor;
    }

    public ExecutorService getDataExecutor() {
        return dataExecutor;
    }

    public ExecutorService getSendExecutor() {
        return sendExecutor;
    }

    public ExecutorService getDownchannelExecutor() {
        return downchannelExecutor;
    }

    public ExecutorService getHeartbeatExecutor() {
        return heartbeatExecutor;
    }
}
