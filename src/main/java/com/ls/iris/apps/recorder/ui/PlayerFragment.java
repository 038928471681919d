package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.audio.MediaPlaybackService;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.sync.SaveLocallyState;
import com.ls.iris.apps.recorder.sync.SyncStatus;
import com.ls.iris.apps.recorder.sync.SyncStatusService;
import com.ls.iris.apps.recorder.ui.dialog.DeleteFileDialog;
import com.ls.iris.apps.recorder.ui.dialog.RenameFileDialog;
import com.ls.iris.apps.recorder.ui.view.MediaButton;
import com.ls.iris.apps.recorder.ui.view.MediaState;
import com.ls.iris.apps.recorder.ui.view.MultiColorProgressBar;
import com.ls.iris.apps.recorder.utils.ActionLogger;
import com.ls.iris.apps.recorder.utils.AppSettings;
import com.ls.iris.apps.recorder.utils.DialogUtils;
import com.ls.iris.common.audio.MediaPlaybackServiceBase;
import com.ls.iris.common.audio.PlaybackState;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.view.WaveformView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

/**
 * The loader callbacks are declared with a raw type, so onLoadFinished receives an Object and
 * casts it to Cursor before handing it to handleCursor.
 */
public final class PlayerFragment
        extends BaseFragment
        implements LoaderManager.LoaderCallbacks {
    /**
     * The same key is used in the fragment arguments and in the saved instance state, so onCreate
     * restores the same recording after the fragment is recreated.
     */
    static final String EXTRA_MEDIA_URI = "PlayerFragment.extras.MEDIA_URI";
    final static String TAG = com.ls.iris.common.util.Logger.makeTag(PlayerFragment.class);
    /**
     * The two loader ids are what handleCursor, onCreateLoader and onLoaderReset switch on to tell
     * the tag query apart from the recording query.
     */
    private static final int TAG_LOADER_ID = 1;
    private static final int RECORD_LOADER_ID = 2;
    /**
     * onActivityResult matches this request code and retries loadRemoteFile on RESULT_OK; any
     * other result shows a failed-authorisation message.
     */
    static final int REQUEST_CODE_AUTHENTICATE = 1;
    /**
     * Each helper object below is created once per fragment instance and takes this fragment in
     * its constructor; onStart, onStop and the playback callbacks all reuse the same instances.
     */
    private final PlaybackServiceConnection serviceConnection = new PlaybackServiceConnection(this);
    final ProgressHandler progressHandler = new ProgressHandler(this);
    private final PlaybackReceiver playbackReceiver = new PlaybackReceiver(this);
    private final StateReceiver stateReceiver = new StateReceiver(this);
    /**
     * The Handler is created on the thread that constructs the fragment. The observer is
     * registered on the tags URI in onAttach and unregistered in onDetach.
     */
    private final ContentObserver mediaObserver = new MediaObserver(this, new Handler());
    private final View.OnClickListener retryClickListener = new RetryClickListener(this);
    private final BroadcastReceiver errorReceiver = new ErrorReceiver(this);
    MediaButton playButton;
    Button tagAddButton;
    ProgressBar loadingProgressBar;
    MultiColorProgressBar multiColorProgressBar;
    /**
     * Passed to MediaPlaybackService.play along with sourceUri; nothing in this class assigns it,
     * so it stays null unless other code sets it.
     */
    HashMap<String, String> headers;
    WaveformView waveformView;
    private TextView categoryNameView;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    /**
     * When true, onStop and onDestroy stop playback whatever the current playState is.
     */
    private boolean stopOnLeave = false;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private PlayerCallbacks callbacks;
    private String title;
    private Cursor tagCursor;
    private Cursor recordCursor;
    /**
     * Column 0 of the recording row. It stays 0 until the first row is loaded, and while it is 0
     * the share action is hidden.
     */
    long audioId;
    /**
     * Parsed from column 4 of the recording row. A "file" scheme marks a local copy: that picks
     * LoadTask over the remote path and enables the waveform, sharing and the local-file error
     * messages.
     */
    private Uri sourceUri;
    private boolean starred;
    /**
     * Zero means "no category color"; applyColors then leaves the uncategorized colors set in
     * bindViews.
     */
    private int categoryColor;
    private String categoryName;
    com.ls.iris.apps.recorder.sync.DriveAuthenticator authenticator;

    private WaveformTask waveformTask;
    private LoadTask loadTask;
    private RemoteTask remoteTask;

    /**
     * Milliseconds, as the toSeconds conversions and the 5000 ms margins in updateNavButtons show.
     */
    int duration;
    /**
     * Set only by setupPlayer; until then updateProgress does not touch the play button or the
     * waveform.
     */
    boolean ready;
    /**
     * Not assigned anywhere in this class; onStop, onSeekRequested, setSourceUri and
     * onTagAddClicked only read it.
     */
    PlaybackState playState = PlaybackState.IDLE;

    private Uri mediaUri;
    /**
     * Not assigned in this class; seekTo does nothing while it is null.
     */
    com.ls.iris.common.audio.PlaybackBinder audioPlayer;

    public PlayerFragment() {
    }

    /**
     * A zero color skips every change, so the uncategorized background, wave and axis colors from
     * bindViews stay in place.
     */
    private void applyColors(int categoryColor, Resources r) {
        if (categoryColor != 0) {
            waveformView.setBackgroundColor(categoryColor);
            waveformView.setWaveColor(r.getColor(R.color.wave_filter_color));
            waveformView.setAxisColor(r.getColor(R.color.wave_filter_color));
        }
    }

    /**
     * Runs once the recording row is loaded (from handleCursor) and again from onViewCreated when
     * sourceUri is already known. It expects views bound and title, duration and category fields
     * already filled in.
     */
    private void setupPlayer(Activity activity) {
        callbacks.onTitleLoaded(title);
        waveformView.setMax(duration);
        waveformView.setPlayPositionVisible(true);

        applyColors(categoryColor, com.ls.iris.common.util.DbUtils.checkNotNull(activity.getResources()));

        if (categoryName != null) {
            categoryNameView.setText(categoryName);
        }
        categoryNameView.setVisibility(View.VISIBLE);
        ready = true;

        // restartLoader rather than initLoader, so the tag query is rebuilt with the audioId just
        // read from the recording row.
        getLoaderManager().restartLoader(TAG_LOADER_ID, null, this);
        // A new waveform task starts only when none exists or the previous one has finished, so a
        // repeated setupPlayer does not queue a second computation.
        if (waveformTask == null || waveformTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (waveformView.getWidth() > 0) {
                loadWaveformAsync();
            } else {
                // The waveform width is needed to build it, so wait for the layout pass
                waveformView.addOnLayoutChangeListener(new LayoutChangeListener(this));
            }
        }
        // toSeconds truncates: a duration of 125400 ms shows as 125 seconds.
        playButton.setDuration((int) TimeUnit.MILLISECONDS.toSeconds(duration));

        // Makes onPrepareOptionsMenu run again with the loaded starred flag, sourceUri and
        // audioId.
        activity.invalidateOptionsMenu();
    }

    /**
     * An unchanged URI does nothing, so a re-delivered recording row does not restart loading or
     * playback. On the first call sourceUri is null, equals returns false, and the source is
     * prepared.
     */
    private void setSourceUri(Uri localizedUri) {
        if (!localizedUri.equals(sourceUri)) {
            // Any playback of the old source is stopped before the field switches to the new URI.
            if (playState != PlaybackState.IDLE) {
                stopPlayback();
            }

            sourceUri = localizedUri;

            prepareSource(localizedUri);
        }
    }

    /**
     * THREAD_POOL_EXECUTOR lets the load run in parallel with the waveform task, which uses the
     * serial executor.
     */
    private void startLoadTask(Uri localizedUri, String authToken) {
        loadTask = new LoadTask(this, localizedUri, authToken);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false, leaving the menu item unhandled, while the title has not been loaded or there
     * is no fragment manager.
     */
    private boolean showRenameDialog(MenuItem item) {
        String title = this.title;
        FragmentManager fm = getFragmentManager();
        if (fm != null && title != null) {
            RenameFileDialog.newInstance(audioId, title).show(fm, "dialog");
            return true;
        } else {
            return false;
        }
    }

    /**
     * A non-file URI shows the progress bar. Without a signed-in authenticator it goes to
     * loadRemoteFile instead of LoadTask. A file URI always goes to LoadTask, with a null token
     * when authenticator is null.
     */
    private void prepareSource(Uri localizedUri) {
        if (!"file".equals(localizedUri.getScheme())) {
            // The progress bar started here is stopped by onPlaybackReady, onPlaybackPaused or
            // handleDataSourceError.
            multiColorProgressBar.start();
            if (authenticator == null || !authenticator.isAuthenticated()) {
                loadRemoteFile();
                return;
            }
        }

        startLoadTask(localizedUri, authenticator == null ? null : authenticator.getAuthToken());
    }

    /**
     * Every control starts disabled or invisible with uncategorized colors. setupPlayer,
     * onPlaybackReady, onPlaybackPaused and updateNavButtons reveal them later; each clickable
     * view gets its own ButtonClickListener.
     */
    private void bindViews(View rootView) {
        playButton = (MediaButton) rootView.findViewById(R.id.fragment_player_mediabutton_play);
        playButton.setOnClickListener(new ButtonClickListener(this));
        playButton.setEnabled(false);
        playButton.setDurationSuffix(null);

        tagAddButton = (Button) rootView.findViewById(R.id.fragment_player_button_tag_add);
        tagAddButton.setVisibility(View.INVISIBLE);
        tagAddButton.setOnClickListener(new ButtonClickListener(this));

        waveformView = (WaveformView) rootView.findViewById(R.id.fragment_player_waveform_visualizer);
        waveformView.setEnabled(false);
        waveformView.setValue(0);
        waveformView.setOnSeekListener(new SeekListener(this));
        waveformView.setWaveColor(getResources().getColor(R.color.wave_filter_color_uncategorized));
        waveformView.setAxisColor(getResources().getColor(R.color.wave_filter_color_uncategorized));
        waveformView.setBackgroundColor(getResources().getColor(R.color.bg_record_uncategorized));

        loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.fragment_player_progressbar_waveform_loading);
        loadingProgressBar.setVisibility(View.INVISIBLE);

        categoryNameView = (TextView) rootView.findViewById(R.id.fragment_player_textview_category_name);
        categoryNameView.setVisibility(View.INVISIBLE);

        rewindButton = (ImageButton) rootView.findViewById(R.id.fragment_player_imagebutton_rewind);
        rewindButton.setVisibility(View.INVISIBLE);
        rewindButton.setOnClickListener(new ButtonClickListener(this));

        forwardButton = (ImageButton) rootView.findViewById(R.id.fragment_player_imagebutton_forward);
        forwardButton.setVisibility(View.INVISIBLE);
        forwardButton.setOnClickListener(new ButtonClickListener(this));

        // The multi-color bar is found through the platform id android.R.id.progress, not an app
        // id.
        multiColorProgressBar = (MultiColorProgressBar) rootView.findViewById(android.R.id.progress);
    }

    /**
     * Playback is paused first, even when the method then returns false because the title is not
     * yet loaded.
     */
    private boolean showDeleteDialog(MenuItem item) {
        pausePlayback();

        String title = this.title;
        if (title == null) {
            com.ls.iris.common.util.Logger.d(TAG, "mTitle is not initizlied. Delete clicked before onLoadFinished()?");
            return false;
        } else {
            DeleteFileDialog.newInstance(audioId, title).show(getFragmentManager(), "dialog");
            return true;
        }
    }

    /**
     * Always returns true, so the menu treats the item as handled even when there is no activity
     * and nothing is requested.
     */
    private boolean keepOnDevice(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.keepOnDevice(activity, audioId);
        }
        return true;
    }

    /**
     * position is in milliseconds; 42750 shows as 42 seconds on the button while the waveform
     * animates to 42750. The seek buttons are updated even before ready is set.
     */
    void updateProgress(int position) {
        if (ready) {
            playButton.setTime(TimeUnit.MILLISECONDS.toSeconds(position));
            waveformView.setValueAnimated(position);
        }
        updateNavButtons(position);
    }

    /**
     * Animations run only on a real change of visibility, so repeated calls with the same value do
     * not replay them. Hiding uses INVISIBLE, so the button keeps its place in the layout.
     */
    private void setTagButtonVisible(boolean visible) {
        Activity activity = getActivity();
        if (visible) {
            if (tagAddButton.getVisibility() != View.VISIBLE) {
                tagAddButton.setVisibility(View.VISIBLE);
                if (activity != null) {
                    tagAddButton.startAnimation(AnimationUtils.makeInAnimation(activity, false));
                }
            }
        } else {
            if (tagAddButton.getVisibility() == View.VISIBLE) {
                tagAddButton.setVisibility(View.INVISIBLE);
                if (activity != null) {
                    tagAddButton.startAnimation(AnimationUtils.makeOutAnimation(getActivity(), true));
                }
            }
        }
    }

    /**
     * Always returns true, like keepOnDevice; onPrepareOptionsMenu decides which of the two items
     * is offered.
     */
    private boolean doNotKeepOnDevice(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.doNotKeepOnDevice(activity, audioId);
        }

        return true;
    }

    // Seek buttons are hidden within 5 seconds of either end of the recording
    private void updateNavButtons(int position) {
        // With duration 60000 and position 56000 the remaining 4000 ms is within the margin, so
        // forward is hidden; at position 50000 the 10000 ms left shows it again. Forward
        // visibility is set on every call.
        if (duration - position <= 5000) {
            forwardButton.setVisibility(View.INVISIBLE);
        } else if (duration - position > 5000) {
            forwardButton.setVisibility(View.VISIBLE);
        }

        // Rewind changes only when its visibility actually has to flip. For example, position 4000
        // hides it and position 5000 shows it.
        if (position < 5000 && rewindButton.getVisibility() == View.VISIBLE) {
            rewindButton.setVisibility(View.INVISIBLE);
        } else if (position >= 5000 && rewindButton.getVisibility() != View.VISIBLE) {
            rewindButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always returns true. star and unstar differ only in the flag passed to setStarred.
     */
    private boolean star(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.setStarred(activity, audioId, true);
        }

        return true;
    }

    private boolean unstar(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.setStarred(activity, audioId, false);
        }

        return true;
    }

    /**
     * The service takes an array of ids; here it is always the single current recording.
     */
    private void share(MenuItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            com.ls.iris.apps.recorder.utils.ShareUtils.shareRecordings(activity, new long[]{audioId});
        }
    }

    /**
     * Called from onAttach, onStart, onPlaybackReady and onPlaybackPaused, each time with the same
     * serviceConnection object. BIND_NOT_FOREGROUND keeps the binding from raising the service to
     * foreground priority.
     */
    private void bindPlaybackService() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(context, MediaPlaybackService.class);
            context.bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);
        }
    }

    /**
     * Paired with the bindings above and called from onDetach.
     */
    private void unbindPlaybackService() {
        Context context = getActivity();
        if (context != null) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Needs both the media URI and the callbacks set in onAttach. The first call creates the
     * loader; later calls, such as the one from reload, restart it so the row is queried again.
     */
    private void initRecordLoader() {
        if (mediaUri != null && callbacks != null) {
            LoaderManager lm = getLoaderManager();
            if (lm.getLoader(RECORD_LOADER_ID) == null) {
                lm.initLoader(RECORD_LOADER_ID, null, this);
            } else {
                lm.restartLoader(RECORD_LOADER_ID, null, this);
            }
        }
    }

    /**
     * With no connection, the no-connection panel and its retry button are shown. Otherwise a new
     * RemoteTask starts unless one is still RUNNING, so repeated retries do not launch parallel
     * fetches.
     */
    void loadRemoteFile() {
        Context context = getActivity();
        if (context != null) {
            if (!com.ls.iris.common.util.NetworkUtils.isConnected(context)) {
                showNoConnection(context.getText(R.string.Internet_connection_is_required));
            } else {
                if (remoteTask == null || remoteTask.getStatus() != AsyncTask.Status.RUNNING) {
                    remoteTask = new RemoteTask(this);
                    remoteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Only local files get a waveform. The sample count is twice the view width, so 540 px asks
     * for 1080. The serial executor runs waveform tasks one at a time. sourceUri must already be
     * set.
     */
    final void loadWaveformAsync() {
        if ("file".equals(sourceUri.getScheme())) {
            waveformTask = new WaveformTask(this, waveformView.getWidth() * 2);
            waveformTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new File(sourceUri.getPath()));
        }
    }

    private void pausePlayback() {
        Activity activity = getActivity();
        if (activity != null) {
            MediaPlaybackService.pausePlayback(activity);
        }
    }

    final void disableControls() {
        playButton.setEnabled(false);
        waveformView.setEnabled(false);
    }

    /**
     * Reloads the tag ticks using the current audioId.
     */
    final void restartTagLoader() {
        getLoaderManager().restartLoader(TAG_LOADER_ID, null, this);
    }

    /**
     * position is in milliseconds; resume passes -1 here instead of a real position. Nothing
     * happens until both the activity and sourceUri exist.
     */
    void playAt(int position) {
        Activity activity = getActivity();
        if (activity != null && sourceUri != null) {
            MediaPlaybackService.play(activity, sourceUri, headers, position);
        }
    }

    /**
     * Works only while the binder is bound. The long position is cast to int, and the UI is
     * updated at once instead of waiting for the next progress tick.
     */
    void seekTo(long position) {
        if (audioPlayer != null) {
            audioPlayer.seekTo((int) position);
            updateProgress((int) position);
        }
    }

    /**
     * Both loaders end here. Tag rows give their column-0 positions as waveform ticks. For the
     * recording row, the columns read are 0 id, 1 duration, 2 starred, 3 title, 4 source URI, 7
     * category color and 8 category name; onPrepareOptionsMenu later reads 5 and 6.
     */
    public void handleCursor(Loader<Cursor> loader, Cursor data) {
        Activity activity = getActivity();
        if (activity != null) {
            switch (loader.getId()) {
                case TAG_LOADER_ID:
                    if (data != null) {
                        tagCursor = data;
                        List<Long> ticks = new ArrayList<>(data.getCount());
                        // On an empty cursor moveToFirst fails and isAfterLast is already true, so
                        // the loop adds nothing and the waveform gets an empty tag list.
                        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
                            ticks.add(data.getLong(0));
                        }
                        waveformView.setTags(ticks);
                        waveformView.invalidate();
                    }
                    break;
                case RECORD_LOADER_ID:
                    if (data != null && data.getCount() != 0) {
                        recordCursor = data;

                        if (recordCursor.moveToFirst()) {
                            audioId = recordCursor.getLong(0);
                            title = recordCursor.getString(3);
                            duration = data.getInt(1);
                            // Any positive value counts as starred; 1 gives true and 0 gives
                            // false.
                            starred = data.getInt(2) > 0;
                            categoryName = recordCursor.getString(8);
                            categoryColor = recordCursor.getInt(7);

                            // The source must be set before setupPlayer, because setupPlayer may
                            // start the waveform task, which reads sourceUri.
                            Uri newSourceUri = com.ls.iris.common.util.DbUtils.checkNotNull(Uri.parse(recordCursor.getString(4)));
                            setSourceUri(newSourceUri);

                            activity.invalidateOptionsMenu();
                            setupPlayer(activity);
                        }
                    } else {
                        // A null or empty result means the recording row is gone, so the hosting
                        // activity is closed.
                        activity.finish();
                    }
                    break;
            }
        }
    }

    /**
     * With 3 or more existing tags and the tags feature locked, the upgrade dialog is shown
     * instead; with 2 tags the new one is added and labelled with number 3. The tag is stored at
     * once at the waveform's current value with its default label, and then the naming dialog
     * opens.
     */
    void onTagAddClicked(View view) {
        final Activity context = getActivity();
        if (context != null && !context.isFinishing() && tagCursor != null) {
            if (tagCursor.getCount() >= 3 && !AppSettings.getInstance().isUnlocked(PromoFeature.FEATURE_TAGS)) {
                ActionLogger.logFullVersionRequired();
                DialogUtils.showUpgradeDialog(context, R.string.full_version_required,
                        R.string.full_version_allows_you_to_set_more_than_3_labels_Would_you_like_to_buy);
            } else {
                // The button stops taking clicks while the dialog is up, so one tap cannot add
                // several tags.
                tagAddButton.setClickable(false);
                Tag tag = new Tag(waveformView.getValue());
                tag.setLabel(context.getString(R.string.tag_0_, tagCursor.getCount() + 1));
                final ContentResolver resolver = context.getContentResolver();
                AudioManagementService.addTag(context, String.valueOf(audioId), tag.getLabel(), tag.getPosition());
                pausePlayback();

                Dialog tagNameDialog = com.ls.iris.common.util.ChoiceDialog.create(context,
                        R.string.new_tag,
                        R.string.tag_label_,
                        tag.getLabel(),
                        new TagDialogListener(this, tag, resolver, context));

                tagNameDialog.setOnDismissListener(new DismissListener(this));
                tagNameDialog.show();
                // pausePlayback only sends a request, so playState here can still reflect the
                // state from before the pause.
                if (playState != PlaybackState.STARTED) {
                    setTagButtonVisible(false);
                }
            }
        }
    }

    /**
     * Swaps the media button holder for the info panel with the given message. The shared retry
     * listener is attached each time the panel is shown.
     */
    void showNoConnection(CharSequence message) {
        final View parentView = getView();
        if (parentView != null) {
            final View buttonHolder = parentView.findViewById(R.id.fragment_player_viewgroup_mediaButtonHolder);
            buttonHolder.setVisibility(View.INVISIBLE);

            final View info = parentView.findViewById(R.id.fragment_player_viewgroup_no_connection);
            final TextView textView = (TextView) info.findViewById(R.id.fragment_player_textview_no_connection_message);
            textView.setText(message);
            info.setVisibility(View.VISIBLE);
            info.setClickable(true);

            final View retry = info.findViewById(R.id.fragment_player_button_retry);
            retry.setOnClickListener(retryClickListener);
        }
    }

    /**
     * Stops the loading bar and disables controls, then picks a message by exception type. The
     * FileNotFoundException branch comes before the IOException branch because it is a subclass,
     * and Apache's HttpResponseException is an IOException too, so the order of checks matters. An
     * exception of any other type only disables the controls.
     */
    void handleDataSourceError(Exception e) {
        multiColorProgressBar.stop();
        disableControls();

        Activity activity = getActivity();
        if (activity != null) {
            if (e instanceof NetworkException) {
                showNoConnection(com.ls.iris.common.util.DbUtils.checkNotNull(activity.getText(R.string.Internet_connection_is_required)));
            } else if (e instanceof HttpResponseException) {
                CharSequence message;
                // 403 gets the file-unavailable message; any other HTTP status is logged and shown
                // as a generic server error.
                if (((HttpResponseException) e).getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                    message = activity.getText(R.string.Google_Drive_error_The_file_is_unavailable_at_this_time_);
                } else {
                    com.ls.iris.common.util.Logger.d(TAG, "onSetDataSourceError(): " + e);
                    message = activity.getText(R.string.Server_error);
                }
                showNoConnection(message);
            } else if (e instanceof FileNotFoundException) {
                com.ls.iris.common.util.Logger.d(TAG, "onSetDataSourceError(): " + e);
                CharSequence message;
                Context context = activity.getApplicationContext();
                // A missing local file reports corruption. For a remote file the message names the
                // recording by title.
                if ("file".equals(sourceUri.getScheme())) {
                    message = context.getText(R.string.file_is_corrupted_or_missing);
                } else {
                    message = context.getString(R.string._s_was_deleted_from_the_server, title);
                    // The exception message is compared with the text "404"; only then is the sync
                    // layer told that the file was deleted.
                    if (e.getMessage().equals(Integer.toString(HttpStatus.SC_NOT_FOUND))) {
                        if (mediaUri != null) {
                            SyncStatusService.handleFileDeleted(context, mediaUri);
                        }
                    }
                }

                Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                // The toast uses the application context so it can outlive the activity being
                // finished here.
                activity.finish();
            } else if (e instanceof IOException) {
                com.ls.iris.common.util.Logger.d(TAG, "onSetDataSourceError(): " + e);
                showMessage("file".equals(sourceUri.getScheme()) ? R.string.file_is_corrupted_or_missing : R.string.Failed_to_connect_to_the_server);
            }
        }
    }

    /**
     * While playback is STARTED the bound player seeks in place; in any other state playback
     * starts from the requested position.
     */
    void onSeekRequested(int position) {
        if (playState == PlaybackState.STARTED) {
            seekTo(position);
        } else {
            playAt(position);
        }
    }

    /**
     * Restarts loading with the current source and token, then queries the recording row again.
     */
    void reload() {
        if (sourceUri != null) {
            startLoadTask(sourceUri,  authenticator == null ? null : authenticator.getAuthToken());
        }

        initRecordLoader();
    }

    void showMessage(int message) {
        Activity activity = getActivity();
        if (activity != null) {
            showNoConnection(activity.getText(message));
        }
    }

    void setStopOnLeave(boolean stopOnLeave) {
        this.stopOnLeave = stopOnLeave;
    }

    /**
     * The waveform is moved to 0 visually before the play request is sent.
     */
    void playFromStart() {
        Activity activity = getActivity();
        if (activity != null && sourceUri != null) {
            waveformView.setValueAnimated(0);
            MediaPlaybackService.play(activity, sourceUri, headers);
        }
    }

    void stopPlayback() {
        Activity activity = getActivity();
        if (activity != null) {
            MediaPlaybackService.stopPlayback(activity);
        }
    }

    void replay() {
        playFromStart();
    }

    void resume() {
        playAt(-1);
    }

    void pause() {
        pausePlayback();
    }

    /**
     * Only authentication results are handled here; other request codes just pass through to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_AUTHENTICATE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        loadRemoteFile();
                        break;
                    default:
                        showMessage(R.string.Failed_to_authorise);
                }
                break;
        }
    }

    /**
     * The play and tag buttons are enabled only when neither the load task nor the remote task is
     * pending or running; a task that never started counts as not loading.
     */
    void resetControls() {
        playButton.setTime(0);
        waveformView.setValue(0);

        boolean isWaveformLoading = loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED;
        boolean isRemoteFileLoading = remoteTask != null && remoteTask.getStatus() != AsyncTask.Status.FINISHED;
        playButton.setEnabled(!isWaveformLoading && !isRemoteFileLoading);
        tagAddButton.setEnabled(!isWaveformLoading && !isRemoteFileLoading);
        playButton.setClickable(true);
        playButton.setState(MediaState.INITIAL);
    }

    /**
     * Puts the screen back into the loading state: progress bar running, position 0, and the play
     * and tag buttons unclickable.
     */
    void resetToLoading() {
        multiColorProgressBar.start();
        waveformView.setValue(0);
        playButton.setEnabled(false);
        tagAddButton.setEnabled(false);
        playButton.setClickable(false);
        playButton.setState(MediaState.INITIAL);
    }

    void onPlaybackPrepared() {
    }

    /**
     * Once the player has its data, any load or remote task still outstanding is cancelled.
     * Progress updates start only while the fragment is attached.
     */
    void onPlaybackReady() {
        if (getActivity() != null) {
            if (remoteTask != null && remoteTask.getStatus() != AsyncTask.Status.FINISHED) {
                remoteTask.cancel(true);
            }

            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }

            multiColorProgressBar.stop();
            playButton.setEnabled(true);
            playButton.setClickable(true);
            playButton.setState(MediaState.RUNNING);
            tagAddButton.setEnabled(true);
            showMediaControls();
            bindPlaybackService();
            waveformView.setEnabled(true);
            setTagButtonVisible(true);

            if (!isDetached()) {
                progressHandler.startUpdates();
            }
        }
    }

    /**
     * Same UI as onPlaybackReady, but outstanding tasks are left running and the tag button's
     * enabled state is not changed.
     */
    void onPlaybackPaused() {
        multiColorProgressBar.stop();
        playButton.setEnabled(true);
        playButton.setState(MediaState.PAUSED);
        showMediaControls();
        bindPlaybackService();
        waveformView.setEnabled(true);
        setTagButtonVisible(true);

        if (!isDetached()) {
            progressHandler.startUpdates();
        }
    }

    void onPlaybackStopped() {
        playButton.setState(MediaState.INITIAL);
        setTagButtonVisible(false);
    }

    /**
     * The reverse of showNoConnection; the info panel goes GONE, so it takes no layout space.
     */
    void showMediaControls() {
        View parentView = getView();
        if (parentView != null) {
            final View buttonHolder = parentView.findViewById(R.id.fragment_player_viewgroup_mediaButtonHolder);
            buttonHolder.setVisibility(View.VISIBLE);

            final View info = parentView.findViewById(R.id.fragment_player_viewgroup_no_connection);
            info.setVisibility(View.GONE);
        }
    }

    /**
     * The activity must implement PlayerCallbacks, or the cast throws ClassCastException. The
     * observer watches the tags URI and its descendants.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        callbacks = (PlayerCallbacks) activity;
        activity.getContentResolver().registerContentObserver(com.ls.iris.apps.recorder.provider.Tags.CONTENT_URI, true, mediaObserver);

        bindPlaybackService();
    }

    /**
     * Receivers registered here are unregistered in onDestroy. getArguments must be non-null when
     * there is no saved state, and a missing media URI fails fast with an exception.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getActivity());

        localBroadcastManager.registerReceiver(playbackReceiver, playbackReceiver.createIntentFilter());
        localBroadcastManager.registerReceiver(stateReceiver, new IntentFilter(MediaPlaybackServiceBase.ACTION_STATE_CHANGED));
        localBroadcastManager.registerReceiver(errorReceiver, new IntentFilter("com.ls.iris.common.audio.ACTION_SET_DATA_SOURCE_FAILED"));

        Uri mediaUri = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_MEDIA_URI)) {
            mediaUri = savedInstanceState.getParcelable(EXTRA_MEDIA_URI);
        } else {
            Bundle extras = getArguments();
            mediaUri = extras.getParcelable(EXTRA_MEDIA_URI);
        }

        if (mediaUri == null) {
            throw new RuntimeException("mMediaUri should not be null");
        }
        this.mediaUri = mediaUri;

        // callbacks were already set in onAttach, so the recording loader starts here.
        initRecordLoader();
    }

    /**
     * Returns null when the activity is missing or finishing, or when the id is unknown. The tag
     * query uses whatever audioId holds at that moment, which is 0 before the recording row
     * arrives.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        CursorLoader loader = null;
        if (activity != null && !activity.isFinishing()) {
            switch (id) {
                case TAG_LOADER_ID:
                    loader = new CursorLoader(activity, com.ls.iris.apps.recorder.provider.Recordings.buildTagsUri(String.valueOf(audioId)), TagProjection.PROJECTION, null, null, null);
                    break;
                case RECORD_LOADER_ID:
                    Uri mediaUri = this.mediaUri;
                    if (mediaUri == null) {
                        throw new IllegalStateException("mMediaUri is not initialized");
                    }
                    // The recording id is taken from the media URI; a URI without one is rejected
                    // with IllegalArgumentException.
                    String recordingId = com.ls.iris.apps.recorder.provider.Recordings.getRecordingId(mediaUri);
                    if (recordingId == null) {
                        throw new IllegalArgumentException("No id in mediaUri");
                    }
                    loader = new CursorLoader(activity, com.ls.iris.apps.recorder.provider.Recordings.buildRecordingUri(recordingId), RecordingProjection.PROJECTION, null, null, "recording_date_added DESC");
                    break;
                default:
                    com.ls.iris.common.util.Logger.d(TAG, "Unknown loader ID: " + id);
            }
        } else {
            com.ls.iris.common.util.Logger.d(TAG, "We have no active activity. Skipping loader creation.");
        }

        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_player, menu);
    }

    /**
     * All views are looked up once in bindViews, right after inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);
        bindViews(com.ls.iris.common.util.DbUtils.checkNotNull(rootView));
        return rootView;
    }

    /**
     * Cancels all background tasks. Playback is stopped here only when stopOnLeave is set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (waveformTask != null) {
            waveformTask.cancel(true);
        }

        if (remoteTask != null) {
            remoteTask.cancel(true);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Releases the three receivers registered in onCreate.
        localBroadcastManager.unregisterReceiver(stateReceiver);
        localBroadcastManager.unregisterReceiver(playbackReceiver);
        localBroadcastManager.unregisterReceiver(errorReceiver);

        Activity activity = getActivity();
        if (activity != null) {
            if (stopOnLeave) {
                MediaPlaybackService.stopPlayback(activity);
            }
        }

        // With callbacks cleared, initRecordLoader no longer starts loaders.
        callbacks = null;
    }

    /**
     * Reverses onAttach by removing the tags observer and the service binding.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mediaObserver);
        unbindPlaybackService();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleCursor(loader, (Cursor) data);
    }

    /**
     * The recording cursor reference is cleared, so onPrepareOptionsMenu skips the sync section
     * until a new row arrives.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case TAG_LOADER_ID:
                if (tagCursor != null) {
                    tagCursor.close();
                }
                break;
            case RECORD_LOADER_ID:
                if (recordCursor != null) {
                    recordCursor.close();
                    recordCursor = null;
                }
                break;
        }
    }

    /**
     * Each handled action is logged before it runs, except share, which logs after. Unknown ids go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_keep_on_device:
                ActionLogger.logAction("Keep on device");
                result = keepOnDevice(item);
                break;
            case R.id.action_do_not_keep_on_device:
                ActionLogger.logAction("Do not keep on device");
                result = doNotKeepOnDevice(item);
                break;
            case R.id.action_star:
                ActionLogger.logAction("Star");
                result = star(item);
                break;
            case R.id.action_unstar:
                ActionLogger.logAction("Star");
                result = unstar(item);
                break;
            case R.id.action_delete:
                ActionLogger.logAction("Delete");
                result = showDeleteDialog(item);
                break;
            case R.id.action_rename:
                ActionLogger.logAction("Rename");
                result = showRenameDialog(item);
                break;
            case R.id.action_share:
                share(item);
                ActionLogger.logAction("Share");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * When isReadOnly returns true, the star, rename, delete and share items are hidden. Share
     * also needs a local file and a loaded id.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Activity activity = getActivity();
        if (activity != null) {
            boolean available = !isReadOnly();
            MenuItem star = menu.findItem(R.id.action_star);
            star.setVisible(available && !starred);

            star = menu.findItem(R.id.action_star);
            star.setVisible(available && !starred);

            star = menu.findItem(R.id.action_unstar);
            star.setVisible(available && starred);

            menu.findItem(R.id.action_rename).setVisible(available);
            menu.findItem(R.id.action_delete).setVisible(available);

            boolean savedOnDevice = sourceUri != null && "file".equals(sourceUri.getScheme());

            menu.findItem(R.id.action_share).setVisible(savedOnDevice && available && audioId != 0);

            // Reads the recording cursor, already moved to its first row in handleCursor. This
            // section runs only once sync is ready.
            if (recordCursor != null && com.ls.iris.apps.recorder.sync.SyncSettings.getInstance(activity).isSyncReady()) {
                int syncStatus = recordCursor.getInt(6);
                boolean isSynced = syncStatus == SyncStatus.SYNCED.value ||
                        syncStatus == SyncStatus.NEEDS_UPDATE.value;

                MenuItem keepOnDevice = menu.findItem(R.id.action_keep_on_device);
                MenuItem doNotKeeponDevice = menu.findItem(R.id.action_do_not_keep_on_device);

                int savedLocallyState = recordCursor.getInt(5);
                // SAVE_REQUESTED offers "do not keep", DO_NOT_SAVE_REQUESTED offers "keep", and
                // SAVE_IN_PROGRESS changes nothing. In other states a synced recording offers "do
                // not keep" if it is already a local file, and "keep" otherwise.
                switch (SaveLocallyState.fromValue(savedLocallyState)) {
                    case SAVE_IN_PROGRESS:
                        break;
                    case DO_NOT_SAVE_REQUESTED:
                        keepOnDevice.setVisible(true);
                        break;
                    case SAVE_REQUESTED:
                        doNotKeeponDevice.setVisible(true);
                        break;
                    default:
                        if (isSynced) {
                            if (savedOnDevice) {
                                doNotKeeponDevice.setVisible(true);
                            } else {
                                keepOnDevice.setVisible(true);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Saves the media URI under the same key onCreate reads first.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_MEDIA_URI, mediaUri);
    }

    /**
     * Takes the service out of foreground mode while the screen is visible and asks it to resend
     * its state so the receivers can refresh the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if (activity != null) {
            MediaPlaybackService.stopForegroundPlayback(activity);
            MediaPlaybackService.resendState(activity);
            bindPlaybackService();
            progressHandler.startUpdates();
        }
    }

    /**
     * Playback is stopped when stopOnLeave is set or nothing is actively playing (prepared,
     * stopped or paused). When idle, the service only leaves foreground mode. Any other state
     * keeps playing as a foreground service.
     */
    @Override
    public void onStop() {
        super.onStop();
        progressHandler.removeMessages(1);
        progressHandler.stopUpdates();

        Activity activity = getActivity();
        if (activity != null) {
            if (stopOnLeave || playState == PlaybackState.PREPARED || playState == PlaybackState.STOPPED || playState == PlaybackState.PAUSED) {
                MediaPlaybackService.stopPlayback(activity);
            } else if (playState == PlaybackState.IDLE) {
                MediaPlaybackService.stopForegroundPlayback(activity);
            } else {
                // Playback goes on in the background; the notification leads back to this screen
                Intent intent = activity.getIntent();
                // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 1 take
                // the extras of the current activity intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                MediaPlaybackService.startForegroundPlayback(activity, pendingIntent);
            }
        }
    }

    /**
     * Category name and color from the arguments are applied before the recording row loads. A
     * blank name leaves the text unset but still shows the view. If sourceUri is already known
     * when the view is recreated, setupPlayer runs again to fill the new views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args.containsKey(PlayerActivity.EXTRA_CATEGORY_NAME)) {
            categoryName = args.getString(PlayerActivity.EXTRA_CATEGORY_NAME);
            if (categoryName != null && !categoryName.trim().isEmpty()) {
                categoryNameView.setText(categoryName);
            }
            categoryNameView.setVisibility(View.VISIBLE);
        }
        if (args.containsKey(PlayerActivity.EXTRA_CATEGORY_COLOR)) {
            categoryColor = args.getInt(PlayerActivity.EXTRA_CATEGORY_COLOR);
            applyColors(categoryColor, com.ls.iris.common.util.DbUtils.checkNotNull(getResources()));
        }

        if (sourceUri != null) {
            Activity activity = getActivity();
            if (activity != null) {
                setupPlayer(activity);
            }
        }
    }

}
