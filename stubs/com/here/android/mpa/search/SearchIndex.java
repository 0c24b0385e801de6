/*
 * Stand-in for the data of the map SDK's search service: the small list of places the search
 * stand-ins answer from (a made-up town around 52.5200, 13.4050), and the São Paulo places of the
 * app's backend stand-in (backend.Places), where the ride request form searches.
 */
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class SearchIndex {

    static final double REVERSE_RADIUS_M = 2000;

    static final class Entry {
        final String name;
        final Category category;
        final Address address;
        final GeoCoordinate position;
        final String phone;

        Entry(String name, Category.Global global, String kind, String house, String street, double lat, double lon, String phone) {
            this.name = name;
            this.category = new Category(global, kind);
            // Every town entry gets this same city and postal code, whereas an answer from the
            // real search service carries each place's own address.
            this.address = new Address(house, street, "Springfield", "10115");
            this.position = new GeoCoordinate(lat, lon);
            this.phone = phone;
        }

        Entry(backend.Places.Place p) {
            this.name = p.name;
            // All backend places share one category with an empty kind, and below they get no
            // phone, so their Place contacts come back empty.
            this.category = new Category(Category.Global.BUSINESS_SERVICES, "");
            this.address = new Address(p.number, p.street, p.city, p.zip);
            this.position = new GeoCoordinate(p.lat, p.lng);
            this.phone = null;
        }
    }

    static final List<Entry> PLACES = Collections.unmodifiableList(withBackendPlaces(java.util.Arrays.asList(
            new Entry("Central Station", Category.Global.TRANSPORT, "railway station", "1", "Station Square", 52.5251, 13.3694, "+4930100001"),
            new Entry("Market Cafe", Category.Global.EAT_DRINK, "cafe", "12", "Market Street", 52.5205, 13.4095, "+4930100002"),
            new Entry("Corner Cafe", Category.Global.EAT_DRINK, "cafe", "3", "Linden Avenue", 52.5170, 13.3889, "+4930100003"),
            new Entry("Pasta Place", Category.Global.EAT_DRINK, "restaurant", "40", "River Road", 52.5110, 13.4200, "+4930100004"),
            new Entry("City Hospital", Category.Global.FACILITIES, "hospital", "5", "Hospital Lane", 52.5265, 13.3780, "+4930100005"),
            new Entry("Riverside Park", Category.Global.LEISURE_OUTDOOR, "park", "1", "River Road", 52.5140, 13.4300, null),
            new Entry("Old Town Museum", Category.Global.SIGHTS_MUSEUMS, "museum", "8", "Museum Island", 52.5169, 13.4019, "+4930100007"),
            new Entry("Harbor Hotel", Category.Global.ACCOMMODATION, "hotel", "22", "Harbor Street", 52.5080, 13.4450, "+4930100008"),
            new Entry("North Gas Station", Category.Global.TRANSPORT, "petrol station", "90", "North Road", 52.5500, 13.4000, "+4930100009"),
            new Entry("Main Street Pharmacy", Category.Global.SHOPPING, "pharmacy", "7", "Main Street", 52.5230, 13.4110, "+4930100010"),
            new Entry("Central Library", Category.Global.ADMINISTRATIVE_AREAS_BUILDINGS, "library", "2", "Book Street", 52.5185, 13.3930, "+4930100011"),
            new Entry("Airport", Category.Global.TRANSPORT, "airport", "1", "Airport Road", 52.3667, 13.5033, "+4930100012"))));

    private static List<Entry> withBackendPlaces(List<Entry> town) {
        List<Entry> all = new ArrayList<Entry>(town);
        for (backend.Places.Place p : backend.Places.ALL) {
            all.add(new Entry(p));
        }
        return all;
    }

    private SearchIndex() {
    }

    /** Entries whose name or category holds every word of the query, nearest to the centre first. */
    static List<Entry> matching(String query, final GeoCoordinate center) {
        String[] words = query.toLowerCase(Locale.US).trim().split("\\s+");
        List<Entry> found = new ArrayList<Entry>();
        for (Entry e : PLACES) {
            String text = (e.name + " " + e.category.getName()).toLowerCase(Locale.US);
            boolean all = true;
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all) {
                found.add(e);
            }
        }
        if (center != null) {
            Collections.sort(found, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    return Double.compare(a.position.distanceTo(center), b.position.distanceTo(center));
                }
            });
        }
        return found;
    }

    static Entry nearest(GeoCoordinate c) {
        List<Entry> all = matching("", c);
        return all.isEmpty() || all.get(0).position.distanceTo(c) > REVERSE_RADIUS_M ? null : all.get(0);
    }
}
