package com.calteren.jm.appsflyer;

public final class R {
  private R() {
  }
}
