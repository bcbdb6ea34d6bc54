package com.valdania.minidigi.common.android.coreservice.api;

import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.api.ICallback;

interface IBluetoothApiService {
    DTSResultSet openBluetooth();
    DTSResultSet searchBluetoothDevice();
    DTSResultSet cancelSearchBluetoothDevice();
    DTSResultSet connectDevice(String address);
    DTSResultSet disConnectDevice();
    DTSResultSet getBondedDevice();
    DTSResultSet getConnectionStatus();
    DTSResultSet readResource(int callbackType, int resourceId, String packageName);
    DTSResultSet readResources(int callbackType, in int[] resourceIds, String packageName);
    DTSResultSet writeResource(int callbackType, int resourceId, in byte[] value, String packageName);
    DTSResultSet writeResources(int callbackType, in Map resourceMap, String packageName);
    DTSResultSet writeResource4Wait(int resID, in byte[] value);
    DTSResultSet writeResources4Wait(in Map resourceMap);
    DTSResultSet writeRecord(int callbackType, int type, int diffCode, in byte[] data, String packageName);
    DTSResultSet writeRecords(int callbackType, in byte[] data, String packageName);
    DTSResultSet writeRecord4Wait(int type, int diffCode, in byte[] data);
    DTSResultSet writeRecords4Wait(in byte[] data);
    DTSResultSet setTimeOut(int time);
    DTSResultSet setRetryCount(int count);
    DTSResultSet getTimeOut();
    DTSResultSet getRetryCount();
    void registerCallback(ICallback cb, String packageName);
    void unregisterCallback(ICallback cb, String packageName);
    DTSResultSet readUserFile(int callbackType, in byte[] offset, int size, String packageName);
    DTSResultSet sendEventData(in byte[] value);
    DTSResultSet getNoWriteRecordsNum();
    DTSResultSet doControlWriteRecords(boolean flg);
    DTSResultSet deleteNoWriteRecords();
    DTSResultSet getEventData();
    DTSResultSet sendCommand(int callbackType, int commandId, in byte[] data, String packageName);
}
