/*
 * Holds a cart item's title, image URL, quantity, comments and chosen option values, all fixed at
 * construction.
 */
package com.gardenix.GardeNix.utilities;

import java.util.ArrayList;

/**
 * One item in AppManager.shoppingCartItems: what the checkout lists and saves with the order.
 */
public class ShoppingCartItem {

    private final String title;
    private final String imageUrl;
    /**
     * Not checked, so zero or a negative quantity is stored as given.
     */
    private final int itemQuantity;
    private final String comments;
    private final ArrayList<ShoppingCartItemOptionValue> optionValues;

    public ShoppingCartItem(String title, String imageUrl, int itemQuantity, String comments, ArrayList<ShoppingCartItemOptionValue> optionValues) {

        this.title = title;
        this.imageUrl = imageUrl;
        this.itemQuantity = itemQuantity;
        this.comments = comments;
        // The list is stored as passed, not copied, and the getter returns that same list, so
        // changes made by the caller or a reader show in this item.
        this.optionValues = optionValues;
    }

    public String getTitle() {

        return title;
    }

    public String getImageUrl() {

        return imageUrl;
    }

    public int getItemQuantity() {

        return itemQuantity;
    }

    public String getComments() {

        return comments;
    }

    public ArrayList<ShoppingCartItemOptionValue> getOptionValues() {

        return optionValues;
    }
}
