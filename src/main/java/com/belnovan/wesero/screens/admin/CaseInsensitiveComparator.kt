/*
 * Orders strings by comparing their lowercase copies, so letter case never affects where a string
 * sorts.
 */
package com.belnovan.wesero.screens.admin

internal class CaseInsensitiveComparator : Comparator<String> {
    override fun compare(leftValue: String, rightValue: String): Int {
        // "Ana" and "ana" compare as 0.
        val leftKey = leftValue.lowercase()
        val rightKey = rightValue.lowercase()
        return compareValues(leftKey, rightKey)
    }
}
