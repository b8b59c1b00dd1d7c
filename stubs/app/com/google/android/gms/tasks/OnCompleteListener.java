/*
 * Stand-in for Google Play services' OnCompleteListener (com.google.android.gms:play-services-tasks, not
 * on Maven Central). Written from the callers in this project.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
