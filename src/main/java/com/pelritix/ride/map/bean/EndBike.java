/*
 * Carries exactly the fields of FinishBikeState under a separate type name and adds nothing of its
 * own.
 */
package com.pelritix.ride.map.bean;

public class EndBike extends FinishBikeState {
}
