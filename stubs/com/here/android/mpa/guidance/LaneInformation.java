/*
 * Stand-in for the map SDK's LaneInformation: one lane of the road ahead.
 */
package com.here.android.mpa.guidance;

public class LaneInformation {
}
