/*
 * Maps six Southeast Asian countries to three-digit mobile country codes that SoutheastAsiaChecker
 * compares against the start of the operator string.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.country;

/**
 * Enum class for southeast asia.
 */
public enum SoutheastAsiaMcc {
  INDONESIA("510"),
  MALAYSIA("502"),
  SINGAPORE("525"),
  PHILIPPINES("515"),
  VIETNAM("452"),
  THAILAND("520");

  private String code;

  SoutheastAsiaMcc(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
