/*
 * Drops a sprite with a shadow down the screen. It starts at a random spot, moves slowly until it
 * reaches the slowZoneY line and then faster, and stops when it passes bottomY. A caller runs
 * updateAndPaint each frame, sees landed once the sprite has passed the bottom, and calls reset to
 * drop it again from above the top.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class FallingSprite
{
  static Random random = new Random();
  /**
   * Shared by every instance and drawn at an offset from each sprite while it is above slowZoneY.
   */
  static Image shadow = null;
  public Sprite sprite = null;
  boolean active = true;
  boolean landed = false;
  int type; // 22=trap, 28=carrot, 29=cabbage
  int fastSpeed = 4;
  int slowSpeed = 2;
  int shadowOffsetX = 9;
  public int shadowOffsetY = 29;

  static int slowZoneY = 148;
  static int baseX = 88;
  static int bottomY = 220;
  static int rangeY = 110;
  static int rangeX = 80;

  public final void setImage(Image img) {
    sprite.setImage(img, img.getWidth(), img.getHeight());
  }

  public final void setImage(Image img, int frames, int speed) {
    sprite.setImage(img, frames, speed);
  }

  public FallingSprite(Image img, int frames, int speed) {
    sprite = new Sprite(img, frames, speed);
    // nextInt() can be negative, so the remainders run from -79 to 79 and -109 to 109, which puts
    // x in 9..167 and y in 1..219.
    sprite.setPosition( random.nextInt() % rangeX + baseX, random.nextInt() % rangeY + rangeY );
    randomizeSpeed();
  }

  public FallingSprite(Image img) {
    sprite = new Sprite(img);
    sprite.setPosition( random.nextInt() % rangeX + baseX, random.nextInt() % rangeY + rangeY );
    randomizeSpeed();
  }

  public final void reset() {
    // A y of -38 places the sprite above the visible top, so it enters from outside the screen.
    sprite.setPosition( random.nextInt() % rangeX + baseX, -38 );
    active = true;
    landed = false;
    randomizeSpeed();
  }

  private void randomizeSpeed() {
    // The remainder is -1, 0 or 1, so fastSpeed ends up 3 to 5 and slowSpeed 1 to 3.
    int r = random.nextInt() % 2;
    fastSpeed = 4 + r;
    slowSpeed = 2 + r;
  }

  public final void updateAndPaint(Graphics g, boolean isFrozen) {
    if(active) {
      if(sprite.getY() < slowZoneY)
        g.drawImage(shadow, sprite.getX() - shadowOffsetX, sprite.getY() - shadowOffsetY, 0 );
      sprite.nextFrame();
      sprite.paint(g);
      // A frozen sprite is still animated and painted but does not move.
      if(!isFrozen) {
        if(sprite.getY() < slowZoneY)
          sprite.move( 0, slowSpeed );
        else
          sprite.move( 0, fastSpeed );
        // landed is only set here, when the sprite passes bottomY, and reset clears it.
        if(sprite.getY() > bottomY) {
          active = false;
          landed = true;
        }
      }
    }

  }
 

}
