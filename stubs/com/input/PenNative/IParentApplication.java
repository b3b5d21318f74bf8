// Stand-in for the pen SDK's interface of the host application (com.input.PenNative.IParentApplication).
package com.input.PenNative;

/**
 * The pen SDK's screens take their resources from the application by number.
 */
public interface IParentApplication {

    /** 0 theme, 1 layout of a titled list, 2 language names array, 3 language codes array, 18 caption string. */
    int getResource(int index);

    /** 21 main pen language, 22 additional pen language (two-letter codes). */
    String getStringById(int index);
}
