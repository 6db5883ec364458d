package com.calvitia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApi;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets the app own a single CoreApi shared by all activities, released when no activity is left.
 */
public class CalvitiaBaseApplication
  extends Application
{
  CoreApi coreApi;
  
  public void onCreate()
  {
    super.onCreate();
    // Tracks live activities and releases the core API once the last one is destroyed
    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
    {
      // Keyed by local class name plus identity, so each live instance of an activity counts
      // separately.
      private final Set<String> activityNames = new HashSet();
      
      private String key(Activity activity)
      {
        return activity.getLocalClassName() + "@" + Integer.toHexString(System.identityHashCode(activity));
      }
      
      public final void onActivityCreated(Activity paramAnonymousActivity, Bundle paramAnonymousBundle)
      {
        this.activityNames.add(key(paramAnonymousActivity));
        Integer.valueOf(this.activityNames.size());
      }
      
      public final void onActivityDestroyed(Activity paramAnonymousActivity)
      {
        this.activityNames.remove(key(paramAnonymousActivity));
        Integer.valueOf(this.activityNames.size());
        if ((this.activityNames.isEmpty()) && (CalvitiaBaseApplication.this.coreApi != null)
            && (!paramAnonymousActivity.isChangingConfigurations()))
        {
          // Nulling after release lets getCoreApi build a fresh instance and setCoreApi accept a
          // new one.
          CalvitiaBaseApplication.this.coreApi.onDestroy();
          CalvitiaBaseApplication.this.coreApi = null;
        }
      }
      
      public final void onActivityPaused(Activity paramAnonymousActivity) {}
      
      public final void onActivityResumed(Activity paramAnonymousActivity) {}
      
      public final void onActivitySaveInstanceState(Activity paramAnonymousActivity, Bundle paramAnonymousBundle) {}
      
      public final void onActivityStarted(Activity paramAnonymousActivity) {}
      
      public final void onActivityStopped(Activity paramAnonymousActivity) {}
    });
  }
  
  /**
   * Throws while an instance is held; becomes settable again after the last activity is destroyed.
   */
  public void setCoreApi(CoreApi paramCoreApi)
    throws Exception
  {
    if (coreApi != null) {
      throw new Exception("CoreApi is already initialized");
    }
    coreApi = paramCoreApi;
  }
  
  public CoreApi getCoreApi(Context paramContext)
  {
    if (coreApi == null) {
      coreApi = CalvitiaCoreApi.newInstance(paramContext);
    }
    return coreApi;
  }
}
