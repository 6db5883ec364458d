/*
 * An Application subclass that holds one shared CoreApi for the process. Callers get it lazily
 * from getCoreApi or inject it once through setCoreApi. The lifecycle callback registered in
 * onCreate tracks live activities; when the last one is destroyed for good, it calls onDestroy on
 * the instance and clears the field, so a later getCoreApi builds a fresh one.
 */
package com.calvitia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApi;

import java.util.HashSet;
import java.util.Set;

public class CalvitiaBaseApplication
  extends Application
{
  /**
   * This field is shared by getCoreApi, setCoreApi and the lifecycle callback, and null means no
   * instance is held.
   */
  CoreApi coreApi;
  
  public void onCreate()
  {
    super.onCreate();
    // Tracks live activities and releases the core API once the last one is destroyed
    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
    {
      // Keyed by local class name plus identity, so each live instance of an activity counts
      // separately.
      private final Set<String> activityNames = new HashSet<>();
      
      private String key(Activity activity)
      {
        return activity.getLocalClassName() + "@" + Integer.toHexString(System.identityHashCode(activity));
      }
      
      public final void onActivityCreated(Activity activity, Bundle savedInstanceState)
      {
        this.activityNames.add(key(activity));
      }
      
      public final void onActivityDestroyed(Activity activity)
      {
        this.activityNames.remove(key(activity));
        // Rotating the only activity destroys it with isChangingConfigurations true, so the
        // instance survives the recreate.
        if ((this.activityNames.isEmpty()) && (CalvitiaBaseApplication.this.coreApi != null)
            && (!activity.isChangingConfigurations()))
        {
          CalvitiaBaseApplication.this.coreApi.onDestroy();
          CalvitiaBaseApplication.this.coreApi = null;
        }
      }
      
      public final void onActivityPaused(Activity activity) {}
      
      public final void onActivityResumed(Activity activity) {}
      
      public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
      
      public final void onActivityStarted(Activity activity) {}
      
      public final void onActivityStopped(Activity activity) {}
    });
  }
  
  /**
   * This throws if an instance is already held, even one made lazily by getCoreApi, so injection
   * must happen before the first get.
   */
  public void setCoreApi(CoreApi coreApi)
    throws Exception
  {
    if (this.coreApi != null) {
      throw new Exception("CoreApi is already initialized");
    }
    this.coreApi = coreApi;
  }
  
  public CoreApi getCoreApi(Context context)
  {
    if (coreApi == null) {
      coreApi = CalvitiaCoreApi.newInstance(context);
    }
    return coreApi;
  }
}
