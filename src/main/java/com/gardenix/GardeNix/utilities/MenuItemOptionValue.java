/*
 * Holds one value chosen for a menu item's option: category, item, option and value IDs plus the
 * title and price, all strings fixed at construction.
 */
package com.gardenix.GardeNix.utilities;

public class MenuItemOptionValue {

    private final String categoryId;
    private final String itemId;
    private final String optionId;
    private final String valueId;
    private final String title;
    /**
     * Text as passed; no number parsing happens here.
     */
    private final String price;

    /**
     * All six parameters are strings in field order, so a swapped pair compiles unnoticed.
     */
    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {

        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;
    }

    public String getCategoryId() {

        return categoryId;
    }

    public String getItemId() {

        return itemId;
    }

    public String getOptionId() {

        return optionId;
    }

    public String getValueId() {

        return valueId;
    }

    public String getTitle() {

        return title;
    }

    public String getPrice() {

        return price;
    }
}
