/*
 * Static entry point for configuring the kit, so callers need no instance. Apart from getVersion,
 * which returns a fixed string, the setters hand their argument unchanged to a matching static
 * setter on WirelessUSGFragment, and the kit's view code reads the values from there.
 * registerCallback wires the host's WirelessUSGCallback in the same way.
 */
package com.mimero.wirelessusgkit.externalinterface;

import android.graphics.Bitmap;

import com.mimero.wirelessusgkit.view.WirelessUSGFragment;

public class WirelessUSGSetting {

    /**
     * Integer layout codes; selectReportLayout passes whatever int it is given, unchanged, to
     * WirelessUSGFragment.setReportType.
     */
    public static final int REPORT_DESCRIBES = 0x00;
    public static final int REPORT_DESCRIBES_DIAGNOSE = 0x01;

    /**
     * SDK版本
     */
    public static String getVersion(){
        return "1.10.29";
    }

    /**
     * 设置患者信息
     */
    public static void setPatientInfo(String patientInfo){
        WirelessUSGFragment.setPatientInfo(patientInfo);
    }

    /**
     * 注册回调
     */
    public static void registerCallback(WirelessUSGCallback callback){
        // The registered callback is what receives the save, live-frame, Wi-Fi and exit events
        // declared in WirelessUSGCallback.
        WirelessUSGFragment.registerCallback(callback);
    }

    /**
     * 设置默认存储路径
     */
    public static void setDefaultPath(String path){
        WirelessUSGFragment.setDefaultPath(path);
    }

    /**
     * 设置报告模板路径
     */
    public static void setReportTemplate(String path){
        WirelessUSGFragment.setReportTemplate(path);
    }

    /**
     * 设置客户的组织单位
     */
    public static void setReportOrganization(String organization){

    }

    /**
     * 设置报告logo
     */
    public static void setReportLogo(Bitmap bitmap){

    }


    /**
     * 选择报告排版方式
     */
    public static void selectReportLayout(int reportType){
        WirelessUSGFragment.setReportType(reportType);
    }

    /**
     * 禁用Wi-Fi连接功能
     * @param disable true：禁用
     *                false：不禁用
     */
    public static void disableWifiConnection(boolean disable){
        // The flag is forwarded as given; true switches the kit's Wi-Fi connection feature off.
        WirelessUSGFragment.setDisableWifiConnection(disable);
    }

    /**
     * 是否启用可视化缩略图列表
     * @param enable
     *          true : 启用
     *          false : 不启用
     */
    public static void enableImageList(boolean enable){
        WirelessUSGFragment.setEnableReportImagesList(enable);
    }


}
