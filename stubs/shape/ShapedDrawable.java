// Stands in for the Material library's shape drawable (MaterialShapeDrawable) under the names
// these files use; state.shapeModel is the model last set. shadowCompat is applied when drawn.
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.google.android.material.shape.MaterialShapeDrawable;

public class ShapedDrawable extends MaterialShapeDrawable {
    public final State state = new State();
    public boolean shadowCompat;

    public static final class State {
        public ShapeModel shapeModel;
    }

    public ShapedDrawable() {
        state.shapeModel = new ShapeModel(getShapeAppearanceModel());
    }

    public ShapedDrawable(ShapeModel model) {
        super(model.model);
        state.shapeModel = model;
    }

    public ShapedDrawable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        state.shapeModel = new ShapeModel(getShapeAppearanceModel());
    }

    public final void initWithContext(Context context) {
        initializeElevationOverlay(context);
    }

    public final void refresh() {
        invalidateSelf();
    }

    public final void setShapeAppearanceModel(ShapeModel model) {
        setShapeAppearanceModel(model.model);
        state.shapeModel = model;
    }

    public final float getTopLeftCornerSize() {
        return getTopLeftCornerResolvedSize();
    }

    public final RectF getBoundsRect() {
        return getBoundsAsRectF();
    }

    @Override
    public void draw(Canvas canvas) {
        // Unlike MaterialShapeDrawable, each draw resets the shadow-bitmap switch from
        // shadowCompat, so a direct setShadowBitmapDrawingEnable call lasts only until the next
        // draw.
        setShadowBitmapDrawingEnable(shadowCompat);
        super.draw(canvas);
    }
}
