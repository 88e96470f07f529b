/*
 * Holds one car wash extra as eleven strings fixed at construction and read back through getters.
 * Nothing is parsed or checked, so the price, tax and flag values keep whatever text the caller
 * passed.
 */
package com.gardenix.GardeNix.utilities;

public class CarWashExtraItem {

    private final String extraId;
    private final String extraName;
    private final String extraDescription;
    /**
     * Kept as text; any number parsing or formatting is up to the caller.
     */
    private final String price;
    private final String textColor;
    private final String gradientTopColor;
    private final String gradientBottomColor;
    private final String downgrade;
    /**
     * One string, stored as given; any splitting is left to the reader.
     */
    private final String tagIds;
    private final String applySalesTax;
    private final String salesTaxAmount;

    /**
     * Arguments follow the field order; since all eleven are strings, two swapped arguments
     * compile without complaint, so call sites must keep this order.
     */
    public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor, String gradientTopColor, String gradientBottomColor, String downgrade, String tagIds, String applySalesTax, String salesTaxAmount) {

        this.extraId = extraId;
        this.extraName = extraName;
        this.extraDescription = extraDescription;
        this.price = price;
        this.textColor = textColor;
        this.gradientTopColor = gradientTopColor;
        this.gradientBottomColor = gradientBottomColor;
        this.downgrade = downgrade;
        this.tagIds = tagIds;
        this.applySalesTax = applySalesTax;
        this.salesTaxAmount = salesTaxAmount;
    }

    public String getExtraId() {

        return extraId;
    }

    public String getExtraName() {

        return extraName;
    }

    public String getExtraDescription() {

        return extraDescription;
    }

    public String getPrice() {

        return price;
    }

    public String getTextColor() {

        return textColor;
    }

    public String getGradientTopColor() {

        return gradientTopColor;
    }

    public String getGradientBottomColor() {

        return gradientBottomColor;
    }

    public String getDowngrade() {

        return downgrade;
    }

    public String getTagIds() {

        return tagIds;
    }

    public String getApplySalesTax() {

        return applySalesTax;
    }

    public String getSalesTaxAmount() {

        return salesTaxAmount;
    }
}
