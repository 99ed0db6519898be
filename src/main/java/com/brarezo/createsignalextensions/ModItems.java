package com.brarezo.createsignalextensions;

public class ModItems {

    private ModItems() {
        // Use ModItems.register() to complete registration instead of creating an instance.
    }

    /**
     * Nothing is registered here. The only item is declared on CreateSignallingAdditions.
     */
    public static void register() {
    }
}
