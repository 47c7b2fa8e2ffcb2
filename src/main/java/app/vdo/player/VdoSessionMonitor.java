/*
 * Follows one player's playback and feeds it into per-item analytics sessions, saved positions and
 * download progress. Player and analytics callbacks arrive through the interface methods. A new
 * item goes through attachSession, which swaps in the AnalyticsLogger from SessionManager. A state
 * of 3 in g0 calls onPlaybackStarted, which starts repeating tasks on a main-looper handler: a
 * half-second tick that counts played and covered seconds, a 15-second session ping, a 5-second
 * position report and a five-minute analytics refresh. The tasks and callbacks share the session,
 * mediaItem and counter fields. release unregisters the receiver, stops the session and cancels
 * the tasks.
 */
package app.vdo.player;

import analytics.AnalyticsLogger;
import analytics.SessionManager;

import storage.DownloadDatabase;

import media.SessionInfo;

import util.VdoLog;

import X.A_2;
import X.F_2;
import X.K_2;
import X.M_2;
import X.j0_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.ExoPlayer;

import h0.B1_2;
import h0.C1_2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import v0.B_2;

public class VdoSessionMonitor implements M_2.d_2, h0.b_2, C1_2.a_2, Handler.Callback {
    private static final String TAG = "VdoServiceSM";

    /**
     * Passed to the player in the constructor. Its f() result is pushed into the session by
     * stopSession and the five-minute task, and both skip that step when it is null.
     */
    private final C1_2 analytics;
    private final ExoPlayer player;
    private final DownloadDatabase reporter;
    private Context context;

    /**
     * Session of the current item. It is null before the first item is attached and after release,
     * and most users check it for null before sending.
     */
    private AnalyticsLogger session = null;
    private A_2 mediaItem = null;

    /** What the player cores on this engine record, put into the session of the item playing. */
    final AnalyticsLogger coreAnalytics = new AnalyticsLogger(0, null, false) {
        @Override
        public void addEvent(String name, String value) {
            // The field is read once into a local, so the null check and the call use the same
            // session even if attachSession replaces it in between.
            AnalyticsLogger s = session;
            if (s != null) s.addEvent(name, value);
        }

        @Override
        public void setProperty(String key, String value) {
            AnalyticsLogger s = session;
            if (s != null) s.setProperty(key, value);
        }
    };

    /**
     * totalPlayedSeconds counts ticks where the position moved forward by exactly one whole
     * second. totalCoveredSeconds counts the first visit to each slot of secondCoverage. Nothing
     * here resets either total, so both keep growing across items.
     */
    private long totalPlayedSeconds = 0;
    private long totalCoveredSeconds = 0;
    private long lastPlayedSecond = 0;
    /**
     * One slot per whole second, set up by resetPlaybackTracking; each slot holds how many
     * one-second steps landed on that second.
     */
    private int[] secondCoverage = new int[0];

    /**
     * sessionStarted lets onPlaybackStarted start tracking and timers only once per item. E0
     * clears it, and so does a state of 1 after the first state.
     */
    private boolean sessionStarted = false;
    private boolean playing = false;

    private boolean adaptivePlayback;
    /**
     * Raw set taken from the playback-data broadcast and handed as is to VdoLog.describeBitrate.
     * It is null until such a broadcast arrives.
     */
    private Set availableBitrates;

    public VdoSessionMonitor(Context context, ExoPlayer player, DownloadDatabase reporter, C1_2 analytics) {
        this.context = context;
        this.player = player;
        this.analytics = analytics;
        this.reporter = reporter;
        if (player != null) {
            player.f(analytics);
        }
        // Every posted task runs on the main looper. handleMessage returns false, so the handler
        // takes no messages of its own.
        this.handler = new Handler(Looper.getMainLooper(), this);

        // listen for intents
        // Stays registered until release(). The values it receives feed the bitrate part of
        // buildSessionData.
        LocalBroadcastManager.getInstance( context ).registerReceiver( playbackDataReceiver, new IntentFilter("action_playback_data") );
    }

    /**
     * Sends a final progress report, with true as the second argument, for a downloaded item.
     * Items without a b field, without session info, or not downloaded are skipped. Called before
     * an item is replaced and on release.
     */
    private void reportMediaItem(A_2 mediaItem) {
        if (mediaItem == null || mediaItem.b == null) {
            return;
        }

        SessionInfo info = VdoLog.getSessionInfo( mediaItem );
        if( info != null && info.isDownloaded()) {
            this.reporter.reportProgress( info.getDownloadKey(), true);
        }
    }

    final Handler handler;
    private static final int PROGRESS_INTERVAL = 5000;
    /**
     * Saves the position every five seconds and reports download progress for downloaded items. It
     * returns before rescheduling when the player, the item or the session info is missing, and
     * then stays stopped until scheduleProgressUpdate posts it again.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if( player == null ) return;
            if( mediaItem == null ) return;
            SessionInfo info = VdoLog.getSessionInfo( mediaItem );
            if( info == null ) return;

            long currentMs = player.R0();
            // With a start offset, the saved value is the offset plus player.R0(). For example, an
            // offset of 60000 and 5000 gives 65000.
            if( info.getPlaybackParams().useStartOffset ) {
                //use start offset
                currentMs = info.getPlaybackParams().startOffset + player.R0();
            }

            // VdoLog.shouldSavePosition decides from the computed value and player.x() whether to
            // store it. The value is stored as a decimal string under mediaItem.a.
            if( VdoLog.shouldSavePosition(currentMs,player.x()) ) {
                reporter.updatePosition(mediaItem.a, String.format("%s", currentMs) );
            }

            if( info.isDownloaded() ) reporter.reportProgress( info.getDownloadKey(), false );

            handler.postDelayed(progressTask, PROGRESS_INTERVAL );
        }
    };

    //Running task for total time and total covered among videos
    private Runnable secondTickTask = new Runnable() {
        @Override
        public void run() {
            //current position ms
            long ms = player.R0();
            //current position second
            int sec = (int) TimeUnit.MILLISECONDS.toSeconds( ms );

            try {
                // A second counts as played only when the position is exactly one whole second
                // past the previous tick. Ticks come every 500 ms, so a second can be seen twice
                // and still count once. Going from 9 to 10 counts; a jump from 9 to 30, or a
                // pause, counts nothing.
                if (sec == lastPlayedSecond + 1 ) {
                    totalPlayedSeconds++;

                    // Seconds past the end of the array still count as played but never as
                    // covered. When the array is empty, that applies to every second.
                    if( sec < secondCoverage.length )
                    {
                        if (secondCoverage[sec] == 0) {
                            secondCoverage[sec] = 1;
                            totalCoveredSeconds++;
                        } else {
                            secondCoverage[sec]++;
                        }

                        if( sec > 0 && session != null ) session.markSecondPlayed(sec);
                    }
                }
            } catch (RuntimeException e) {
                VdoLog.error( TAG, Log.getStackTraceString( e ) );
            } finally {
                // Set in finally, so even when a step throws, the next tick compares against the
                // current second.
                lastPlayedSecond = sec;
            }

            // broadcast total played and total covered seconds
            Intent intent = new Intent( "action_vdo_tc_tp" );
            // The totals are broadcast on every tick, whether or not they changed.
            intent.putExtra( "vdo_total_played", totalPlayedSeconds );
            intent.putExtra( "vdo_total_covered", totalCoveredSeconds );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );

            handler.postDelayed(secondTickTask, 500); //updating 2 times / second
        }
    };

    private static final int SESSION_INTERVAL = 15000;
    private Runnable sessionPingTask = new Runnable() {
        // Sends buildSessionData to the session every 15 seconds. The finally block reschedules it
        // even when the session is null or building or sending throws, so it runs until removed.
        @Override
        public void run() {
            try {
                if (session != null) {
                    session.sendSessionData(buildSessionData());
                }
            } catch (Exception e) {
                VdoLog.error( TAG, Log.getStackTraceString( e ) );
            } finally {
                handler.postDelayed( sessionPingTask, SESSION_INTERVAL );
            }
        }
    };

    private void scheduleProgressUpdate() {
        // Removing first keeps at most one pending instance. The same applies to postSessionPing,
        // resetPlaybackTracking and the analytics ping.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, PROGRESS_INTERVAL);
    }

    /**
     * Runs on each state of 3 until sessionStarted is set. While player.x() still equals
     * M_2.TIME_UNSET the flag stays false, so the next state of 3 resets tracking and restarts the
     * timers again. Once the flag is set, later calls return at once.
     */
    private void onPlaybackStarted() {
        if (sessionStarted ) return;
        // only mark as started once the duration is known
        if ( player.x() != M_2.TIME_UNSET) {
            sessionStarted = true;
        }

        resetPlaybackTracking();
        postSessionPing();
        scheduleProgressUpdate();

        //5 m -> 300000 ms
        handler.removeCallbacks(analyticsPingTask);
        handler.postDelayed( analyticsPingTask, 5 * 60 * 1000L );
    }

    /**
     * Gathers one snapshot into AnalyticsLogger.buildQuery and returns it as a string.
     * Milliseconds become whole seconds by truncation. With player.R0() at 12800 and player.p0()
     * at 30500, t is 12 and buf is 17 (from 17700). A negative gap is clamped to 0.
     */
    private String buildSessionData() throws JSONException {
        AnalyticsLogger s = this.session;
        // buffered ahead of the current position
        long so = player == null ? 0: player.p0() - player.R0();
        if( so <= 0 ) so = 0;
        int sid = s == null ? 0 : s.getSessionId(); //session
        int t = player == null ? 0 : (int) (player.R0() / 1000); //current
        int buf = (int) ( so / 1000); //buffered in seconds
        // With no player the status is the fixed value 3. Otherwise VdoEvents.playbackStatus
        // derives it from the playing flag and two player values.
        int e = player == null ? 3 : VdoEvents.playbackStatus(playing, player.c(), player.s() );
        int ttv = (int) totalPlayedSeconds;
        int cv = (int) totalCoveredSeconds;
        double speed = 1.0;

        boolean buffering = player == null ? false : player.c() == 2;
        return AnalyticsLogger.buildQuery(
                sid,
                t,
                buf,
                e,
                ttv,
                cv,
                speed,
                buffering,
                false,
                0,
                0,
                true,
                true,
                true,
                VdoLog.describeBitrate(adaptivePlayback, availableBitrates, (player.b())),
                player.b() != null ? player.b().i : 0,
                VdoLog.describe(player.s0())
        ).toString();
    }

    /**
     * Posted to run at once rather than after 15 seconds, so the session gets a snapshot as soon
     * as playback starts; the task then repeats on its own.
     */
    private void postSessionPing() {
        handler.removeCallbacks(sessionPingTask);
        handler.post(sessionPingTask);
    }

    private void resetPlaybackTracking() {
        long duration = player.x();
        final int seconds;

        // For example, a value of 5400000 gives 5400 slots. A value of 10800000 (three hours) or
        // more, or of zero or less, gives an empty array.
        if (duration <= 0 || duration >= TimeUnit.HOURS.toMillis(3)) {
            // unknown durations and durations of three hours or more are not tracked per second
            seconds = 0;
        } else {
            seconds = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
        }
        secondCoverage = new int[seconds];
        Arrays.fill(secondCoverage, 0);

        // Only the per-second baseline resets here; the totals carry over. The tick is reposted
        // immediately, replacing any pending one.
        lastPlayedSecond = 0;
        handler.removeCallbacks(secondTickTask);
        handler.post(secondTickTask);
    }

    /**
     * Gets the session for mediaItem.a, flagged as downloaded when the session info says so. Only
     * when that is a different object does it report progress for the previous item, release the
     * previous session, and store the new session with the new item. If SessionManager returns the
     * same object, the stored item is left unchanged.
     */
    void attachSession(A_2 mediaItem) {
        if (mediaItem == null) return;

        // Get or create
        SessionInfo info = VdoLog.getSessionInfo(mediaItem);
        AnalyticsLogger s = SessionManager.getInstance().getOrCreate(mediaItem.a,
                info != null && info.isDownloaded() );

        // replace
        if (session != s) {
            reportMediaItem(this.mediaItem);
            if (session != null ) {
                SessionManager.getInstance().release(session);
            }
            session = s;
            this.mediaItem = mediaItem;
        }
    }

    @Override
    public void E0(A_2 mediaItem, int reason) {
        M_2.d_2.super.E0(mediaItem, reason);

        sessionStarted = false;
        playing = false;

        if (this.mediaItem != null && !this.mediaItem.a.isEmpty()) {
            reporter.endPlayback( this.mediaItem.a );
        }

        if (mediaItem == null) {
            stopSession();
        }

        attachSession(mediaItem);
    }

    @Override
    public void F1(boolean isPlaying) {
        M_2.d_2.super.F1(isPlaying);
        VdoEvents.sendPlayerEvent(session, isPlaying ? "play" : "pause" );
    }

    /**
     * Last state seen by g0, or -1 before the first. It is used to spot entering and leaving state
     * 2 and to ignore a state of 1 that comes first.
     */
    int playbackState = -1;
    @Override
    public void g0(int state) {
        M_2.d_2.super.g0(state);

        // states: 1 idle, 2 buffering, 3 ready, 4 ended
        if( state == 1 && playbackState != -1 ) {
            sessionStarted = false;
            playing = false;
        } else if (state == 4) {
            VdoEvents.sendPlayerEvent(session, "videoEnded");
        } else if( state == 3 ) {
            playing = true;
            onPlaybackStarted();
        }

        // Buffering is reported only on changes: once on entering state 2 and once on leaving it,
        // never for a repeat of the same state.
        if (playbackState != 2 && state == 2 ) {
            VdoEvents.setBuffering( session, true );
        }
        if (playbackState == 2 && state != 2 ) {
            VdoEvents.setBuffering( session, false );
        }
        playbackState = state;
    }

    @Override
    public void e(j0_2 videoSize) {
        M_2.d_2.super.e(videoSize);
        VdoLog.debug( TAG, String.format(Locale.US,"size: %d x %d (pr %f)", videoSize.a, videoSize.b, videoSize.d) );
        // A failure to pass the size to the session is logged and does not reach the caller.
        try {
            VdoEvents.setVideoSize(session,
                    videoSize.a,
                    videoSize.b,
                    videoSize.d) ;//pixel ratio
        } catch (Exception e) {
            VdoLog.error( TAG, Log.getStackTraceString( e ) );
        }
    }

    @Override
    public void q0(F_2 metadata) {
        M_2.d_2.super.q0(metadata);
    }

    @Override
    public void G0(K_2 error) {
        M_2.d_2.super.G0(error);

        // The error is rebroadcast locally as an extra, so listeners outside the player can react
        // to it.
        Intent intent = new Intent("action_vdo_playback_exception");
        intent.putExtra("vdo_playback_exception", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private final BroadcastReceiver playbackDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra is read only when its key is present, so a broadcast that carries one key
            // leaves the other field as it was.
            if( intent != null && intent.getExtras() != null ) {
                if( intent.getExtras().containsKey( "is_adaptive_playback" ) )
                {
                    adaptivePlayback = intent.getBooleanExtra( "is_adaptive_playback", false );
                }

                if( intent.getExtras().containsKey( "available_bitrate_set" ) )
                {
                    availableBitrates = (Set)intent.getSerializableExtra( "available_bitrate_set" );
                }
            }
        }
    };

    /**
     * Drops the task fields and the context. release uses the context and those fields, so it must
     * run before this.
     */
    public void clearReferences() {
        secondTickTask = null;
        sessionPingTask = null;
        progressTask = null;
        context = null;
    }

    /**
     * Sends a last round to the current session: the analytics summary when analytics is set, a
     * stop event, and one more snapshot. Any exception is logged and not rethrown, and the session
     * itself stays attached.
     */
    public void stopSession() {
        try {
            if (session != null) {
                if( analytics != null )
                    VdoEvents.updateSessionData(session, analytics.f() );
                VdoEvents.sendPlayerEvent(session, "stop");
                session.sendSessionData( buildSessionData() );
            }
        } catch (Exception e) {
            VdoLog.error( TAG, Log.getStackTraceString( e ) );
        }
    }

    /**
     * Order matters here. The receiver is unregistered with the context, and stopSession runs
     * while the session is still set. Only after that is the session handed back to SessionManager
     * and cleared, followed by the last item report and the task removals.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackDataReceiver);
        handler.removeCallbacks(analyticsPingTask);

        // Remove global reference
        if (session != null) {
            stopSession();

            SessionManager.getInstance().release( session );
            session = null;
        }

        reportMediaItem( this.mediaItem );
        handler.removeCallbacks( this.secondTickTask );
        handler.removeCallbacks( this.sessionPingTask );
        handler.removeCallbacks( this.progressTask );
    }

    /**
     * Every five minutes, copies analytics.f() into the session when both exist. A JSONException
     * is logged and the task still reschedules itself.
     */
    private final Runnable analyticsPingTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (session != null && analytics != null ) {
                    VdoEvents.updateSessionData(session, analytics.f() );
                }
            } catch (JSONException e) {
                VdoLog.error( TAG, e.getMessage() );
            }
            handler.postDelayed( analyticsPingTask, 5 * 60 * 1000L );
        }
    };

    @Override
    public void D0(h0.b_2.a_2 eventTime) {
        h0.b_2.super.D0(eventTime);

        // This callback and the later ones like it each send one fixed text event to the session,
        // and do nothing when there is none.
        if (session == null) return;
        VdoEvents.sendDrmEvent( session, "Session Released");
    }

    @Override
    public void J(h0.b_2.a_2 eventTime, v0.y_2 loadEventInfo, B_2 mediaLoadData) {
        h0.b_2.super.J(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void S0(h0.b_2.a_2 eventTime, v0.y_2 loadEventInfo, B_2 mediaLoadData) {

    }

    @Override
    public void v0(h0.b_2.a_2 eventTime, v0.y_2 loadEventInfo, B_2 mediaLoadData, IOException error, boolean wasCanceled) {

    }

    @Override
    public void H0(h0.b_2.a_2 eventTime, v0.y_2 loadEventInfo, B_2 mediaLoadData) {
        h0.b_2.super.H0(eventTime, loadEventInfo, mediaLoadData);
    }

    @Override
    public void Z0(h0.b_2.a_2 eventTime) {
        h0.b_2.super.Z0(eventTime);

        if (session == null) return;
        VdoEvents.sendDrmEvent( session, "Keys Removed");
    }

    @Override
    public void n0(h0.b_2.a_2 eventTime) {
        h0.b_2.super.n0(eventTime);

        if (session == null) return;
        VdoEvents.sendDrmEvent( session, "Key Restored");
    }

    @Override
    public void N(h0.b_2.a_2 eventTime, String diagnosticsInformation, long startTimeMs, long endTimeMs) {
        // Puts the codec text on the session and logs it. Nothing happens without a session, and a
        // failure is only logged.
        if (session == null ) return;
        try {
            VdoEvents.setVideoCodec(session, diagnosticsInformation);
            VdoLog.debug( "vcdc", diagnosticsInformation);
        } catch (Exception e) {
            VdoLog.error( TAG, Log.getStackTraceString( e ) );
        }
    }

    @Override
    public void s0(h0.b_2.a_2 eventTime, Exception keysException) {
        h0.b_2.super.s0(eventTime, keysException);

        if (session == null) return;
        VdoEvents.sendDrmEvent( session, "Session Manager Error");
    }

    @Override
    public void o1(h0.b_2.a_2 eventTime) {
        h0.b_2.super.o1(eventTime);

        if (session == null) return;
        VdoEvents.sendDrmEvent( session, "Key Loaded");
    }

    @Override
    public void d0(h0.b_2.a_2 eventTime, B1_2 audioAttributes) {
        // Unused
    }

    @Override
    public void z0(h0.b_2.a_2 eventTime, int sessionId) {
        h0.b_2.super.z0(eventTime, sessionId);

        if (session == null) return;
        VdoEvents.sendDrmEvent( session, "Session Acquired");
    }

    @Override
    public void h1(h0.b_2.a_2 eventTime, String audioCodec, long initializationDurationMs, long initializedTimestampMs) {
        // Same handling as N, here for the audio codec.
        if (session == null) return;
        try {
            VdoEvents.setAudioCodec(session, audioCodec);
            VdoLog.debug( "acdc", audioCodec);
        } catch (Exception e) {
            VdoLog.error( TAG, Log.getStackTraceString( e ) );
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
