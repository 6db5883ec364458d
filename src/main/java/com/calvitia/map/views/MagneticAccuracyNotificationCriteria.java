/*
 * Decides whether a magnetometer accuracy level should raise a dialog, a top notification bar,
 * both or nothing. Each accuracy value maps to a display type through a per-instance table that
 * the Builder can override. shouldShowDialog filters that type by the dialog frequency and a
 * process-wide shown flag. shouldShowTopBar filters by the bar frequency and consults
 * shouldShowDialog when the bar yields to the dialog.
 */
package com.calvitia.map.views;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class MagneticAccuracyNotificationCriteria {

    public static final int DIALOG_SHOW_ONCE = 0;
    public static final int DIALOG_SHOW_ALWAYS = 10;
    /**
     * Static, so every instance shares it. Once markShown runs, no instance in DIALOG_SHOW_ONCE
     * mode shows the dialog again, and nothing in this class resets the flag.
     */
    private static boolean shown = false;
    public static final int DIALOG_SHOW_NEVER = 20;
    @IntDef({DIALOG_SHOW_ONCE, DIALOG_SHOW_ALWAYS, DIALOG_SHOW_NEVER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogFrequency {}

    public static final int TOP_BAR_SHOW_WHEN_NO_DIALOG = 0;
    public static final int TOP_BAR_SHOW_ALWAYS = 10;
    public static final int TOP_BAR_SHOW_NEVER = 20;
    @IntDef({TOP_BAR_SHOW_WHEN_NO_DIALOG, TOP_BAR_SHOW_ALWAYS, TOP_BAR_SHOW_NEVER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationBarFrequency {}

    public static final int ACCURACY_HIGH = 3;
    public static final int ACCURACY_MEDIUM = 2;
    public static final int ACCURACY_LOW = 1;
    public static final int ACCURACY_UNRELIABLE = 0;
    @IntDef({ACCURACY_HIGH, ACCURACY_MEDIUM, ACCURACY_LOW, ACCURACY_UNRELIABLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Accuracy {}

    public static final int DISPLAY_TYPE_DIALOG = 10;
    public static final int DISPLAY_TYPE_TOP_BAR = 20;
    public static final int DISPLAY_TYPE_NONE = 30;
    public static final int DISPLAY_TYPE_BOTH_DIALOG_AND_TOP_BAR = 40;
    @IntDef({DISPLAY_TYPE_DIALOG, DISPLAY_TYPE_TOP_BAR, DISPLAY_TYPE_NONE, DISPLAY_TYPE_BOTH_DIALOG_AND_TOP_BAR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayType {}

    private int dialogDisplayFrequency = DIALOG_SHOW_ONCE;
    private int notificationBarDisplayFrequency = TOP_BAR_SHOW_WHEN_NO_DIALOG;
    /**
     * Filled by an instance initializer, so every instance starts with HIGH mapped to none and the
     * other three levels mapped to the top bar. This includes the instance the Builder makes, and
     * Builder entries replace these values key by key.
     */
    private final Map<Integer,Integer> accuracyDisplayTypes;{
        accuracyDisplayTypes = new HashMap<>();
        accuracyDisplayTypes.put(ACCURACY_HIGH,DISPLAY_TYPE_NONE);
        accuracyDisplayTypes.put(ACCURACY_MEDIUM,DISPLAY_TYPE_TOP_BAR);
        accuracyDisplayTypes.put(ACCURACY_LOW,DISPLAY_TYPE_TOP_BAR);
        accuracyDisplayTypes.put(ACCURACY_UNRELIABLE,DISPLAY_TYPE_TOP_BAR);
    }

    static void markShown(){
        shown =true;
    }
    public MagneticAccuracyNotificationCriteria(){}

    public int getDialogDisplayFrequency() {
        return dialogDisplayFrequency;
    }

    public int getNotificationBarDisplayFrequency() {
        return notificationBarDisplayFrequency;
    }

    /**
     * Accuracy values absent from the table, such as 5, report DISPLAY_TYPE_NONE.
     */
    public int getDisplayType(int accuracy){
        Integer displayType = accuracyDisplayTypes.get(accuracy);
        if(displayType != null){
            return displayType;
        }
        return DISPLAY_TYPE_NONE;
    }

    /**
     * In TOP_BAR_SHOW_WHEN_NO_DIALOG mode the dialog wins. With the defaults, MEDIUM, LOW and
     * UNRELIABLE show the bar (their display type is the top bar, so no dialog).
     */
    final boolean shouldShowTopBar(int accuracy) {
        Integer displayType = accuracyDisplayTypes.get(accuracy);
        if(displayType == null){
            return false;
        }
        boolean allowed = displayType == DISPLAY_TYPE_TOP_BAR || displayType == DISPLAY_TYPE_BOTH_DIALOG_AND_TOP_BAR;

        // Example: with LOW mapped to BOTH and the default frequencies, the dialog is allowed and
        // not yet shown, so shouldShowDialog returns true and the bar stays hidden. After
        // markShown the dialog check returns false and the bar shows.
        switch (notificationBarDisplayFrequency){
            case TOP_BAR_SHOW_WHEN_NO_DIALOG:{
                return allowed && !shouldShowDialog(accuracy);
            }
            case TOP_BAR_SHOW_ALWAYS:{
                return allowed;
            }
            case TOP_BAR_SHOW_NEVER:{
                return false;
            }
        }
        // Reached only when the bar frequency is outside the three constants, which hides the bar.
        // The IntDef is checked only in source, so the Builder accepts any int.
        return false;
    }

    final boolean shouldShowDialog(int accuracy){
        Integer displayType = accuracyDisplayTypes.get(accuracy);
        if(displayType == null){
            return false;
        }
        boolean allowed = displayType == DISPLAY_TYPE_DIALOG || displayType == DISPLAY_TYPE_BOTH_DIALOG_AND_TOP_BAR;
        switch (dialogDisplayFrequency){
            case DIALOG_SHOW_ONCE:{
                // DIALOG_SHOW_ONCE is the default, so unless the frequency is changed the dialog
                // is offered only until markShown is first called.
                return allowed && !shown;
            }
            case DIALOG_SHOW_ALWAYS:{
                return allowed;
            }
            case DIALOG_SHOW_NEVER:{
                return false;
            }
        }
        return false;
    }

    /**
     * build returns the same instance every time, so setters called after build still change the
     * criteria already handed out.
     */
    public static class Builder{
        private final MagneticAccuracyNotificationCriteria criteria;
        {
            criteria = new MagneticAccuracyNotificationCriteria();
        }
        public Builder setDialogDisplayFrequency(@DialogFrequency int frequency){
            criteria.dialogDisplayFrequency = frequency;
            return this;
        }
        public Builder setNotificationBarDisplayFrequency(@NotificationBarFrequency int frequency){
            criteria.notificationBarDisplayFrequency = frequency;
            return this;
        }
        public Builder setAccuracyDisplayType(@Accuracy int magneticAccuracy, @DisplayType int displayType){
            criteria.accuracyDisplayTypes.put(magneticAccuracy,displayType);
            return this;
        }
        public MagneticAccuracyNotificationCriteria build(){return criteria;}
    }
}
