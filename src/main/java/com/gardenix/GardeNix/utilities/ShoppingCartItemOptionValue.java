package com.gardenix.GardeNix.utilities;

/**
 * One chosen option of a shopping cart item.
 */
public class ShoppingCartItemOptionValue {

    private final String title;

    public ShoppingCartItemOptionValue(String title) {

        this.title = title;
    }

    public String getTitle() {

        return title;
    }
}
