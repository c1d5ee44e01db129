package com.belnovan.wesero.screens.admin

internal class CaseInsensitiveComparator<T> : Comparator<T> {
    override fun compare(leftValue: T, rightValue: T): Int {
        // Non-String values throw ClassCastException; "Ana" and "ana" compare as 0.
        val leftKey = (leftValue as String).lowercase()
        val rightKey = (rightValue as String).lowercase()
        return compareValues(leftKey, rightKey)
    }
}
