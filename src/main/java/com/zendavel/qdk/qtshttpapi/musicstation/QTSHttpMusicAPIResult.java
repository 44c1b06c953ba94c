package com.zendavel.qdk.qtshttpapi.musicstation;

import com.lanmetro.common.library.datastruct.multizone.QCL_BluetoothDeviceInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayersList;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;

import java.util.ArrayList;

/**
 * The parsed answer of one Music Station call: its data (a QCL_AudioListInfo for lists, an
 * AuthLoginResultInfo for a login, a map for the now-playing and remote-player calls, ...) and,
 * for the output-device calls, the devices with the count the station reported.
 */
public class QTSHttpMusicAPIResult {
    private Object mResultData = null;
    private String mRenderDeviceCount = "";
    private ArrayList<QCL_RenderDeviceInfo> mRenderDeviceList = new ArrayList<>();
    private String mDmcPlayerCount = "";
    private ArrayList<QCL_DmcPlayersList> mDmcPlayersList = new ArrayList<>();
    private QCL_DmcPlayerStatus mDmcPlayerStatus = null;
    private String mBluetoothDeviceCount = "";
    private ArrayList<QCL_BluetoothDeviceInfo> mBluetoothDeviceList = new ArrayList<>();
    private QCL_BluetoothDeviceInfo mBluetoothDeviceStatus = null;

    public QTSHttpMusicAPIResult() {
    }

    public QTSHttpMusicAPIResult(Object resultData) {
        mResultData = resultData;
    }

    public Object getResultData() {
        return mResultData;
    }

    public String getRenderDeviceCount() {
        return mRenderDeviceCount;
    }

    public ArrayList<QCL_RenderDeviceInfo> getRenderDeviceList() {
        return mRenderDeviceList;
    }

    public void setRenderDevices(String count, ArrayList<QCL_RenderDeviceInfo> list) {
        mRenderDeviceCount = count;
        mRenderDeviceList = list;
    }

    public String getDmcPlayerCount() {
        return mDmcPlayerCount;
    }

    public ArrayList<QCL_DmcPlayersList> getDmcPlayersList() {
        return mDmcPlayersList;
    }

    public void setDmcPlayers(String count, ArrayList<QCL_DmcPlayersList> list) {
        mDmcPlayerCount = count;
        mDmcPlayersList = list;
    }

    public QCL_DmcPlayerStatus getDmcPlayerStatus() {
        return mDmcPlayerStatus;
    }

    public void setDmcPlayerStatus(QCL_DmcPlayerStatus status) {
        mDmcPlayerStatus = status;
    }

    public String getBluetoothDeviceCount() {
        return mBluetoothDeviceCount;
    }

    public ArrayList<QCL_BluetoothDeviceInfo> getBluetoothDeviceList() {
        return mBluetoothDeviceList;
    }

    public void setBluetoothDevices(String count, ArrayList<QCL_BluetoothDeviceInfo> list) {
        mBluetoothDeviceCount = count;
        mBluetoothDeviceList = list;
    }

    public QCL_BluetoothDeviceInfo getBluetoothDeviceStatus() {
        return mBluetoothDeviceStatus;
    }

    public void setBluetoothDeviceStatus(QCL_BluetoothDeviceInfo status) {
        mBluetoothDeviceStatus = status;
    }
}
