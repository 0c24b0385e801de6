/*
 * Describes one configurable form item: display texts (label, caption, hint, placeholder,
 * description), grouping keys, a unit, quantity limits, a priority and an on/off toggle. Every
 * value is set and read on its own, and the class computes nothing.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class Field implements Serializable {

    /**
     * All grouping and display strings start null, and their getters return null until the
     * matching setter runs.
     */
    private String label, group, category, caption, tag, code, description, hint, placeholder;
    private String unit;
    /**
     * Plain ints that default to 0. Nothing here ties quantity to maxQuantity, so any bound
     * between them is for the caller to keep.
     */
    private int quantity, maxQuantity, priority;
    /**
     * Null until setToggle runs, so a reader sees three states: ON, OFF or not yet set.
     */
    private Toggle toggle;

    public enum Toggle {ON, OFF}

    public int getQuantity() {
        return quantity;
    }

    /**
     * Accepts any int, including negatives, with no clamp to maxQuantity.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setToggle(Toggle toggle) {
        this.toggle = toggle;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public void setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDescription() {
        return description;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUnit() {
        return unit;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getCode() {
        return code;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGroup() {
        return group;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getCategory() {
        return category;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getHint() {
        return hint;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPlaceholder() {
        return this.placeholder;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getTag() {
        return this.tag;
    }

    public String getCaption() {
        return this.caption;
    }

    public int getPriority() {
        return this.priority;
    }

    public Toggle getToggle() {
        return this.toggle;
    }
}
