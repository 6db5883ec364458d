package com.calvitia.positioning;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A class meant to set details to display {@link CalvitiaForegroundService} notification.
 */

public class CalvitiaForegroundServiceDetails {

    /**
     * Icon used for notification small icon.
     */
    private int smallIconRes;

    /**
     * Title used for notification content title.
     */
    private int contentTitleRes;

    /**
     * Text used for notification content body.
     */
    private int contentTextRes;

    /**
     * Activity class activated on notification click.
     */
    private String activityClassName;

    /**
     * @param smallIconRes    Icon used for notification small icon.
     * @param contentTitleRes Title used for notification content title.
     * @param contentTextRes  Text used for notification content body.
     */
    public CalvitiaForegroundServiceDetails(int smallIconRes, int contentTitleRes, int contentTextRes) {
        // No activity class is set here. activityClassName stays null until setActivityClass is
        // called, and getActivityClass throws until then. The service catches that and falls back
        // to the launch intent.
        this.smallIconRes = smallIconRes;
        this.contentTitleRes = contentTitleRes;
        this.contentTextRes = contentTextRes;
    }

    /**
     * @return Icon used for notification small icon.
     */
    public int getSmallIcon() {
        return smallIconRes;
    }

    /**
     * @return Title used for notification content title.
     */
    public int getContentTitle() {
        return contentTitleRes;
    }

    /**
     * @return Text used for notification content text.
     */
    public int getContentText() {
        return contentTextRes;
    }

    /**
     * @return Activity class activated on notification click.
     */
    public Class getActivityClass() throws Exception {
        // Only the class name is stored, and it is resolved again on every call. This throws if
        // the name is null or can't be loaded.
        return Class.forName(activityClassName);
    }

    /**
     * Sets Activity class activated on notification click.
     *
     * @param activityClass Activity class activated on notification click.
     */
    public void setActivityClass(Class<? extends AppCompatActivity> activityClass) {
        // Only the name is kept, which is the value toString prints.
        this.activityClassName = activityClass.getName();
    }

    @Override
    public String toString() {
        return "CalvitiaForegroundServiceDetails{" +
                "smallIconRes=" + smallIconRes +
                ", contentTitleRes=" + contentTitleRes +
                ", contentTextRes=" + contentTextRes +
                ", activityClass=" + activityClassName +
                '}';
    }
}
