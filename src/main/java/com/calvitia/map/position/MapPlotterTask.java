/*
 * Holds one property's plot attempt: the runnable that the plotter handler re-posts, the count of
 * failed tries that onPlotResult advances, and the listeners to notify when the plot ends.
 */
package com.calvitia.map.position;

import com.calvitia.map.models.interfaces.MapDataSelection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapPlotterTask {

  private int numTries;
  private final Runnable task;
  /**
   * Copy-on-write, so the notify loops iterate a snapshot while plot may add listeners from
   * another thread.
   */
  private final List<MapDataSelection.Listener> listeners;

  MapPlotterTask(Runnable runnable){
        this.numTries = 0;
        this.task = runnable;
        this.listeners = new CopyOnWriteArrayList<>();
    }

  public Runnable getTask(){
        return this.task;
    }

  public int getNumTries(){
        return this.numTries;
    }

  public void setNumTries(int numTries){
        this.numTries = numTries;
    }

  public List<MapDataSelection.Listener> getListeners(){
        return listeners;
    }

  public void addListener(MapDataSelection.Listener listener){
        if(listener != null)
            listeners.add(listener);
    }
}
