/*
 * Lists the mobile country codes UsaChecker counts as USA, each paired with a two-letter region
 * code. Seven mainland codes run from 310 to 316, and five more cover territories; only the code
 * is read back.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.country;

/**
 * Enum code for USA.
 */
public enum UsaMcc {
  USA1("US", "310"),
  USA2("US", "311"),
  USA3("US", "312"),
  USA4("US", "313"),
  USA5("US", "314"),
  USA6("US", "315"),
  USA7("US", "316"),
  PUERTO_RICO("PR", "330"),
  VIRGIN_ISLANDS("VI", "332"),
  NORTHERN_MARIANA_ISLANDS("MP", "534"),
  GUAM("GU", "535"),
  SAMOA("AS", "544");

  private String country;
  private String mcc;

  UsaMcc(String country, String mcc) {
    this.country = country;
    this.mcc = mcc;
  }

  public String getMcc() {
    return mcc;
  }

}
