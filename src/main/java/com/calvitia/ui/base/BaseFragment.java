package com.calvitia.ui.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A screen with a view model: createViewModel runs in onCreate, before the view is created, and
 * sets mViewModel.
 */
public abstract class BaseFragment<VM> extends Fragment {

    public VM mViewModel;

    /** Sets mViewModel (and whatever the view model's factory needs). */
    public abstract void createViewModel();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createViewModel();
    }

    /** Shows the message briefly; nothing while the fragment is not attached. */
    public void toast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
