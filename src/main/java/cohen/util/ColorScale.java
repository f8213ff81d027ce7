package cohen.util;

import java.awt.Color;

/**
 *** Maps a value in [0,1] to a colour: 1 gives the full colour, 0 a pale
 *** tint of it, and values between a linear blend of the two.
 **/
public class ColorScale {

  private final Color full, pale;

  protected ColorScale(Color full) {
    this.full = full;
    pale = new Color( (full.getRed() + 3 * 255) / 4,
                      (full.getGreen() + 3 * 255) / 4,
                      (full.getBlue() + 3 * 255) / 4 );
  }

  /**
   *** The colour of v, clamped to [0,1].
   **/
  public Color colorOf(double v) {
    if( v < 0 ) v = 0;
    if( v > 1 ) v = 1;
    return new Color( (int)Math.round( pale.getRed() + v * (full.getRed() - pale.getRed()) ),
                      (int)Math.round( pale.getGreen() + v * (full.getGreen() - pale.getGreen()) ),
                      (int)Math.round( pale.getBlue() + v * (full.getBlue() - pale.getBlue()) ) );
  }

  public static class RedScale extends ColorScale {
    public RedScale() { super( Color.red ); }
  }

  public static class GreenScale extends ColorScale {
    public GreenScale() { super( Color.green ); }
  }

  public static class BlueScale extends ColorScale {
    public BlueScale() { super( Color.blue ); }
  }
}
