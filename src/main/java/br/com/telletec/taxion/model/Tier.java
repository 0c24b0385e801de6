/*
 * Pairs a fixed rank, set only by the constructor, with a name that can be changed later. There is
 * no no-argument constructor.
 */
package br.com.telletec.taxion.model;

import java.io.Serializable;

public class Tier implements Serializable {

    private int rank;
    private String name;

    public Tier(int rank, String name) {
        this.rank = rank;
        this.setName(name);
    }

    public int getRank() {
        return this.rank;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
