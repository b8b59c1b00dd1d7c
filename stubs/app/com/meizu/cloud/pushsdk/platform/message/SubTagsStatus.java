/*
 * Stand-in for Meizu push's SubTagsStatus (com.meizu.flyme.internet:push-internal, not on Maven Central): passed
 * to a receiver callback that this app leaves empty. Written from the callers in this project.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
}
