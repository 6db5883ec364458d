/*
 * Shows a full-screen dialog with a web page of Wi-Fi throttling instructions for the device's
 * maker. Once the view exists, the maker name from Build is checked with a HEAD request against a
 * maker-specific page. A successful response loads that page in the WebView; no maker, a network
 * failure or an unsuccessful status loads a default page instead. OkHttp answers on its own
 * thread, so each outcome is posted to a Handler made in onCreate before views are touched. The
 * close button dismisses the dialog and tells the listener found in onAttach.
 */
package com.calvitia.map.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.calvitia.map.R;
import com.calvitia.map.databinding.DialogWifiThrottleInstructionBinding;
import com.calvitia.positioning.core.network.WebApiClient;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WifiThrottleDisableWebFragment extends DialogFragment {
    public static final String TAG = WifiThrottleDisableWebFragment.class.getSimpleName();

    private DialogWifiThrottleInstructionBinding binding;

    /**
     * Set in onAttach from the host activity or, failing that, the parent fragment; stays null
     * when neither implements the interface.
     */
    private WifiThrottleDisableWebFragmentListener listener;

    private OkHttpClient okHttpClient;

    private Handler uiHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WifiThrottleDisableWebFragmentListener) {
            listener = (WifiThrottleDisableWebFragmentListener) getActivity();
        } else {
            if (getParentFragment() instanceof WifiThrottleDisableWebFragmentListener) {
                listener = (WifiThrottleDisableWebFragmentListener) getParentFragment();
            }
        }
    }

    /**
     * Arguments are set to an empty Bundle; the fragment takes no parameters.
     */
    public static WifiThrottleDisableWebFragment newInstance() {
        Bundle arguments = new Bundle();
        WifiThrottleDisableWebFragment fragment = new WifiThrottleDisableWebFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);

        // The no-argument Handler binds to the looper of the calling thread, the main thread
        // during onCreate, so posted work runs where views may be updated.
        uiHandler = new Handler();
        // Uses the client held by WebApiClient rather than building a new one.
        okHttpClient = WebApiClient.getInstance().getOkHttpClient();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(
                inflater,
                R.layout.dialog_wifi_throttle_instruction,
                container,
                false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The spinner stays until a URL is chosen; showWebView then swaps it for the WebView.
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.webView.setVisibility(View.INVISIBLE);

        binding.btnClose.setOnClickListener(view1 -> {
            // Dismisses first, then notifies the listener if there is one.
            dismiss();

            if (listener != null) {
                listener.onWifiDisableFragmentClose();
            }
        });

        String make = getMakeName();
        if (make != null) {
            callMakeUrlAndContinue(make);
        } else {
            fallbackToDefaultUrl();
        }
    }

    // Checks with a HEAD request whether a page exists for this make, otherwise shows the default page
    private void callMakeUrlAndContinue(String make) {
        // The make is lowercased into the path, so Acme becomes acme; HEAD asks only for the
        // status, not the page body.
        String url = String.format("https://wifi-guide.example/wifi-throttle-setting/make/%s/", make.toLowerCase());
        Request request = new Request.Builder().url(url).head().build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                uiHandler.post(() -> useDefaultUrlOnFailure());
            }

            private void useDefaultUrlOnFailure() {
                fallbackToDefaultUrl();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // isSuccessful covers status codes 200 to 299; any other code, such as 404 for a
                // make without a page, falls back to the default page.
                if (response.isSuccessful()) {
                    uiHandler.post(() -> showUrl(url));

                } else {
                    uiHandler.post(() -> useDefaultUrl());
                }
            }

            private void showUrl(String url) {
                showWebView(url);
            }

            private void useDefaultUrl() {
                fallbackToDefaultUrl();
            }
        });
    }

    private void fallbackToDefaultUrl() {
        String url = "https://wifi-guide.example/wifi-throttle-setting/make/default/";
        showWebView(url);
    }

    private void showWebView(String url) {
        binding.progressBar.setVisibility(View.INVISIBLE);
        binding.webView.setVisibility(View.VISIBLE);
        // Passing true also clears disk files, so the page is fetched fresh rather than from
        // cache.
        binding.webView.clearCache(true);

        binding.webView.loadUrl(url);
    }

    private String getMakeName() {
        // Falls back from MANUFACTURER to BRAND when it reads unknown, and returns null when both
        // do; the caller then shows the default page.
        String make = Build.MANUFACTURER;
        if (make.equals("unknown")) {
            make = Build.BRAND;
        }
        if (make.equals("unknown")) {
            make = null;
        }

        return make;
    }

    public interface WifiThrottleDisableWebFragmentListener {
        void onWifiDisableFragmentClose();
    }

}
