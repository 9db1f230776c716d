/*
 * Named integer constants, used either by implementing the interface or by direct reference.
 */
package com.zw.tool.forward.constant;

public interface MagicNumberConstants {
    /**
     * -1
     */
    int MINUS_ONE = -1;

    /**
     * 0
     */
    int INT_ZERO = 0;

    /**
     * 1
     */
    int INT_ONE = 1;
    /**
     * 2
     */
    int INT_TWO = 2;
    /**
     * 4
     */
    int INT_FOUR = 4;
    /**
     * 10
     */
    int INT_TEN = 10;

}
