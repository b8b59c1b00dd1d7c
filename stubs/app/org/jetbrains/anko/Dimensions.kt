/*
 * Stand-in for Anko Commons' dimension helper (org.jetbrains.anko, not served on Maven Central):
 * dip() turns density-independent pixels into pixels. Written from the callers in this project.
 */
package org.jetbrains.anko

import android.content.Context

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
