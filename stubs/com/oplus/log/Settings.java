// Stands in for the log SDK's settings: the open-id provider it asks for device ids.
package com.oplus.log;

public class Settings {
    public interface IOpenIdProvider {
        String getDuid();
        String getGuid();
        String getOuid();
    }
}
