/*
 * Plays a queue of audio file paths one after another with a single MediaPlayer held by a lazily
 * created singleton. startPlay posts each request to one background HandlerThread, where play
 * appends the paths to the shared queue and starts playNextAudio if nothing is playing. Each
 * file's completion listener advances the index and starts the next file. Once the index passes
 * the end, the queue and index are cleared and the playing flag is reset. A failure releases the
 * player, swaps in a fresh one and empties the queue.
 */
package cn.welmenix.push.oth.sound.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.welmenix.common.log.MTCommonLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundPlayUtil {

    private static final String TAG = "SoundPlayUtil";

    private static volatile SoundPlayUtil instance;
    /**
     * Holds both played and pending paths until the whole queue ends or fails; currentIndex points
     * at the one now playing.
     */
    private List<String> audioFiles = new CopyOnWriteArrayList<>();
    private int currentIndex = 0;
    /**
     * True from the first file of a batch until the queue ends or fails; while it is set, new
     * paths are only appended.
     */
    private boolean isPlay = false;

    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Thread that owns the player; it starts as the thread that built the singleton, which is the
     * handler thread when the first use comes through startPlay.
     */
    private long threadId = Thread.currentThread().getId();

    private SoundPlayUtil() {
    }

    private static synchronized SoundPlayUtil getInstance() {
        if (instance == null) {
            instance = new SoundPlayUtil();
        }
        return instance;
    }

    private static class PlayerHandler extends Handler {
        PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Created on the first startPlay and shared by later calls, so requests run in order on one
     * thread.
     */
    private static Handler handler;

    /**
     * start play
     *
     * @param soundFiles sound file list
     */
    public static synchronized void startPlay(final List<String> soundFiles) {
        try {
            if (null == handler) {
                HandlerThread handlerThread = new HandlerThread("player_handler");
                handlerThread.start();
                // The thread is started before its looper is taken, so the handler runs posted
                // tasks on that thread.
                handler = new PlayerHandler(handlerThread.getLooper());
            }

            handler.post(new Runnable() {
                @Override public void run() {
                    getInstance().play(soundFiles);
                }
            });
        } catch (Throwable e) {
            MTCommonLog.e(TAG, "startPlay fail:" + e);
            // Clearing the handler makes the next call build a new thread.
            handler = null;
        }
    }

    public synchronized void play(List<String> soundFiles) {
        try {
            MTCommonLog.d(TAG, "play soundFiles size:" + soundFiles.size());
            MTCommonLog.d(TAG, "play soundFiles:" + soundFiles);
            audioFiles.addAll(soundFiles);

            long id = Thread.currentThread().getId();
            MTCommonLog.d(TAG, "play Thread id:" + id);
            MTCommonLog.d(TAG, "play Thread threadId:" + threadId);
            // When called from a thread other than the owner, the old player is released and a new
            // one is created for this thread; isPlay is cleared so playback restarts at the
            // current index.
            if (id != threadId) {
                MTCommonLog.d(TAG, "play new MediaPlayer:" + threadId);
                mediaPlayer.release();
                isPlay = false;
                mediaPlayer = new MediaPlayer();
                threadId = id;
            }
            boolean playerPlaying = mediaPlayer.isPlaying();
            MTCommonLog.d(TAG, "play isPlay:" + isPlay);
            MTCommonLog.d(TAG, "play playerPlaying:" + playerPlaying);

            // Example: with queue [a, b] and a playing, a call with [c] gives [a, b, c] and
            // returns here without starting anything; c plays after b through the completion
            // chain.
            if (!isPlay) {
                isPlay = true;
                playNextAudio();
            }
        } catch (Throwable e) {
            MTCommonLog.e(TAG, "play fail:" + e);
            release();
        }
    }

    private synchronized void playNextAudio() {
        try {
            MTCommonLog.d(TAG, "playNextAudio start");
            if (currentIndex < audioFiles.size()) {
                try {
                    String path = audioFiles.get(currentIndex);
                    MTCommonLog.d(TAG, "playNextAudio start path:" + path);
                    // reset returns the player to idle so a new source can be set; prepare blocks
                    // until the file is ready to start.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override public void onCompletion(MediaPlayer mp) {
                            // Advances past the finished file and recurses; the chain stops when
                            // the index reaches the queue size.
                            currentIndex++;
                            playNextAudio();
                        }
                    });
                    mediaPlayer.start();
                } catch (Throwable e) {
                    MTCommonLog.e(TAG, "playNextAudio e:" + e);
                    // A file that fails to load drops the whole remaining queue, not only this
                    // entry.
                    release();
                }
            } else {
                // Past the last file: the queue and index are cleared, so the next request starts
                // from index 0.
                reset();
            }
        } catch (Throwable e) {
            MTCommonLog.e(TAG, "playNextAudio fail:" + e);
            release();
        }
    }

    private synchronized void reset() {
        currentIndex = 0;
        audioFiles.clear();
        isPlay = false;
    }

    public synchronized void release() {
        mediaPlayer.release();
        // A released player can't be used again: the next play gets a new one.
        mediaPlayer = new MediaPlayer();
        reset();
    }
}
