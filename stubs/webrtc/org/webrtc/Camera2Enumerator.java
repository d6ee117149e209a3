// Stand-in for WebRTC's Camera2Enumerator (org.webrtc): the device has a back camera "0" and a front
// camera "1".
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

public class Camera2Enumerator {
  static final String[] DEVICE_NAMES = {"0", "1"};

  public Camera2Enumerator(Context context) {}

  public String[] getDeviceNames() {
    return DEVICE_NAMES.clone();
  }

  public boolean isFrontFacing(String deviceName) {
    return "1".equals(deviceName);
  }

  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    if (!Arrays.asList(DEVICE_NAMES).contains(deviceName)) return null;
    return new CameraVideoCapturer(isFrontFacing(deviceName));
  }
}
