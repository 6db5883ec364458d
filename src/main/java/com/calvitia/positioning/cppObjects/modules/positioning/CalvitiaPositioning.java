/*
 * Receives callbacks from the native positioning core and fans them out to listener sets for
 * position, animation, bearing, visibility and nearby properties. Most work runs on one lazily
 * created single-thread executor. As a result, lastPosition, lastBearing, positionVisible and
 * nearbyProperties are changed one task at a time, in the order the callbacks arrived. Animation
 * events use a second single-thread executor so they do not wait behind that queue.
 * getNearbyProperties reads the set by queueing a copy task on the same executor and waiting for
 * it, and live-position posting forwards raw positions to PostUserPosition when enabled.
 */
package com.calvitia.positioning.cppObjects.modules.positioning;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.BearingCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.NearbyLocationChangeCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.PositioningCallback;
import com.calvitia.corepositioning.cppObjects.swig.IntHashSet;
import com.calvitia.corepositioning.cppObjects.swig.IntHashSetIterator;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.SdkPermissionsWrapper;
import com.calvitia.positioning.core.listeners.CalvitiaPositionNotification;
import com.calvitia.positioning.core.network.property_metadata.StringsHelper;
import com.calvitia.positioning.core.utils.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CalvitiaPositioning implements BearingCallback, NearbyLocationChangeCallback, PositioningCallback {
   private final Context context;

   //listener Sets
   private final Set<CoreApi.LocationManager.PositionChangeListener> positionChangeListeners = ConcurrentHashMap.newKeySet();
   /**
    * Concurrent key sets let callers add or remove listeners while an executor task iterates;
    * forEach on them does not throw ConcurrentModificationException.
    */
   private final Set<CoreApi.LocationManager.PositionAnimationListener> positionAnimationListeners = ConcurrentHashMap.newKeySet();
   private final Set<CoreApi.LocationManager.BearingChangeListener> bearingChangeListeners = ConcurrentHashMap.newKeySet();
   private final Set<CoreApi.LocationManager.NearbyPropertiesChangedListener> nearbyPropertiesListeners = ConcurrentHashMap.newKeySet();
   private final Set<CoreApi.LocationManager.PositionVisibilityListener> positionVisibilityListeners = ConcurrentHashMap.newKeySet();

   /**
    * Null means no bearing seen yet, so the first bearing always notifies.
    */
   private Float lastBearing = null;
   private Position lastPosition;
   /**
    * A plain HashSet, read and written inside executor tasks so changes stay in callback order.
    */
   private final HashSet<Integer> nearbyProperties = new HashSet<>();

   /**
    * Starts false and listeners hear only changes, so an initial false is never reported.
    */
   private boolean positionVisible;

   private boolean postUserPositionEnabled = false;

   private ExecutorService executor;
   private ExecutorService animationExecutor;

   public CalvitiaPositioning(Context context) {
      this.context = context.getApplicationContext();
   }

   @Nullable
   public Position getLastPosition() {
      return lastPosition;
   }

   //region nearby properties sets
   public void addNearbyPropertyChangeListener(CoreApi.LocationManager.NearbyPropertiesChangedListener listener) {
      if (listener != null) {
         nearbyPropertiesListeners.add(listener);

         // Queued behind pending add/remove tasks, and it replays the full set to every registered
         // listener, so existing listeners receive onAdded again too.
         getExecutor().execute(() -> {
            if (nearbyProperties.size() > 0) nearbyPropertiesListeners.forEach(this::sendNearbyProperties);
         });
      }
   }

   private void sendNearbyProperties(CoreApi.LocationManager.NearbyPropertiesChangedListener l) {
      // A copy, so the listener never sees later changes made by executor tasks.
      l.onAdded(new HashSet<>(nearbyProperties));
   }

   private synchronized ExecutorService getExecutor() {
      // Recreated if it was shut down; synchronized so concurrent callers share one executor.
      if (null == executor || executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
      return executor;
   }

   public void removeNearbyPropertyChangeListener(CoreApi.LocationManager.NearbyPropertiesChangedListener listener) {
      nearbyPropertiesListeners.remove(listener);
   }
   //endregion

   //region position sets
   public void addPositionChangeListener(CoreApi.LocationManager.PositionChangeListener listener) {
      if (listener != null) {
         positionChangeListeners.add(listener);

         // Replays the last position right away on the caller's thread, not on the executor.
         if (lastPosition != null) listener.accept(lastPosition);
      }
   }

   public void removePositionChangeListener(CoreApi.LocationManager.PositionChangeListener listener) {
      positionChangeListeners.remove(listener);
   }
   //endregion

   //region animation sets

   public void addPositionAnimationChange(CoreApi.LocationManager.PositionAnimationListener listener) {
      if (listener != null)
         positionAnimationListeners.add(listener);
   }

   public void removePositionAnimationChange(CoreApi.LocationManager.PositionAnimationListener listener) {
      positionAnimationListeners.remove(listener);
   }

   //endregion

   //region position visibility listener

   public void addPositionVisibilityChange(CoreApi.LocationManager.PositionVisibilityListener listener) {
      if (listener != null) positionVisibilityListeners.add(listener);
   }

   public void removePositionVisibilityChange(CoreApi.LocationManager.PositionVisibilityListener listener) {
      positionVisibilityListeners.remove(listener);
   }

   //endregion

   //region bearing listeners
   public void addBearingChange(CoreApi.LocationManager.BearingChangeListener listener) {
      if (listener != null) bearingChangeListeners.add(listener);
   }

   public void removeBearingChange(CoreApi.LocationManager.BearingChangeListener listener) {
      bearingChangeListeners.remove(listener);
   }

   @Nullable
   public Float getLastBearing() {
      return lastBearing;
   }
   //endregion

   @Override
   public void onPositionChange(@NonNull Position position) {
      Logger.vv("onPositionChange: position %s", StringsHelper.asString(position));

      // Runs before the permission check, so positions are posted even when positioning is not
      // permitted.
      postUserLivePosition(position);

      if (!SdkPermissionsWrapper.getInstance(context).isPositioning()) {
         Logger.wtf("onPositionChange: SDKPermissions.isPositioning() was false ");
         return;
      }

      // Handle listeners
      getExecutor().execute(() -> updatePosition(position));
   }

   /**
    * Não usar o parâmetro position diretamente; sempre usar a cópia em mNegocialPosition
    */
   private void updatePosition(@NonNull Position position) {
      Position mNegocialPosition = new Position(position);

      // Listeners run before lastPosition is updated, so a listener calling getLastPosition()
      // still sees the previous position.
      positionChangeListeners.forEach(l -> notifyPositionChange(mNegocialPosition, l));

      // Save the last position (copy)
      lastPosition = mNegocialPosition;

      // The notification goes out after all listeners have been called.
      CalvitiaPositionNotification.post(CalvitiaPositionNotification.Type.positionChanged, mNegocialPosition);
   }

   private static void notifyPositionChange(@NonNull Position position, CoreApi.LocationManager.PositionChangeListener l) {
      l.accept(position);
   }

   @Override
   public void onPositionAnimationEvent(@NonNull Position javaPosition, boolean isAtDestination) {

      if (!SdkPermissionsWrapper.getInstance(context).isPositioning()) return;

      if (null == animationExecutor || animationExecutor.isShutdown()) {
         animationExecutor = Executors.newSingleThreadExecutor();
      }
      animationExecutor.execute(() -> notifyAnimation(javaPosition));
   }

   private void notifyAnimation(@NonNull Position position) {
      // Each animation listener round works on its own copy of the native position.
      Position negocialPosition = new Position(position);
      if (positionAnimationListeners != null)
         positionAnimationListeners.forEach((s) -> notifyAnimationListener(negocialPosition, s));
   }

   private static void notifyAnimationListener(@NonNull Position position, CoreApi.LocationManager.PositionAnimationListener l) {
      l.accept(position);
   }

   public boolean getLastPositionVisibility() {
      return positionVisible;
   }

   @Override
   public void setPositionVisibility(boolean visible) {
      // Both positioning and routing must be permitted; otherwise the change is dropped and
      // positionVisible keeps its value.
      if (SdkPermissionsWrapper.getInstance(context).isPositioning() &&
              SdkPermissionsWrapper.getInstance(context).isRouting()) {

         getExecutor().execute(() -> applyPositionVisibility(visible));
      }
   }

   private void applyPositionVisibility(boolean visible) {
      // Repeated values are ignored, and listeners are told before the field changes.
      if (positionVisible != visible) {
         positionVisibilityListeners.forEach(l -> notifyVisibility(visible, l));
         positionVisible = visible;
      }
   }

   private static void notifyVisibility(boolean visible, CoreApi.LocationManager.PositionVisibilityListener listener) {
      listener.accept(visible);
   }

   @Override
   public void onUserBearingChange(float newBearing) {
      getExecutor().execute(() -> applyBearing(newBearing));
   }

   private void applyBearing(float newBearing) {
      // Compares whole degrees: after 10.2 (rounds to 10), 10.4 also rounds to 10 and is skipped;
      // 10.6 rounds to 11 and notifies. Only notified values are stored, so drift is measured
      // against the last reported bearing.
      if (lastBearing == null || Math.round(newBearing) != Math.round(lastBearing)) {
         bearingChangeListeners.forEach(l -> notifyBearing(newBearing, l));
         lastBearing = newBearing;
      }
   }

   private void notifyBearing(float newBearing, CoreApi.LocationManager.BearingChangeListener listener) {
      listener.accept(newBearing);
   }

   @Override
   public void addNearbyProperties(@Nullable IntHashSet propertyIDs) {
      if (propertyIDs == null) return;
      getExecutor().execute(() -> doAddNearbyProperties(propertyIDs));
   }

   private void doAddNearbyProperties(@NonNull IntHashSet propertyIDs) {
      // Listeners receive only this batch, including ids that were already nearby, not the full
      // set.
      HashSet<Integer> array = new HashSet<>();
      IntHashSetIterator it = propertyIDs.getIterator();
      while (it.hasNext()) {
         int id = it.next();
         array.add(id);
         nearbyProperties.add(id);
      }
      nearbyPropertiesListeners.forEach(l -> notifyNearbyAdded(array, l));
   }

   private static void notifyNearbyAdded(HashSet<Integer> propertyIDs, CoreApi.LocationManager.NearbyPropertiesChangedListener l) {
      l.onAdded(propertyIDs);
   }

   @Override
   public void removeNearbyProperties(@Nullable IntHashSet propertyIDs) {
      if (propertyIDs == null) return;
      getExecutor().execute(() -> doRemoveNearbyProperties(propertyIDs));
   }

   private void doRemoveNearbyProperties(@NonNull IntHashSet propertyIDs) {
      // Holds this batch of removed ids, including any that were not in the set.
      HashSet<Integer> nearbyPropertyIDAddArray = new HashSet<>();
      {
         IntHashSetIterator it = propertyIDs.getIterator();
         while (it.hasNext()) {
            int id = it.next();
            nearbyPropertyIDAddArray.add(id);
            nearbyProperties.remove(id);
         }
      }

      nearbyPropertiesListeners.forEach(l -> notifyNearbyRemoved(nearbyPropertyIDAddArray, l));
   }

   private static void notifyNearbyRemoved(HashSet<Integer> nearbyPropertyIDAddArray, CoreApi.LocationManager.NearbyPropertiesChangedListener l) {
      l.onRemoved(nearbyPropertyIDAddArray);
   }

   public HashSet<Integer> getNearbyProperties() {
      try {
         // Blocks the caller until earlier queued tasks and the copy finish, so it must not be
         // called from a listener running on this executor. Any failure, such as an interrupt,
         // returns an empty set.
         Future<HashSet> future = getExecutor().submit(this::copyNearbyProperties);
         return future.get();
      } catch (Exception e) {
         return new HashSet<>();
      }
   }

   private HashSet copyNearbyProperties() throws Exception {
      try {
         // A shallow copy is enough because the Integer elements are immutable.
         return (HashSet) nearbyProperties.clone();
      } catch (Exception e) {
         return new HashSet<Integer>();
      }
   }

   private void postUserLivePosition(Position position) {
      if (postUserPositionEnabled) {
         PostUserPosition.getInstance().post(position);
      }
   }

   public void enablePostUserPosition(boolean enable) {
      this.postUserPositionEnabled = enable;
   }

}
