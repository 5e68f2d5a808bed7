// Stands in for the Material library's CutCornerTreatment.
package shape;

public class CutCorner extends corner.CornerTreatment {
}
