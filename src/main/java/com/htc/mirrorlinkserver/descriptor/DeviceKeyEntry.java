package com.htc.mirrorlinkserver.descriptor;

import java.util.ArrayList;

import org.jupnp.model.meta.Icon;

/**
 * One device key advertised in the X_deviceKeys element of the device description: its name,
 * whether it is mandatory, its symbol value and the icons shown for it.
 */
public class DeviceKeyEntry {

    private final String name;
    private final boolean mandatory;
    private final String symbolValue;
    private final ArrayList<Icon> icons = new ArrayList<Icon>();

    public DeviceKeyEntry(String name, boolean mandatory, String symbolValue) {
        this.name = name;
        this.mandatory = mandatory;
        this.symbolValue = symbolValue;
    }

    public String getName() {
        return name;
    }

    public String getSymbolValue() {
        return symbolValue;
    }

    /**
     * The key's icons; empty until icons are added to the returned list.
     */
    public ArrayList<Icon> getIcons() {
        return icons;
    }
}
