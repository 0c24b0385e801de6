/*
 * Stand-in for the map SDK's task poster com.nokia.maps.TaskDispatcher: the main-looper poster of UiThread.
 */
package com.nokia.maps;

public class TaskDispatcher extends UiThread {
}
