/*
 * Supplies a fixed device id to the logging settings; the other two id kinds are always null.
 */
package app.openid.log;

import com.oplus.log.Settings;

public final class DuidProvider implements Settings.IOpenIdProvider {
    public final String duid;

    public DuidProvider(String duid) {
        this.duid = duid;
    }

    @Override
    public final String getDuid() {
        return this.duid;
    }

    @Override
    public final String getGuid() {
        return null;
    }

    @Override
    public final String getOuid() {
        return null;
    }
}
