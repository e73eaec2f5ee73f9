/*
 * Holds one clone check's outcome: a flag that stays null until setDetected is called, and reason
 * strings kept in the order they were added.
 */
package com.fenvorio.fraudsdk.features.AppCloning

class CloneDetectReport {

  private var detected: Boolean? = null

  val reasons: MutableList<String> = ArrayList()

  fun addReason(reason: String) {
    reasons.add(reason)
  }

  fun isDetected(): Boolean? {
    return detected
  }

  fun setDetected(detected: Boolean) {
    this.detected = detected
  }

  override fun toString(): String {
    return "detected:" + detected + "Reasons:" + reasons.toString()
  }
}
