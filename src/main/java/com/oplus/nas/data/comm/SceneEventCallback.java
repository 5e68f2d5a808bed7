/*
 * Turns DeepThinker device events into scene states on DataSceneEvent and sends scene-change and
 * conference notifications to its listeners. onEventStateChanged does no work itself: it posts an
 * EventDispatchTask to the outer mainHandler. handleEventResult is a static entry point to
 * applyEventResult. applyEventResult maps the event status to a state, stores it in the field for
 * the event id, and then checks again whether any scene is active.
 */
package com.oplus.nas.data.comm;

import android.os.BaseBundle;

import callback.EventCallback;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;

import java.util.Iterator;

class SceneEventCallback extends EventCallback {
    public final DataSceneEvent outer;

    private void applyEventResult(DeviceEventResult deviceEventResult) {
        int state;
        int eventId = deviceEventResult.e();
        int status = deviceEventResult.b();
        String pkg = deviceEventResult.k();
        NetworkUtils.logDebugWithTag("DataSceneEvent", "new event: event=" + eventId + ", status=" + status + ", pkg=" + pkg);
        // Status 0 maps to state 1, status 1 to state 0, and any other status to 2; for example,
        // status 5 gives state 2.
        if (status == 0) {
            state = 1;
        } else {
            state = status == 1 ? 0 : 2;
        }
        // Event 214 is only logged, and ids outside the handled set change no field, but every
        // event still reaches the active check at the end.
        if (eventId != 205) {
            if (eventId != 214) {
                if (eventId != 222) {
                    switch (eventId) {
                        case 209:
                            NetworkUtils.logDebugWithTag("DataSceneEvent", "sceneevent SCENE_MODE_VIDEO " + state);
                            this.outer.videoModeScene = state;
                            break;
                        case 210:
                            NetworkUtils.logDebugWithTag("DataSceneEvent", "sceneevent FILE_DOWNLOAD " + state);
                            this.outer.downloadScene = state;
                            break;
                        case 211:
                            NetworkUtils.logDebugWithTag("DataSceneEvent", "sceneevent GAME " + state);
                            this.outer.gameScene = state;
                            break;
                        case 212:
                            NetworkUtils.logDebugWithTag("DataSceneEvent", "sceneevent VIDEO_LIVE " + state);
                            this.outer.videoLiveScene = state;
                            break;
                    }
                } else {
                    NetworkUtils.logDebugWithTag("DataSceneEvent", "sceneevent CONFERENCE " + state);
                    // A conference event with status 2 carries a bundle instead of a state. A
                    // changed_state of 0 is reported as active and any other value as inactive,
                    // passed with the package to each listener, and conferenceScene stays as it
                    // was.
                    if (status == 2) {
                        BaseBundle bundle = deviceEventResult.i();
                        if (bundle != null) {
                            int innerStatus = bundle.getInt("changed_state");
                            NetworkUtils.logDebugWithTag("DataSceneEvent", "inner status = " + innerStatus);
                            boolean active = innerStatus == 0;
                            Iterator it = this.outer.listeners.iterator();
                            while (it.hasNext()) {
                                ((DataSceneEvent.ISceneEventChange) it.next()).onConferenceEvent(pkg, active);
                            }
                        }
                    } else {
                        this.outer.conferenceScene = state;
                    }
                }
            } else {
                NetworkUtils.logDebugWithTag("DataSceneEvent", "sceneevent FILE_UPLOAD " + state);
            }
        } else {
            NetworkUtils.logDebugWithTag("DataSceneEvent", "sceneevent VIDEO " + state);
            this.outer.videoScene = state;
        }
        // States are never negative, so one non-zero field makes the sum positive. For example, a
        // game event while video is already active sends nothing, because sceneActive is already
        // true.
        if (this.outer.videoScene + this.outer.videoModeScene + this.outer.gameScene + this.outer.videoLiveScene + this.outer.downloadScene + this.outer.conferenceScene > 0) {
            if (!this.outer.sceneActive) {
                this.outer.sceneActive = true;
                this.outer.notifySceneState(true);
                NetworkUtils.logDebugWithTag("DataSceneEvent", "SceneEvent send event");
                return;
            }
            return;
        }
        if (this.outer.sceneActive) {
            this.outer.sceneActive = false;
            this.outer.notifySceneState(false);
            NetworkUtils.logDebugWithTag("DataSceneEvent", "SceneEvent remove event");
        }
    }

    @Override // callback.EventCallback
    public void onEventStateChanged(DeviceEventResult deviceEventResult) {
        // Hands the result to mainHandler inside an EventDispatchTask, so the scene fields are not
        // written on the calling thread.
        outer.mainHandler.post(new EventDispatchTask(this, deviceEventResult, 0));
    }

    public SceneEventCallback(DataSceneEvent event) {
        this.outer = event;
    }

    /**
     * Gives code outside this class access to the private applyEventResult.
     */
    public static void handleEventResult(SceneEventCallback callback, DeviceEventResult result) {
        callback.applyEventResult(result);
    }
}
