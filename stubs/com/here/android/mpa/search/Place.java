/*
 * Stand-in for the map SDK's search Place: the details of a found place.
 */
package com.here.android.mpa.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Place {

    private final SearchIndex.Entry entry;

    Place(SearchIndex.Entry entry) {
        this.entry = entry;
    }

    public Location getLocation() {
        return new Location(entry.address, entry.position);
    }

    public List<ContactDetail> getContacts() {
        List<ContactDetail> contacts = new ArrayList<ContactDetail>();
        if (entry.phone != null) {
            contacts.add(new ContactDetail("phone", entry.phone));
        }
        return contacts;
    }

    public Map<String, List<String>> getAlternativeNames() {
        // Always empty in this stub; the SDK returns the place's other names.
        return new HashMap<String, List<String>>();
    }
}
