// Stands in for the Material library's corner treatment (com.google.android.material.shape
// CornerTreatment) as these files see it; CARD_VIEW_ATTRS is cardview's CardView styleable.
package corner;

public class CornerTreatment {
    public static final int[] CARD_VIEW_ATTRS = androidx.cardview.R.styleable.CardView;
}
