/*
 * Stand-in for the map SDK's task poster com.nokia.maps.DelayedTasks: the main-looper poster of UiThread.
 */
package com.nokia.maps;

public class DelayedTasks extends UiThread {
}
