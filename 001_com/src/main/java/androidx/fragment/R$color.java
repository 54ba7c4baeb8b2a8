/*
 * Holds color resource identifiers as static int constants, read by field name.
 */
package androidx.fragment;

public final class R$color {
  /**
   * Private so no instance can be created outside this class.
   */
  private R$color() {}
  
  public static final int notification_action_color_filter = 2131034198;
  public static final int notification_icon_bg_color = 2131034199;
  public static final int ripple_material_light = 2131034210;
  public static final int secondary_text_default_material_light = 2131034212;
}
