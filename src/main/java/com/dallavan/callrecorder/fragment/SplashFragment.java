/*
 * Splash screen that replaces itself with MainFragment once three things have finished: a
 * background preload pass, the interstitial ad load, and the native ad loader. Each finished step
 * sets a flag or counter and then calls navigateIfReady. That method navigates only when all three
 * are done and MainActivity.lockState permits it. A failed interstitial load counts as finished,
 * and a native ad failure pushes adLoadCount straight to MAX_AD_ATTEMPTS. PreloadTask starts on
 * the first onResume; it refreshes cached contact names in the contact preferences and
 * CallDatabase, deletes expired calls, and then calls markSplashFinished.
 */
package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.core.AppUtils;
import com.dallavan.callrecorder.core.CallDatabase;
import com.dallavan.core.NativeAdHolder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.media.callrecorder.auto.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SplashFragment extends Fragment {

    /**
     * Both the number of native ads requested and the count navigateIfReady waits for.
     */
    public static final int MAX_AD_ATTEMPTS = 3;

    private PreloadTask preloadTask;
    private InterstitialAd fullScreenAd;
    private boolean fullScreenAdLoaded = false;
    private boolean preloadFinished = false;
    /**
     * Starts true and is cleared in onPause. It decides whether the interstitial is shown when
     * navigation happens.
     */
    private boolean isResumed = true;
    private int adLoadCount = 0;

    public static Fragment newInstance() {
        return new SplashFragment();
    }

    private void loadNativeAd() {

        AdLoader.Builder builder = new AdLoader.Builder(requireContext(), getString(R.string.admob_native_id));
        // Each delivered native ad is handed to the NativeAdHolder singleton and adds one to
        // adLoadCount.
        builder.forUnifiedNativeAd(unifiedNativeAd -> {
            NativeAdHolder.getInstance().setAd(unifiedNativeAd);
            adLoadCount++;
            navigateIfReady();
        });

        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // One failure sets the count to the maximum, so native ads no longer hold up
                // navigation.
                adLoadCount = MAX_AD_ATTEMPTS;
                navigateIfReady();
            }
        });

        AdLoader adLoader = builder.build();
        // One call asks for up to MAX_AD_ATTEMPTS ads.
        adLoader.loadAds(new AdRequest.Builder().build(), MAX_AD_ATTEMPTS);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    private void markSplashFinished() {
        preloadFinished = true;
        // If the interstitial has not finished yet, its listener calls navigateIfReady later, once
        // it sees preloadFinished.
        if (fullScreenAdLoaded) {
            navigateIfReady();
        }
    }

    private void navigateIfReady() {

        // Only lockState UNLOCKED or INITIAL_STATE allows navigation. Any other state returns with
        // nothing changed.
        if (MainActivity.lockState != MainActivity.UNLOCKED && MainActivity.lockState != MainActivity.INITIAL_STATE) {
            return;
        }

        // Example: preload done, interstitial failed, and two native ads arrived gives 2 < 3, so
        // it waits. A third ad or any native failure then completes the condition.
        if (getActivity() != null && adLoadCount >= MAX_AD_ATTEMPTS && preloadFinished && fullScreenAdLoaded) {
            // commitAllowingStateLoss lets the replace happen even after state has been saved, for
            // example when preload finishes while the fragment is paused.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, MainFragment.newInstance()).commitAllowingStateLoss();

            // show the full screen ad if it is ready and the fragment is resumed
            if (isResumed && fullScreenAd.isLoaded()) {
                fullScreenAd.show();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fullScreenAd = new InterstitialAd(requireActivity());
        fullScreenAd.setAdUnitId(getString(R.string.admob_full_ad_id));
        fullScreenAd.loadAd(new AdRequest.Builder().build());
        fullScreenAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed load still sets the flag, so the splash goes on without an
                // interstitial.
                fullScreenAdLoaded = true;
                if (preloadFinished) {
                    navigateIfReady();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                fullScreenAdLoaded = true;
                if (preloadFinished) {
                    navigateIfReady();
                }
            }
        });

        loadNativeAd();
    }

    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;
        // The task is created once. Later resumes reuse the same reference unless onDestroyView
        // cleared it.
        if (preloadTask == null) {
            preloadTask = new PreloadTask(this);
            preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        // Only a running task is cancelled, with interruption, and nulled. A finished task stays
        // set, so a later onResume does not run it again.
        if (preloadTask != null && preloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            preloadTask.cancel(true);
            preloadTask = null;
        }
        super.onDestroyView();
    }

    private static class PreloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so the background work does not keep a destroyed fragment alive.
         */
        private WeakReference<SplashFragment> fragmentRef;

        PreloadTask(SplashFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (fragmentRef.get() == null) {
                return null;
            }


            // The contact preferences map each phone number to the name looked up for it.
            SharedPreferences.Editor editor = AppUtils.getContactPrefs(fragmentRef.get().requireContext()).edit();
            List<String> phoneNumbers = CallDatabase.getInstance(fragmentRef.get().getContext()).getAllPhoneNumbers();

            CallDatabase db = CallDatabase.getInstance(fragmentRef.get().getContext());
            for (String phoneNumber : phoneNumbers) {
                // A cancelled task (the splash has gone) stops before it reaches for the fragment.
                if (isCancelled() || fragmentRef.get() == null) return null;

                // These two values are stored in place of real numbers, so they are skipped rather
                // than looked up.
                if (phoneNumber.equals("Outgoing") || phoneNumber.equals("Incoming")) {
                    continue;
                }

                String peopleName = AppUtils.lookupContactName(fragmentRef.get().getContext(), phoneNumber);
                editor.putString(phoneNumber, peopleName);

                String nameInDb = db.getPeopleNameByNumber(phoneNumber);

                // Updates when the stored name differs ignoring case, or when there is none and
                // the lookup found one. Stored "bob" with lookup "Bob" is left alone; stored null
                // with an empty lookup is left alone.
                if ((nameInDb != null && !nameInDb.equalsIgnoreCase(peopleName))
                        || (nameInDb == null && !TextUtils.isEmpty(peopleName))) {
                    db.updatePeopleNameByNumber(phoneNumber, peopleName);
                }
            }
            // All names are saved in one apply after the loop. A cancel partway through returns
            // earlier, so none of them are saved.
            editor.apply();

            if (isCancelled() || fragmentRef.get() == null) return null;
            // Expired calls are deleted only after the name sync, and only if the task was not
            // cancelled and the fragment still exists.
            db.deleteExpiredCalls(fragmentRef.get().getContext());

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // AsyncTask skips onPostExecute for a cancelled task, so a cancelled preload never
            // marks the splash finished.
            if (fragmentRef.get() != null) {
                fragmentRef.get().markSplashFinished();
            }
        }
    }
}
