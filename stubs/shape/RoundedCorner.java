// Stands in for the Material library's RoundedCornerTreatment.
package shape;

public class RoundedCorner extends corner.CornerTreatment {
}
