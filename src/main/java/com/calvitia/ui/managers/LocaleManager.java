/*
 * Holds the current language code in a LiveData and keeps it updated from locale-change
 * broadcasts. The single instance posts the initial code and registers its receiver on the
 * application context in the constructor. After that it posts only when a broadcast reports a
 * different code.
 */
package com.calvitia.ui.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.MutableLiveData;

import com.calvitia.positioning.core.utils.helpers.StringHelper;

public class LocaleManager {

    // Members
    private static LocaleManager instance = null;

    private BroadcastReceiver receiver = null;

    private MutableLiveData<String> languageLiveData = new MutableLiveData<>();

    // Constructors
    private LocaleManager(Context context) {
        // Set initial value
        languageLiveData.postValue(StringHelper.getLanguageCode(context));

        LocaleManager self = this;
        receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context castedContext, Intent intent) {
                String currentLang = StringHelper.getLanguageCode(castedContext);
                // Compares with the delivered value, so a broadcast that leaves the language
                // unchanged posts nothing.
                if (!currentLang.equals(self.languageLiveData.getValue())) {
                    self.languageLiveData.postValue(currentLang);
                }
            }
        };
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

    }

    /**
     * Synchronized, so concurrent first calls create one instance. The context matters only on the
     * first call.
     */
    public static synchronized LocaleManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocaleManager(context);
        }
        return instance;
    }

    // Public functions
    public MutableLiveData<String> getLanguageMutableLiveData() {
        return languageLiveData;
    }

}
