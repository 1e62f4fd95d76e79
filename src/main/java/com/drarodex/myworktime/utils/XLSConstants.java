/*
 * Holds one int constant, startCol, set to 0; as an interface field it is implicitly public static
 * final.
 */
package com.drarodex.myworktime.utils;

public interface XLSConstants {
    int startCol = 0;
}
