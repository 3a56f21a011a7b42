/*
 * One-method callback; EOSManager always invokes it on the main thread, whether or not the fetch
 * succeeded.
 */
package com.meldelix.sdk.mobileads.eos;

import java.util.Map;

/**
 * Receives the EOS experiment assignments by experiment name; null when they could not be had.
 */
public interface FetchAssignmentsListener {

    void onFetchAssignmentsComplete(Map<String, EOSAssignment> assignments);
}
