/*
 * With scale 2, the decimal point moves exactly two digits to the left and nothing is rounded: 5
 * gives "0.05" and -150 gives "-1.50".
 */
package com.weldeza.tao_ke.common;

import java.math.BigDecimal;

/**
 * Shows a price given in cents as yuan with two decimals: 990 gives "9.90".
 */
public final class PriceFormatter {

    public static String format(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }
}
