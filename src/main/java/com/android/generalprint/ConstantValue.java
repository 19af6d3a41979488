/*
 * Holds a compile-time debug switch, set off, and the string keys naming print setting items: gap
 * type, density, speed, quality and copies.
 */
package com.android.generalprint;

public interface ConstantValue {
    //调试信息开关
    static final boolean isDebug = false;
    //---------------print setting item variable------------------
    static final String GAP_TYPE = "GAP_TYPE";
    static final String PRINT_DENSITY = "PRINT_DENSITY";
    static final String PRINT_SPEED = "PRINT_SPEED";
    static final String PRINT_QUALITY = "PRINT_QUALITY";
    static final String PRINT_COPIES = "PRINT_COPIES";
}
