/*
 * Sends traffic-limit commands as text to the oplusnetcmd service through oplusNetdCmdParse and
 * turns each reply into success or failure. The service binder is fetched in the constructor and
 * fetched again lazily in runOplusNetdCmd. It is dropped after a RemoteException, so the next call
 * reconnects. setRule, deleteRule and the enable helpers build command strings, using keyTypeName
 * and directionName for the type and direction words. They return true only when the reply is
 * exactly "success".
 */
package com.oplus.nas.data.datalimit;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.network.IOplusNetworkCmdService;
import com.oplus.network.stats.SpeedKey;

import util.EffectUtils;

public final class DataLimitCmd {
    /** Call netd  IOplusCmd**/
    public IOplusNetworkCmdService netdService;

    public DataLimitCmd() {
        initService();
    }

    public final void initService() {
        try {
            if (this.netdService == null) {
                // asInterface over a null binder gives null, which runOplusNetdCmd checks before
                // each command.
                this.netdService = IOplusNetworkCmdService.Stub.asInterface(ServiceManager.getService("oplusnetcmd"));
                Log.d("DataLimitCmd", "mOplusCmd  init " + this.netdService);
            }
        } catch (Exception e) {
            Log.e("DataLimitCmd", EffectUtils.newBuilderWith("mOplusCmd  init failed").append(e.getMessage()).toString());
        }
    }

    /**
     * Returns the service's reply, or "fail" when the service cannot be obtained, returns null, or
     * throws.
     */
    public final String runOplusNetdCmd(String cmd, int[] arrayCode) {
        String result = "fail";
        try {
            if (this.netdService == null) {
                initService();
            }
            if (this.netdService == null) {
                Log.d("DataLimitCmd", "mOplusNetd is null");
                return "fail";
            }
            String str = this.netdService.oplusNetdCmdParse(cmd, arrayCode);
            if (str == null) {
                str = "fail";
            }
            Log.d("DataLimitCmd", "reflectOplusNetdCmd " + cmd + ", return " + str);
            result = str;
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag("DataLimitCmd", "reflectOplusNetdCmd fail e = " + e);
            // Only a RemoteException discards the binder, so the next call runs initService again;
            // other exceptions keep it.
            if (e instanceof RemoteException) {
                this.netdService = null;
            }
        }
        NetworkUtils.logDebugWithTag("DataLimitCmd", "reflectOplusNetdCmd result = " + result);
        return result;
    }

    /**
     * Sends "opluslimitcmd setrule <ifname> <up|down> <type> <value> <limitRate> <velocity>". For
     * direction 1 and key type 5, the words are "down" and "socket".
     */
    public final boolean setRule(String interfaceName, int direction, SpeedKey key, long limitRate, long velocity) {
        String cmd = EffectUtils.newBuilderWithThreeStrings("opluslimitcmd setrule ", interfaceName, " ").append(directionName(direction)).append(" ").append(keyTypeName(key.mKeyType)).append(" "+ key.value + " " + limitRate + " " + velocity).toString();
        String result = runOplusNetdCmd(cmd, new int[]{0});
        NetworkUtils.logDebugWithTag("DataLimitCmd", "opluslimitcmd setrule, result = " + result + ", ifname:" + interfaceName + ", type:" + directionName(direction) + ", speedKey:" + key + ", rate:" + limitRate + ", cell:" + velocity);
        return result.equals("success");
    }

    /** Sends: opluslimitcmd delrule <ifname> <up/down> <type> <value> **/
    public final boolean deleteRule(String interfaceName, int direction, SpeedKey key) {
        String cmd = EffectUtils.newBuilderWithThreeStrings("opluslimitcmd delrule ", interfaceName, " ").append(directionName(direction)).append(" ").append(keyTypeName(key.mKeyType)).append(" "+ key.value).toString();
        String result = runOplusNetdCmd(cmd, new int[]{0});
        NetworkUtils.logDebugWithTag("DataLimitCmd", "opluslimitcmd delrule, result = " + result + ", ifname:" + interfaceName + ", type:" + directionName(direction) + ", socket:" + key);
        return result.equals("success");
    }

    /**
     * Both branches send a one-line interface command and succeed only on an exact "success"
     * reply.
     */
    public final boolean setInterfaceEnabled(String ifname, boolean enable) {
        if (enable) {
            String cmd = EffectUtils.concat("opluslimitcmd enable interface ", ifname);
            String result = runOplusNetdCmd(cmd, new int[]{0});
            NetworkUtils.logDebugWithTag("DataLimitCmd", "opluslimitcmd enable interface, result = " + result + ", ifname:" + ifname);
            return result.equals("success");
        }
        // disabled
        String cmd = EffectUtils.concat("opluslimitcmd disable interface ", ifname);
        String result = runOplusNetdCmd(cmd, new int[]{0});
        NetworkUtils.logDebugWithTag("DataLimitCmd", "opluslimitcmd disable interface, result = " + result + ", ifname:" + ifname);
        return result.equals("success");
    }

    public final boolean setAllEnabled(boolean enable) {
        if (enable) {
            String result = runOplusNetdCmd("opluslimitcmd enable all", new int[]{0});
            NetworkUtils.logDebugWithTag("DataLimitCmd", "opluslimitcmd enable all, result = " + result);
            return result.equals("success");
        }
        // disabled
        String result = runOplusNetdCmd("opluslimitcmd disable all", new int[]{0});
        NetworkUtils.logDebugWithTag("DataLimitCmd", "opluslimitcmd disable all, result = " + result);
        return result.equals("success");
    }

    /**
     * Maps SpeedKey.mKeyType values 1 to 5 to the command's type word; any other value gives null.
     */
    public final String keyTypeName(int keyType) {
        switch (keyType) {
            case 1:
                return "dpiuid";
            case 2:
                return "dpiapp";
            case 3:
                // dpi functions
                return "dpifunc";
            case 4:
                return "dpistream";
            case 5:
                return "socket";
            default:
                return null;
        }
    }

    /**
     * 0 maps to "up" and 1 to "down"; any other value gives null.
     */
    public final String directionName(int direction) {
        if (direction == 0) {
            return "up";
        } else if (direction == 1) {
            return "down";
        } else {
            return null;
        }
    }
}
