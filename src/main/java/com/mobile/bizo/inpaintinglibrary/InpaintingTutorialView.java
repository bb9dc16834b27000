package com.mobile.bizo.inpaintinglibrary;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.tattoolibrary.SettingsFragment;
import com.mobile.bizo.tattoolibrary.UsageManager;

import java.util.List;

import n4.l_2;

import q4.r_2;

import x2.h1_2;
import x2.k1_2;
import x2.k_2;
import x2.n_2;
import x2.t1_2;
import x2.u1_2;
import x2.w0_2;
import x2.x1_2;

import x3.j_2;
import x3.o0_2;

/**
 * Overlay that plays the R.raw.tutorial video. All views are bound in the constructor, so base
 * must contain the effect_tutorialContainer, effect_tutorialClose and effect_tutorialVideo views.
 */
public class InpaintingTutorialView {
    protected ViewGroup tutorialContainer;
    protected View closeButton;
    protected PlayerView videoView;
    protected u1_2 player;

    public InpaintingTutorialView(View base) {
        bindViews(base);
    }

    public void show() {
        tutorialContainer.setVisibility(View.VISIBLE);
        resumePlayer();
    }

    /**
     * With shouldSave true, the tutorial setting is turned off and recorded as shown, so it stays
     * off later. With false, it is only hidden for now.
     */
    public void hide(boolean shouldSave) {
        tutorialContainer.setVisibility(View.GONE);
        pausePlayer();
        //No need to be fancy, just load the first frame again
        if(player != null) {
            player.Y(0);
        }
        // Context comes from the container, which is non-null once bound.
        Context context = tutorialContainer.getContext();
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
                // Closing by the button always persists the choice.
                hide(true);
            }
        });

        initPlayer(base);
    }

    protected void initPlayer(View base) {
        videoView = base.findViewById(R.id.effect_tutorialVideo);
        videoView.setVisibility(View.VISIBLE);
        Context context = base.getContext();

        // The player is created once per view and reused across show and hide.
        k_2 loadControl = new k_2.a_2().b();
        player = new u1_2.b_2(context).x(loadControl).w();
        r_2 dataSourceFactory = new r_2(context, "-");
        j_2 mediaSource = new j_2.b_2(dataSourceFactory).a(RawResourceDataSource.buildRawResourceUri(R.raw.tutorial));

        // Every override only forwards to the interface default, except H, which also logs the
        // error.
        player.U(new k1_2.a_2() {
            @Override
            public void f(boolean b) {
                k1_2.a_2.super.f(b);
            }

            @Override
            public void N(boolean b) {
                k1_2.a_2.super.N(b);
            }

            @Override
            public void L(x1_2 timeline, int i) {
                k1_2.a_2.super.L(timeline, i);
            }

            @Override
            public void j(o0_2 trackGroups, l_2 trackSelections) {
                k1_2.a_2.super.j(trackGroups, trackSelections);
            }

            @Override
            public void n(boolean b) {
                k1_2.a_2.super.n(b);
            }

            @Override
            public void o() {
                k1_2.a_2.super.o();
            }

            @Override
            public void s(int i) {
                k1_2.a_2.super.s(i);
            }

            @Override
            public void K(boolean b, int i) {
                k1_2.a_2.super.K(b, i);
            }

            @Override
            public void F(int i) {
                k1_2.a_2.super.F(i);
            }

            @Override
            public void x(boolean b) {
                k1_2.a_2.super.x(b);
            }

            @Override
            public void g(int i) {
                k1_2.a_2.super.g(i);
            }

            @Override
            public void B(boolean b) {
                k1_2.a_2.super.B(b);
            }

            @Override
            public void T(boolean b) {
                k1_2.a_2.super.T(b);
            }

            @Override
            public void p(x1_2 timeline, Object o, int i) {
                k1_2.a_2.super.p(timeline, o, i);
            }

            @Override
            public void H(n_2 error) {
                k1_2.a_2.super.H(error);
                Logger.d("test", "onboarding onPlayerError", error);
            }

            @Override
            public void D(boolean b, int i) {
                k1_2.a_2.super.D(b, i);
            }

            @Override
            public void S(w0_2 mediaItem, int i) {
                k1_2.a_2.super.S(mediaItem, i);
            }

            @Override
            public void d(h1_2 parameters) {
                k1_2.a_2.super.d(parameters);
            }

            @Override
            public void k(List list) {
                k1_2.a_2.super.k(list);
            }

            @Override
            public void q(k1_2 eventPlayer, k1_2.b_2 events) {
                k1_2.a_2.super.q(eventPlayer, events);
            }

            @Override
            public void e(int i) {
                k1_2.a_2.super.e(i);
            }
        });

        videoView.setResizeMode(0);
        videoView.setPlayer(player);
        player.G(0);
        player.M0(t1_2.d);
        player.G0(mediaSource);

        // Ends in the same state pausePlayer sets, until show() calls resumePlayer.
        pausePlayer();
    }

    /**
     * False also when views were never bound, not only when hidden.
     */
    public boolean isVisible() {
        return tutorialContainer != null && tutorialContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * All player calls are guarded, so they do nothing when no player exists.
     */
    public void pausePlayer() {
        if(player != null) {
            player.x(false);
        }
    }

    public void releasePlayer() {
        if(player != null) {
            player.release();
            // videoView is non-null here because the player is only created after it is bound.
            videoView.setPlayer(null);
        }
    }

    public void resumePlayer() {
        if(player != null) {
            player.x(true);
        }
    }
}
