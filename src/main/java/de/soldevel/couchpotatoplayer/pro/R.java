package de.soldevel.couchpotatoplayer.pro;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int cpp_google_play_billing_public_key = 2131951771;
  }
}
