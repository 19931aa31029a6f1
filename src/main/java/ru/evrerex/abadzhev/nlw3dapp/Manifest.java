/*
 * Holds a permission name string as a constant for code that references it.
 */
package ru.evrerex.abadzhev.nlw3dapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.nlw3dapp.permission.C2D_MESSAGE";
    }
}
