package com.mobile.bizo.tattoolibrary;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Support-library fragment that shows a framework preference screen. The preferences are owned by
 * a view-less framework PreferenceFragment kept in the activity's framework FragmentManager (it
 * provides the PreferenceManager); this fragment shows them in its own list.
 */
public abstract class BasePreferenceFragment extends Fragment {

    /**
     * Holder of the preference hierarchy. Public with a no-argument constructor, so the framework
     * can recreate it.
     */
    public static class PreferenceHolder extends PreferenceFragment {
    }

    private PreferenceHolder holder;
    private ListView listView;

    private String getHolderTag() {
        return getClass().getName() + ":preferences";
    }

    protected PreferenceHolder getPreferenceHolder() {
        if (holder == null) {
            android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
            holder = (PreferenceHolder) fragmentManager.findFragmentByTag(getHolderTag());
            if (holder == null) {
                holder = new PreferenceHolder();
                fragmentManager.beginTransaction().add(holder, getHolderTag()).commit();
                fragmentManager.executePendingTransactions();
            }
        }
        return holder;
    }

    public Preference findPreference(CharSequence key) {
        return getPreferenceHolder().findPreference(key);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        getPreferenceHolder().addPreferencesFromResource(preferencesResId);
        bindList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        bindList();
        return listView;
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The hierarchy goes with this fragment, unless the activity is only being recreated.
        if (holder != null && getActivity() != null && !getActivity().isChangingConfigurations()) {
            getActivity().getFragmentManager().beginTransaction().remove(holder).commitAllowingStateLoss();
        }
        holder = null;
    }

    private void bindList() {
        PreferenceScreen screen = listView != null ? getPreferenceHolder().getPreferenceScreen() : null;
        if (screen != null) {
            screen.bind(listView);
        }
    }
}
