/*
 * Carries the receiver that IdFetchTask casts back to deliver the fetched device id.
 */
package app.openid.log;

public final class CallbackReceiverWrapper implements OpenIdState.ResultSource {
    public final OpenIdState.ResultReceiver receiver;

    public CallbackReceiverWrapper(OpenIdState.ResultReceiver resultReceiver) {
        this.receiver = resultReceiver;
    }
}
