package ak.im.ui.activity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

/**
 * One run of MainActivity.recoverSingleTransform that TransformResultListener continues: the
 * stored transform table, its task names and the index of the task being forwarded.
 */
class TransformGroup {
    final MainActivity mainActivity;
    final JSONObject json;
    final ArrayList<String> items;
    final int remaining;

    TransformGroup(MainActivity mainActivity, JSONObject json, ArrayList<String> items, int remaining) {
        this.mainActivity = mainActivity;
        this.json = json;
        this.items = items;
        this.remaining = remaining;
    }
}
