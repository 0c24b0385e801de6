/*
 * Stand-in for the map SDK's instance lookup (com.nokia.maps.InstanceLookup): finds the internal
 * object that belongs to a public one.
 */
package com.nokia.maps;

public interface InstanceLookup<P, I> {
    I get(P publicObject);
}
