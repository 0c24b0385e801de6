/*
 * Listener told of a Vehicle being selected or removed.
 */
package br.com.telletec.taxion.model;

public interface ItemListener {

    public void onItemSelected(Vehicle car);

    public void onItemRemoved(Vehicle car);
}
