// Stands in for the animation library's logger (com.airbnb.lottie.utils Logger) as the asset
// managers call it, with no message.
package l3;

public final class d_2 {
    public static void b() {
        com.airbnb.lottie.utils.Logger.debug("assets");
    }
}
