/*
 * Holds one place for the natural-language layer. It can be built from a search link, a
 * coordinate, an address, a route maneuver or an SDK NLP place. The link constructor starts an
 * asynchronous details request. Its result fills place and address, then fetchDetails loads the
 * icon when allowed, and changeListeners hear when that finishes. Getters fall back through title,
 * link, address and search subject in turn. The matching helpers compare subject, title and
 * address text without regard to case, and match titles within a small edit distance.
 */
package com.nokia.maps.nlp;

import android.annotation.SuppressLint;
import android.text.Html;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.search.Address;
import com.here.android.mpa.search.ContactDetail;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.Location;
import com.here.android.mpa.search.Place;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.ResultListener;
import com.nokia.maps.ChangeNotifier;
import com.nokia.maps.Log2;
import com.nokia.maps.PlacesLink;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NlpPlace {
    private String searchSubject = null;
    private String addressText = null;
    private String title = null;
    private Address address = null;
    private PlaceLink placeLink= null;
    private Maneuver maneuver = null;
    private long distance = 0;
    private GeoCoordinate coordinate = null;
    private String iconUrl = null;
    private Image image = null;
    private volatile boolean selected = false;
    private int rank = -1;
    private Place place = null;
    final ChangeNotifier changeListeners = new ChangeNotifier();
    /**
     * Shared by all instances. addAndGet gives ids 1, 2, 3 and so on in creation order, and the
     * hash code is based on them.
     */
    private static volatile AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.addAndGet(1);

    /**
     * Runs when the icon has loaded. The image replaces any earlier one (override is true), then
     * this place's listeners are told.
     */
    private final ChangeNotifier.ChangeListener imageListener = new ChangeNotifier.ChangeListener() {
        @Override
        public boolean onChange(Object o, Object o1) {
            setImage((Image) o1, true);
            changeListeners.notifyChange(NlpPlace.this, null);
            return false;
        }
    };

    NlpPlace (String ss, PlaceLink link, ChangeNotifier.ChangeListener changeListener) {
        placeLink = link;
        searchSubject = ss;
        title = placeLink.getTitle();
        // Joins the title and the link's vicinity with a comma, after turning the vicinity's HTML
        // into plain text. For example, title Cafe and vicinity Main St give Cafe,Main St. With no
        // title, the vicinity stands alone.
        addressText =
            Checks.isNotEmpty(title)
                ? title + ","
                + Html.fromHtml(link.getVicinity()).toString()
                : Html.fromHtml(link.getVicinity()).toString()
        ;

        coordinate = link.getPosition();
        // The caller's listener is added before the details request starts, so it hears that
        // request's notification.
        changeListeners.addListener(changeListener);
        requestDetails(link);
    }

    NlpPlace (String ss, GeoCoordinate coordinate) {
        searchSubject = ss;
        // Builds a new GeoCoordinate from the parts, so the place does not share the caller's
        // object. The subject also serves as the title.
        this.coordinate = new GeoCoordinate(coordinate.getLatitude(), coordinate.getLongitude(), coordinate.getAltitude());
        title = ss;
    }

    NlpPlace (Address add, GeoCoordinate coordinate) {
        // Subject and title are empty, so getTitle skips the empty title and builds house, street
        // and city from the address.
        title = searchSubject = "";
        this.coordinate = new GeoCoordinate(coordinate.getLatitude(), coordinate.getLongitude(), coordinate.getAltitude());
        setAddress2(add);
    }

    /**
     * The next road name serves as title, address text and subject. d is the distance that
     * getDistance and formatDistance report.
     */
    NlpPlace (Maneuver m, long d) {
        maneuver = m;
        coordinate = m.getCoordinate();
        title = maneuver.getNextRoadName();
        addressText = title;
        searchSubject = title;
        distance = d;
    }

    NlpPlace(com.here.android.mpa.nlp.Place p) {
        // A null place leaves every field unset, so isValid returns false for it.
        if (p != null) {
            searchSubject = p.getName();
            title = p.getName();
            coordinate = p.getCoordinate();
            placeLink = p.getPlaceLink();
            address = p.getAddress();
            addressText = address == null ? null : address.getText();
        }
    }

    /**
     * Stores the detailed place, which contacts and alternative names use, and takes the
     * location's address when there is one. addressText stays as it was, but getAddressText
     * prefers the address.
     */
    private void applyPlace (Place p) {
        if (p != null) {
            place = p;
            Location l = place.getLocation();
            if (l != null)
                address = l.getAddress();
        }
    }

    private void requestDetails (PlaceLink link) {
        link.getDetailsRequest().execute(new ResultListener<Place>() {
            public void onPlaceDetails(Place place, ErrorCode errorCode) {
                // fetchDetails runs whatever the error code, so listeners still get a notification
                // when the details request fails.
                if (errorCode == ErrorCode.NONE) {
                    applyPlace(place);
                }
                fetchDetails();
            }

            @Override
            public void onCompleted(Place place, ErrorCode errorCode) {
                onPlaceDetails(place, errorCode);
            }
        });
    }
    public Address getAddress () {
        return address;
    }

    public NlpPlace setRank (int r) {
        rank = r;
        return this;
    }

    public NlpPlace setImage (Image img, boolean override) {
        // Sets the image only if it is non-null and there is no image yet, or override is true.
        // Without override, an image already set is kept.
        if (img != null && (image == null || override)) {
            image = img;
        }
        return this;
    }

    public NlpPlace addListener (ChangeNotifier.ChangeListener cl) {
        changeListeners.addListener(cl);
        return this;
    }

    public NlpPlace setSearchSubject (String ss) {
        searchSubject = ss;
        // The subject also fills a title that is null or empty.
        if (!Checks.isNotEmpty(title)) {
            title = searchSubject;
        }
        return this;
    }

    public synchronized NlpPlace setSelected (boolean b) {
        selected = b;
        return this;
    }

    public void setAddress2 (Address a) {
        address = a;
        // A null address clears address but leaves the previous addressText.
        if (address != null) {
            addressText = address.getText();
        }
    }

    /**
     * False for a null or invalid p, true for the same object. Otherwise subject, title, address
     * text and coordinate must all match, checked in that order. Subject matching needs both
     * subjects non-null, so two distinct places with no subject never count as the same.
     */
    public boolean isSameAs (NlpPlace p) {
        if (p == null) {
            return false;
        }

        if (!p.isValid()) {
            return false;
        }

        if (p == this) {
            return true;
        }

        if (!matchesSubject(p.getSearchSubject())) {
            return false;
        }

        if (!matchesName(p.getTitle())) {
            return false;
        }

        if (!matchesAddressText(p.getAddressText())) {
            return false;
        }

        if (!isSameLocation(p)) {
            return false;
        }

        return true;
    }

    public NlpPlace resetTitle (String name) {
        title = searchSubject;
        return this;
    }

    public String getIconUrl () {
        // A set iconUrl wins. With a link and no iconUrl, the link's icon URL is used. With
        // neither, the result is null.
        return placeLink != null ? (iconUrl != null ? iconUrl : placeLink.getIconUrl()) : iconUrl;
    }

    public boolean isSameLocation (NlpPlace p) {
        return (p == null || !p.isValid()) ? false : getCoordinate().equals(p.getCoordinate());
    }

    public String getDisplayName () {
        String name = getTitle();
        if (hasAddress()) {
            String street = getStreet();
            // The street is added through s_placeOnStreet only if both parts are non-empty and the
            // title does not already contain the street, ignoring case. Title Cafe with street
            // Main St is formatted; title Cafe Main St is left as it is.
            if (Checks.isNotEmpty(name) && Checks.isNotEmpty(street) && !name.toLowerCase().contains(street.toLowerCase())) {
                name = String.format(Strings.s_placeOnStreet, name, street);
            }
        }
        return name;
    }

    public boolean matches (String query) {
        // True if the subject, title or address text matches. A null or empty query never matches.
        if (query != null && !query.isEmpty()) {
            if (matchesSubject(query)) {
                return true;
            }

            if (matchesName(query)) {
                return true;
            }

            if (matchesAddressText(query)) {
                return true;
            }
        }
        return false;
    }

    public String getContact (String type) {
        if (place == null) {
            return null;
        }

        List<ContactDetail> contacts = place.getContacts();
        if (contacts == null || contacts.isEmpty()) {
            return null;
        }

        // Returns the value of the first contact whose label equals type, ignoring case. Returns
        // null if no details were loaded or no label matches.
        for (ContactDetail cd : contacts) {
            if (cd.getLabel().compareToIgnoreCase(type) == 0) {
                return cd.getValue();
            }
        }
        return null;
    }

    public synchronized boolean isSelected () {
        return selected;
    }

    public String getSearchSubject () {
        return searchSubject;
    }

    @SuppressLint("DefaultLocale")
    public boolean matchesAddressText (String text) {
        // Two missing texts count as equal. Otherwise both are trimmed and compared without regard
        // to case.
        if (text == null && addressText == null) {
            return true;
        } else if (text == null || addressText == null) {
            return false;
        } else {
            text = text.trim();
            String s = addressText.trim();
            return s.compareToIgnoreCase(text) == 0;
        }
    }

    /**
     * Fallback order: a non-empty title, then the link's title, then house,street,city from the
     * address, then a non-empty subject, then the empty string.
     */
    public String getTitle () {
        if (Checks.isNotEmpty(title)) {
            return title;
        }

        if (placeLink != null) {
            return placeLink.getTitle();
        }

        if (address != null) {
            return getHouseNumber()+","+getStreet()+","+getCity();
        }

        if (Checks.isNotEmpty(searchSubject)) {
            return searchSubject;
        }

        return "";
    }

    @SuppressLint("DefaultLocale")
    public boolean matchesSubject (String subject) {
        if (subject == null || searchSubject == null) {
            return false;
        }

        subject = subject.trim();
        String s = searchSubject.trim();
        return s.compareToIgnoreCase(subject) == 0;
    }

    public NlpPlace fetchDetails () {
        String icon = getIconUrl();
        // Loading the icon needs a non-empty URL and Checks.canLoadImages; imageListener then
        // sends the notification. Otherwise listeners are notified right away.
        if (Checks.isNotEmpty(icon) && Checks.canLoadImages()) {
            ImageLoader task = new ImageLoader(icon);
            task.listeners.addListener(imageListener);
            task.load();
            return this;
        } else {
            changeListeners.notifyChange(this, null);
        }
        return this;
    }

    @SuppressLint("DefaultLocale")
    public boolean matchesName (String name) {
        if (name == null) {
            return false;
        }

        // The query and the title are lowercased, and an edit distance below 2 counts as a match;
        // cafe matches cafes but not cafeteria. If that fails, the detailed place's alternative
        // names for the device locale's language are compared the same way.
        name = name.trim().toLowerCase();
        String s = getTitle();

        if (s == null) {
            return false;
        }

        if (Checks.editDistance(s.toLowerCase(), name) < 2) {
            return true;
        }

        if (place == null) {
               return false;
        }

        Map<String, List<String>> names = place.getAlternativeNames();
        if (names == null || names.isEmpty()) {
            return false;
        }

        String language = Locale.getDefault().getLanguage();

        List<String> lang_names = names.get(language);
        if (lang_names == null)
            return false;

        for (String aName : lang_names) {
            if (Checks.editDistance(aName.toLowerCase(), name) < 2) {
                return true;
            }
        }
        return false;
    }

    public GeoCoordinate getCoordinate () {
        return coordinate;
    }

    public String getAddressText () {
        // Uses the address text, with HTML removed, when the address has non-empty text. Otherwise
        // it uses the stored addressText.
        return address != null && !address.getText().isEmpty() ? Html.fromHtml(address.getText()).toString() : addressText;
    }

    public String getCity () {
        // Without an address, this and the house number, postal code and street getters all return
        // the whole addressText instead of one part.
        return address != null ? address.getCity() : addressText;
    }

    public String getHouseNumber () {
        return address != null ? address.getHouseNumber() : addressText;
    }

    public boolean hasAddress () {
        return address != null;
    }

    public boolean hasManeuver () {
        return maneuver != null;
    }

    public boolean hasPlaceLink () {
        return placeLink != null;
    }

    public PlaceLink getPlaceLink () {
        return placeLink;
    }

    public String getPostalCode () {
        return address != null ? address.getPostalCode() : addressText;
    }

    public String getStreet () {
        return address != null ? address.getStreet() : addressText;
    }

    public String getPhone () {
        return getContact("phone");
    }

    public boolean isValid () {
        // A place is valid only with a valid coordinate and at least one of maneuver, subject,
        // title or address text.
        return (coordinate != null && coordinate.isValid()) && (
            maneuver != null || searchSubject != null || title != null || addressText != null
        );
    }

    public void logDetails () {
        if (!NlpImpl.isLoggingEnabled())
            return;

        if (address != null) {
            Log2.debug("here_nlp", ">> NlpPlace(as address):");
            Log2.debug("here_nlp", "    Search Subject:" + getSearchSubject());
            Log2.debug("here_nlp", "    Title:" + getTitle());
            Log2.debug("here_nlp", "    House:" + getHouseNumber());
            Log2.debug("here_nlp", "    Street:" + getStreet());
            Log2.debug("here_nlp", "    City:" + getCity());
            Log2.debug("here_nlp", "    Postal Code:" + getPostalCode());
        } else {
            Log2.debug("here_nlp", ">> NlpPlace(as PlaceLink):");
            Log2.debug("here_nlp", "    Search Subject:" + getSearchSubject());
            Log2.debug("here_nlp", "    Title:" + getTitle());
            Log2.debug("here_nlp", "    PlaceLink:" + (placeLink != null ? PlacesLink.fromPlaceLink(placeLink).toString() : ""));
        }
        Log2.debug("here_nlp", "    Address string:" + getAddressText());
        Log2.debug("here_nlp", "    Coords:" + getCoordinate().toString());
    }

    public com.here.android.mpa.nlp.Place toPlace () {
        // Only the title, coordinate, address and link go into the SDK place. Image, contacts,
        // rank and maneuver stay here.
        return new com.here.android.mpa.nlp.Place(
                title,
                coordinate
            ).setAddress(address).setPlaceLink(placeLink);

    }

    /**
     * The place where the user is, as made for the current location.
     */
    boolean isCurrentLocation () {
        return Strings.s_currentLocation.equals(searchSubject);
    }

    /**
     * A place the user named, not the current location.
     */
    boolean isExplicit () {
        return !isCurrentLocation();
    }

    int getDistance () {
        // Only maneuver places have a distance. Other places report 0 here and an empty string
        // from formatDistance.
        return hasManeuver() ? (int)distance : 0;
    }

    String formatDistance (String units) {
        return hasManeuver() ? Checks.formatDistance((int)distance, units) : "";
    }

    @Override
    public int hashCode() {
        // Each instance hashes to its own creation id, not to its content.
        return instanceId;
    }
}
