/*
 * Wraps a native speech library in one class. Each native init call returns a handle, the matching
 * pipe calls are fed audio frames through it, and the matching close call releases it. runSample
 * picks one of twelve routines by number and pulls frames from a shared AudioRecorder until a
 * native result or the end of recording stops it. init copies resource files, then starts the
 * recorder and runSample(6) on the shared executor, so init must run before any other method. In
 * mode 6, frames heard after a detection are appended to recordBuffer, which consumeRecording
 * drains step by step and clearBuffer resets.
 */
package com.veldenia.TrulyHandsfreeSDK;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.audio.recording.RecordingNotifier;
import com.zentalia.lpvr.avslib.executor.AvsExecutors;
import com.zentalia.lpvr.lpvrlistener.TrulyHandsfreeLintener;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Console {

    static {
        // Runs once when the class is initialized, before any native method is bound; if the
        // library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("TrulyHandsfreeJNI");
    }
    private LPAVSManager avsManager;

    /**
     * The build and recog calls take the resource directory path and run a whole task in native
     * code, handing nothing back to the Java side.
     */
    public native void buildList(String resBase);

    public native void buildGrammar(String resBase);

    public native void buildIncremental(String resBase);

    public native void recogList(String resBase);

    public native void SpeakerVerification(String resBase, AudioRecorder deviceAsr);

    public native void recogGrammar(String resBase);

    /**
     * runSample treats a returned handle of 0 as failure and skips the loop; every non-zero handle
     * is passed to phrasespotClose when the loop ends.
     */
    public native long phrasespotInit(String resBase);

    public native String phrasespotPipe(long handle, ByteBuffer audio, long length);

    public native void phrasespotClose(long handle);

    /**
     * A pipe result of 2 counts as a detection, both in runSample mode 6 and in check.
     */
    public native long recogPipeInit(String resBase);

    public native long recogPipePipe(long handle, ByteBuffer audio, long length, String filesPath);

    public native void recogPipeClose(long handle);

    /**
     * One sequence handle serves both the phrasespot and the grammar pipe; runSample keeps feeding
     * a phase while the result is 1.
     */
    public native long recogSeqInit(String resBase);

    public native long recogSeqGrammarPipe(long handle, ByteBuffer audio, long length, String resBase);

    public native long recogSeqPhrasespotPipe(long handle, ByteBuffer audio, long length, String resBase);

    public native void recogSeqClose(long handle);

    /**
     * Mode 9 passes 2 and 3 here; a pipe result of 2 ends one pass and 0 is treated as failure.
     */
    public native long speakerIdentificationInit(short client_count, short max_models, String filesPath);

    public native short speakerIdentificationPipe(long handle, ByteBuffer audio, long length);

    public native short speakerIdentificationResult(long handle, short client, short sub_client,
                                                    short sub_phrase, short confidence);

    public native void speakerIdentificationClose(long handle);

    public native void udtsid(String filesPath, AudioRecorder deviceAsr);

    public native void recogEnroll(String filesPath, AudioRecorder deviceAsr);

    public void asyncPrint(String x) {
    }

    private String filesPath;

    private AudioRecorder audioSource;

    /**
     * Fixed capacity of 480000 bytes; recordOffset marks the end of stored audio, and once the
     * buffer is full later frames are dropped until clearBuffer resets it.
     */
    byte[] recordBuffer = new byte[480000];
    private int recordOffset;
    // Start of the audio not yet returned by consumeRecording()
    private int consumedOffset;

    private TrulyHandsfreeLintener recognizeListener;

    public Console() {
    }

    /**
     * Gates capture in mode 6; it is set by a detection, by setRecognize and by mode 9 passes, and
     * cleared by clearBuffer.
     */
    private boolean recognized = false;

    /**
     * A recogSel outside 0 to 11 matches no branch and only reaches the final recording check.
     */
    public void runSample(int recogSel) {
        if (recogSel == 0) {
            buildList(filesPath);
        } else if (recogSel == 1) {
            buildGrammar(filesPath);
        } else if (recogSel == 2) {
            buildIncremental(filesPath);
        } else if (recogSel == 3) {
            recogList(filesPath);
        } else if (recogSel == 4) {
            recogGrammar(filesPath);
        } else if (recogSel == 5) {
            long h = phrasespotInit(filesPath);
            if (h != 0) {
                boolean started = false;
                // The loop ends when phrasespotPipe returns a non-null string or recording stops;
                // an interrupted take skips that frame and tries again.
                audioSource.startRecording();
                recording:
                while (audioSource.isRecording()) {
                    ByteBuffer buffer = null;
                    try {
                        buffer = audioSource.takeBuffer();
                        if (!started) {
                            started = true;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    String s = phrasespotPipe(h, buffer, audioSource.sampleRate);

                    if (s != null) {
                        audioSource.stopRecording();
                        break recording;
                    }
                }
                phrasespotClose(h);
            }
        } else if (recogSel == 6) {
            long h = recogPipeInit(filesPath);
            if (h != 0) {
                audioSource.startRecording();
                while (audioSource.isRecording()) {
                    ByteBuffer buffer = null;
                    try {
                        buffer = audioSource.takeBuffer();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Capture is checked before the frame goes to the native pipe, so the frame
                    // that triggers a detection is not stored; only the frames after it are.
                    if (recognized) {
                        if (buffer != null) {
                            if (buffer.hasArray()) {
                                // Keep the whole frame, so 16-bit samples stay aligned
                                byte[] array = buffer.array();
                                // A frame that does not fit in the remaining capacity is dropped
                                // whole, never truncated.
                                int frameLength = array.length;
                                // Locks the same monitor as the synchronized consumeRecording and
                                // clearBuffer, so a reader never sees recordOffset ahead of the
                                // copied bytes.
                                synchronized (this) {
                                    // With recordOffset at 479000 and a 3200-byte frame only 1000
                                    // bytes remain, so the frame is skipped and recordOffset stays
                                    // at 479000.
                                    if (recordBuffer.length - recordOffset >= frameLength) {
                                        System.arraycopy(array, 0, recordBuffer, recordOffset, frameLength);
                                        recordOffset += frameLength;
                                    }
                                }
                            }
                        }
                    }
                    long result = recogPipePipe(h, buffer, audioSource.sampleRate, filesPath);
                    if (result == 2) {
                        if (recognizeListener != null) {
                            recognizeListener.onRecognize();
                            // recognized is set only when a listener exists, so without one a
                            // detection never starts capture.
                            recognized = true;
                        }
                    }
                }
                // No branch in the mode 6 loop stops recording, so the handle is closed only after
                // the recording is stopped elsewhere.
                recogPipeClose(h);
            }
        } else if (recogSel == 7) {
            long h = recogSeqInit(filesPath);
            boolean started = false;
            if (h != 0) {
                audioSource.startRecording();
                recording:
                while (audioSource.isRecording()) {
                    ByteBuffer buffer = null;
                    try {
                        buffer = audioSource.takeBuffer();
                        if (!started) {
                            started = true;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Phase one: any result other than 1 moves on to phase two on the same handle
                    // without stopping the recorder; if recording ended instead, the phase two
                    // loop does not run.
                    long result = recogSeqPhrasespotPipe(h, buffer, audioSource.sampleRate, filesPath);
                    if (result != 1) {
                        break recording;
                    }
                }

                recording:
                while (audioSource.isRecording()) {
                    ByteBuffer buffer = null;
                    try {
                        buffer = audioSource.takeBuffer();
                        if (!started) {
                            started = true;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // Phase two: any result other than 1 stops recording, which ends the routine.
                    long result = recogSeqGrammarPipe(h, buffer, audioSource.sampleRate, filesPath);
                    if (result != 1) {
                        audioSource.stopRecording();
                        break recording;
                    }
                }
                recogSeqClose(h);
            }
        } else if (recogSel == 8) {
            SpeakerVerification(filesPath, audioSource);
        } else if (recogSel == 9) {
            // Creates the handle with a client count of 2 and a model limit of 3.
            long h = speakerIdentificationInit((short) 2, (short) 3, filesPath);
            boolean repeat = false;
            if (h != 0) {
                recording:
                {
                    // repeat stays false, so the loop runs up to 11 passes. Example: ii 4 gives
                    // client 2, subclient 2; ii 6 gives client 3, subclient 1; ii 10 gives client
                    // 4, subclient 2.
                    for (short ii = 0; !repeat && (ii < 6 + 5); ++ii) {
                        short client = (short) (1 + (ii / 3));
                        short subclient = (short) (1 + (ii % 3));

                        if (ii < 6) {
                            if (ii % 3 == 0) System.out.println("0000000000000000000000");
                            else {
                                if (recognizeListener != null) {
                                    recognized = true;
                                    recognizeListener.onRecognize();
                                }
                                System.out.println("1111111111111111");
                            }
                        } else {
                            System.out.println("2222222222222222222222222");
                        }
                        // Each pass restarts the recorder, because a result of 2 stopped it at the
                        // end of the previous pass.
                        audioSource.startRecording();
                        Boolean firstStarting = false;
                        while (audioSource.isRecording()) {
                            ByteBuffer buffer = null;
                            try {
                                buffer = audioSource.takeBuffer();
                                if (!firstStarting) {
                                    firstStarting = true;
                                    System.out.println("3333333333333333333333333");
                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // An interrupted take leaves the labeled block, skipping all
                                // remaining passes, and goes straight to the close call.
                                break recording;
                            }
                            if (recognized) {
                            }
                            short s = speakerIdentificationPipe(h, buffer, audioSource.sampleRate);
                            // 2 ends the current pass: the buffer is cleared, recording stops, and
                            // the result is reported for the pass's client and subclient. A result
                            // of 0 closes the handle, stops recording and aborts runSample with an
                            // exception.
                            if (s == 2) {
                                clearBuffer();
                                audioSource.stopRecording();
                                speakerIdentificationResult(h, client, subclient, (short) 3, (short) 11);
                                break;
                            } else if (s == 0) {
                                speakerIdentificationClose(h);
                                audioSource.stopRecording();
                                // The throw skips the close after the block and the final
                                // recording check, so both the close and the stop happen here
                                // first.
                                throw new IllegalStateException("WorkerThread: speakerIdentificationPipe failed");
                            }
                        }

                    }
                }
                speakerIdentificationClose(h);
            }
        } else if (recogSel == 10) {
            udtsid(filesPath, audioSource);
        } else if (recogSel == 11) {
            recogEnroll(filesPath, audioSource);
        }
        // Stops a recorder still running after any mode, for example when a loop ended on a native
        // result without stopping it.
        if (audioSource.isRecording()) {
            audioSource.stopRecording();
        }
    }


    /**
     * Returns only the bytes stored since the last call. Example: consumedOffset 1000 and
     * recordOffset 3200 give 2200 bytes, and consumedOffset becomes 3200; a later call with no new
     * frames returns an empty array.
     */
    public synchronized byte[] consumeRecording() {
        byte[] audioData = copyFrom(consumedOffset);
        consumedOffset = recordOffset;
        // Listeners get the whole buffer and its total length, not just the slice returned here.
        RecordingNotifier.dispatchRecording(recordOffset, recordBuffer, avsManager.getAVSListeners());
        return audioData;
    }

    /**
     * Needs fromPosition no greater than recordOffset; consumedOffset keeps this because it is
     * only ever set to recordOffset or 0.
     */
    private byte[] copyFrom(int fromPosition) {
        byte[] audioData = new byte[recordOffset - fromPosition];
        System.arraycopy(recordBuffer, fromPosition, audioData, 0, audioData.length);
        return audioData;
    }

    /**
     * Also clears recognized, so in mode 6 capture stops until the next detection; mode 9 calls
     * this at the end of each pass.
     */
    public synchronized void clearBuffer() {
        recognized = false;
        if (recordBuffer != null) {
            for (int i = 0; i < recordBuffer.length; i++) {
                recordBuffer[i] = 0;
            }
        }
        recordOffset = 0;
        consumedOffset = 0;
        RecordingNotifier.reset();
    }

    public void setRecognize(boolean recognized) {
        this.recognized = recognized;
    }

    private long recogHandle;

    /**
     * Runs outside runSample, on its own recogHandle, separate from the mode 6 handle.
     */
    public boolean check(byte[] array) {
        boolean detected = false;
        if (array != null && array.length != 0) {
            if (recogHandle != 0) {
                // Copies the bytes into a direct buffer before handing them to native code; 16000
                // is passed as the length argument.
                ByteBuffer buffer = ByteBuffer.allocateDirect(array.length);
                buffer.put(array);
                long result = recogPipePipe(recogHandle, buffer, 16000l, filesPath);
                if (result == 2) {
                    detected = true;
                    System.out.println("识别成功");
                }

            } else {
                // The first non-empty call only creates the handle and returns false without
                // processing the array; if init returns 0, the next call tries again.
                recogHandle = recogPipeInit(filesPath);
            }
        }
        return detected;
    }

    public void init(@NonNull Context context, @NonNull LPAVSManager avsManager, @NonNull TrulyHandsfreeLintener listener) {
        this.avsManager = avsManager;
        recognizeListener = listener;
        // The trailing slash lets native code append file names straight to the directory path.
        filesPath = context.getFilesDir().toString() + "/";
        final AssetCopier assetCopier = new AssetCopier(context, "");
        // Each name is passed to AssetCopier in turn; an IOException stops the remaining copies,
        // but init still goes on to start the recorder.
        try {
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_am.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_1.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_2.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_3.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_4.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_5.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_6.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_7.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_8.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_9.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_10.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_11.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_12.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_13.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_14.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_15.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_16.raw");
            assetCopier.copyAsset("amazon_alexa_1062_en_US_sfs14_delivery01_search_17.raw");
        } catch (IOException e) {
            e.printStackTrace();
        }
        audioSource = new AudioRecorder();
        // The recorder is submitted as a task first; runSample(6) is submitted after it and reads
        // audioSource and filesPath, both set above.
        AvsExecutors.getInstance().getExecutor().execute(audioSource);
        AvsExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                runSample(6);
            }
        });
    }

}
