/*
 * Callback interface through which the kit reports saved images, videos, reports and dcm files as
 * a path and a value, live frames, Wi-Fi connecting and exit.
 */
package com.mimero.wirelessusgkit.externalinterface;

import android.graphics.Bitmap;

public interface WirelessUSGCallback {
    //图片保存成功回调
    void onSaveImage(String path, String value);
    //录像保存成功回调
    void onSaveVideo(String path, String value);
    //报告保存成功回调
    void onSaveReport(String path, String value);
    //dcm保存成功
    void onSaveDcm(String path, String value);
    //接收到实时图片
    void onRealTimeImage(Bitmap bitmap);
    //wifi正在连接
    void onWifiConnecting();
    //退出
    void onFinish();
}
