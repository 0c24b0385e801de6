/*
 * Stand-in for the map SDK's RoadElement: the road a lane information event belongs to.
 */
package com.here.android.mpa.common;

public class RoadElement {
}
