/*
 * Stand-in for AndroidAutoSize's CancelAdapt (me.jessyan.autosize.internal, not served on Maven
 * Central): an activity that implements it is left out of the density scaling.
 */
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}
