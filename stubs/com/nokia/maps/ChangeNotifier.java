/*
 * Stand-in for the map SDK's internal change notifier (com.nokia.maps.ChangeNotifier): a list of
 * listeners told of a change with two values (sender, data) or three (sender, first, second).
 */
package com.nokia.maps;

import java.util.ArrayList;
import java.util.List;

public class ChangeNotifier {

    /** Any listener a notifier holds. */
    public interface Listener {
    }

    /** Told of a change with one value. */
    public interface ChangeListener extends Listener {
        boolean onChange(Object sender, Object data);
    }

    /** A change listener told of a result. */
    public interface ResultCallback extends ChangeListener {
        boolean onResult(Object sender, Object result);

        @Override
        default boolean onChange(Object sender, Object data) {
            return onResult(sender, data);
        }
    }

    /** Told of a change with two values; what it returns goes back to the notifier. */
    public interface Creator extends Listener {
        Object create(Object sender, Object first, Object second);
    }

    /** A two-value listener that only says whether it handled the change. */
    public interface TripleCallback extends Creator {
        boolean onChange(Object sender, Object first, Object second);

        @Override
        default Object create(Object sender, Object first, Object second) {
            return onChange(sender, first, second);
        }
    }

    private final List<Listener> listeners = new ArrayList<Listener>();

    public synchronized void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private synchronized List<Listener> snapshot() {
        return new ArrayList<Listener>(listeners);
    }

    /** Tells every one-value listener; true when one of them handled it. */
    public boolean notifyListeners(Object sender, Object data) {
        boolean handled = false;
        for (Listener listener : snapshot()) {
            if (listener instanceof ChangeListener) {
                handled |= ((ChangeListener) listener).onChange(sender, data);
            }
        }
        return handled;
    }

    public boolean notifyChange(Object sender, Object data) {
        return notifyListeners(sender, data);
    }

    public boolean notifyCompleted(Object sender, Object data) {
        return notifyListeners(sender, data);
    }

    /** Tells every two-value listener; returns the first answer that is not null. */
    public Object intercept(Object sender, Object first, Object second) {
        Object answer = null;
        for (Listener listener : snapshot()) {
            if (listener instanceof Creator) {
                Object result = ((Creator) listener).create(sender, first, second);
                if (answer == null) {
                    answer = result;
                }
            }
        }
        return answer;
    }

    public Object notifyChangeWithDetails(Object sender, Object first, Object second) {
        return intercept(sender, first, second);
    }
}
