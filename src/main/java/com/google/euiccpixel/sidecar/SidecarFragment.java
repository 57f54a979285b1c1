package com.google.euiccpixel.sidecar;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that holds a piece of background work and its state for the fragment that
 * added it. State 0 is idle; subclasses set the others. Listeners hear every state change.
 */
public class SidecarFragment extends Fragment {

    /** Notified on the main thread each time the sidecar's state changes. */
    public interface Listener {
        void onStateChange(SidecarFragment fragment);
    }

    private final List<Listener> mListeners = new ArrayList<>();
    private int mState;

    /**
     * Returns the sidecar under the given tag, or creates one of the given class with the given
     * arguments and adds it right away, so it is attached before its work starts.
     */
    public static <T extends SidecarFragment> T get(
            FragmentManager fm, String tag, Class<T> clazz, Bundle args) {
        T fragment = clazz.cast(fm.findFragmentByTag(tag));
        if (fragment == null) {
            try {
                fragment = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create sidecar " + clazz.getName(), e);
            }
            if (args != null) {
                fragment.setArguments(args);
            }
            fm.beginTransaction().add(fragment, tag).commitNow();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across configuration changes, so the work it runs goes on.
        setRetainInstance(true);
    }

    public int getState() {
        return mState;
    }

    /** Back to idle. */
    public void reset() {
        setState(0, 0);
    }

    /** The substate is not kept; every caller passes 0. */
    protected void setState(int state, int substate) {
        mState = state;
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onStateChange(this);
        }
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }
}
