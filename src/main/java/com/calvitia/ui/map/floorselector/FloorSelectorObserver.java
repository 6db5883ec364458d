package com.calvitia.ui.map.floorselector;

import androidx.lifecycle.LifecycleObserver;

/**
 * Empty abstract base that marks subclasses as lifecycle observers.
 */
abstract class FloorSelectorObserver implements LifecycleObserver {
}
