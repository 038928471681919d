package com.ls.iris.common.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main media playback service.
 * <p>
 * To observe the operation state of the media player, register a local broadcast receiver
 * with the following {@link android.content.IntentFilter IntentFilter}:
 * <p>
 * <code>
 *     IntentFilter(MediaPlaybackServiceBase.ACTION_STATE_CHANGED)
 * </code>
 * <p>
 * The broadcast contains an extra parameter keyed <code>EXTRA_PLAYBACK_STATE</code> which maps to an instance of
 * {@link PlaybackState PlaybackState} representing the current player state.  The
 * state machine for this state is available in the documentation for {@link android.media.MediaPlayer MediaPlayer}.
 * <p>
 * To receive progress updates and/or to issue simple operation commands to this service,
 * bind to it using the standard
 * <a href="https://developer.android.com/reference/android/content/Context.html#bindService%28android.content.Intent,%20android.content.ServiceConnection,%20int%29">
 * bindService()</a> call, then cast the
 * <a href="https://developer.android.com/reference/android/os/IBinder.html">IBinder</a>
 * to a {@link PlaybackBinder PlaybackBinder}.
 * <p>
 * From that point you can call methods such as {@link PlaybackBinder#getPosition()},
 * {@link PlaybackBinder#seekTo(int)}, and
 * {@link PlaybackBinder#isPlaying()}.
 * <p>
 * To listen to a new audio track, send a {@link android.content.Intent Intent}
 * with the {@link #ACTION_PLAY} action and a URI specifying the
 * target media in the Intent extra keyed with
 * <code>MediaPlaybackServiceBase.EXTRA_MEDIA_URI</code>.  The service will notify
 * that it is preparing the player via the broadcast notification, then will
 * send another notification once it has begun actually playing.  If setting the data source
 * fails, an <code>ACTION_SET_DATA_SOURCE_FAILED</code> broadcast is sent which contains the
 * exception keyed <code>EXTRA_EXCEPTION</code>.
 * <p>
 * To promote this service to a foreground process, send the {@link #ACTION_FOREGROUND_START}
 * action; subclasses implement {@link #onStartForeground(Intent) onStartForeground()} to do so.
 */
public abstract class MediaPlaybackServiceBase extends Service {

    /** Intent action that calls {@link #onStartForeground(Intent)}, where subclasses typically
     * call {@link Service#startForeground(int, android.app.Notification)} to promote the running service
     * to a <a href="https://developer.android.com/guide/components/services.html#Foreground">
     * foreground service</a>.
     * <p>
     * Call {@link #ACTION_FOREGROUND_STOP} to reverse the promotion process. */
    public static final String ACTION_FOREGROUND_START = "com.ls.iris.common.audio.ACTION_FOREGROUND_START";

    /** Begin or resume playing a track.
     * <p>
     * <code>
     *    Intent intent = new Intent(this, MediaPlaybackServiceBase.class);
     *    intent.setAction(MediaPlaybackServiceBase.ACTION_PLAY);
     *    intent.putExtra("EXTRA_MEDIA_URI", Uri.parse("file://path/to/file.mp3"));
     *    startService(intent);
     * </code>
     * <p>
     * The player typically takes a while to prepare the new track, so expect
     * several {@link #ACTION_STATE_CHANGED} events.
     * <p>
     * If the player is already paused then the service will resume playback
     * at the existing playhead position.
     * <p>
     * If the player is already playing a track and a new URI is specified in the
     * Intent, the player will halt the currently playing track and begin preparing
     * the newly specified track on a background thread.
     *
     * @see android.media.MediaPlayer MediaPlayer#Overview for a state diagram
     */
    public static final String ACTION_PLAY = "com.ls.iris.common.audio.ACTION_PLAY";

    /** Interrupt the player and issue a pause command. */
    public static final String ACTION_PAUSE = "com.ls.iris.common.audio.ACTION_PAUSE";

    /**
     * Stop playback.
     */
    public static final String ACTION_STOP = "com.ls.iris.common.audio.ACTION_STOP";

    /** Gracefully exits from a running foreground service.  This is the opposite of calling
     * <a href="https://developer.android.com/reference/android/app/Service.html#startForeground%28int,%20android.app.Notification%29">
     * startForeground()</a>.
     * <p>
     * This issues a hint to the system that the running service should be removed from the
     * list of system-managed foreground services so that if dire circumstances occur, the OS
     * may kill this service to reclaim resources.
     * @see #ACTION_FOREGROUND_START
     */
    public static final String ACTION_FOREGROUND_STOP = "com.ls.iris.common.audio.ACTION_FOREGROUND_STOP";

    /** Intent extra key that presents the media Uri. */
    private static final String EXTRA_MEDIA_URI = "EXTRA_MEDIA_URI";

    /** Intent extra that presents a
     * {@link java.util.Map Map<String,String>}, most likely used
     * for HTTP streams to pass headers to the server. */
    private static final String EXTRA_MEDIA_HEADERS = "EXTRA_MEDIA_HEADERS";

    /** Intent extra key associated with a {@link PlaybackState PlaybackState} enum value. */
    public static final String EXTRA_PLAYBACK_STATE = "EXTRA_PLAYBACK_STATE";

    /** Intent extra that begins playback at this millisecond offset. */
    public static final String EXTRA_START_POSITION = "EXTRA_START_POSITION";

    /** Intent extra that holds the exception causing the error. */
    public static final String EXTRA_EXCEPTION = "EXTRA_EXCEPTION";

    private static final String ACTION_SET_DATA_SOURCE_FAILED = "com.ls.iris.common.audio.ACTION_SET_DATA_SOURCE_FAILED";

    public static final String ACTION_STATE_CHANGED = "com.ls.iris.common.audio.ACTION_STATE_CHANGED";

    /** Request a resending of the current playback state. */
    public static final String ACTION_RESEND_STATE = "com.ls.iris.common.audio.ACTION_RESEND_STATE";

    /**
     * Lets clients request the current state over a local broadcast. It is registered in onCreate
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver resendStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastState();
        }
    };

    /**
     * Volatile because stop commands clear it on the main thread while the executor thread reads
     * it between the data-source steps.
     */
    private volatile boolean playWhenReady;

    protected Uri mediaUri;

    private Map<String, String> mediaHeaders;

    private PlaybackState state = PlaybackState.IDLE;

    private AudioFocusHandler audioFocusHandler;

    /**
     * Set once stopSelf() has been requested. From then on, incoming commands are re-sent through
     * the application context instead of being handled here.
     */
    private boolean stopRequested;

    /**
     * The player is null until the service is created and after it is destroyed.
     */
    MediaPlayer mediaPlayer;

    private AudioManager audioManager;

    private LocalBroadcastManager localBroadcastManager;

    private ExecutorService executor;

    @Override
    public IBinder onBind(Intent intent) {
        return new PlaybackBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        state = PlaybackState.IDLE;

        // A single thread runs play commands one at a time, so two setDataSource/prepare sequences
        // never overlap on the player.
        executor = Executors.newSingleThreadExecutor();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioFocusHandler = new AudioFocusHandler(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackComplete();
            }
        });

        localBroadcastManager.registerReceiver(resendStateReceiver, new IntentFilter(ACTION_RESEND_STATE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Broadcast IDLE first so observers learn of the shutdown. Pending play tasks are
        // cancelled before the player is released.
        setState(PlaybackState.IDLE);
        localBroadcastManager.unregisterReceiver(resendStateReceiver);
        executor.shutdownNow();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Called once the {@link #ACTION_FOREGROUND_START} action is received.
     * <p>
     * Implementers typically execute {@link android.app.Service#startForeground(int, android.app.Notification)
     * startForeground()} to place the service in foreground mode.
     * @param intent the intent associated with the {@link #ACTION_FOREGROUND_START} command
     */
    protected abstract void onStartForeground(final Intent intent);

    /**
     * Handle the command sent to the service via an Intent when <code>ctx.startService(Intent)</code>
     * is called.
     * <p>
     * Unless playback is pending or running ({@link #playWhenReady}), the service stops itself
     * afterwards.  Always returns {@link #START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips dispatch and only reaches the self-stop check below.
        if (intent != null) {
            // when stopRequested=true, stopSelf() has already been called and this instance is going away,
            // so the command is forwarded to a new service instance through the application context.
            if (stopRequested) {
                Context applicationContext = getApplicationContext();
                if (applicationContext != null) {
                    applicationContext.startService(intent);
                    return START_NOT_STICKY; // we'll be restarted shortly thanks to the command sent above
                }
            }

            // Actions not listed here are ignored.
            switch (intent.getAction()) {
                case ACTION_RESEND_STATE: {
                    broadcastState();
                    break;
                }

                case ACTION_FOREGROUND_START: {
                    onStartForeground(intent);
                    break;
                }

                case ACTION_PLAY: {
                    playInBackground(intent);
                    break;
                }

                case ACTION_PAUSE: {
                    pauseIfPlaying();
                    break;
                }

                case ACTION_STOP: {
                    stopPlayback();
                    break;
                }

                case ACTION_FOREGROUND_STOP: {
                    leaveForeground();
                    break;
                }
            }
        }
        // if we're not waiting for an incoming play event then dismiss the service altogether
        if (!playWhenReady) {
            stopSelfDeferred();
        }
        return START_NOT_STICKY;
    }

    /** Run the main playback logic off the main thread to prevent the UI thread from blocking. */
    private void playInBackground(final Intent intent) {
        // This must be set before returning, otherwise the check at the end of onStartCommand
        // would stop the service.
        playWhenReady = true;
        executor.submit(new ServiceIntentRunnable(this, intent));
    }

    /**
     * Prevents calling {@link MediaPlayer#setDataSource(android.content.Context, android.net.Uri, java.util.Map)}
     * with the already-set track and headers, which would have the side effect of resetting the player's playhead.
     * The parameter <code>streamHeaders</code> can be a Map instance for streaming sources.
     *
     * @param targetUri     the target URI
     * @param streamHeaders headers meant for HTTP streams
     */
    private void setDataSource(final Uri targetUri, final Map<String, String> streamHeaders) throws IOException {
        // Skip when the URI matches, the headers are either both null or equal, and the player still
        // holds that source prepared: not after a failed or interrupted preparation, nor after a
        // stop. Re-setting the same source would reset the playhead, so a play after a pause
        // resumes in place.
        if (!(targetUri.equals(mediaUri) && state != PlaybackState.PREPARING && state != PlaybackState.STOPPED && ((streamHeaders == null && mediaHeaders == null) || (streamHeaders != null && streamHeaders.equals(mediaHeaders))))) {
            MediaPlayer mediaPlayer = requirePlayer();

            // MediaPlayer accepts setDataSource only from its Idle state, so an earlier source has
            // to be reset first. Only a playing or paused player is stopped before: stop() is
            // refused while no preparation has finished, reset() is accepted in every state.
            if (mediaUri != null) {
                if (state == PlaybackState.PAUSED || state == PlaybackState.STARTED) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                setState(PlaybackState.STOPPED);
            }

            // playWhenReady may be cleared by a stop command at any point, so it is checked between the steps
            if (playWhenReady) {
                setState(PlaybackState.PREPARING);

                // Recorded so the next call can tell whether the source changed.
                mediaUri = targetUri;
                mediaHeaders = streamHeaders;
                mediaPlayer.setDataSource(this, targetUri, streamHeaders);

                if (playWhenReady) {
                    // prepare() blocks until the media is ready, which is why this runs on the
                    // executor thread.
                    mediaPlayer.prepare();

                    if (playWhenReady) {
                        setState(PlaybackState.PREPARED);
                    }
                }
            }
        }
    }

    /** Parse out playback/stream data from the intent and present the run command
     * to the player.
     */
    void handlePlayIntent(final Intent intent) {
        final Uri targetUri = intent.getParcelableExtra(EXTRA_MEDIA_URI);
        final Map<String, String> headerExtras = (Map<String, String>) intent.getSerializableExtra(EXTRA_MEDIA_HEADERS);

        // when a null data Uri is supplied, this operation is best interpreted as PLAY instead of PREPARE
        if (targetUri == null || trySetDataSource(targetUri, headerExtras)) {
            // don't start the player if playback was stopped in the meantime
            if (playWhenReady) {
                // -1 is the default when no start position is given, and it keeps the current
                // playhead.
                startPlayer(intent.getIntExtra(EXTRA_START_POSITION, -1));
            }
        }
    }

    /**
     * Return with a boolean 'success' flag instead of throwing; on failure the exception
     * is broadcast with {@link #ACTION_SET_DATA_SOURCE_FAILED}.
     *
     * @return true on a successful set data source call
     */
    boolean trySetDataSource(final Uri targetUri, final Map<String, String> streamHeaders) {
        boolean successful = true;
        try {
            setDataSource(targetUri, streamHeaders);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            successful = false;

            Intent notification = new Intent(ACTION_SET_DATA_SOURCE_FAILED);
            notification.putExtra(EXTRA_EXCEPTION, e);
            localBroadcastManager.sendBroadcast(notification);
        } finally {
            if (!successful) {
                // Clearing the flag skips startPlayer, so the next command may stop the service.
                playWhenReady = false;
            }
        }

        return successful;
    }

    private void pauseIfPlaying() {
        if (state == PlaybackState.STARTED) {
            pausePlayer();
        }
    }

    private void stopPlayback() {
        playWhenReady = false;

        // don't do the audioManager stuff if there's nothing playing
        if (state == PlaybackState.PAUSED || state == PlaybackState.STARTED) {
            stopAndAbandonFocus();
        }
    }

    private void leaveForeground() {
        stopForeground(true);
    }

    private MediaPlayer requirePlayer() {
        if (mediaPlayer == null) {
            throw new IllegalStateException("mMediaPlayer is not initialized");
        }
        return mediaPlayer;
    }

    final void resume() {
        startPlayer(-1);
    }

    private void startPlayer(int targetPosition) {
        // Playback starts only if transient focus is granted. Otherwise nothing happens: the state
        // does not change and playWhenReady stays as it was.
        if (audioManager.requestAudioFocus(audioFocusHandler, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            MediaPlayer player = requirePlayer();

            // -1 means keep the current playhead position
            if (targetPosition != -1) {
                player.seekTo(targetPosition);
            }
            player.start();

            onPlaybackStarted();
        }
    }

    private void stopAndAbandonFocus() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        audioManager.abandonAudioFocus(audioFocusHandler);

        playWhenReady = false;
        setState(PlaybackState.STOPPED);
    }

    final void pausePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            onPlaybackPaused();
        }
    }

    /** Stop this service but continue to accept commands that will restart playback from the applicationContext. */
    private void stopSelfDeferred() {
        // The flag is set before stopSelf() so that commands arriving during teardown are
        // forwarded rather than lost.
        stopRequested = true;
        stopSelf();
    }

    final void broadcastState() {
        Intent notification = new Intent();
        notification.setAction(ACTION_STATE_CHANGED);
        notification.putExtra(EXTRA_PLAYBACK_STATE, state);
        localBroadcastManager.sendBroadcast(notification);
    }

    /**
     * On completion the state becomes STOPPED, focus and foreground status are given up, and the
     * flag is cleared so the next command lets the service stop.
     */
    protected void onPlaybackComplete() {
        setState(PlaybackState.STOPPED);
        audioManager.abandonAudioFocus(audioFocusHandler);
        stopForeground(true);
        playWhenReady = false;
    }

    protected void onPlaybackPaused() {
        // Kept true while paused so onStartCommand does not stop the service and a later PLAY can
        // resume.
        playWhenReady = true;
        setState(PlaybackState.PAUSED);

        audioManager.abandonAudioFocus(audioFocusHandler);
    }

    protected void onPlaybackStarted() {
        playWhenReady = true;
        setState(PlaybackState.STARTED);
    }

    private void setState(PlaybackState newState) {
        // Only real changes are broadcast. Use ACTION_RESEND_STATE to get the current value on
        // demand.
        if (state != newState) {
            state = newState;
            broadcastState();
        }
    }

    protected PlaybackState getState() {
        if (state == null) {
            throw new RuntimeException("mCurrentState should never be null");
        }
        return state;
    }

    void seekTo(int milliseconds) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    int getCurrentPosition() {
        // Reports 0 when there is no player, either before onCreate or after onDestroy.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
