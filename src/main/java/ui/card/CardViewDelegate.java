/*
 * Keeps the shape, stroke, ripple, checked-icon and padding state of a MaterialCardView and turns
 * it into drawables on that view. The constructor reads the card's style into a background
 * ShapedDrawable, applies cardCornerRadius to all corners and pushes the resulting ShapeModel to
 * each shaped drawable through setShapeAppearanceModel. Corner treatment and elevation feed
 * calculateCornerPadding and getVerticalPadding, which size the insets used by insetDrawable,
 * updateCheckedIconInsets and updateContentPadding. The foreground ripple layer and its mask are
 * built lazily by getClickableForeground, so methods that touch them do nothing until then.
 */
package ui.card;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.card.MaterialCardViewAccess;
import com.oplus.nas.R;

import corner.CornerTreatment;

import graphics.DrawableHelper;

import java.util.Objects;

import shape.CutCorner;
import shape.RoundedCorner;
import shape.ShapeModel;
import shape.ShapedDrawable;

import views.ViewHelper;

public final class CardViewDelegate {
    /**
     * Used as (1 - COS_45) * radius, the distance along each axis from the box corner to the
     * midpoint of a rounded corner's arc, about 0.293 of the radius.
     */
    public static final double COS_45 = Math.cos(Math.toRadians(45.0));
    public int checkedIconMargin;
    public int checkedIconSize;
    public int gravity;
    public int strokeWidth;
    public Drawable foregroundDrawable;
    public Drawable checkedIcon;
    public ColorStateList rippleColor;
    public ColorStateList checkedIconTint;
    public ShapeModel mShapeAppearanceModel;
    public ColorStateList strokeColor;
    public RippleDrawable rippleDrawable;
    public LayerDrawable foregroundLayer;
    public ShapedDrawable rippleMask;
    public boolean checkable;
    /**
     * Padding set on the card itself; updateContentPadding adds the corner inset on top before
     * passing it to the card.
     */
    public final Rect contentPadding = new Rect();
    /**
     * When set, updateInsets leaves the card's background alone and replaces only the foreground.
     */
    public boolean hasBackground = false;
    public final MaterialCardView materialCardView;
    public final ShapedDrawable backgroundDrawable;
    public final ShapedDrawable foregroundContentDrawable;

    public CardViewDelegate(MaterialCardView cardView, AttributeSet attrs) {
        materialCardView = cardView;
        backgroundDrawable = new ShapedDrawable(cardView.getContext(), attrs, R.attr.materialCardViewStyle,
                R.style.Widget_MaterialComponents_CardView);
        backgroundDrawable.initWithContext(cardView.getContext());
        backgroundDrawable.refresh();
        ShapeModel model = backgroundDrawable.state.shapeModel;
        Objects.requireNonNull(model);
        ShapeModel.Builder builder = new ShapeModel.Builder(model);
        TypedArray array = cardView.getContext()
                .obtainStyledAttributes(attrs, CornerTreatment.CARD_VIEW_ATTRS, R.attr.materialCardViewStyle, R.style.CardView);
        // Only an explicit cardCornerRadius overrides the corner sizes from the card style;
        // otherwise the builder keeps them.
        if (array.hasValue(R.styleable.CardView_cardCornerRadius)) {
            builder.setAllCornerSizes(array.getDimension(R.styleable.CardView_cardCornerRadius, 0.0F));
        }
        // Must be assigned before setShapeAppearanceModel runs, which would otherwise read null
        // here and skip shaping the content drawable.
        foregroundContentDrawable = new ShapedDrawable();
        setShapeAppearanceModel(new ShapeModel(builder));
        array.recycle();
    }

    // Largest inset any corner needs to keep content clear of its shape
    public final float calculateCornerPadding() {
        // Corner treatments come from mShapeAppearanceModel and sizes from the background's model
        // at its current bounds; a rounded 8 px corner needs (1 - 0.7071) * 8 ≈ 2.34.
        float topLeft = calculateCornerInset(mShapeAppearanceModel.topLeftCorner, backgroundDrawable.getTopLeftCornerSize());
        CornerTreatment topRight = mShapeAppearanceModel.topRightCorner;
        ShapedDrawable background = backgroundDrawable;
        float max = Math.max(topLeft, calculateCornerInset(topRight,
                background.state.shapeModel.topRightCornerSize.getCornerSize(background.getBoundsRect())));
        CornerTreatment bottomRight = mShapeAppearanceModel.bottomRightCorner;
        float bottomRightInset = calculateCornerInset(bottomRight,
                background.state.shapeModel.bottomRightCornerSize.getCornerSize(background.getBoundsRect()));
        CornerTreatment bottomLeft = mShapeAppearanceModel.bottomLeftCorner;
        return Math.max(max, Math.max(bottomRightInset, calculateCornerInset(bottomLeft,
                background.state.shapeModel.bottomLeftCornerSize.getCornerSize(background.getBoundsRect()))));
    }

    /**
     * A rounded corner needs (1 - cos 45°) * size and a cut corner needs half its size, for
     * example 4 for a size of 8; any other treatment needs no inset.
     */
    public final float calculateCornerInset(CornerTreatment corner, float size) {
        if (corner instanceof RoundedCorner) {
            return (float) ((1.0 - COS_45) * size);
        }
        if (corner instanceof CutCorner) {
            return size / 2.0F;
        }
        return 0.0F;
    }

    public final float getVerticalPadding() {
        // Vertical padding scales elevation by 1.5 while the horizontal padding in insetDrawable
        // uses it unscaled; elevation 4 with corner padding 2.34 gives 6 + 2.34 = 8.34.
        return materialCardView.getMaxCardElevation() * 1.5F + (needsCornerPaddingOutside() ? calculateCornerPadding() : 0.0F);
    }

    public final Drawable getClickableForeground() {
        // The ripple and its mask are created once, from the ripple color and shape at that
        // moment; later changes arrive through updateRippleColor and setShapeAppearanceModel.
        if (rippleDrawable == null) {
            rippleMask = new ShapedDrawable(mShapeAppearanceModel);
            rippleDrawable = new RippleDrawable(rippleColor, null, rippleMask);
        }
        if (foregroundLayer == null) {
            // Index 2 holds the checked icon; its id lets setCheckedIcon swap that drawable, while
            // updateCheckedIconInsets places it by index.
            foregroundLayer = new LayerDrawable(new Drawable[]{rippleDrawable, foregroundContentDrawable, checkedIcon});
            foregroundLayer.setId(2, R.id.mtrl_card_checked_layer_id);
        }
        return foregroundLayer;
    }

    public final Drawable insetDrawable(Drawable drawable) {
        int horizontal;
        int vertical;
        // With compat padding the same inset goes on opposite sides, rounded up: elevation 4 and
        // corner padding 2.34 give 9 vertically and 7 horizontally.
        if (materialCardView.getUseCompatPadding()) {
            vertical = (int) Math.ceil(getVerticalPadding());
            horizontal = (int) Math.ceil(materialCardView.getMaxCardElevation()
                    + (needsCornerPaddingOutside() ? calculateCornerPadding() : 0.0F));
        } else {
            horizontal = 0;
            vertical = 0;
        }
        return new CardInsetDrawable(drawable, horizontal, vertical, horizontal, vertical);
    }

    // Positions the checked icon layer according to the configured gravity
    public final void updateCheckedIconInsets(int width, int height) {
        if (foregroundLayer != null) {
            int verticalPadding;
            int horizontalPadding;
            if (materialCardView.getUseCompatPadding()) {
                // The padding is doubled because insetDrawable applies it on both sides, so the
                // space left for the icon shrinks by twice the inset.
                verticalPadding = (int) Math.ceil(getVerticalPadding() * 2.0F);
                horizontalPadding = (int) Math.ceil((materialCardView.getMaxCardElevation()
                        + (needsCornerPaddingOutside() ? calculateCornerPadding() : 0.0F)) * 2.0F);
            } else {
                verticalPadding = 0;
                horizontalPadding = 0;
            }
            int gravity = this.gravity;
            boolean atEnd = (gravity & Gravity.END) == Gravity.END;
            boolean atBottom = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
            // With width 100, margin 8, icon size 24 and no padding, end gravity gives left 68 and
            // right 8, so the icon spans 24 px at the end; otherwise left is 8 and right 68.
            // Vertical placement follows the same pattern with the bottom bit.
            int left = atEnd ? width - checkedIconMargin - checkedIconSize - horizontalPadding : checkedIconMargin;
            int bottom = atBottom ? checkedIconMargin : height - checkedIconMargin - checkedIconSize - verticalPadding;
            int right = atEnd ? checkedIconMargin : width - checkedIconMargin - checkedIconSize - horizontalPadding;
            int top = atBottom ? height - checkedIconMargin - checkedIconSize - verticalPadding : checkedIconMargin;
            int insetLeft;
            int insetRight;
            // Mirror the horizontal insets for right-to-left layouts
            if (ViewHelper.Direction.getLayoutDirection(materialCardView) == View.LAYOUT_DIRECTION_RTL) {
                insetLeft = right;
                insetRight = left;
            } else {
                insetLeft = left;
                insetRight = right;
            }
            foregroundLayer.setLayerInset(2, insetLeft, top, insetRight, bottom);
        }
    }

    public final void setCheckedIcon(Drawable drawable) {
        if (drawable != null) {
            // mutate keeps the tint and alpha changes from reaching other users of the same
            // drawable state.
            DrawableHelper.Tinting.setTintList(checkedIcon = drawable.mutate(), checkedIconTint);
            boolean checked = materialCardView.isChecked();
            Drawable icon = checkedIcon;
            if (icon != null) {
                // Alpha 0 hides the icon without removing it, so the checked state is shown
                // through alpha alone.
                icon.setAlpha(checked ? 255 : 0);
            }
        } else {
            checkedIcon = null;
        }
        LayerDrawable layer = foregroundLayer;
        if (layer != null) {
            // Passing null clears the checked layer; before the layer exists, the icon is only
            // stored for getClickableForeground to use.
            layer.setDrawableByLayerId(R.id.mtrl_card_checked_layer_id, checkedIcon);
        }
    }

    public final void setShapeAppearanceModel(ShapeModel shapeAppearanceModel) {
        mShapeAppearanceModel = shapeAppearanceModel;
        backgroundDrawable.setShapeAppearanceModel(shapeAppearanceModel);
        ShapedDrawable background = backgroundDrawable;
        background.shadowCompat = !background.isRoundRect();
        ShapedDrawable content = foregroundContentDrawable;
        if (content != null) {
            content.setShapeAppearanceModel(shapeAppearanceModel);
        }
        // The mask stays null until getClickableForeground runs, and it takes the current model
        // when it is created.
        ShapedDrawable mask = rippleMask;
        if (mask != null) {
            mask.setShapeAppearanceModel(shapeAppearanceModel);
        }
    }

    public final boolean needsCornerPaddingOutside() {
        // True only when corner-overlap prevention and compat padding are both on and the
        // background is a round rect.
        return materialCardView.getPreventCornerOverlap() && backgroundDrawable.isRoundRect()
                && materialCardView.getUseCompatPadding();
    }

    // Offsets the user content padding by the corner inset
    public final void updateContentPadding() {
        // Corner padding is added for shapes that are not round rects when overlap prevention is
        // on, or for round rects when that padding is placed outside under compat padding.
        boolean addCornerPadding = (materialCardView.getPreventCornerOverlap() && !backgroundDrawable.isRoundRect())
                || needsCornerPaddingOutside();
        // The amount the card already reserves for its own radius under compat padding is
        // subtracted and the result truncated: a rounded 8 px corner with card radius 8 gives 2.34
        // - 2.34 = 0, while a cut 8 px corner with overlap prevention and no compat padding gives
        // 4.
        int inset = (int) ((addCornerPadding ? calculateCornerPadding() : 0.0F)
                - (materialCardView.getPreventCornerOverlap() && materialCardView.getUseCompatPadding()
                ? (float) ((1.0 - COS_45) * MaterialCardViewAccess.getCardViewRadius(materialCardView))
                : 0.0F));
        Rect padding = contentPadding;
        int left = padding.left + inset;
        int top = padding.top + inset;
        int right = padding.right + inset;
        int bottom = padding.bottom + inset;
        MaterialCardViewAccess.setAncestorContentPadding(materialCardView, left, top, right, bottom);
    }

    public final void updateInsets() {
        if (!hasBackground) {
            // Background and foreground both go through insetDrawable, so they share the same
            // compat-padding inset.
            MaterialCardViewAccess.setBackgroundInternal(materialCardView, insetDrawable(backgroundDrawable));
        }
        materialCardView.setForeground(insetDrawable(foregroundDrawable));
    }

    public final void updateRippleColor() {
        RippleDrawable ripple = rippleDrawable;
        // Does nothing until the ripple exists; at creation the ripple takes rippleColor directly.
        if (ripple != null) {
            ripple.setColor(rippleColor);
        }
    }

    public final void setCardBackgroundColor(ColorStateList colorStateList) {
        backgroundDrawable.setFillColor(colorStateList);
    }

    public final void updateStroke() {
        // The stroke is drawn on the foreground content drawable rather than on the background.
        foregroundContentDrawable.setStroke(strokeWidth, strokeColor);
    }
}
