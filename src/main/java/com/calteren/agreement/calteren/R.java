package com.calteren.agreement.calteren;

// DO NOT EDIT. This file was generated
public final class R {
  private R() {
    // This class is not publicly instantiable.
  }
}
