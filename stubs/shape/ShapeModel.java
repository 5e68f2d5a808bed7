// Stands in for the Material library's shape appearance model (ShapeAppearanceModel): it wraps
// one and shows its corners as these files' treatment types.
package shape;

import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

import corner.CornerTreatment;

public class ShapeModel {
    public final ShapeAppearanceModel model;
    public final CornerTreatment topLeftCorner;
    public final CornerTreatment topRightCorner;
    public final CornerTreatment bottomRightCorner;
    public final CornerTreatment bottomLeftCorner;
    public final CornerSize topRightCornerSize;
    public final CornerSize bottomRightCornerSize;
    public final CornerSize bottomLeftCornerSize;

    public ShapeModel(ShapeAppearanceModel model) {
        this.model = model;
        topLeftCorner = corner(model.getTopLeftCorner());
        topRightCorner = corner(model.getTopRightCorner());
        bottomRightCorner = corner(model.getBottomRightCorner());
        bottomLeftCorner = corner(model.getBottomLeftCorner());
        topRightCornerSize = model.getTopRightCornerSize();
        bottomRightCornerSize = model.getBottomRightCornerSize();
        bottomLeftCornerSize = model.getBottomLeftCornerSize();
    }

    public ShapeModel(Builder builder) {
        this(builder.builder.build());
    }

    private static CornerTreatment corner(com.google.android.material.shape.CornerTreatment treatment) {
        if (treatment instanceof RoundedCornerTreatment) {
            return new RoundedCorner();
        }
        // Any treatment other than rounded or cut becomes a plain CornerTreatment, and each result
        // is a new object, unlike ShapeAppearanceModel, whose corner getters return the treatment
        // instance it holds.
        return treatment instanceof CutCornerTreatment ? new CutCorner() : new CornerTreatment();
    }

    public static class Builder {
        public final ShapeAppearanceModel.Builder builder;

        public Builder(ShapeModel model) {
            builder = model.model.toBuilder();
        }

        public Builder setAllCornerSizes(float size) {
            builder.setAllCornerSizes(size);
            return this;
        }
    }
}
