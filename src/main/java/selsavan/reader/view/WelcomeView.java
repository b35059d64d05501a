/*
 * Plays a short splash animation in which one sprite built from guide_1 fades out while drifting
 * right, after which the end listener is called. The first onDraw starts a Handler loop that
 * redraws and advances the elapsed clock on each tick. drawSprites moves, fades and retires the
 * sprites, and it clears animating once all of them reach state 2. The next tick then calls
 * EndListener.onEnd and recycles the bitmaps, so setShowEndsListener has to be called before that
 * point.
 */
package selsavan.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import selsavan.reader.R;

public class WelcomeView extends View {

  /**
   * Cleared by drawSprites once no sprite is left unfinished; once it is false the handler stops
   * rescheduling.
   */
  public boolean animating = true;

  private static final int FLAG = 1;

  private EndListener endListener;


  public void setShowEndsListener(EndListener l) {
    endListener = l;
  }

  public void recycleSprites() {
    for (Sprite t : sprites) {
      if (t.bitmap != null) {
        t.bitmap.recycle();
      }
    }
  }

  class Sprite {// 精灵类
    public Bitmap bitmap = null;// 精灵的位图
    public int alpha = 0;// 精灵的透明度
    public float speedX = 0.0F;// x方向的速率
    public float speedY = 0.0F;// y方向的速率
    public float x = 0.0F;// x坐标
    public float y = 0.0F;// y坐标
    public boolean fadingIn = false;// 该精灵是否在慢慢加强透明度
    public int phase = 0;// 精灵所处的阶段，每个阶段接下的逻辑都不相同

    public long startTime = 0L;// 该精灵开始的时间
    public int state = 0;// 精灵的状态 0 - 初始 , 1 - 显示中,2-消失

  }

  boolean started = false;
  private AnimHandler animHandler;
  int viewWidth = 0;
  int viewHeight = 0;
  List<Sprite> sprites = new ArrayList<Sprite>();
  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public long elapsed = 0L;

  /**
   * At the default of 2, a sprite starting at 255 reaches 0 on its 128th frame, where the last
   * step is clamped from 1 to 0.
   */
  public int alphaStep = 2;// 透明度改进值，数值越大淡入淡出越快
  int stage = 0;
  Context context = null;

  public WelcomeView(Context _context, AttributeSet attrs) {
    super(_context, attrs);
    context = _context;

    Sprite hTitle = new Sprite();
    hTitle.bitmap = BitmapFactory.decodeResource(getResources(),
        R.drawable.guide_1);
    hTitle.alpha = 255;
    // Starts 50 pixels left of the view and moves 0.3 per frame while x lies between viewWidth
    // minus its width and 0; on the frame its alpha hits 0 it sits near -11.6.
    hTitle.x = -50.0F;
    hTitle.y = 0;
    hTitle.speedX = 0.3F;
    hTitle.speedY = 0.0F;
    // Phase 1 with fadingIn false skips the fade-in, so this sprite only fades out.
    hTitle.phase = 1;
    hTitle.fadingIn = false;
    hTitle.startTime = 0;
    sprites.add(hTitle);

  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The size is taken on the first draw that has one, since it is 0 before layout.
    if ((this.viewWidth <= 0) || (this.viewHeight <= 0)) {
      this.viewWidth = getWidth();
      this.viewHeight = getHeight();
    }
    drawSprites(canvas);
    // The started flag ensures that only the first draw starts a handler chain.
    if (!started) {
      started = true;
      AnimHandler h = animHandler = new AnimHandler();
      Message m = new Message();
      h.sendMessageDelayed(m, 100);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // A view closed before the fade ends stops its handler chain and frees its bitmaps.
    if (animHandler != null && animating) {
      animHandler.removeCallbacksAndMessages(null);
      recycleSprites();
    }
  }

  class AnimHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      invalidate();
      if (animating) {
        // Each tick redraws, queues the next tick 10 ms later and adds 30 to elapsed.
        sendMessageDelayed(new Message(), 10);
        elapsed += 30L;
      } else {
        // onEnd runs before the bitmaps are recycled.
        endListener.onEnd();
        recycleSprites();
      }
    }
  }

  public void drawSprites(Canvas canvas) {
    for (int i = 0; i < sprites.size(); i++) {
      Sprite sprite = (Sprite) sprites.get(i);
      // A sprite waits in state 0 until elapsed passes its startTime; with startTime 0, it is
      // first drawn after the first tick.
      if ((sprite.state == 0) && (elapsed > sprite.startTime)) {
        sprite.state = 1;
      }
      if (sprite.state == 1) {
        if ((sprite.x > this.viewWidth - sprite.bitmap.getWidth())
            && (sprite.x <= 0.0F)) {
          sprite.x += sprite.speedX;
        }

        if ((sprite.y > this.viewHeight - sprite.bitmap.getHeight())
            && (sprite.y <= 0.0F)) {
          sprite.y += sprite.speedY;
        }

        if (sprite.fadingIn) {
          if (sprite.alpha + alphaStep <= 255) {
            sprite.alpha += alphaStep;
          } else {
            sprite.alpha = 255;
          }
        } else if (sprite.alpha - alphaStep >= 0) {
          sprite.alpha -= alphaStep;
        } else {
          sprite.alpha = 0;
        }
        this.paint.setAlpha(sprite.alpha);
        if (this.animating) {
          canvas.drawBitmap(sprite.bitmap, sprite.x, sprite.y, this.paint);
        }

        // Phase 0 sprites alternate: at alpha 0 they switch to fading in, and at 255 they enter
        // phase 1 and fade out.
        if (sprite.phase == 0) {
          if (sprite.alpha >= 255) {
            sprite.phase = 1;
            sprite.fadingIn = false;
          } else if (sprite.alpha <= 0) {
            sprite.fadingIn = true;
          }
        }
        // A phase-1 sprite at alpha 0 is finished; animating stays true only while some sprite has
        // not reached state 2.
        if ((sprite.state == 1) && (sprite.phase >= 1) && (sprite.alpha <= 0)) {
          sprite.state = 2;
          this.animating = false;
          for (Sprite s : sprites) {
            if (s.state != 2) {
              this.animating = true;
            }
          }
        }
      }
    }
  }

  public interface EndListener {
    void onEnd();
  }
}
