/*
 * Cannot be instantiated and declares nothing besides its private constructor.
 */
package com.meltavia.fastcrystals;

public final class FastCrystalsLoader {

    private FastCrystalsLoader() {}
}
