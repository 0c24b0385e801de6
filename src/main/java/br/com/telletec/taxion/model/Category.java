/*
 * Describes a selectable category with text fields, a rank, tags, aliases, a list of payment cards
 * and one default card. It is filled either field by field or through the full constructor.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable, Cloneable {

    private int code, rank;
    private String name, description;
    private ArrayList<String> tags = new ArrayList<>();
    private ArrayList<String> aliases = new ArrayList<>();
    private PaymentCard defaultOption;
    private ArrayList<PaymentCard> options = new ArrayList<>();

    public Category() {
    }

    /**
     * Stores the given lists by reference, so later changes the caller makes to them show up here.
     * defaultOption is not among the arguments and stays null until setDefaultOption runs.
     */
    public Category(int code, String name, String description, int rank, ArrayList<String> tags, ArrayList<String> aliases, ArrayList<PaymentCard> options) {
        this.setCode(code);
        this.setName(name);
        this.setDescription(description);
        this.setRank(rank);
        this.setTags(tags);
        this.setAliases(aliases);
        this.setOptions(options);
    }

    public String getName() {
        return name;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDefaultOption(PaymentCard defaultOption) {
        this.defaultOption = defaultOption;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public String getDescription() {
        return description;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOptions(ArrayList<PaymentCard> options) {
        this.options = options;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setAliases(ArrayList<String> aliases) {
        this.aliases = aliases;
    }

    /**
     * Object.clone copies fields one level deep. The copy shares the same tags, aliases and
     * options lists and the same default card, so adding a tag through the copy also adds it to
     * the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public ArrayList<PaymentCard> getOptions() {
        return options;
    }

    public PaymentCard getDefaultOption() {
        return defaultOption;
    }

    public ArrayList<String> getAliases() {
        return aliases;
    }
}
