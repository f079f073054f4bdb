// Stand-in for the Polyv SDK's com.easefun.polyvsdk.PolyvSDKClient (not served by any registry),
// with the members IjkUtil calls. The download folder is the system property "polyv.download.dir";
// unset, there is no local copy of any video.
package com.easefun.polyvsdk;

import java.io.File;

public class PolyvSDKClient {
    private static final PolyvSDKClient instance = new PolyvSDKClient();

    public static PolyvSDKClient getInstance() {
        return instance;
    }

    public File getDownloadDir() {
        String dir = System.getProperty("polyv.download.dir");
        return dir == null ? null : new File(dir);
    }

    public String getSign(String ts, String vid) {
        return SDKUtil.MD5(ts + vid);
    }

    // Port of the SDK's local HLS server (nothing listens on it here: the stand-in player plays nothing).
    public int getPort() {
        return 19999;
    }

    public String getUserId() {
        return "";
    }
}
