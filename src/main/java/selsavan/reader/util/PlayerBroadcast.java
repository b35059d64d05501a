/*
 * Sets the shared AppConstants.playerShown flag and broadcasts it as the "playerShow" extra on
 * com.nr.android.UPDATE_ACTION, so receivers can show or hide the online player.
 */
package selsavan.reader.util;

import android.content.Context;
import android.content.Intent;

public class PlayerBroadcast {

    //通知在线播放器显示
    public static void notifyPlayerShow(Context cxt) {
        AppConstants.playerShown = true;
        Intent intent = new Intent("com.nr.android.UPDATE_ACTION");
        intent.putExtra("playerShow", AppConstants.playerShown);
        // Only the show broadcast includes stopped packages; the hide broadcast does not.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        cxt.sendBroadcast(intent);
    }

    //通知在线播放器隐藏
    public static void notifyPlayerHide(Context cxt) {
        AppConstants.playerShown = false;
        Intent intent = new Intent("com.nr.android.UPDATE_ACTION");
        intent.putExtra("playerShow", AppConstants.playerShown);
        cxt.sendBroadcast(intent);
    }
}
