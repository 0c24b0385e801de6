/*
 * Stand-in for the map SDK's class initializer (com.nokia.maps.ClassInitializer): makes sure a
 * class's static initializers have run.
 */
package com.nokia.maps;

public class ClassInitializer {

    public static void initialize(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
