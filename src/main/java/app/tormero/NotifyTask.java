/*
 * Runs one deferred call whose owner and payload types depend on kind. For kind 0 it handles a
 * netlink notification from MainIpListener. For code 201 carrying a game main server address, it
 * unpacks the 32-bit address into the tracker's mainIp and passes the uid and dotted address to
 * the shared GameCelluarNetworkInfo instance. Any other kind calls
 * DataLimitService.queryPolicyState with the owner, the code and the payload as an AtomicInteger.
 */
package app.tormero;

import com.oplus.nas.data.acc.executor.GameCelluarNetworkInfo;
import com.oplus.nas.data.datalimit.DataLimitService;
import com.oplus.netlink.proto.OplusNetlinkMsgProto;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

public final class NotifyTask implements Runnable {
    /**
     * Picks the branch in run; owner and payload are cast to types that depend on it.
     */
    public final int kind;
    public final int code;
    public final Object owner;
    public final Object payload;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GameIpTracker.MainIpListener listener = (GameIpTracker.MainIpListener) this.owner;
                OplusNetlinkMsgProto.NotifyMessage notifyMessage = (OplusNetlinkMsgProto.NotifyMessage) this.payload;
                // Notifications with any other code are ignored.
                if (this.code == 201) {
                    GameIpTracker gameIpTracker = listener.tracker;
                    try {
                        gameIpTracker.log("getGameServerIp");
                        if (!notifyMessage.hasNotifyGameMainServerIp()) {
                            gameIpTracker.log("game main service ip is null");
                            return;
                        }
                        int gameUid = notifyMessage.getNotifyGameMainServerIp().getGameUid();
                        // For example, battleIp 0xC0A80001 yields the bytes 192, 168, 0, 1 and the
                        // host address 192.168.0.1.
                        int battleIp = notifyMessage.getNotifyGameMainServerIp().getBattleIp();
                        // Unpack the IPv4 address, most significant byte first
                        gameIpTracker.mainIp = InetAddress.getByAddress(
                                new byte[]{
                                        (byte) ((battleIp >> 24) & 0xff),
                                        (byte) ((battleIp >> 16) & 0xff),
                                        (byte) ((battleIp >> 8) & 0xff),
                                        (byte) (battleIp & 0xff)
                                }
                        );
                        gameIpTracker.log("game main service ip is " + gameIpTracker.mainIp.getHostAddress() + ", game uid = " + gameUid);
                        GameCelluarNetworkInfo gameCelluarNetworkInfo;
                        // If sInstance is null, the call below throws and the catch only logs it.
                        synchronized (GameCelluarNetworkInfo.class) {
                            gameCelluarNetworkInfo = GameCelluarNetworkInfo.sInstance;
                        }
                        gameCelluarNetworkInfo.restoreIpAddress(gameUid, gameIpTracker.mainIp.getHostAddress());
                        return;
                    } catch (Exception e) {
                        gameIpTracker.log("getGameServerIp: error");
                        return;
                    }
                }
                return;
            default:
                // Any kind other than 0 ends here.
                DataLimitService.queryPolicyState((DataLimitService) this.owner, this.code, (AtomicInteger) this.payload);
        }
    }

    /**
     * The argument order differs from the field order: kind comes last, so new
     * NotifyTask(listener, eventId, msg, 0) stores the listener as owner and eventId as code.
     */
    public NotifyTask(Object owner, int code, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }
}
