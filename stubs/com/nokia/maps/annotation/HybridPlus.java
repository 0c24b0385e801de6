/*
 * Stand-in for the map SDK's marker annotation com.nokia.maps.annotation.HybridPlus (marks classes
 * of the SDK's extended edition; no effect).
 */
package com.nokia.maps.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface HybridPlus {
}
