package com.torsavo.miasmat.util;

import java.util.HashMap;

/**
 * Conversion factors between units, from the tables UnitSetup loaded: within one dimension
 * through mm_conversions, across dimensions through the ingredient's grams per deciliter or grams
 * per piece.
 */
public class UnitConverter {

    private static final String GRAM = "g";
    private static final String DECILITER = "dl";
    private static final String PIECE = "stk";

    /**
     * The factor that turns an amount in fromUnit into toUnit, or NaN where it cannot convert
     * (unknown unit, no conversion row, or no gram weight for the ingredient).
     */
    public static float getConversionFactor(String fromUnit, String toUnit, float gramsPerDeciliter, float gramsPerDimensionless) {
        HashMap<String, UnitSetup.Dimension> dimensions = UnitSetup.getUnitDimensions();
        if (dimensions == null) {
            return Float.NaN;
        }
        UnitSetup.Dimension fromDimension = dimensions.get(fromUnit);
        UnitSetup.Dimension toDimension = dimensions.get(toUnit);
        if (fromDimension == null || toDimension == null) {
            return Float.NaN;
        }
        if (fromDimension == toDimension) {
            return getTableFactor(fromUnit, toUnit);
        }
        // Across dimensions: grams in one fromUnit divided by grams in one toUnit.
        float gramsFrom = getGrams(fromUnit, fromDimension, gramsPerDeciliter, gramsPerDimensionless);
        float gramsTo = getGrams(toUnit, toDimension, gramsPerDeciliter, gramsPerDimensionless);
        if (Float.isNaN(gramsFrom) || Float.isNaN(gramsTo) || gramsFrom <= 0 || gramsTo <= 0) {
            return Float.NaN;
        }
        return gramsFrom / gramsTo;
    }

    /**
     * Within one dimension: the mm_conversions row from+to, or the inverse of the row to+from.
     */
    private static float getTableFactor(String fromUnit, String toUnit) {
        if (fromUnit.equals(toUnit)) {
            return 1f;
        }
        HashMap<String, Float> factors = UnitSetup.getConversionFactors();
        Float factor = factors.get(fromUnit + toUnit);
        if (factor != null) {
            return factor;
        }
        Float inverse = factors.get(toUnit + fromUnit);
        if (inverse != null && inverse != 0) {
            return 1f / inverse;
        }
        return Float.NaN;
    }

    /**
     * Grams in one unit: mass through grams, volume through deciliters and grams per deciliter,
     * pieces through "stk" and grams per piece.
     */
    private static float getGrams(String unit, UnitSetup.Dimension dimension, float gramsPerDeciliter, float gramsPerDimensionless) {
        switch (dimension) {
            case mass:
                return getTableFactor(unit, GRAM);
            case volume:
                return getTableFactor(unit, DECILITER) * gramsPerDeciliter;
            default:
                return getTableFactor(unit, PIECE) * gramsPerDimensionless;
        }
    }
}
