/*
 * Stand-in for the map SDK's Intention: the meaning the speech-understanding engine finds in a
 * sentence, as fields (Field) holding functions (Function), values (Value) or text.
 */
package com.here.android.mpa.nlp;

import java.util.Locale;

public class Intention {

    public enum Field {
        ALTERNATIVE_ROUTE,
        ARRIVAL_TIME,
        BY,
        BY_NUMBER,
        COLLECTION_ITEM,
        COLLECTION_NAME,
        CONTACT,
        DEPARTURE_NEAR,
        DEPARTURE_WHERE,
        DISTANCE_MEASURE,
        DOMAIN,
        DURATION,
        EXCEPTION,
        FROM,
        FUNCTION,
        LANGUAGE,
        MEASURE,
        MESSAGE,
        NEAR,
        ONLINE_DEDUCTION,
        RADIUS,
        REPLY,
        REROUTE,
        ROUTE_TYPE,
        SEARCH_COUNT,
        SHOW_ROUTE_ONLY,
        SIMULATE,
        STOPOVER,
        STOPOVER_NEAR,
        STOPOVER_WHERE,
        TARGET,
        TEXT,
        TOGGLE,
        TYPE,
        USE_LAST_INTENT,
        VENDOR,
        VERSION,
        WHERE;

        /** The name the understanding engine writes, e.g. "alternative_route". */
        public String getName() {
            return name().toLowerCase(Locale.US);
        }

        /** The constant of a name, ignoring case; null for an unknown name. */
        public static Field get(String name) {
            for (Field item : values()) {
                if (item.getName().equalsIgnoreCase(name)) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum Function {
        ACCOUNT_NAME,
        ADDRESS,
        ADD_STOPOVER,
        CALL_NUMBER,
        CHANGE_MAP_CENTER,
        CHECK_COLLECTION,
        CHECK_SPEED,
        COLLECT_LOCATION,
        COMPASS_MODE,
        COPY_COLLECTION,
        CREATE_COLLECTION,
        DAY_MODE,
        DELAY_NAVIGATION_START,
        DISTANCE_FROM_TO,
        GPS_LOCATION,
        LESS,
        LIST_COLLECTION,
        LIST_ROUTE,
        LIST_SEARCH_RESULTS,
        MORE,
        NEG_FEEDBACK,
        NIGHT_MODE,
        NOTHING,
        NUMBER_OF,
        PAUSE,
        PLACE_INFO,
        POI,
        Q_A,
        Q_NO,
        Q_YES,
        REMOVE,
        REMOVE_FROM_COLLECTION,
        REMOVE_FROM_CONTACTS,
        REMOVE_FROM_MAP,
        REMOVE_FROM_ROUTE,
        RENAME_COLLECTION,
        REPEAT,
        REPEAT_AFTER_ME,
        RESET,
        RESUME,
        ROUTE_FROM_TO,
        SAT_MODE,
        SAVE_PHONE_NUMBER,
        SEARCH_RESULT_LIMIT,
        SEND_LOCATION,
        SEND_MESSAGE,
        SET_PARAM,
        SPEED_WARNING,
        START_TALKING,
        STOP,
        STOP_TALKING,
        SYS_BATTERY,
        SYS_TIME,
        TALK_SPEED,
        TIME_FROM_TO,
        TRACK_GPS,
        TRAFFIC,
        USE_FIRST,
        USE_LANGUAGE,
        USE_LAST,
        USE_NEXT,
        USE_PREV,
        VOLUME,
        WEATHER,
        WEB_SEARCH,
        ZOOM;

        /** The name the understanding engine writes, e.g. "account_name". */
        public String getName() {
            return name().toLowerCase(Locale.US);
        }

        /** The constant of a name, ignoring case; null for an unknown name. */
        public static Function get(String name) {
            for (Function item : values()) {
                if (item.getName().equalsIgnoreCase(name)) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum Value {
        ABBREVIATED_KILOMETER,
        ABBREVIATED_METER,
        ALL_OBJ,
        CAR,
        COLLECTION_OBJ,
        DESTINATION_OBJ,
        FASTEST,
        FEET,
        HOME,
        IT_OR_THERE,
        KILOMETER,
        LESS,
        MAXIMUM,
        METER,
        MILE,
        MINIMUM,
        MORE,
        NEXT_MANEUVER_OBJ,
        OFF,
        ON,
        ORIGIN,
        ROUTE_OBJ,
        SHORTEST,
        STOPOVER_OBJ,
        TRANSPORT,
        TRUE,
        WALK,
        WORK,
        YARD;

        /** The name the understanding engine writes, e.g. "abbreviated_kilometer". */
        public String getName() {
            return name().toLowerCase(Locale.US);
        }

        /** The constant of a name, ignoring case; null for an unknown name. */
        public static Value get(String name) {
            for (Value item : values()) {
                if (item.getName().equalsIgnoreCase(name)) {
                    return item;
                }
            }
            return null;
        }
    }
}
