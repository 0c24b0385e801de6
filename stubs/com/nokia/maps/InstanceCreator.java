/*
 * Stand-in for the map SDK's instance creator (com.nokia.maps.InstanceCreator): makes the public
 * object for an internal one.
 */
package com.nokia.maps;

public interface InstanceCreator<P, I> {
    P create(I internalObject);
}
