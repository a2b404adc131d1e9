package com.calteren.jm.areacode;

public final class R {
  private R() {
  }
}
