/*
 * Renders a paged text document into two off-screen bitmaps and shows them with slide,
 * guide-overlay and auto-scroll effects. setDocument builds a layout sized to the display minus
 * padding and starts LoadTask, which polls the loader in the background and, once loaded,
 * positions and draws the first page. Every render goes through drawCurrentPage, which copies
 * currentPage into previousPage before painting the new page, so the slide and scroll animations
 * compose the outgoing and incoming pages from those two bitmaps. onDraw picks one mode per frame
 * from shared flags, and the turning methods move the loader first, then call refreshPage to
 * repaint and invalidate.
 */
package selsavan.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import selsavan.reader.R;
import selsavan.reader.activity.MbookReaderActivity;
import selsavan.reader.db.BookRepository;
import selsavan.reader.download.AbstractPageLoader;
import selsavan.reader.download.TextLayout;
import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.IconHolder;
import selsavan.reader.util.RectPool;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.util.StringUtils;
import selsavan.reader.util.ToastUtil;
import selsavan.reader.util.FileHelper;

public class ReadingBoard extends View {

    /**
     * Upper bound for the alpha of the dark layer drawn during auto-scroll; 0x66 is 102 out of
     * 255.
     */
    private static final int SCROLL_SHADE_ALPHA = 0x66;

    /**
     * Largest value adjustAutoScrollSpeed allows for settings.autoScrollDelay, the delay in
     * milliseconds between auto-scroll ticks; reaching it forces a 1 px step.
     */
    private static final int MAX_SCROLL_SPEED = 80;

    /**
     * Smallest allowed auto-scroll delay in milliseconds; reaching it forces a 4 px step.
     */
    private static final int MIN_SCROLL_SPEED = 6;

    private MbookReaderActivity activity;

    private AbstractPageLoader document;

    /**
     * True while the cover page is shown instead of text: drawCurrentPage draws the cover,
     * getProgress reports 0, and turning backward clears it.
     */
    private boolean contentPending;

    /**
     * Copy of the page that was shown before the latest drawCurrentPage; slide and scroll frames
     * draw it beside or over currentPage.
     */
    private Bitmap previousPage;

    /**
     * Most recently rendered page; RGB_565, so it carries no alpha.
     */
    private Bitmap currentPage;

    /**
     * Text area width: display width minus the left padding applied on both sides.
     */
    private int contentWidth;

    /**
     * Text area height: display height minus top and bottom padding and the status bar height.
     */
    private int contentHeight;

    /**
     * Single canvas reused for rendering, retargeted between the two page bitmaps.
     */
    private Canvas pageCanvas;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextView titleView;

    /**
     * Set to 0 by tryTurnForward and 1 by tryTurnBackward; it also picks the slide direction, the
     * starting offset, the guide step, and lets drawCurrentPage stop early.
     */
    private int direction;

    /**
     * Horizontal position in pixels of the moving page bitmap, kept between minus the canvas width
     * and 0.
     */
    private float offset;

    /**
     * Direction captured at beginDrag; endDrag turns the page again only when the release
     * direction differs from it.
     */
    private int lastDirection;

    /**
     * True while drawSlideStep still has frames to draw.
     */
    private boolean animating;

    /**
     * True between beginDrag and endDrag; with zero offset drawStaticPage then shows previousPage.
     */
    private boolean settled;

    private IconHolder theme;

    /**
     * The auto-scroll tip is faded in on the first start only.
     */
    private boolean tipsShown;

    /**
     * Index into guideBitmaps of the guide image on screen.
     */
    private int guidePage;

    /**
     * Set once drawSlideTurn has drawn a guide image; from then updateGuideState steps guidePage
     * and onDraw skips the animated-page branch.
     */
    private boolean guideShown;

    private Bitmap[] guideBitmaps;

    /**
     * Left positions that centre each guide bitmap horizontally on the page canvas.
     */
    private float[] guideX;

    /**
     * Top positions that centre each guide bitmap vertically.
     */
    private float[] guideY;

    /**
     * Distance travelled by the current guide slide; 0 means no slide is running.
     */
    private float offsetX;

    private int paddingLeft;

    private int paddingTop;

    private int paddingBottom;

    private int statusBarHeight;

    private NinePatchDrawable pageShadow;

    private int shadowWidth;

    private Rect scrollRect;

    private Rect topRect;

    private Bitmap upArrowBitmap;

    private Bitmap downArrowBitmap;

    /**
     * 1 requests the up arrow and 2 the down arrow on the next auto-scroll frame; drawAutoScroll
     * resets it to 0 after drawing.
     */
    private int scrollHint;

    public boolean isAutoScrolling() {
        return autoScrolling;
    }

    private boolean autoScrolling;

    /**
     * True while drawScrollEnd moves the scroll line back to the top after auto-scroll stops.
     */
    private boolean autoScrollEnding;

    /**
     * Dark-to-transparent band drawn below the scroll line; its last bounds also serve
     * isInTopShadow.
     */
    private GradientDrawable shadowGradient;

    private boolean autoScrollPaused;

    /**
     * x,y pairs filled by TextLayout.justifyPositions for drawPosText, so the 4096 floats hold
     * positions for up to 2048 characters.
     */
    private float[] characterPositions = new float[4096];

    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    private ScrollHandler scrollHandler = new ScrollHandler();

    /**
     * Divisor for slide easing: each frame moves the page by half the remaining distance, and by a
     * fixed 2 px once less than 2 px remains.
     */
    private static float slideFactor = 2.0f;

    /**
     * Set once any text line has been drawn; read by hasDrawnText.
     */
    private boolean pageTurned;

    public ReadingBoard(Context context, AttributeSet attributes) {
        super(context, attributes);
        // The hosting context must be a MbookReaderActivity or this cast throws; settings are read
        // through it from here on.
        this.activity = (MbookReaderActivity) getContext();
        shadowGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x66000000, 0x00000000});
        shadowGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        Resources resources = getResources();
        statusBarHeight = resources.getDimensionPixelSize(R.dimen.reading_board_status_bar_height);
        paddingLeft = resources.getDimensionPixelSize(R.dimen.reading_board_canvas_padding_left);
        paddingTop = resources.getDimensionPixelSize(R.dimen.reading_board_canvas_padding_top);
        paddingBottom = resources.getDimensionPixelSize(R.dimen.reading_board_canvas_padding_bottom);

        // Starting text size and optional font come from settings; a missing font file or one that
        // fails to load leaves the paint on its default typeface.
        textPaint.setTextSize(activity.settings.textSize);
        if (StringUtils.isNotEmpty(activity.settings.fontName)) {
            // The font name is appended directly to the fonts directory path.
            File fontfile = new File(StoragePaths.getFontsDirPath() + activity.settings.fontName);
            if (fontfile.exists()) {
                try {
                    Typeface font = Typeface.createFromFile(fontfile);
                    textPaint.setTypeface(font);
                } catch (Exception ignored) {
                    // use system default
                }
            }
        }

        shadowWidth = (int) resources.getDimension(R.dimen.reading_board_page_shadow_width);
        pageShadow = (NinePatchDrawable) resources.getDrawable(R.drawable.reading_board_page_shadow);
    }

    /**
     * Sizes the layout from the full display metrics rather than the view size, so it works before
     * the view is laid out; the field then holds the layout returned by createLayout, not the
     * loader passed in.
     */
    public void setDocument(AbstractPageLoader document) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        contentWidth = displayMetrics.widthPixels - paddingLeft * 2;
        contentHeight = displayMetrics.heightPixels - paddingTop - paddingBottom - statusBarHeight;
        this.document = document.createLayout(contentWidth, contentHeight, textPaint);
        // LoadTask polls the loader off the UI thread and applies the result back on the UI
        // thread.
        new LoadTask().execute(new String[]{""});
        this.contentPending = this.document.shouldShowCover();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The first size assignment, with old width 0, is skipped; bitmaps are then created lazily
        // by onDraw.
        if (oldw == 0) {
            return;
        }
        // Only a width change relays out the text; a height-only change leaves everything as is.
        if (w != oldw) {
            super.onSizeChanged(w, h, oldw, oldh);
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            contentWidth = display.getWidth() - paddingLeft * 2;
            contentHeight = display.getHeight() - paddingTop - paddingBottom - statusBarHeight;
            activity.settings.guideMode = false;
            document.resize(contentWidth, contentHeight);
            // Requires both page bitmaps to exist; the old ones are recycled before
            // recreateBitmaps allocates new ones at the new size and renders the relaid-out page.
            currentPage.recycle();
            previousPage.recycle();
            recreateBitmaps(w, h);
            // Scroll geometry restarts as the full view with an empty top strip.
            scrollRect = new Rect(0, 0, w, h);
            topRect = new Rect(0, 0, w, 0);
            System.gc();
        }
    }

    /**
     * Jumps to a percentage position; on success leaves guide mode and redraws without animation,
     * otherwise returns false without redrawing. The cover flag is cleared even when the seek
     * fails.
     */
    public boolean turnByOffset(float pageOffset) {
        contentPending = false;
        if (document.seekToPercent(pageOffset)) {
            activity.settings.guideMode = false;
            this.refreshPage(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as turnByOffset but by stored paragraph position and chapter; nothing is redrawn when
     * the loader rejects the position.
     */
    public void seekToPosition(long readingPosition, int chapterIndex) {
        contentPending = false;
        if (document.seek(readingPosition, chapterIndex)) {
            guideShown = false;
            contentPending = false;
            this.refreshPage(false);
        }
    }

    /**
     * Caps the loader's percent at 100, e.g. 103.5 becomes 100 while 42.0 passes unchanged.
     */
    public float getProgress() {
        if (contentPending) {
            return 0.0f;
        }

        float readingProgress = document.getPercent();
        if (readingProgress > 100.0F) {
            return 100.0F;
        } else {
            return readingProgress;
        }
    }

    /**
     * Takes a signed increment. Shrinking is refused once the size is 20 or less and growing once
     * it is 100 or more; the check uses the current size, so 98 plus 4 still yields 102.
     */
    public boolean changeTextSize(int textSize) {
        if (textSize < 0 && activity.settings.textSize <= 20
                || textSize > 0 && activity.settings.textSize >= 100) {
            return false;
        }
        setTextSize(activity.settings.textSize + textSize);
        activity.settings.guideMode = false;
        this.refreshPage(false);
        return true;
    }

    /**
     * Stores the size in settings every time but relays out the document only when the paint's
     * size actually changes; the caller redraws.
     */
    public void setTextSize(int textSize) {
        activity.settings.textSize = textSize;
        if (textPaint.getTextSize() != textSize) {
            textPaint.setTextSize(textSize);
            document.relayout();
        }
    }

    /**
     * Allocates both page bitmaps and renders at once, so previousPage starts as a copy of the
     * still blank currentPage.
     */
    private void recreateBitmaps(int width, int height) {
        previousPage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        currentPage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        pageCanvas = new Canvas();
        drawCurrentPage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bitmaps are created at the canvas size on the first draw and again after releaseBitmaps.
        if (previousPage == null) {
            recreateBitmaps(canvas.getWidth(), canvas.getHeight());
        }

        // Modes are tested in priority order and only one draws per frame.
        if (autoScrolling) {
            drawAutoScroll(canvas);
        } else if (autoScrollEnding) {
            drawScrollEnd(canvas);
        } else if (activity.settings.guideMode) {
            drawSlideTurn(canvas);
        } else if (activity.settings.pageAnimation && !guideShown) {
            Log.i("reader_debug", "onDraw -> 4");
            drawAnimatedPage(canvas);
        } else {
            // Plain blit; clearing guideShown means the next guide display starts from its static
            // frame.
            canvas.drawBitmap(currentPage, 0, 0, null);
            guideShown = false;
        }
    }

    /**
     * Draws page text contents on a bitmap for fast rendering on screen.
     */
    private void drawCurrentPage() {
        Log.i("reader_debug", "drawCurrentPageContent");
        // Does nothing until recreateBitmaps has created the bitmaps.
        if (null == previousPage) {
            return;
        }

        // Font metrics give the ascent, so the translate below puts the first baseline one ascent
        // below the top padding.
        textPaint.getFontMetrics(fontMetrics);

        // copy the current page into the previous page bitmap
        pageCanvas.setBitmap(previousPage);
        // This copy becomes the outgoing page for slide and scroll animations; the canvas is then
        // retargeted so everything below paints the new page.
        pageCanvas.drawBitmap(currentPage, 0, 0, null);
        pageCanvas.setBitmap(currentPage);

        // draw bg
        if (activity.settings.nightMode) {
            // Night mode uses fixed background and text colors and ignores the theme.
            pageCanvas.drawColor(0xff161616);
            textPaint.setColor(0xffaaaaaa);
            activity.applyTextColor(0xffaaaaaa);

        } else {
            // The Rect is borrowed from RectPool and returned after use; the theme drawable is
            // requested at canvas size and stretched over the view's drawing rect.
            Rect rect = RectPool.obtain();
            getDrawingRect(rect);
            Drawable background = theme.getDrawable(getResources(), pageCanvas.getWidth(),
                    pageCanvas.getHeight());
            background.setBounds(rect);
            background.draw(pageCanvas);
            RectPool.recycle(rect);

            // The theme's getSize value serves as the text color, both here and for the activity.
            textPaint.setColor(theme.getSize());
            activity.applyTextColor(theme.getSize());
        }

        // draw content
        if (!contentPending) {
            // rewind document
            pageCanvas.save(Canvas.MATRIX_SAVE_FLAG);
            pageCanvas.translate(paddingLeft, paddingTop - fontMetrics.ascent);
            document.rewind();

            // Baseline of the current line, relative to the translated origin.
            float textY = 0;

            // height of one line
            final float step = document.getLineHeight();
            byte flags;
            StringBuilder line = FileHelper.getStringBuilder();
            do {
                // A zero flag byte means the loader has no further line for this page and ends the
                // loop.
                flags = document.nextLine(line);
                if (flags == 0) {
                    break;
                }

                pageTurned = true;
                // Flag bit 0x02 selects justified drawing with per-character positions across
                // contentWidth; other lines are drawn left-aligned at x 0.
                if ((flags & 0x02) > 0) {
                    Log.i("reader_debug", "while -> if = " + line.toString());
                    TextLayout.justifyPositions(line, contentWidth, textPaint, 0, textY,
                            characterPositions);
                    pageCanvas.drawPosText(line.toString(), characterPositions, textPaint);
                } else {
                    Log.i("reader_debug", "while -> else = " + line.toString());
                    pageCanvas.drawText(line, 0, line.length(), 0, textY, textPaint);
                }
                // The shared builder is emptied so the next line starts from a clear buffer.
                line.delete(0, line.length());
                textY += step;

                // wider space after the end of a paragraph
                if ((flags & 0x04) > 0) {
                    textY += activity.settings.paragraphSpacing;
                } else
                    textY += activity.settings.lineSpacing;

                // When rendering in direction 1 the loop also stops as soon as the loader reports
                // page state 1.
                if (direction == 1
                        && document.getPageState() == 1) {
                    break;
                }
            } while (true);
            document.commitPage();

            // update the status bar
            activity.updateStatusBar(document.getPageInfo(), getProgress());

            pageCanvas.restore();
        } else {
            drawCoverPage();
        }

        // Guide mode is recomputed after each render, so updateGuideState can step the guide or
        // end it.
        activity.settings.guideMode = updateGuideState();
    }

    /**
     * Looks up and sets up the title view once, copying the text typeface and the book title; the
     * color is refreshed from the theme on every call.
     */
    private void updateTitleView() {
        if (titleView == null) {
            titleView = (TextView) activity.findViewById(R.id.bookNameStartupView);
            Typeface typeface = textPaint.getTypeface();
            if (typeface != null) {
                titleView.setTypeface(typeface);
            }
            titleView.setText(activity.getBook().title);
        }
        titleView.setTextColor(theme.getSize());
    }

    /**
     * Draws the title view centred horizontally at 20% of the height and an author line centred at
     * 80%, shrinking the text paint to 4 px below the title size for that line and restoring the
     * settings size afterwards.
     */
    public void drawCoverPage() {
        if (titleView == null) {
            updateTitleView();
        }

        // Centring uses the title view's measured width and integer arithmetic, so an odd
        // difference rounds down.
        float startX = (pageCanvas.getWidth() - titleView.getWidth()) / 2;
        float startY = (int) (pageCanvas.getHeight() * 0.2);

        pageCanvas.save(Canvas.MATRIX_SAVE_FLAG);
        pageCanvas.translate(startX, startY);
        titleView.draw(pageCanvas);
        pageCanvas.restore();

        textPaint.setTextSize(titleView.getTextSize() - 4);
        String text = "作者："+activity.getBook().author;

        Rect bounds = RectPool.obtain();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float width = bounds.right - bounds.left;
        RectPool.recycle(bounds);

        float bottom = pageCanvas.getHeight() * 0.8F;
        float left = (pageCanvas.getWidth() - width) / 2;

        pageCanvas.drawText(text, left, bottom, textPaint);
        textPaint.setTextSize(activity.settings.textSize);
    }

    /**
     * Returns the new guide-mode value, false outside guide mode. The four guide images are
     * decoded once and centred. Once an image is shown, direction 0 steps back and 1 steps
     * forward; stepping past either end returns false and ends the guide, while a successful step
     * sets offsetX to 0.1 so drawSlideTurn animates.
     */
    public boolean updateGuideState() {
        if (activity.settings.guideMode) {
            if (guideBitmaps == null) {
                final int[] drawableIds = new int[]{
                        R.drawable.reading_guide_0, R.drawable.reading_guide_1,
                        R.drawable.reading_guide_2, R.drawable.reading_guide_3};
                guideX = new float[drawableIds.length];
                guideY = new float[drawableIds.length];
                guideBitmaps = new Bitmap[drawableIds.length];
                for (int i = 0; i < drawableIds.length; i++) {
                    guideBitmaps[i] = BitmapFactory.decodeResource(getResources(), drawableIds[i]);
                    guideX[i] = (pageCanvas.getWidth() - guideBitmaps[i].getWidth()) / 2;
                    guideY[i] = (pageCanvas.getHeight() - guideBitmaps[i].getHeight()) / 2;
                }
            }

            if (guideShown) {
                if (direction == 0) {
                    if (guidePage == 0) {
                        return false;
                    }
                    guidePage -= 1;
                } else {
                    if (guidePage + 1 == guideBitmaps.length) {
                        return false;
                    }
                    guidePage += 1;
                }
                offsetX = 0.1F;
            }
            return true;
        }
        return false;
    }

    private void drawSlideTurn(Canvas canvas) {
        canvas.drawBitmap(currentPage, 0, 0, null);
        // The page is dimmed with black at alpha 136 before the guide images are drawn over it.
        canvas.drawARGB(136, 0, 0, 0);

        // generate sliding offset
        int formerPage;
        int latterPage;
        float formerLimit;
        float latterLimit;
        // During a step both neighbouring guide images move; with no step in progress only the
        // current image is drawn.
        if (guideShown && offsetX != 0) {
            // Direction 0 follows a step back: the former image slides in from the left while the
            // latter slides out to the right; direction 1 is the mirror.
            if (direction == 0) {
                formerPage = guidePage;
                latterPage = guidePage + 1;
                formerLimit = canvas.getWidth();
                latterLimit = canvas.getWidth() - guideX[latterPage];
            } else {
                formerPage = guidePage - 1;
                latterPage = guidePage;
                formerLimit = canvas.getWidth() - guideX[formerPage];
                latterLimit = canvas.getWidth();
            }

            // offsetX grows by one sixth of latterLimit per frame, or by 2 px once that limit is
            // under 6; e.g. in direction 1 on a 1080 px canvas each frame adds 180 px.
            offsetX += latterLimit / (latterLimit < 6.0F ? latterLimit / 2.0F : 6.0F);

            float formerCoordinate;
            float latterCoordinate;
            if (direction == 0) {
                formerCoordinate = -(canvas.getWidth() - guideX[formerPage]) + offsetX;
                // The incoming image stops at its centred position instead of overshooting.
                if (formerCoordinate > guideX[formerPage]) {
                    formerCoordinate = guideX[formerPage];
                }
                latterCoordinate = guideX[latterPage] + offsetX;
            } else {
                formerCoordinate = guideX[formerPage] - offsetX;
                latterCoordinate = canvas.getWidth() + guideX[latterPage] - offsetX;
                if (latterCoordinate < guideX[latterPage]) {
                    latterCoordinate = guideX[latterPage];
                }
            }

            canvas.drawBitmap(guideBitmaps[formerPage], formerCoordinate, guideY[formerPage], null);
            canvas.drawBitmap(guideBitmaps[latterPage], latterCoordinate, guideY[latterPage], null);
            drawPageIndicator(canvas);

            // Frames repeat until offsetX passes both limits; then it returns to 0 so later frames
            // draw the static image.
            if (offsetX < formerLimit || offsetX < latterLimit) {
                invalidate();
            } else {
                offsetX = 0;
            }
        } else {
            canvas.drawBitmap(guideBitmaps[guidePage], guideX[guidePage], guideY[guidePage], null);
            drawPageIndicator(canvas);
            // Marks the guide as shown so the next updateGuideState call steps pages.
            guideShown = true;
        }
    }

    /**
     * Draws one dot per guide image in a centred row at 90% of the height, spaced by the focused
     * dot's width, with the focused dot at guidePage; both dot bitmaps are decoded and recycled on
     * every call.
     */
    private void drawPageIndicator(Canvas canvas) {
        Bitmap sourPoint = BitmapFactory.decodeResource(getResources(),
                R.drawable.page_indicator);
        Bitmap focusedPoint = BitmapFactory.decodeResource(getResources(),
                R.drawable.page_indicator_focused);
        float startX = (pageCanvas.getWidth() - focusedPoint.getWidth() * guideBitmaps.length) / 2;
        float startY = pageCanvas.getHeight() * 0.9F;
        for (int i = 0; i < guideBitmaps.length; i++) {
            canvas.drawBitmap(guidePage == i ? focusedPoint : sourPoint, startX, startY, null);
            startX += focusedPoint.getWidth();

        }
        sourPoint.recycle();
        focusedPoint.recycle();
    }

    /**
     * Returns true only when the theme changed and a redraw was requested; with updated false the
     * new theme shows at the next render.
     */
    public boolean setTheme(IconHolder theme, boolean updated) {
        if (this.theme != theme) {
            this.theme = theme;
            textPaint.setColor(theme.getSize());
            if (titleView != null) {
                updateTitleView();
            }

            if (updated) {
                activity.settings.guideMode = false;
                refreshPage(false);
                return true;
            }
        }

        return false;
    }

    public boolean isNightMode() {
        return activity.settings.nightMode;
    }

    /**
     * Flips the setting; the page is redrawn only when updated is true.
     */
    public void toggleNightMode(boolean updated) {
        activity.settings.nightMode = !activity.settings.nightMode;
        if (updated) {
            activity.settings.guideMode = false;
            refreshPage(false);
        }
    }

    /**
     * Moves the loader only, so the caller redraws. In guide mode nothing moves but true is
     * returned, letting the redraw step the guide. If the loader can't move and isn't at its end,
     * the cover is shown once; a second attempt while on the cover returns false.
     */
    public boolean tryTurnForward() {
        direction = 0;

        if (activity.settings.guideMode) {
            // prevent page turning by guide state
        } else if (document.turnForward()) {
            // has more text
        } else {
            if (document.isAtEnd()) {
                return false;
            } else {
                if (!contentPending) {
                    // show the cover page
                    contentPending = true;
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Mirror of tryTurnForward: leaving the cover counts as a turn without moving the loader,
     * guide mode returns true without moving, and otherwise false means the loader couldn't turn.
     */
    public boolean tryTurnBackward() {
        direction = 1;
        if (activity.settings.guideMode) {
            // prevent page turning by guide state
        } else {
            if (contentPending) {
                contentPending = false;
            } else {
                if (!document.turnBackward()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Repeats a turn in the last set direction, as endDrag does when the release reverses the
     * drag.
     */
    public boolean tryTurnPage() {
        if (direction == 0) {
            return tryTurnForward();
        } else {
            return tryTurnBackward();
        }

    }

    /**
     * Turns with the slide animation; returns false and draws nothing when no turn happened.
     */
    public boolean turnNextPage() {
        if (tryTurnForward()) {
            this.refreshPage(true);
        } else {
            return false;
        }

        return true;
    }

    public boolean turnPrevPage() {
        if (tryTurnBackward()) {
            this.refreshPage(true);
        } else {
            return false;
        }

        return true;
    }

    /**
     * On the cover, tryTurnBackward always succeeds and leaves it; otherwise the loader's advance
     * is used. Guide mode returns true without redrawing.
     */
    public boolean advancePage() {
        if (contentPending && tryTurnBackward()) {
            refreshPage(false);
        } else if (activity.settings.guideMode) {
            // prevent page turning by guide state
        } else {
            if (document.advance()) {
                refreshPage(false);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * A chapter jump always leaves the cover; guide mode blocks it but still returns true.
     */
    public boolean nextChapter() {
        if (activity.settings.guideMode) {
            // prevent page turning by guide state
        } else {
            if (document.nextChapter()) {
                contentPending = false;
                this.refreshPage(false);
            } else {
                return false;
            }
        }

        return true;
    }

    public boolean isAtDocumentStart() {
        return document.isAtStart();
    }

    public boolean isAtDocumentEnd() {
        return document.isAtEnd();
    }

    public AudioProgress getCurrentReadingChapter() {
        return document.getCurrentChapter();
    }

    public List<AudioProgress> getDocChapterList() {
        return document.getChapterList();
    }

    public void setChapterList(List<AudioProgress> chapterList) {
        document.setChapterList(chapterList);
    }

    /**
     * Draws page content to screen. Renders current page content to a bitmap
     * layer first.
     *
     * @param animated whether slide page or not.
     */
    public void refreshPage(boolean animated) {
        // The slide starts only when requested, enabled in settings and not in guide mode; the
        // offset is reset for the current direction before the new page is rendered.
        if (animated && activity.settings.pageAnimation && !activity.settings.guideMode) {
            animating = true;
            resetOffset();
        }
        drawCurrentPage();
        invalidate();
    }

    public boolean isSettled() {
        return this.settled;
    }

    public void setScrollDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Renders the page, so the page shown before moves into previousPage, places offset at the
     * start for the current direction and records that direction for endDrag.
     */
    public void beginDrag() {
        settled = true;
        drawCurrentPage();
        resetOffset();
        lastDirection = direction;
    }

    /**
     * Direction 1 starts with the old page fully in place at 0; otherwise the new page starts
     * fully off-screen at minus the width. Skipped before the page canvas exists.
     */
    private void resetOffset() {
        if (pageCanvas != null) {
            offset = (direction == 1) ? 0 : -pageCanvas
                    .getWidth();
        }
    }

    /**
     * The sign of delta is ignored and direction decides the movement: direction 1 moves left,
     * clamped at minus the width, the other moves right, clamped at 0. E.g. width 1080, offset
     * -1080, dragBy(300) in direction 0 gives -780.
     */
    public void dragBy(float delta) {
        delta = Math.abs(delta);
        if (direction == 1) {
            offset = offset - delta;
            if (offset < -pageCanvas.getWidth()) {
                offset = -pageCanvas.getWidth();
            }
        } else {
            offset = offset + delta;
            if (offset > 0) {
                offset = 0;
            }
        }
        invalidate();
    }

    /**
     * A nonzero release delta sets the direction by its sign; with zero, the distance moved
     * decides, more than 20% of the width keeping the drag's direction. E.g. width 1000: a
     * direction 1 drag at offset -250 keeps 1, at -150 it flips to 0.
     */
    public void endDrag(float delta) {
        settled = false;
        animating = true;

        if (delta > 0) {
            direction = 0;
        } else if (delta < 0) {
            direction = 1;
        } else {
            if (lastDirection == 1) {
                direction = (Math.abs(offset) > pageCanvas.getWidth() * 0.2) ? 1
                        : 0;
            } else {
                direction = (pageCanvas.getWidth() - Math.abs(offset) > pageCanvas
                        .getWidth() * 0.2) ? 0 : 1;
            }
        }

        // When the direction changes, the page is turned in the new direction and re-rendered
        // before the slide runs.
        if (lastDirection != direction) {
            tryTurnPage();
            drawCurrentPage();
        }
        invalidate();
    }

    /**
     * While animating each frame advances the slide and, once it finishes, offset returns to 0 so
     * later frames show currentPage; otherwise the drag offset is drawn as it stands.
     */
    private void drawAnimatedPage(Canvas canvas) {
        if (animating) {
            animating = drawSlideStep(canvas);
            if (!animating) {
                offset = 0;
            }
        } else {
            drawStaticPage(canvas);
        }
    }

    /**
     * Draws next sliding frame.
     */
    private boolean drawSlideStep(Canvas canvas) {
        if (direction == 1) {
            // leftSpace is the width of the outgoing page still on screen.
            float leftSpace = canvas.getWidth() + offset;
            offset -= leftSpace / ((leftSpace < slideFactor) ? leftSpace / 2.0F : slideFactor);
            canvas.drawBitmap(currentPage, 0, 0, null);
            // Once the old page has left the canvas the frame shows only the new page and returns
            // false.
            if (offset > -canvas.getWidth()) {
                canvas.drawBitmap(previousPage, offset, 0, null);
                drawShadow(canvas);
                invalidate();
                return true;
            }
        } else {
            float travelSpace = Math.abs(offset);
            // The remaining distance halves each frame, e.g. -1080, -540, -270, until under 2 px,
            // when a fixed 2 px step reaches or passes 0 and ends the slide.
            offset += travelSpace / ((travelSpace < slideFactor) ? travelSpace / 2.0F : slideFactor);
            if (offset < 0) {
                canvas.drawBitmap(previousPage, 0, 0, null);
                canvas.drawBitmap(currentPage, offset, 0, null);
                drawShadow(canvas);
                invalidate();
                return true;
            } else {
                canvas.drawBitmap(currentPage, 0, 0, null);
            }
        }
        return false;
    }

    /**
     * Draws page depending on slide offset.
     */
    private void drawStaticPage(Canvas canvas) {
        if (offset == 0) { /* no sliding offset */
            // During a drag with no movement yet, previousPage holds the page shown when the drag
            // began.
            canvas.drawBitmap(settled ? previousPage : currentPage, 0, 0, null);
        } else if (lastDirection == 1) { /* slide right to left */
            if (offset < 0) {
                canvas.drawBitmap(currentPage, 0, 0, null);
                drawShadow(canvas);
            }
            canvas.drawBitmap(previousPage, offset, 0, null);
        } else { /* slide left to right */
            // Otherwise the new page slides in from the left over the old one.
            canvas.drawBitmap(previousPage, 0, 0, null);
            if (offset > -canvas.getWidth()) {
                canvas.drawBitmap(currentPage, offset, 0, null);
                drawShadow(canvas);
            }
        }
    }

    /**
     * Draws nine-patch shadow on canvas.
     */
    private void drawShadow(Canvas canvas) {
        // The shadow's left edge sits at width minus the absolute offset, the right edge of the
        // moving bitmap in both directions; e.g. width 1080 and offset -300 put it at x 780.
        int leading = (int) (canvas.getWidth() - Math.abs(offset));
        pageShadow.setBounds(leading, 0, leading + shadowWidth, canvas.getHeight());
        pageShadow.draw(canvas);
    }

    /**
     * Returns the new state. Starting turns the page with tryTurnBackward and begins scrolling
     * only if that succeeds, with the line back at the top and ticks after autoScrollDelay.
     * Stopping cancels pending ticks and starts the scroll-end animation.
     */
    public boolean toggleAutoScroll() {
        if (!autoScrolling) {
            activity.settings.guideMode = false;
            if (tryTurnBackward()) {
                drawCurrentPage();

                autoScrolling = true;
                if (scrollRect != null) {
                    scrollRect.top = 0;
                }
                scrollHandler.sendEmptyMessageDelayed(0, activity.settings.autoScrollDelay);
            }

            // draw tip
            if (!tipsShown) {
                // The tip fades in on the first start only and fades out after 2000 ms unless
                // already hidden.
                final View tipsView = activity.findViewById(R.id.autoScrollImgTips);
                activity.fadeInAnimation(tipsView);
                tipsView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tipsView.getVisibility() == View.VISIBLE) {
                            activity.fadeOutAnimation(tipsView);
                        }
                    }
                }, 2000);
                tipsShown = true;
            }

        } else {
            autoScrolling = false;
            scrollHandler.removeMessages(0);
            autoScrollEnding = true;
            invalidate(); // draw scroll end animation

            // Hides the tip at once in case it is still showing.
            if (tipsShown) {
                View tipsView = activity.findViewById(R.id.autoScrollImgTips);
                tipsView.setVisibility(GONE);
            }
        }
        return autoScrolling;
    }

    /**
     * Only the queued ticks are removed; autoScrolling stays true, so onDraw keeps the scroll mode
     * but no more frames are requested.
     */
    public void pauseAutoScroll() {
        autoScrollPaused = true;
        scrollHandler.removeMessages(0);
    }

    /**
     * Sends an immediate tick, which keeps re-posting itself while autoScrolling is true.
     */
    public void resumeAutoScroll() {
        autoScrollPaused = false;
        scrollHandler.sendEmptyMessage(0);
    }

    public boolean isAutoScrollPaused() {
        return autoScrollPaused;
    }

    /**
     * Hit-tests y against the shade band's last bounds as set by drawShade; x is fixed at 0.
     */
    public boolean isInTopShadow(int y) {
        Rect parentBounds = shadowGradient.getBounds();
        return parentBounds.contains(0, y);
    }

    /**
     * delta changes the tick delay. Below 6 clamps to 6 with a 4 px step, above 80 clamps to 80
     * with a 1 px step. Otherwise the delay changes, scrollHint shows a down arrow when it shrinks
     * and an up arrow when it grows, and the step follows the delay band; e.g. 40 with delta -10
     * gives 30, step 4 and a down arrow.
     */
    public void adjustAutoScrollSpeed(int delta) {
        if (activity.settings.autoScrollDelay + delta < MIN_SCROLL_SPEED) {
            activity.settings.autoScrollDelay = MIN_SCROLL_SPEED;
            activity.settings.autoScrollStep = 4;

        } else if (activity.settings.autoScrollDelay + delta > MAX_SCROLL_SPEED) {
            activity.settings.autoScrollDelay = MAX_SCROLL_SPEED;
            activity.settings.autoScrollStep = 1;

        } else {
            scrollHint = (delta < 0) ? 2 : 1;
            activity.settings.autoScrollDelay += delta;

            if (activity.settings.autoScrollDelay <= 80) {
                activity.settings.autoScrollStep = 4;
            } else if (activity.settings.autoScrollDelay <= 120) {
                activity.settings.autoScrollStep = 3;
            } else if (activity.settings.autoScrollDelay <= 160) {
                activity.settings.autoScrollStep = 2;
            } else {
                activity.settings.autoScrollStep = 1;
            }
        }
    }

    /**
     * Moves the scroll line by delta, clamped to between 0 and the view height; e.g. top 900 plus
     * 300 in a 1000 px view becomes 1000.
     */
    public void scrollContentBy(int delta) {
        if (scrollRect.top + delta < 0) {
            scrollRect.top = 0;
        } else if (scrollRect.top + delta > getHeight()) {
            scrollRect.top = getHeight();
        } else {
            scrollRect.top += delta;
        }
        invalidate();
    }

    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * view; each message draws one auto-scroll frame and re-posts itself while scrolling is on.
     */
    class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            invalidate();
            if (autoScrolling) {
                sendEmptyMessageDelayed(0, activity.settings.autoScrollDelay);
            }
        }
    }

    /**
     * Results: 1 when the loader finished, 0 when it stopped loading without finishing, 2 after 40
     * counted polls.
     */
    class LoadTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            return waitForDocument(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onLoadResult(result);
        }

        protected Integer waitForDocument(String... params) {
            int counter = 0;
            while (!document.isLoaded()) {
                // Only polls with load state 0 count toward the limit; other states keep waiting
                // with no bound.
                if (document.isLoading()) {
                    if (document.getLoadState() == 0) {
                        counter += 1;
                        if (counter == 40) { // about 4 seconds
                            return 2;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                } else {
                    return 0; // stop trying
                }
            }
            return 1;
        }

        /**
         * 1 leaves the cover and shows the first page via tryTurnBackward; 2 shows a failure toast
         * and finishes the activity; 0 does nothing.
         */
        protected void onLoadResult(Integer result) {
            switch (result) {
                case 1:
                    if (tryTurnBackward()) {
                        guideShown = false;
                        contentPending = false;
                        refreshPage(false);
                    }
                    break;

                case 2:
                    ToastUtil.show(activity, "阅读失败，无法处理书籍内容");
                    activity.finish();
                    break;
            }
        }
    }

    /**
     * The band is one tenth of the view height tall, starting at top and spanning the scroll
     * rect's width.
     */
    private void drawShade(Canvas canvas, int top) {
        shadowGradient.setBounds(0, top, scrollRect.right, top + getHeight() / 10);
        shadowGradient.draw(canvas);
    }

    /**
     * Draws the same arrow at both side edges at the height of the scroll line.
     */
    private void drawArrow(Canvas canvas, boolean up, int top) {
        Bitmap arrow = up ? upArrowBitmap : downArrowBitmap;
        canvas.drawBitmap(arrow, 0, top, null);
        canvas.drawBitmap(arrow, getWidth() - arrow.getWidth(), top, null);
    }

    /**
     * Moves the line up a tenth of the height per frame with dimmed currentPage above and
     * previousPage below; e.g. height 1000 from top 350 goes to 250, 150, 50, then -50 clamps to 0
     * and the animation ends.
     */
    private void drawScrollEnd(Canvas canvas) {
        scrollRect.top -= getHeight() / 10;
        if (scrollRect.top <= 0) {
            autoScrollEnding = false;
            if (scrollRect.top < 0) {
                scrollRect.top = 0;
            }
            // On reaching the top the loader turns forward and the page is re-rendered; a page is
            // drawn in this frame only if that turn succeeds.
            if (document.turnForward()) {
                drawCurrentPage();
                canvas.drawBitmap(currentPage, 0, 0, null);
            }
        } else {
            canvas.drawBitmap(currentPage, 0, 0, null);
            canvas.drawColor(0x66000000);
            canvas.drawBitmap(previousPage, scrollRect, scrollRect, null);
            invalidate();
        }
    }

    /**
     * Each frame lowers the scroll line by autoScrollStep: the area above shows currentPage under
     * a dark layer, the area below shows previousPage, with the shade band and any requested arrow
     * at the line.
     */
    private void drawAutoScroll(Canvas canvas) {
        if (scrollRect == null) {
            topRect = new Rect(0, 0, canvas.getWidth(), 0);
            scrollRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        }

        // The down arrow is the up arrow flipped vertically, built once.
        if (upArrowBitmap == null) {
            upArrowBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.auto_scroll_uparrow_sign);
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);
            downArrowBitmap = Bitmap.createBitmap(upArrowBitmap, 0, 0, upArrowBitmap.getWidth(),
                    upArrowBitmap.getHeight(), matrix, false);
        }

        scrollRect.top += activity.settings.autoScrollStep;
        topRect.bottom = scrollRect.top;

        canvas.drawBitmap(currentPage, topRect, topRect, null);

        // The dark layer's alpha equals the height left below the line, capped at 0x66, so it
        // fades over the last 102 px; e.g. 40 px left gives alpha 40.
        int alpha = scrollRect.bottom - scrollRect.top;
        if (alpha > SCROLL_SHADE_ALPHA) {
            alpha = SCROLL_SHADE_ALPHA;
        }
        canvas.drawColor(alpha << 24);
        canvas.drawBitmap(previousPage, scrollRect, scrollRect, null);
        drawShade(canvas, scrollRect.top);

        if (scrollHint == 1) {
            drawArrow(canvas, true, scrollRect.top);
            scrollHint = 0;
        } else if (scrollHint == 2) {
            drawArrow(canvas, false, scrollRect.top);
            scrollHint = 0;
        }

        // Since top grows in steps it may pass bottom. The line then restarts at 0 and the next
        // page is rendered, moving the shown page into previousPage; if no page follows,
        // auto-scroll stops.
        if (scrollRect.top >= scrollRect.bottom) {
            scrollRect.top = 0;
            if (tryTurnBackward()) {
                drawCurrentPage();
            } else {
                autoScrolling = false;
            }
        }
    }

    /**
     * Returns the saved excerpt, or null when a type 0 bookmark already exists for this paragraph
     * and chapter, when the cleaned excerpt requested with 40 is empty, or when saving fails.
     * Progress is stored truncated to an int.
     */
    public String fetchExcerpt() {

        String result = null;

        long paraStart = document.getParagraphStart();
        int chapterIndex = document.getChapterIndex();

        // test the existence of this paragraph first
        if (BookRepository
                .getInstance().hasBookmark(activity.getBook().category, paraStart, chapterIndex, 0)) {
            return result;
        }

        // excerpt contents
        String excerpt = StringUtils.cleanText(document.getExcerpt(40));
        if (excerpt == null || excerpt.length() == 0) {
            return result;
        }

        // save current paragraph info
        if (BookRepository.getInstance().addBookmark(activity.getBook().category, paraStart, chapterIndex, excerpt,
                (int) this.getProgress(), 0)) {
            result = excerpt;
        }

        return result;
    }

    public boolean hasDrawnText() {
        return pageTurned;
    }

    /**
     * Writes into the book object under its field names as they stand: truncated progress into
     * pageStart, paragraph start into lastReadTime and chapter index into pageEnd.
     */
    public void saveReadingPosition() {
        activity.getBook().pageStart = (int) getProgress();
        activity.getBook().lastReadTime = document.getParagraphStart();
        activity.getBook().pageEnd = document.getChapterIndex();
    }

    /**
     * Recycles and nulls each page bitmap that is still live; onDraw recreates both when
     * previousPage is null. Garbage collection is requested only if something was freed.
     */
    public void releaseBitmaps() {
        boolean recycled = false;
        if (previousPage != null && !previousPage.isRecycled()) {
            previousPage.recycle();
            previousPage = null;
            recycled = true;
        }
        if (currentPage != null && !currentPage.isRecycled()) {
            currentPage.recycle();
            currentPage = null;
            recycled = true;
        }
        if (recycled) {
            System.gc();
        }
    }

    /**
     * The null check allows a call before setDocument.
     */
    public void closeDocument() {
        if (document != null) {
            document.close();
        }
    }

}
