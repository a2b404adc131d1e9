package com.calteren.jm.instagram.share;

/**
 * R class for the instagram-share module.
 */
public final class R {

  private R() {
  }

  public static final class drawable {
    public static final int ic_share_instagram = 2131165406;

    private drawable() {
    }
  }
}
