// Stands in for the animation library's network fetcher (com.airbnb.lottie.network
// LottieNetworkFetcher).
package fetch;

import com.airbnb.lottie.network.LottieNetworkFetcher;

public interface FetchListener extends LottieNetworkFetcher {
}
