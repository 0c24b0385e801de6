/*
 * Mutable, serializable address, built by hand or from a JSON answer in one of two shapes: a
 * geocoding result list under results, or an object under address with a point. The JSON
 * constructor hands the first match to one of two fill helpers, then turns resultType into a flag
 * so callers can tell a parsed address (1) from an empty or failed one (0). Coordinates are kept
 * as text and parsed on read, and the text getters turn null into an empty string. A second set of
 * accessors gives screens other names for the same fields.
 */
package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable, Cloneable {

    /**
     * Stays 0 for hand-built addresses; setResultType can store any value, and getAreaId reports
     * the same number.
     */
    private int resultType = 0;
    private String label = "", latitude = "", longitude = "", street = "", houseNumber = "", addressExtra = "",
            district = "", city = "", state = "", zipCode = "", country = "", complement = "";

    private Labels extraData = new Labels();
    private String comment = "";
    private String placeId;

    public Address() {

    }

    public Address(JSONObject jDetail) throws JSONException {

        // An empty results array falls through to the address check instead of failing on
        // getJSONObject(0).
        if (jDetail.has("results") && jDetail.getJSONArray("results").length() > 0) {
            fillFromGeocodeResult(jDetail.getJSONArray("results").getJSONObject(0), this);

        } else if (jDetail.has("address")) {
            fillFromAddressResult(jDetail, this);

        } else
            return;

        // A geocode fill leaves resultType at 0 and a clean address fill does too, so both become
        // 1; a payload with neither key has already returned with 0.
        setResultType(getResultType() < 0 ? 0 : 1);
    }

    /**
     * Reads the parsed components by type name, each offering short and long forms, plus the
     * location under geometry. A missing component leaves its field empty, but a component lacking
     * the requested form, or a result without geometry, throws JSONException out of the
     * constructor.
     */
    private void fillFromGeocodeResult(JSONObject result, Address addr) throws JSONException {

        JSONObject addr_components = br.com.telletec.taxion.util.AddressComponentsParser.parse(result.getJSONArray("address_components"));

        JSONObject coord = result.getJSONObject("geometry").optJSONObject("location");

        JSONObject streetNumber = addr_components.optJSONObject("street_number");
        JSONObject postal = addr_components.optJSONObject("postal_code");
        JSONObject route = addr_components.optJSONObject("route");
        JSONObject sublocality = addr_components.optJSONObject("sublocality");
        JSONObject sublocality2 = addr_components.optJSONObject("sublocality_level_1");
        JSONObject neighborhood = addr_components.optJSONObject("neighborhood");

        JSONObject locality = addr_components.optJSONObject("locality");
        JSONObject state = addr_components.optJSONObject("administrative_area_level_1");
        JSONObject country = addr_components.optJSONObject("country");

        addr.street = (route != null ? route.getString("short") : "");
        addr.houseNumber = (streetNumber != null ? streetNumber.getString("long") : "");

        // District falls back from neighborhood to sublocality to sublocality_level_1, taking the
        // first non-empty one.
        addr.district = (neighborhood != null ? neighborhood.getString("long") : "");
        if (addr.district.equals(""))
            addr.district = (sublocality != null ? sublocality.getString("long") : "");
        if (addr.district.equals(""))
            addr.district = (sublocality2 != null ? sublocality2.getString("long") : "");

        addr.city = (locality != null ? locality.getString("long") : "");
        // With no locality, the city takes the top administrative area's long name, while state
        // still takes that same component's short form.
        if (addr.city.equals("")) {
            addr.city = state != null ? state.getString("long") : "";
        }
        addr.state = state != null ? state.getString("short") : "";

        addr.zipCode = postal != null ? postal.getString("long") : "";
        addr.country = country != null ? country.getString("long") : "";

        // Fields a lookup cannot supply are reset, so refilling a used Address leaves no stale
        // reference, complement, labels or place id.
        addr.addressExtra = "";
        addr.complement = "";
        addr.setExtraData(new Labels(""));
        addr.latitude = coord != null ? coord.getString("lat") : "";
        addr.longitude = coord != null ? coord.getString("lng") : "";
        addr.placeId = null;
    }

    /**
     * Any exception is caught, so fields assigned before the failure keep their new values, but the
     * constructor then leaves resultType 0.
     */
    private void fillFromAddressResult(JSONObject result, Address addr) {

        try {

            System.out.println("");

            JSONObject address = result.getJSONObject("address");

            addr.street = address.getString("street");
            addr.houseNumber = address.getString("houseNumber");
            addr.district = address.getString("district");

            // optJSONObject gives null for a missing city, so the next line throws
            // NullPointerException, which the catch turns into resultType -1.
            JSONObject city = address.optJSONObject("city");
            addr.city = city.getString("name");
            addr.state = city.getString("state");
            addr.country = city.getString("country");
            addr.zipCode = address.getString("zip");

            addr.addressExtra = "";
            addr.complement = "";
            addr.setExtraData(new Labels(""));

            JSONObject coord = result.optJSONObject("point");
            // The point's x becomes the latitude and y the longitude; without a point both stay
            // empty and read back as 0.
            addr.latitude = coord != null ? coord.getString("x") : "";
            addr.longitude = coord != null ? coord.getString("y") : "";
            addr.placeId = null;

        } catch (Exception e) {
            System.out.println(e.getMessage());
            addr.setResultType(-1);
        }
    }

    /**
     * Builds the LatLng from getLatitude and getLongitude, so unparsable text becomes 0, and cuts
     * each to 6 decimals with TaxionUtils.truncateDecimals; a field left at its initial empty
     * string yields null instead.
     */
    public LatLng toLatLng() {

        if (latitude != "" && longitude != "")
            return new LatLng(br.com.telletec.taxion.util.TaxionUtils.truncateDecimals(getLatitude(), 6), br.com.telletec.taxion.util.TaxionUtils.truncateDecimals(getLongitude(), 6));
        else
            return null;
    }

    public void setAddressExtra(String addressExtra) {
        this.addressExtra = addressExtra;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    /**
     * Stores the number's text form; a null argument throws NullPointerException.
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude.toString();
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude.toString();
    }

    /**
     * Street, house number, district, city and addressExtra come back trimmed; state, complement
     * and comment come back as stored. All of these getters turn null into an empty string.
     */
    public String getStreet() {
        if (this.street == null) {
            return "";
        } else {
            return this.street.trim();
        }
    }

    public void setExtraData(Labels labels) {

        this.extraData = labels;
    }

    public void setPlaceId(String placeId) {

        this.placeId = placeId;
    }

    /**
     * Returns the same Labels object as getDestination, not a copy.
     */
    public Labels getExtraData2() {

        return extraData;
    }

    public String getHouseNumber() {
        if (this.houseNumber == null) {
            return "";
        } else {
            return this.houseNumber.trim();
        }
    }

    public String getDistrict() {
        if (this.district == null) {
            return "";
        } else {
            return this.district.trim();
        }
    }

    public String getCity() {
        if (this.city == null) {
            return "";
        } else {
            return this.city.trim();
        }
    }

    public String getState() {
        if (this.state == null) {
            return "";
        } else {
            return this.state;
        }
    }

    public String getComplement() {
        if (this.complement == null) {
            return "";
        } else {
            return this.complement;
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        if (this.comment == null) {
            return "";
        } else {
            return this.comment;
        }
    }

    public String getPlaceId() {

        return this.placeId;
    }

    /**
     * Parses the stored text on each call, e.g. "-23.5" gives -23.5 while "" or "abc" gives 0.0,
     * so 0 also stands for no coordinate.
     */
    public Double getLatitude() {
        try {
            return Double.valueOf(this.latitude).doubleValue();

        } catch (NumberFormatException nfe) {
            return 0D;
        }
    }

    public Double getLongitude() {
        try {
            return Double.valueOf(this.longitude).doubleValue();

        } catch (NumberFormatException nfe) {
            return 0D;
        }
    }

    public String getAddressExtra() {
        if (this.addressExtra == null) {
            return "";
        } else {
            return this.addressExtra.trim();
        }
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    /**
     * Object.clone makes a shallow copy: the strings are immutable, but the extraData Labels
     * object is shared between the original and the clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    // Home screen: the same values under the names the screens call

    public String getNumber() {
        return getHouseNumber();
    }

    public void setNumber(String number) {
        setHouseNumber(number);
    }

    public String getNeighborhood() {
        return getDistrict();
    }

    public void setNeighborhood(String neighborhood) {
        setDistrict(neighborhood);
    }

    /**
     * Gives the state as stored, untrimmed, so a geocoded address yields the short form.
     */
    public String getRegion() {
        return getState();
    }

    public void setName(String name) {
        this.label = name;
    }

    public LatLng getLatLng() {
        return toLatLng();
    }

    public void setLabels(Labels labels) {
        setExtraData(labels);
    }

    public void setNote(String note) {
        setComment(note);
    }

    public String getReference() {
        return getAddressExtra();
    }

    public void setReference(String reference) {
        setAddressExtra(reference);
    }

    /** 1 once the address was read from a lookup's answer, else 0. */
    public int getAreaId() {
        return resultType;
    }

    // Ride request screens
    // A ride asked again from the history (ActDispatch) brings its passenger as the comment and its
    // payment code as the place id; a looked-up address has neither.

    public Labels getDestination() {
        return extraData;
    }

    public void setDestination(Labels destination) {
        this.extraData = destination;
    }

    public String getPassenger() {
        return getComment();
    }

    public String getPaymentCode() {
        return getPlaceId();
    }
}
