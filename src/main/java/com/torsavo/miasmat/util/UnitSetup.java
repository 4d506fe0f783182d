/*
 * Keeps the unit dimension map and the conversion factor map in static fields, filled from the
 * database tables by setup and read through package-private getters. Every accessor holds the
 * class lock, so isSetup and each getter see a field either before or after a whole setup call,
 * never halfway through one.
 */
package com.torsavo.miasmat.util;

import android.content.Context;

import com.torsavo.miasmat.database.ConversionTable;
import com.torsavo.miasmat.database.UnitTable;

import java.util.HashMap;

/**
 * Loads the unit dimensions and conversion factors from the database once at start, for
 * UnitConverter.
 */
public class UnitSetup {

    /**
     * The "type" values of mm_units.
     */
    public enum Dimension {
        volume, mass, dimensionless
    }

    private static HashMap<String, Dimension> unitDimensions;
    private static HashMap<String, Float> conversionFactors;

    public static synchronized void setup(Context context) {
        unitDimensions = UnitTable.getUnitDimensions(context);
        conversionFactors = ConversionTable.getConversionFactors(context);
    }

    public static synchronized boolean isSetup() {
        // False until both loaders have returned non-null maps.
        return unitDimensions != null && conversionFactors != null;
    }

    static synchronized HashMap<String, Dimension> getUnitDimensions() {
        return unitDimensions;
    }

    static synchronized HashMap<String, Float> getConversionFactors() {
        return conversionFactors;
    }
}
