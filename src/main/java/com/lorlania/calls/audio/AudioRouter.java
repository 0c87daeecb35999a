/*
 * Switches call audio between earpiece, speaker and Bluetooth at two levels: the Linphone core's
 * default output device and the AudioManager's mode, SCO and speakerphone flags. enterCall is used
 * when a call starts, apply can be called repeatedly during a call to change the route, and
 * leaveCall clears SCO and speakerphone and returns to normal mode. Every platform call is
 * guarded, so failures are logged or ignored rather than thrown to the caller.
 */
package com.lorlania.calls.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import org.linphone.core.AudioDevice;
import org.linphone.core.Core;

/**
 * Applies audio routing for active calls: switches the audio manager into communication mode
 * and directs playback to the earpiece, speaker or a Bluetooth device via both the Linphone
 * engine and the platform AudioManager.
 */
public final class AudioRouter {
    private static final String TAG = "AudioRouter";

    /**
     * EARPIECE is also what apply falls back to in its default branch.
     */
    public enum Route { EARPIECE, SPEAKER, BLUETOOTH }

    private AudioRouter() { }

    private static AudioManager manager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void enterCall(Context context) {
        AudioManager am = manager(context);
        // When the audio service is unavailable, every public method here does nothing.
        if (am == null) return;
        try {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Throwable t) {
            Log.w(TAG, "setMode failed", t);
        }
    }

    public static void leaveCall(Context context) {
        AudioManager am = manager(context);
        if (am == null) return;
        try {
            // SCO, the chosen communication device and the speakerphone are switched off before
            // the mode returns to normal, so no routing flag stays set after the call.
            am.stopBluetoothSco();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
            am.setBluetoothScoOn(false);
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Throwable t) {
            Log.w(TAG, "restore audio failed", t);
        }
    }

    public static void apply(Context context, Core core, Route route) {
        AudioManager am = manager(context);
        if (am == null) return;
        try {
            // The mode is set again here so that apply works even if enterCall was never called. A
            // failure at this step is ignored.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Throwable ignored) { }

        // Engine-level output device selection: first device matching the route.
        if (core != null) {
            try {
                AudioDevice selected = null;
                // The first device in the core's list order that matches the route wins. For
                // BLUETOOTH, wired headsets and hearing aids also match. If nothing matches, the
                // engine's output device is left unchanged.
                for (AudioDevice device : core.getAudioDevices()) {
                    AudioDevice.Type type = device.getType();
                    if (route == Route.BLUETOOTH && (type == AudioDevice.Type.Bluetooth
                            || type == AudioDevice.Type.BluetoothA2DP
                            || type == AudioDevice.Type.Headset
                            || type == AudioDevice.Type.HearingAid)) {
                        selected = device;
                        break;
                    }
                    if (route == Route.SPEAKER && type == AudioDevice.Type.Speaker) {
                        selected = device;
                        break;
                    }
                    if (route == Route.EARPIECE && (type == AudioDevice.Type.Earpiece
                            || type == AudioDevice.Type.Telephony)) {
                        selected = device;
                        break;
                    }
                }
                if (selected != null) core.setDefaultOutputAudioDevice(selected);
            } catch (Throwable t) {
                Log.w(TAG, "engine route failed", t);
            }
        }

        // Platform-level routing.
        try {
            switch (route) {
                case BLUETOOTH:
                    am.setSpeakerphoneOn(false);
                    // From Android 12 (S) the headset's SCO device is chosen as the communication
                    // device, which starts its link, and the SCO flag is set. Earlier releases
                    // start the SCO link explicitly first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        for (AudioDeviceInfo device : am.getAvailableCommunicationDevices()) {
                            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                am.setCommunicationDevice(device);
                                break;
                            }
                        }
                        am.setBluetoothScoOn(true);
                    } else {
                        am.startBluetoothSco();
                        am.setBluetoothScoOn(true);
                    }
                    break;
                case SPEAKER:
                    am.stopBluetoothSco();
                    am.setBluetoothScoOn(false);
                    am.setSpeakerphoneOn(true);
                    break;
                // Any route without its own case is handled like the earpiece: SCO stopped and
                // speaker off.
                case EARPIECE:
                default:
                    am.stopBluetoothSco();
                    am.setBluetoothScoOn(false);
                    am.setSpeakerphoneOn(false);
                    break;
            }
        } catch (Throwable t) {
            Log.w(TAG, "AudioManager route failed", t);
        }
    }

    /** Whether the Bluetooth adapter is enabled and a headset profile is connected. */
    public static boolean isBluetoothAvailable(Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The method returns false when there is no adapter, when the adapter is off, or when
            // any call throws. Only a connected headset profile gives true.
            if (adapter == null || !adapter.isEnabled()) return false;
            int state = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            return state == BluetoothProfile.STATE_CONNECTED;
        } catch (Throwable t) {
            return false;
        }
    }
}
