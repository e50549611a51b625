/*
 * A frame layout holding a private drawing child and a centered, initially hidden spinner, which
 * shows a bitmap clipped to a circle, a bitmap drawn through a scale/translate matrix, or initials
 * in a filled circle. When built from a Field it parses "{w,h}" from the field text into pixel
 * sizes, sets linear layout params, margins and gravity from the field's option strings, and
 * starts loading field.image through MainActivity. A finished load stores the bitmap in shared
 * state (image, width, height, size, matrix, paint); displayImage turns that state into a shader
 * or matrix, and the child's onDraw reads it. In edge-to-edge mode width follows the parent,
 * height keeps the aspect ratio, and the image is shown only once those params are applied.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener;
import com.gardafen.members.sdk.utils.imageloader.OnFailListener;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

public final class WebImageView extends FrameLayout implements FieldValueHandler, IndicatorViewActions {
    public static String TYPE = "webImage";

    public interface ImageLoadingListener {
        void onImageLoaded();
    }

    protected Context context;
    protected Bitmap image;
    /**
     * width and height are the drawing area in pixels; size is the smaller of the two and serves
     * as the circle's diameter.
     */
    protected int width, height;
    protected float size;
    /**
     * matrix and paint are written by displayImage and read by CircleImageView.onDraw.
     */
    protected Matrix matrix = new Matrix();
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint insidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When non-empty, onDraw draws these initials instead of the image.
     */
    protected String text = "";
    protected ImageLoadingListener listener;
    public boolean contentModeCenter;
    public boolean doesHaveBorder = false;
    /**
     * True for XML-inflated views; field views are circular only when the field asks for it.
     */
    boolean isCircleShape;
    /**
     * Chooses between the centering offsets and the cropping offsets in setImageMatrix.
     */
    boolean imageLoadedWithUrl;
    protected TDProgressSpinner spinner;

    /* Begin Field implementation */
    private Field field;
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Set once edge-to-edge layout params have been applied; the load callback waits for it before
     * displaying.
     */
    private boolean layoutSet;
    private CircleImageView imageView;

    /**
     * Always returns true; the view is inserted after afterViewIndex, and under a ConstraintLayout
     * the field's layout params are applied as well.
     */
    public static boolean create(Context context, ViewGroup ancestor, Field field, int afterViewIndex) {
        WebImageView webImageView = new WebImageView(context, field);
        UIFactory.Helpers.addToRootView(webImageView, ancestor, afterViewIndex);
        if(ancestor instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return true;
    }
    /* End Field implementation */

    // xml view instantiation
    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isCircleShape = true;
        init(context);

        try {
            int[] attrFlags = new int[] {
                    android.R.attr.layout_width, // 0
                    android.R.attr.layout_height, // 1
            };
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, attrFlags, 0, 0);

            // If the attributes cannot be read, the exception is swallowed and width and height
            // stay 0, which makes setCircleShader return without drawing anything.
            width = a.getLayoutDimension(0,0);
            height = a.getLayoutDimension(1,0);
            a.recycle();

            setSize();
        } catch (Exception e) {
            // nothing to load atm
        }
    }

    private void init(Context ctx) {
        context = ctx;
        imageView = new CircleImageView(ctx);
        // The image child is added before the spinner so that FrameLayout draws the spinner on top
        // of it.
        addView(imageView);

        spinner = new TDProgressSpinner(ctx);
        spinner.setAlpha(0.5f);

        int spinnerSize = getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        FrameLayout.LayoutParams spinnerLayoutParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
        spinnerLayoutParams.gravity = Gravity.CENTER;
        addView(spinner, spinnerLayoutParams);
        spinner.setVisibility(GONE);
    }

    public WebImageView(Context context, Field field) {
        super(context);
        this.field = field;
        field.view = this;
        init(context);

        float scale = getResources().getDisplayMetrics().density;

        try {
            // Field text "{80,60}" at density 2 yields width 160, height 120 and size 120. Any
            // parse failure leaves all three at 0.
            String[] whs = field.text.replace("{", "").replace("}","").split(",");
            width = Math.round(Integer.parseInt(whs[0]) * scale);
            height = Math.round(Integer.parseInt(whs[1]) * scale);

            setSize();
        } catch (Exception e) {
            // nothing to load atm
        }

        if(field.action != null) {
            // The click listener is read from the field at click time, so it may be assigned after
            // construction.
            setOnClickListener(v -> {
                if(field.clickActionListener != null) {
                    field.clickActionListener.onFieldClicked(field);
                }
            });
        }

        int margin = 0;
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if(field.params.contains("TDFieldOptionEdgeToEdge")) {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The aspect ratio comes from the previous width and height, so 160x120 (ratio
                    // 1.333) laid out 1080px wide becomes 1080x810. If height was 0 the ratio is
                    // infinite and the new height is 0.
                    float aspectRatio = (float)width / (float)height;
                    width = v.getWidth();
                    height = Math.round((float)width / aspectRatio);
                    layoutParams.width = width;
                    layoutParams.height = height;
                    // Applying the params is posted so it runs after the current layout pass
                    // instead of inside it.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setLayoutParams(layoutParams);
                            layoutSet = true;
                        }
                    });

                    // Runs on every layout change, which displays an image that loaded before
                    // layoutSet became true.
                    displayImage();
                }
            });
        } else {
            // A fixed view gets its parsed pixel size, and the general horizontal margin is added
            // to its side margin.
            layoutParams = new LinearLayout.LayoutParams(width, height);
            margin = horizontalMargin;
        }

        if(field.params.contains("TDFieldOptionLeft")) {
            // Field padding is in dp; padding.left 8 at density 2 gives 16px plus the margin,
            // which is 0 for edge-to-edge.
            layoutParams.leftMargin = margin + Math.round(field.padding.left * scale);
            layoutParams.gravity = Gravity.LEFT;
        } else if(field.params.contains("TDFieldOptionRight")) {
            layoutParams.rightMargin = margin + Math.round(field.padding.right * scale);
            layoutParams.gravity = Gravity.RIGHT;
        } else {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }

        // field.topMargin is added without density scaling, unlike the padding.
        layoutParams.topMargin = Math.round(field.padding.top * scale) + field.topMargin;
        layoutParams.bottomMargin = Math.round(field.padding.bottom * scale);

        setLayoutParams(layoutParams);

        if (field.params.contains("TDFieldOptionIsCircleShape")) {
            isCircleShape = true;
        }

        if (!field.image.isEmpty()) {
            // field.image must be non-null; loading starts from the constructor.
            loadImageWithUrl(field.image, field.params.contains("TDFieldOptionIsPublicUrl"));
        }

        if( field.data.get("available_now") != null ){
            // The presence of an "available_now" data entry, whatever its value, gives a 4dp green
            // border.
            setBorder("green", 4);
        }
    }

    public void loadImageWithUrl(String url, boolean isPublicUrl) {
        loadImageWithUrl(url, null, isPublicUrl);
    }

    /**
     * A null or empty URL reports failure without loading. The load runs only when the context is
     * a MainActivity; otherwise no callback is ever made.
     */
    public void loadImageWithUrl(String url, OnFailListener listener, boolean isPublicUrl) {
        Logger.TDLogI(this, " loading image for url: "+ url + " isPublic:"+ isPublicUrl);

        if(url == null || url.isEmpty()) {
            if(listener != null) listener.onFailure();
            return;
        }

        if(context instanceof MainActivity) {
            spinner.setVisibility(VISIBLE);
            ((MainActivity)context).loadImage(url, null, new OnCompleteListener() {
                @Override
                public void onImageLoaded(Bitmap img) {
                    // A null bitmap is ignored, so any previous image stays in place.
                    if(img == null) return;
                    image = img;
                    imageLoadedWithUrl = true;
                    // For edge-to-edge fields whose layout is not yet set, displaying is left to
                    // the layout-change listener, which calls displayImage itself.
                    if (field != null && field.params.contains("TDFieldOptionEdgeToEdge")) {
                        // wait for layout params to be set
                        if(layoutSet) displayImage();
                    } else {
                        displayImage();
                    }
                    // This is the ImageLoadingListener field, not the OnFailListener parameter of
                    // the same name.
                    if(WebImageView.this.listener != null) WebImageView.this.listener.onImageLoaded();
                    spinner.setVisibility(GONE);
                }

                @Override
                public void onFailure() {
                    if(listener != null) listener.onFailure();
                    spinner.setVisibility(GONE);
                }
            }, isPublicUrl);
        }
    }

    /**
     * Only the child view is invalidated, because it does all the drawing.
     */
    public void displayImage() {
        if(image == null) return;

        if (isCircleShape) {
            setCircleShader();
        } else {
            setImageMatrix();
        }

        imageView.invalidate();
    }

    protected void setCircleShader() {
        // With any dimension at 0 the previous shader is kept unchanged.
        if(size == 0 || width == 0 || height == 0 || image == null) return;
        setImageMatrix();
        Bitmap copy = Bitmap.createBitmap(image);
        BitmapShader shader = new BitmapShader(copy, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The local matrix maps bitmap pixels into view coordinates, so the circle drawn in onDraw
        // samples the scaled and shifted image.
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
    }

    /**
     * Builds a scale followed by a translation; postTranslate applies the offsets in view pixels
     * after scaling.
     */
    protected void setImageMatrix() {
        float scaleX, scaleY;
        float translateX, translateY;
        translateX = translateY = scaleX = scaleY = 0;

        if(contentModeCenter) {
            scaleX = scaleY = 1;
            // Natural size, centered in a size-by-size square: size 120 and a 100x80 image give
            // offsets (10, 20).
            translateX = (size - image.getWidth()) / 2;
            translateY = size - image.getHeight();
            translateY = translateY / 2;
        } else {
            if(field == null || !field.params.contains("TDFieldOptionEdgeToEdge")) {
                boolean xDimension = false;
                boolean yDimension = false;
                float scale = 1;
                float translationX = 0;
                float translationY = 0;

                if (image.getHeight() > image.getWidth()) {
                    // For a tall image, width is first scaled to size; if the scaled height
                    // exceeds the view height, height is fitted instead. With size and height 120
                    // and a 100x200 image, 1.2 gives 240 > 120, so the scale becomes 0.6 and
                    // translationY is -(100 / 2) * 0.6 = -30.
                    scale = size / image.getWidth();
                    xDimension = (image.getHeight() * scale) > height;
                    if (xDimension) scale = (float) height / (float) image.getHeight();
                    translationY = -((image.getHeight() - image.getWidth()) / 2f) * scale;
                } else {
                    // For a wide or square image the same applies across: size 120, width 160 and
                    // a 200x100 image give 1.2, then 240 > 160, so the scale becomes 0.8 and
                    // translationX is -(100 / 2) * 0.8 = -40.
                    scale = size / image.getHeight();
                    yDimension = (image.getWidth() * scale) > width;
                    if (yDimension) scale = (float) width / (float) image.getWidth();
                    translationX = -((image.getWidth() - image.getHeight()) / 2f) * scale;
                }

                // if the scaled image bleeds over the height or width of the view, center it along the other dimension instead
                if (imageLoadedWithUrl) {
                    if (yDimension) {
                        // Continuing the wide example: height 120 minus the scaled height 80,
                        // halved, gives translateY 20 and translateX 0.
                        translateY = (height - (image.getHeight() * scale)) / 2f;
                        translateX = 0;
                    } else if (xDimension) {
                        translateX = (width - (image.getWidth() * scale)) / 2f;
                        translateY = 0;
                    } else {
                        // If neither limit was exceeded, a URL-loaded image sits at the origin.
                        translateX = translateY = 0;
                    }
                } else {
                    // Static images use the crop offsets, which center the square middle of the
                    // image.
                    translateX = translationX;
                    translateY = translationY;
                }
                scaleX = scaleY = scale;
            } else {
                // Edge-to-edge fits the image to the view width, so translateX is 0; width 1080,
                // height 810 and a 540x400 image give scale 2 and translateY (810 - 800) / 2 = 5.
                scaleX = scaleY = (float)width / image.getWidth();
                translateX = (width - (image.getWidth() * scaleX)) / 2f;
                translateY = (height - (image.getHeight() * scaleY)) / 2f;
            }
        }

        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(translateX, translateY);
    }

    private void setSize() {
        size = width;
        if(width > height) size = height;
    }

    /**
     * The first argument is the height and the second is the width.
     */
    public void setSize(int h, int w) {
        this.height = h;
        this.width = w;
        setSize();
    }

    public void setBorder(String color) {
        setBorder(color, 1);
    }

    public void setBorder(String color, int width) {
        doesHaveBorder = true;
        borderPaint.setColor(ColorUtils.colorForColorString(context, color) );
        borderPaint.setStyle(Paint.Style.STROKE);
        // The unit is dp, so a width of 4 becomes 8px at density 2. The
        // width parameter hides the field of the same name.
        float widthForPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics() );
        borderPaint.setStrokeWidth(widthForPixel);
    }

    /**
     * The initials are drawn white and centered over a circle filled with fillColor. Any non-empty
     * text takes precedence over the image in onDraw.
     */
    public void setText(String text, int fillColor) {
        textPaint.setColor(ColorUtils.colorForColorString(context, "white") );
        TDFont.setFont(textPaint, TDFonts.initialsFont());
        textPaint.setTextAlign(Paint.Align.CENTER);

        this.text = text;
        insidePaint.setColor(fillColor);
        insidePaint.setStyle(Paint.Style.FILL);
    }

    public void setOnImageLoadedListener(ImageLoadingListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves imageLoadedWithUrl unchanged, so a view that never loaded a URL crops static images
     * rather than centering them.
     */
    public void loadStaticImage(int drawableId){
        Bitmap loadedImage = getBitmap(drawableId);
        setImage(loadedImage);
        displayImage();
    }


    private Bitmap getBitmap(int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);

        // Bitmap drawables are decoded again from the resource; vector drawables are rasterized at
        // their intrinsic size; any other drawable type throws IllegalArgumentException.
        if (drawable instanceof BitmapDrawable) {
            return BitmapFactory.decodeResource(context.getResources(), drawableRes);
        } else if (drawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }


    private Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);

        return bitmap;
    }


    public void setImage(Bitmap image){
        this.image = image;
    }

    @Override
    public void onConfigurationChanged() {}

    /**
     * Holds no state of its own and draws entirely from the enclosing view's fields.
     */
    private class CircleImageView extends View {
        public CircleImageView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (image == null && text.isEmpty()) return;

            // The initials circle is 1px smaller than half of size.
            float radius = (size / 2f) - 1;
            int centerX = canvas.getWidth() / 2;
            // Subtracting half of (descent + ascent) centers the glyphs vertically; with height
            // 120, ascent -30 and descent 8, textY is 60 + 11 = 71.
            int textY = (int) ((canvas.getHeight()/2) - ((textPaint.descent() + textPaint.ascent()) / 2)) ;

            if( !text.isEmpty() ){
                canvas.drawCircle(WebImageView.this.width / 2f, WebImageView.this.height/ 2f, radius, insidePaint);
                canvas.drawCircle(WebImageView.this.width / 2f, WebImageView.this.height/ 2f, radius, borderPaint);
                canvas.drawText(text, centerX, textY, textPaint);
            } else if (isCircleShape) {
                // draw circle path with shader
                canvas.drawCircle(WebImageView.this.width / 2f, WebImageView.this.height / 2f, size / 2f, paint);
                if (doesHaveBorder) {
                    // Insetting the radius by half the stroke keeps the border inside the image
                    // circle; size 120 with an 8px stroke gives radius 56.
                    canvas.drawCircle(WebImageView.this.width / 2f, WebImageView.this.height / 2f, (size / 2f) - borderPaint.getStrokeWidth() / 2f, borderPaint);
                }
            } else {
                // A non-circular image is drawn through the matrix built in setImageMatrix.
                canvas.drawBitmap(image, matrix, paint);
            }
        }
    }

    /* IndicatorViewActions implementation */
    @Override
    public void startActivityIndicatorView() {
        // The spinner takes the field's color scheme, and "Loading." is announced for
        // accessibility users.
        spinner.setColorScheme(field);
        spinner.setVisibility(VISIBLE);
        this.announceForAccessibility("Loading.");
    }

    @Override
    public void stopActivityIndicatorView() {
        spinner.setVisibility(GONE);
    }

    @Override
    public Field getField() { return field; }

    /* FieldValueHandler implementation */
    @Override
    public Object getFieldValue() { return null; }

    @Override
    public void setFieldValue(Object value) {}

    @Override
    public int getBottomMargin() { return 0; }

    @Override
    public void conditionalFieldAction() {}
}
