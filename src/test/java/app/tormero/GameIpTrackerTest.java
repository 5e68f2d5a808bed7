/*
 * Robolectric tests for GameIpTracker over the netlink stubs from NetlinkManagerTest.connect.
 * sentUids reads the game uid list from the request recorded under code 202, and the tracker's
 * listener is expected under notify code 201 while any uid is tracked. Work is posted to the main
 * looper, so each test idles it before checking.
 */
package app.tormero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyGameMainServerIp;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyMessage;

import java.util.List;

import kernel.CommNetlink;
import netlink.NetlinkManager;
import netlink.NetlinkManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameIpTrackerTest {
    NetlinkManager nm;
    GameIpTracker tracker;

    @Before
    public void setUp() throws Exception {
        nm = NetlinkManagerTest.connect();
        tracker = new GameIpTracker(Looper.getMainLooper());
    }

    List<Integer> sentUids() {
        return CommNetlink.INSTANCE.requests.get(202).getRequestSetGameMainStreamUid().getGameUidList();
    }

    @Test
    public void startSendsTheUidListAndStopRemovesDuplicatesThenUnregisters() {
        tracker.startCheck(1001);
        tracker.startCheck(1002);
        tracker.startCheck(1001);
        ShadowLooper.idleMainLooper();
        // Duplicates are kept: three starts send three uids.
        assertEquals(List.of(1001, 1002, 1001), sentUids());
        assertTrue(nm.connection.notifyListeners.get(201).contains(tracker.listener));
        // Stopping 1001 removes both of its entries.
        tracker.stopCheck(1001);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1002), sentUids());
        tracker.stopCheck(1002);
        ShadowLooper.idleMainLooper();
        // After the last uid stops, the request under 202 still lists 1002, and the listener is
        // unregistered.
        assertEquals(List.of(1002), sentUids());
        assertFalse(tracker.registered);
        assertFalse(nm.connection.notifyListeners.get(201).contains(tracker.listener));
    }

    @Test
    public void theFiftyFirstUidClearsTheList() {
        for (int uid = 0; uid < 51; uid++) {
            tracker.startCheck(uid);
        }
        ShadowLooper.idleMainLooper();
        // The 51st start empties the list instead of adding to it, so the last request sent holds
        // only the first 50.
        assertTrue(tracker.uidList.isEmpty());
        assertEquals(50, sentUids().size());
    }

    @Test
    public void foreignCodesAndMissingFieldsAreIgnored() {
        NotifyMessage ip = NotifyMessage.newBuilder().setNotifyGameMainServerIp(
                NotifyGameMainServerIp.newBuilder().setGameUid(1).setBattleIp(0x7f000001)).build();
        // A game-IP message under code 200, and code 201 with an empty message, both leave mainIp
        // unset.
        new NotifyTask(tracker.listener, 200, ip, 0).run();
        new NotifyTask(tracker.listener, 201, NotifyMessage.getDefaultInstance(), 0).run();
        assertNull(tracker.mainIp);
    }
}
