/*
 * Keeps the selected chapter positions for each editing screen in one static map, keyed by strings
 * such as the two edit keys below, and checks the network before an action. Each map access locks
 * on the map itself. getSelected hands out the stored list, so reading or changing that list
 * happens outside the lock. checkNetworkThenRun calls onNoNetwork or onContinue directly, or calls
 * onAlertShown and shows a dialog whose buttons report confirm or cancel.
 */
package com.torbedor.iReader.cartoon.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 漫画编辑缓存 选中方法
 */
public class CartoonChapterSelection {
    /**
     * Each value is the list of selected positions for its key; the linked map keeps keys in
     * insertion order.
     */
    private static final LinkedHashMap<String, ArrayList<Integer>> selectedMap = new LinkedHashMap<String, ArrayList<Integer>>();
    public static final String CHAPTER_EDIT_KEY = "Cartoon_Chapter_Edit"; //目录编辑
    public static final String DOWNLOAD_EDIT_KEY = "Cartoon_Download_Edit"; //下载管理编辑

    /**
     * Replaces the key's selection with the given positions. Passing the very list that
     * getSelected returned for the same key leaves that list empty, because clear() runs on it
     * before addAll reads from it.
     */
    public static final void putSelected(String key, ArrayList<Integer> chapters) {
        synchronized(selectedMap) {
            ArrayList<Integer> selecteds = null;
            if (selectedMap.containsKey(key)) {
                selecteds = selectedMap.get(key);
            } else {
                selecteds = new ArrayList<Integer>();
            }
            // The cleared and refilled list is the one stored: the map keeps its own copy, so the
            // caller's later changes do not show through.
            selecteds.clear();
            selecteds.addAll(chapters);
            selectedMap.put(key, selecteds);
        }
    }

    /**
     * Returns the stored list itself, not a copy, or null when the key has no selection.
     */
    public static final ArrayList<Integer> getSelected(String key) {
        synchronized(selectedMap) {
            return  selectedMap.get(key);
        }
    }

    public static final void removeSelected(String key, Integer position) {
        synchronized(selectedMap) {
            if (selectedMap.containsKey(key)) {
                ArrayList<Integer> mList = selectedMap.get(key);
                // Because position is an Integer, List.remove(Object) runs: it drops the first
                // element equal to that value, not the element at that index. An absent key or
                // value changes nothing.
                mList.remove(position);
            }
        }
    }

    public static final void clearSelected(String key) {
        synchronized(selectedMap) {
            selectedMap.remove(key);
        }
    }

    /**
     * Duplicates are not checked, so adding a position twice stores it twice, and removeSelected
     * must then run twice to clear it.
     */
    public static final void addSelected(String key, int position) {
        synchronized(selectedMap) {
            if (selectedMap.containsKey(key)) {
                ArrayList<Integer> mList = selectedMap.get(key);
                mList.add(position);
            } else {
                ArrayList<Integer> mList = new ArrayList<Integer>();
                mList.add(position);
                selectedMap.put(key, mList);
            }
        }
    }

    public static final boolean isSelected(String key, int position) {
        synchronized(selectedMap) {
            if (selectedMap.containsKey(key)) {
                ArrayList<Integer> mList = selectedMap.get(key);
                return  mList.contains(position);
            }
            return false;
        }
    }

    public interface NetAlertCallback {
        public void onAlertShown();
        public void onNoNetwork();
        public void onConfirm();
        public void onCancel();
        public void onContinue();
    }

    /**
     * 弹出流量网络提示并询问是否继续操作，或提示无网络
     */
    public static final void checkNetworkThenRun(Activity activity, int alertDialogId, final NetAlertCallback callback) {
        // A net type of -1 goes to onNoNetwork. Any type other than 3 shows the alert only while
        // the alert setting is on. Every remaining case runs onContinue.
        final int netType = DeviceInfor.getNetType(APP.getAppContext());
        if (netType == -1) {
            callback.onNoNetwork();
        } else if (netType != 3 && CartoonHelper.isNetworkAlertEnable()) { //不是WIFI，且设置中的网络流量提示开启
            // onAlertShown fires before the activity check, so with a null or non-ActivityBase
            // activity the caller gets it, but no dialog appears and neither onConfirm nor
            // onCancel follows.
            callback.onAlertShown();
            if (activity == null || !(activity instanceof ActivityBase)) {
                return;
            }
            ViewGroup layout = (ViewGroup) LayoutInflater.from(activity)
                    .inflate(R.layout.cartoon_window_net_alert, null);
            Util.applyAlertDialogCenterMargin(layout);
            TextView msg = (TextView) layout.findViewById(R.id.delete_source_show);
            msg.setText(R.string.chapter_net_not_remind);
            CheckBox mCheckBox = (CheckBox) layout.findViewById(R.id.delete_source_checkbox);
            // The checkbox's selected state is flipped by hand, and the setting is stored as its
            // inverse: ticking the box turns the alert off for later checks.
            mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                    CartoonHelper.setNetworkAlertEnable(!v.isSelected());
                }
            });
            ActivityBase act = (ActivityBase) activity;
            act.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                public void onEvent(int which, Object msg) {
                    if (callback != null) {
                        // Button 11 calls onConfirm, button 1 calls nothing, and any other value
                        // calls onCancel.
                        if (which == 11) {
                            callback.onConfirm();
                        } else if (which != 1) {
                            callback.onCancel();
                        }
                    }
                }
            });
            act.getAlertDialogController().showDialog(activity, layout, "",
                    alertDialogId, false, false);
        } else {
            callback.onContinue();
        }
    }
}
