/*
 * A popup for picking the map style and toggling 3D perspective. The constructor reads the current
 * style and perspective from MapApi to preset the radio group and the toggle, then installs change
 * handlers. The handlers only report choices to the MapThemesPopupListener; the popup applies
 * nothing to the map itself. setListener must be called before the user changes anything, or the
 * handler throws IllegalStateException.
 */
package com.calvitia.ui.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.calvitia.map.MapApi;
import com.calvitia.ui.databinding.LayoutMapThemesPopupBinding;

public class MapThemesPopup extends PopupWindow {
    private MapThemesPopupListener listener;
    private MapApi mapApi;
    public MapThemesPopup(MapApi mapApi, Context context) {
        super(context);
        this.mapApi = mapApi;


        LayoutMapThemesPopupBinding view =
                LayoutMapThemesPopupBinding.inflate(LayoutInflater.from(context));
        // Values other than 1, 2 or 3 leave the radio group as inflated.
        int mapStyle = this.mapApi.getMapStyle();
        // style 3 has no radio button of its own and is shown as the default one
        if (mapStyle == 1) {
            view.mapTypeRadioGroup.check(view.radioMapTypeDefault.getId());
        } else if (mapStyle == 2) {
            view.mapTypeRadioGroup.check(view.radioMapTypeDark.getId());
        } else if (mapStyle == 3) {
            view.mapTypeRadioGroup.check(view.radioMapTypeDefault.getId());
        }
        int mapPerspective = this.mapApi.getMapPerspective();
        // Perspectives other than 20 or 30 leave the toggle as inflated.
        if (mapPerspective == 20) {
            view.toggle3d.setChecked(false);
        } else if (mapPerspective == 30) {
            view.toggle3d.setChecked(true);
        }
        // Handlers are attached after the presets above, so presetting the controls does not reach
        // the listener, which is not set yet and would throw.
        view.mapTypeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onMapTypeChanged(view, group, checkedId));
        view.toggle3d.setOnCheckedChangeListener((button, isChecked) -> onPerspectiveChanged(button, isChecked));
        setContentView(view.getRoot());
        // Outside-touchable plus focusable lets a tap outside or back dismiss the popup; the
        // elevation and solid white background give it a shadow over the map.
        setOverlapAnchor(true);
        setOutsideTouchable(true);
        setElevation(10);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
    }

    private void onMapTypeChanged(final LayoutMapThemesPopupBinding view, RadioGroup group, final int checkedId) {
        if (this.listener == null)
            throw new IllegalStateException("You forgot to setListener for MapThemesPopup. Call MapThemesPopup::setListener(listener)");
        // Default is detected from the group's checked id and dark from checkedId; a change that
        // leaves neither checked reports nothing.
        if (view.mapTypeRadioGroup.getCheckedRadioButtonId() == view.radioMapTypeDefault.getId())
            listener.onMapTypeSelected(1);
        else if (checkedId == view.radioMapTypeDark.getId())
            listener.onMapTypeSelected(2);
    }

    private void onPerspectiveChanged(CompoundButton button, final boolean is3dEnabled) {
        if (this.listener == null)
            throw new IllegalStateException("You forgot to setListener for MapThemesPopup. Call MapThemesPopup::setListener(listener)");
        // 30 is the tilted 3D perspective, 20 the flat one
        if (is3dEnabled)
            listener.onMapPerspectiveSelected(30);
        else
            listener.onMapPerspectiveSelected(20);
    }

    public void setListener(final MapThemesPopupListener listener) {
        this.listener = listener;
    }
}
