package com.calteren.advert.facebook.analytics;

// DO NOT EDIT. This file was generated
public final class R {
  private R() {
    // This class is not publicly instantiable.
  }
}
