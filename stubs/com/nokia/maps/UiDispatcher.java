/*
 * Stand-in for the map SDK's task poster com.nokia.maps.UiDispatcher: the main-looper poster of UiThread.
 */
package com.nokia.maps;

public class UiDispatcher extends UiThread {
}
