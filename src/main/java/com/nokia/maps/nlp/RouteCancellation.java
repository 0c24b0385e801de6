package com.nokia.maps.nlp;

import com.nokia.maps.Log2;

/**
 * Told when the route calculations of a request are cancelled.
 */
class RouteCancellation {

    static void onCancel(RouteRequest request) {
        Log2.d("here_nlp", "*** Route calculations cancelled: " + request.routeCount());
        FinderRegistry.removeRouteGroup(request);
    }
}
