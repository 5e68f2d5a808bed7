package callback;

import app.openid.log.OpenIdState;

import com.oplus.nas.data.acc.executor.GameCelluarNetworkInfo;

import logging.AccLogger;

/** Receives the DUID that IdFetchTask fetched for a game session (null when no service has it). */
public final class OpenIdCallback implements OpenIdState.ResultReceiver {
    public final GameCelluarNetworkInfo owner;

    public OpenIdCallback(GameCelluarNetworkInfo owner) {
        this.owner = owner;
    }

    public void onDuidResult(String duid) {
        OpenIdState.openId = duid;
        AccLogger.debug("OpenIdCallback", duid == null ? "no id service" : "duid received");
    }
}
