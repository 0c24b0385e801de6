/*
 * Holds one order line: names and notes, counters, a map position, money amounts, package
 * dimensions, and three lists of charges, payment cards and tiers. Values are stored exactly as
 * set, and nothing here derives one value from another.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Order implements Serializable {

    private String name, description, plate, notes;
    /**
     * Counters default to 0 and accept any int; no check keeps them non-negative.
     */
    private int pieces, sequence, stock, count;
    /**
     * All doubles start at 0.0, so an unset latitude or longitude reads as 0.0 rather than as
     * missing.
     */
    private double latitude, longitude, price, weight, discount, tax, total, height, width, depth;
    /**
     * The three lists start empty and have no setters. Callers fill them through the getters,
     * which return the live lists.
     */
    private ArrayList<Restriction> charges = new ArrayList<>();
    private ArrayList<PaymentCard> options = new ArrayList<>();
    private ArrayList<Tier> tiers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setPieces(int pieces) {
        this.pieces = pieces;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getSequence() {
        return sequence;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    /**
     * Stored as given, not worked out from price, discount and tax. For example, with price 10.0,
     * discount 2.0 and tax 1.0, getTotal still returns whatever setTotal last received, or 0.0 if
     * it was never called.
     */
    public void setTotal(double total) {
        this.total = total;
    }

    public double getDepth() {
        return depth;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    public String getPlate() {
        return plate;
    }

    public int getPieces() {
        return pieces;
    }

    public double getWeight() {
        return weight;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getPrice() {
        return this.price;
    }

    public double getDiscount() {
        return discount;
    }

    public double getTax() {
        return tax;
    }

    /**
     * Returns the list itself, not a copy, so adding to the result changes this order.
     */
    public ArrayList<Restriction> getCharges() {
        return charges;
    }

    public ArrayList<PaymentCard> getOptions() {
        return options;
    }

    public ArrayList<Tier> getTiers() {
        return tiers;
    }

    public double getTotal() {
        return total;
    }

    public int getStock() {
        return this.stock;
    }
}
