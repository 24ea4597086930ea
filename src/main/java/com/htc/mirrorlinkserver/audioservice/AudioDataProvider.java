/*
 * Captures stereo 16-bit PCM from the remote-submix audio source on a dedicated thread and passes
 * it to an AudioSink in chunks. The caller must first use registerCallback, which sets the sink,
 * the sample rate and the buffer. Next, startAudioStreaming sets an AudioManager parameter, locks
 * music volume through reflection, opens the AudioRecord and starts run() on a new thread.
 * stopAudioStreaming sets a volatile stop flag, stops the recorder and joins the thread, and
 * releaseResourses then frees everything. A main-looper handler checks the shared byte counter
 * every 100 ms and calls the sink's start2() once a full interval passes with no data after audio
 * had been flowing.
 */
package com.htc.mirrorlinkserver.audioservice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class AudioDataProvider implements Runnable {
    private final String TAG = "[MirrorLinkServer]" + AudioDataProvider.class.getSimpleName();
    // receiver of the recorded audio data
    private AudioSink mCallback = null;

    // Streaming thread
    private Thread mAudioRecordingThread = null;
    // byte buffer to hold streaming data
    private ByteBuffer mBuffer = null;
    // buffer size of audio stream
    private int mBuffSize = 0;
    // sampling rate of the audio, 48000 by default
    private int mSampleRate = 48000;
    /**
     * Written by the caller's thread in start/stop and read by the recording loop, so it is
     * volatile for the loop to see the change.
     */
    private volatile boolean mStopStreaming = false;

    private AudioManager mAudioManager = null;
    // android audio class for recording
    private AudioRecord mAudioRecord = null;

    private Context mContext = null;

    private Handler mHandler = null;
    /**
     * Bytes read since the last watchdog check. The recording thread adds to it and
     * mEndStreamRunnable clears it on the main thread.
     */
    private volatile int mAudioDataReadInBytes = 0;
    private static final int AUDIO_STOPPED = 0;
    private static final int AUDIO_RUNNING = 1;
    /**
     * Moves to AUDIO_RUNNING when the first bytes arrive after a quiet period, and back to
     * AUDIO_STOPPED when the watchdog sees a silent interval.
     */
    private volatile int mAudioState = AUDIO_STOPPED;

    /**
     * Silence watchdog running on the main looper. While bytes keep arriving it clears the counter
     * and reschedules itself every 100 ms. After an interval with no bytes it reports through
     * start2() and stops rescheduling, and run() re-arms it on the next successful read.
     */
    private Runnable mEndStreamRunnable = new Runnable() {

        @Override
        public void run() {
            // Both conditions are needed: zero bytes over the last 100 ms, and a stream that was
            // actually running, so start2() fires once per quiet period.
            if (mAudioDataReadInBytes == 0 && mAudioState == AUDIO_RUNNING) {
                mCallback.start2();
                mAudioState = AUDIO_STOPPED;
            } else {
                mAudioDataReadInBytes = 0;
                mHandler.postDelayed(mEndStreamRunnable, 100);

            }
        }
    };

    @SuppressWarnings("deprecation")
    public AudioDataProvider(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Bound to the main looper, so the watchdog runs on the main thread whichever thread
        // builds this object or does the recording.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Calls AudioManager's lockMusicVolumeToMax(boolean) by reflection. If the method is absent or
     * the call fails, the exception is only printed and streaming goes on without the lock.
     */
    private void lockMusicVolumeToMax(boolean locked) {
        try {
            Method method = AudioManager.class.getDeclaredMethod("lockMusicVolumeToMax", new Class[] {
                    boolean.class
            });
            method.setAccessible(true);
            method.invoke(mAudioManager, locked);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls AudioManager's no-argument triggerBecomingNoisyIntent by reflection on a freshly
     * fetched AudioManager. Any reflection or runtime failure is printed and swallowed.
     */
    private void triggerBecomingNoisyIntent() {
        Log.i(TAG, "triggerBecomingNoisyIntent");
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(
                    Context.AUDIO_SERVICE);
            Method localMethod = AudioManager.class.getDeclaredMethod(
                    "triggerBecomingNoisyIntent", (Class[]) null);
            if (localMethod != null) {
                localMethod.setAccessible(true);
                localMethod.invoke(audioManager, (Object[]) null);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must succeed before startAudioStreaming, which reads mBuffSize and dereferences mBuffer. The
     * channels value is only checked for being positive. The buffer size is always computed for
     * stereo 16-bit input.
     */
    public boolean registerCallback(AudioSink cb, int rate, int channels) {
        if (cb == null || rate <= 0 || channels <= 0) {
            Log.e(TAG, "invalid input arguments");
            return false;
        }

        mBuffSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Floors the size at 8192 bytes. This also covers a negative error code from
        // getMinBufferSize. For example, a reported minimum of 3840 gives 8192, and 16384 stays
        // 16384.
        mBuffSize = Math.max(8192, mBuffSize);
        // A heap buffer, so run() can read straight into its backing array().
        mBuffer = ByteBuffer.allocate(mBuffSize);
        Log.d(TAG, "Minimum Buffer Size: " + mBuffSize);

        mSampleRate = rate;
        mCallback = cb;
        return true;
    }

    /**
     * Streaming is stopped and the thread joined first, so the recorder is not released while
     * run() may still be reading from it.
     */
    public boolean releaseResourses() {
        Log.e(TAG, "releaseResourses In ");

        if (!stopAudioStreaming()) {
            Log.e(TAG, "stopAudioStreaming failed");
            Log.e(TAG, "releaseResourses --");
            return false;
        }

        if (mAudioRecord != null) {
            Log.d(TAG, "Releasing mAudioRecord");
            mAudioRecord.release();
            mAudioRecord = null;
        }

        if (mAudioManager != null) {
            Log.d(TAG, "Setting mAudioManager to NULL");
            // Cleared here. startAudioStreaming fetches it again if it is null.
            mAudioManager = null;
        }

        if (mBuffer != null) {
            mBuffer.clear();
            // After this, registerCallback must run again before another start, because
            // startAudioStreaming needs a buffer.
            mBuffer = null;
        }

        Log.e(TAG, "releaseResourses --");
        return true;
    }

    // Audio Recording thread
    @Override
    public void run() {
        Log.d(TAG, "Audio Recording thread started ++");

        try {
            // raise thread priority for audio
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        // The first hand-off waits for 2800 bytes. Every later one needs only 1400 bytes in the
        // buffer, so one extra chunk stays queued ahead of the sink.
        int chunk_read_size = 2800;

        // Only the two read/write paths continue. The missing-buffer branch and both exception
        // handlers fall through to the break, so each of those ends the thread, as does the stop
        // flag.
        while (!mStopStreaming) {
            try {
                if (mBuffer != null && mCallback != null) {
                    // read Audio data continuously until chunk_read_size bytes are buffered
                    if (mBuffer.position() < chunk_read_size) {
                        // Reads into the array just past the bytes already buffered, and asks for
                        // no more than what is missing up to chunk_read_size. A zero or negative
                        // result (an AudioRecord error code) is ignored and the read is retried.
                        int read = mAudioRecord.read(mBuffer.array(), mBuffer.arrayOffset() + mBuffer.position(),
                                chunk_read_size - mBuffer.position());
                        if (read > 0) {
                            mAudioDataReadInBytes += read;

                            // First data after a quiet period re-arms the watchdog. Removing any
                            // pending copy first keeps only one scheduled at a time.
                            if (mAudioState == AUDIO_STOPPED) {
                                mHandler.removeCallbacks(mEndStreamRunnable);
                                mHandler.postDelayed(mEndStreamRunnable, 100);
                                mAudioState = AUDIO_RUNNING;
                            }

                            mBuffer.position(mBuffer.position() + read);
                        }
                        continue;
                    } else {
                        // Sets the limit to the bytes collected and the position to 0, so the sink
                        // reads from the start of the data.
                        mBuffer.flip();

                        mCallback.writeAudio(mBuffer, 1400);

                        // Moves any bytes the sink did not consume to the front and sets the
                        // position after them, so the next read appends behind them. For example,
                        // with 2800 buffered and 1400 consumed, the position becomes 1400 and the
                        // next refill target is already met.
                        mBuffer.compact();
                        chunk_read_size = 1400;

                        continue;
                    }
                } else {
                    Log.e(TAG,
                            " mBuffer == null or mPcmReadFunction == null or mPcmRecordObject == null or  mCallback == null");
                    // setMode(803) is sent only when a sink exists. The loop then ends at the
                    // break below.
                    if (mCallback != null) {
                        mCallback.setMode(803);
                    }
                }

            } catch (IllegalArgumentException e) {
                // Reached only inside the non-null branch, so mCallback is set. The sink gets a
                // null, zero-length write, the mode call follows, and the buffer is dropped.
                mCallback.writeAudio(null, 0);
                mCallback.setMode(803);
                e.printStackTrace();
                mBuffer = null;
            } catch (IllegalStateException e) {
                // Only printed. The loop still ends at the break below.
                e.printStackTrace();
            }

            break;
        }
        // Cancels a pending watchdog so start2() cannot fire after the recording thread has ended.
        mHandler.removeCallbacks(mEndStreamRunnable);

        Log.d(TAG, "Audio Recording thread stopped --");
    }

    /**
     * Enable audio streaming.
     *
     */
    @SuppressWarnings("deprecation")
    public boolean startAudioStreaming() {
        Log.d(TAG, "startAudioStreaming ++");

        // Cleared before the active-thread check, so a new thread does not see a stale stop
        // request from an earlier stop.
        mStopStreaming = false;

        if (mAudioRecordingThread != null) {
            Log.e(TAG, "Audio Streaming is already active");
            Log.d(TAG, "startAudioStreaming --");
            return false;
        }

        Log.d(TAG, "mAudioManager MirrorLinkAudioStart=true: " + mAudioManager);
        if (mAudioManager == null) {
            Log.d(TAG, "mAudioManager is null");
            // Needed after releaseResourses, which clears the manager.
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.setParameters("MirrorLinkAudioStart=true;");
        lockMusicVolumeToMax(true);

        // Open a new audio recording instance
        // Specifications:
        // Audio source = REMOTE_SUBMIX
        // Sampling Rate = mSampleRate
        // Channels = stereo
        // Data format = 16-bit PCM
        if (mAudioRecord != null) {
            // Any recorder from an earlier session is released before a new one is opened.
            mAudioRecord.release();
        }
        // Uses the size chosen in registerCallback as the recorder's internal buffer size,
        // matching mBuffer.
        mAudioRecord = new AudioRecord(AudioSource.REMOTE_SUBMIX, mSampleRate,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, mBuffSize);

        Log.d(TAG, "Sampling Rate: " + mAudioRecord.getSampleRate() + " Channel Count: "
                + mAudioRecord.getChannelCount() + " State: " + mAudioRecord.getState());
        // Throws a NullPointerException if registerCallback has not run or releaseResourses
        // cleared the buffer.
        Log.d(TAG, "Buffer: " + mBuffer + " " + mBuffer.capacity());

        // On failure, the parameter and the volume lock set above are undone, and false is
        // returned with no thread started.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord instance failed to initialize: state="
                    + mAudioRecord.getState());
            mAudioRecord.release();
            mAudioRecord = null;
            mAudioManager.setParameters("MirrorLinkAudioStart=false;");
            lockMusicVolumeToMax(false);
            Log.d(TAG, "startAudioStreaming --");
            return false;
        } else {
            mAudioRecord.startRecording();
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                Log.d(TAG, "Start audio recording thread");
                // The thread runs this object's run(), which shares the recorder, buffer and sink
                // fields with this instance.
                mAudioRecordingThread = new Thread(this);
                mAudioRecordingThread.start();
                Log.d(TAG, "Started audio recording thread");
            } else {
                throw new IllegalStateException("AudioRecord instance failed to start recording");
            }
        }

        Log.d(TAG, "startAudioStreaming --");
        return true;
    }

    /**
     * Disable audio streaming.
     *
     */
    public boolean stopAudioStreaming() {
        Log.d(TAG, "stopAudioStreaming In");
        // Triggered before anything is torn down, while the recorder may still be active.
        triggerBecomingNoisyIntent();

        // Set before stopping the recorder and joining, so the loop sees the flag as soon as its
        // current read returns.
        mStopStreaming = true;

        if (mAudioManager != null) {
            Log.d(TAG, "AudioManager - MirrorLinkAudioStart=false");
            mAudioManager.setParameters("MirrorLinkAudioStart=false;");
            lockMusicVolumeToMax(false);
        }

        if (mAudioRecord != null) {
            Log.d(TAG, "Stop audio recording");
            mAudioRecord.stop();
        }

        if (mAudioRecordingThread != null) {
            try {
                Log.e(TAG, "mAudioRecordingThread.join()++");
                // Blocks until run() has finished, including its removal of the watchdog. Without
                // it, the recorder could be released while it is still being read.
                mAudioRecordingThread.join();
                Log.e(TAG, "mAudioRecordingThread.join()--");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Cleared so the next startAudioStreaming can create a new thread. This method always
        // returns true.
        mAudioRecordingThread = null;
        Log.e(TAG, "stopAudioStreaming In --");
        return true;
    }
}
