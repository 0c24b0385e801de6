/*
 * Holds everything shown about one ride: status, price and counts, pickup and drop-off text,
 * driver and vehicle details, customer contact, payment choice, notes, and a set of time points
 * kept as strings. It is a mutable bean whose fields are filled one setter at a time. The only
 * derived value is toString, which joins the pickup street, the city and the origin's title.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class Ride implements Serializable {

    /**
     * Free text, not an enum. It is null until setStatus runs, and nothing here checks it against
     * a fixed set of values.
     */
    private String status;

    /**
     * Amounts and counts default to 0, so an unset rating or price cannot be told apart from a
     * real zero.
     */
    private double price;
    private int seats;
    /**
     * Driver fields are independent strings; setting driverCode does not fill in the name, phone
     * or photo.
     */
    private String driverName;
    private String pickupAddress;
    private String dropoffAddress;
    /**
     * This class fixes no units for distance, waitTime or duration; it keeps whatever numbers
     * callers set.
     */
    private double distance;
    private int waitTime;
    private int duration;
    private int rating;
    private int stops;
    private int luggage;
    /**
     * tripType and tariff are plain strings, with no mapping to codes here.
     */
    private String tripType;
    private String tariff;
    private int children;
    private String rideCode;
    /**
     * pickupStreet and pickupCity feed toString. pickupAddress is a separate field and is not used
     * there.
     */
    private String pickupStreet;
    private String pickupCity;
    /**
     * Vehicle details are separate strings, not a Vehicle object, so nothing keeps them in step
     * with any Vehicle instance.
     */
    private String vehicleModel;
    private String vehiclePlate;
    private String vehicleColor;
    private String driverPhone;
    private String driverPhoto;
    private String driverCode;
    /**
     * Starts as a new Labels, so toString can read its title even if setOrigin was never called.
     * Passing null to setOrigin makes toString throw NullPointerException.
     */
    private Labels origin = new Labels();
    /**
     * Customer contact is kept as three strings rather than a Contact, each null until set.
     */
    private String customerName;
    private String customerPhone;
    private String customerEmail;
    /**
     * Kept as text, not as a PaymentMethod object; cardNumber is likewise a plain string with no
     * format check here.
     */
    private String paymentMethod;
    private String cardNumber;
    private String notes;
    /**
     * reference and protocol are opaque strings that this class only stores.
     */
    private String reference;
    private String protocol;
    /**
     * Every time point from here down is a string stored as received. None is parsed, so comparing
     * two of them with compareTo compares characters, not moments.
     */
    private String startedAt;
    private String finishedAt;
    private String arrivedAt;
    /**
     * cancelReason is independent of status; nothing here fills it when the status changes.
     */
    private String cancelReason;
    private String requestedAt;
    private String scheduledAt;
    private String cancelledAt;

    public int getSeats() {
        return seats;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDropoffAddress(String dropoffAddress) {
        this.dropoffAddress = dropoffAddress;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }

    public String getDropoffAddress() {
        return dropoffAddress;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public double getDistance() {
        return distance;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public int getDuration() {
        return duration;
    }

    public int getRating() {
        return rating;
    }

    public int getStops() {
        return stops;
    }

    public int getLuggage() {
        return luggage;
    }

    public String getTripType() {
        return tripType;
    }

    public String getTariff() {
        return tariff;
    }

    public int getChildren() {
        return children;
    }

    public String getRideCode() {
        return rideCode;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    /**
     * Replaces the reference; the object passed in is shared, not copied.
     */
    public void setOrigin(Labels origin) {
        this.origin = origin;
    }

    public void setRideCode(String rideCode) {
        this.rideCode = rideCode;
    }

    public String getPickupStreet() {
        return pickupStreet;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public void setPickupStreet(String pickupStreet) {
        this.pickupStreet = pickupStreet;
    }

    public String getPickupCity() {
        return pickupCity;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPickupCity(String pickupCity) {
        this.pickupCity = pickupCity;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getVehiclePlate() {
        return vehiclePlate;
    }

    public void setStops(int stops) {
        this.stops = stops;
    }

    public void setVehiclePlate(String vehiclePlate) {
        this.vehiclePlate = vehiclePlate;
    }

    public String getVehicleColor() {
        return vehicleColor;
    }

    public void setLuggage(int luggage) {
        this.luggage = luggage;
    }

    public void setVehicleColor(String vehicleColor) {
        this.vehicleColor = vehicleColor;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setChildren(int children) {
        this.children = children;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public String getDriverCode() {
        return driverCode;
    }

    public void setDriverCode(String driverCode) {
        this.driverCode = driverCode;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public String getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(String finishedAt) {
        this.finishedAt = finishedAt;
    }

    /**
     * Joins three parts with fixed separators. For example, street "Rua A", city "Recife" and
     * origin title "Centro" give "Rua A, Recife - Centro"; an unset street or city prints as
     * "null".
     */
    @Override
    public String toString() {
        return pickupStreet + ", " + pickupCity + " - " + origin.getTitle();
    }

    public String getArrivedAt() {
        return arrivedAt;
    }

    public void setArrivedAt(String arrivedAt) {
        this.arrivedAt = arrivedAt;
    }

    public String getRequestedAt() {
        return requestedAt;
    }

    public void setRequestedAt(String requestedAt) {
        this.requestedAt = requestedAt;
    }

    public String getScheduledAt() {
        return scheduledAt;
    }

    public void setCancelledAt(String cancelledAt) {
        this.cancelledAt = cancelledAt;
    }

    public String getStatus() {
        return status;
    }

    public void setScheduledAt(String scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    /**
     * Returns the live object, so changes made to it show up in later toString calls.
     */
    public Labels getOrigin() {
        return origin;
    }

    /**
     * Only assigns the value; no other field changes with the status, so cancelledAt and
     * finishedAt stay as they were.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public double getPrice() {
        return price;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }
}
