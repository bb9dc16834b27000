/*
 * Controls an overlay inside the layout that plays a bundled tutorial video. The constructor binds
 * the container, close button and player view from the given root. It also builds an ExoPlayer on
 * the raw tutorial resource, prepared but paused. show makes the overlay visible and starts
 * playback. hide pauses and rewinds to the start, and, when asked, records that the tutorial was
 * seen and turns it off in settings. releasePlayer frees the player and detaches it from the view.
 */
package com.mobile.bizo.inpaintinglibrary;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.tattoolibrary.SettingsFragment;
import com.mobile.bizo.tattoolibrary.UsageManager;

public class InpaintingTutorialView {
    protected ViewGroup tutorialContainer;
    protected View closeButton;
    protected PlayerView videoView;
    protected ExoPlayer player;

    public InpaintingTutorialView(View base) {
        bindViews(base);
    }

    public void show() {
        tutorialContainer.setVisibility(View.VISIBLE);
        resumePlayer();
    }

    public void hide(boolean shouldSave) {
        tutorialContainer.setVisibility(View.GONE);
        pausePlayer();
        //No need to be fancy, just load the first frame again
        if(player != null) {
            player.seekTo(0);
        }
        Context context = tutorialContainer.getContext();
        // Only a saving hide persists state: the tutorial is disabled in settings and marked as
        // shown.
        if(shouldSave) {
            SettingsFragment.setTutorialEnabled(context, false);
            UsageManager.setTutorialEverShowed(context,true);
        }
    }

    protected void bindViews(View base) {
        tutorialContainer = base.findViewById(R.id.effect_tutorialContainer);
        tutorialContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; //Stop touches from going behind the shown tutorial dialog
            }
        });

        closeButton = base.findViewById(R.id.effect_tutorialClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through the button always passes true, so the seen state is saved.
                hide(true);
            }
        });

        initPlayer(base);
    }

    protected void initPlayer(View base) {
        videoView = base.findViewById(R.id.effect_tutorialVideo);
        videoView.setVisibility(View.VISIBLE);
        Context context = base.getContext();

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().build();
        player = new ExoPlayer.Builder(context).setLoadControl(loadControl).build();
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
        // The video is read from the raw tutorial resource through a raw-resource URI by a
        // progressive, non-adaptive source.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.raw.tutorial)));

        // Only player errors are handled: they are logged.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Logger.debug("test", "onboarding onPlayerError", error);
            }
        });

        // Resize mode 0 is PlayerView's fit mode, which keeps the whole frame visible at its
        // aspect ratio.
        videoView.setResizeMode(0);
        videoView.setPlayer(player);
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // NEXT_SYNC makes seeks resolve to a keyframe at or after the target, as with the
        // seekTo(0) in hide.
        player.setSeekParameters(SeekParameters.NEXT_SYNC);
        player.setMediaSource(mediaSource);
        // Preparing now lets the first frame load, but playback waits until show calls
        // resumePlayer.
        player.prepare();

        pausePlayer();
    }

    public boolean isVisible() {
        return tutorialContainer != null && tutorialContainer.getVisibility() == View.VISIBLE;
    }

    public void pausePlayer() {
        if(player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void releasePlayer() {
        if(player != null) {
            player.release();
            // Detaching the view after release keeps it from pointing at the released player.
            videoView.setPlayer(null);
        }
    }

    public void resumePlayer() {
        if(player != null) {
            player.setPlayWhenReady(true);
        }
    }
}
