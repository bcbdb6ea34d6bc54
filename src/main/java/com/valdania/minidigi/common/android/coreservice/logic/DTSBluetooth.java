/*
 * Manages the Bluetooth link to devices whose names pass a filter: turning the adapter on,
 * discovery, connecting, disconnecting and listing paired devices, all through one
 * BluetoothHelper. As that helper's state listener, it sends each state change as a
 * "com_valdania_dts_connection_state_changed" broadcast with a number code. On connect it also
 * saves the device address to an INI file and starts the communication threads. One instance is
 * used, reached through getInstance. setApp must come before any method that broadcasts or
 * registers receivers, since those go through the stored Application.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valdania.minidigi.common.android.coreservice.api.DTSDevice;
import com.valdania.minidigi.common.android.coreservice.bluetooth.BluetoothHelper;
import com.valdania.minidigi.common.android.coreservice.bluetooth.BluetoothRcvListener;
import com.valdania.minidigi.common.android.coreservice.bluetooth.BluetoothStateListener;
import com.valdania.minidigi.common.android.coreservice.common.DTSLogger;
import com.valdania.minidigi.common.android.coreservice.common.IniReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 蓝牙连接管理
 */
public class DTSBluetooth implements BluetoothStateListener {

    private static final DTSLogger LOG = DTSLogger.getLogger(DTSBluetooth.class);
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public BluetoothHelper mBluetoothHelper;

    /**
     * Created when the class loads, but its helper is only set by getInstance, so callers should
     * use getInstance rather than this field.
     */
    private static DTSBluetooth instance = new DTSBluetooth();
    private Application mApp;
    // 设备名正则表达式(仅允许：1.八位数字组成的设备名称 2.以DTS-开头的字符串)
    private static final String DTS_DEVICES_PATTERN = "\\d{8}|^DTS-\\d{1,10}";
    /**
     * matches() must cover the whole name. A valid name is exactly eight digits (12345678) or
     * "DTS-" plus 1 to 10 digits (DTS-42). "DTS-42A" and nine-digit names fail.
     */
    private static final Pattern pattern = Pattern.compile(DTS_DEVICES_PATTERN);

    /**
     * Set when the discovery receiver is registered, and cleared when the discovery-finished
     * broadcast unregisters it.
     */
    private boolean isDiscoveryReceiverRegistered;
    /**
     * Set once the adapter state receiver is registered and never cleared, so setApp registers it
     * only the first time.
     */
    private boolean isBluetoothStatusReceiverRegistered;

    public static DTSBluetooth getInstance() {
        if (instance.mBluetoothHelper == null) {
            instance.mBluetoothHelper = new BluetoothHelper();
        }
        return instance;
    }

    private DTSBluetooth() {
    }

    public void setApp(Application app) {
        this.mApp = app;
        // mApp is set before this because registering the receiver uses it. Becoming the helper's
        // listener routes connection events to the on* callbacks below.
        instance.mBluetoothHelper.setBluetoothStateListener(this);
        if (!isBluetoothStatusReceiverRegistered) {
            instance.registerBluetoothStatusReceiver();
        }
    }

    /**
     * set receiver
     */
    public void setBluetoothRcvListener(BluetoothRcvListener rcvlistener) {
        mBluetoothHelper.setBluetoothRcvListener(rcvlistener);
    }

    /**
     * remove receiver
     */
    public void removeBluetoothRcvListener() {
        mBluetoothHelper.removeBluetoothRcvListener();
    }

    /**
     * bluetooth send
     */
    public void send(byte[] out) {
        mBluetoothHelper.write(out);
    }

    @Override
    public void onDeviceConnecting() {
        Intent intent = new Intent("com_valdania_dts_connection_state_changed");
        // 3 means connecting. The other callbacks send 4 connected, 5 failed, 6 lost and 0 none,
        // and the adapter receiver sends 1 on and 2 off.
        intent.putExtra("com_valdania_dts_connection_state", 3);
        mApp.getBaseContext().sendBroadcast(intent);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice connectedDevice) {
        // 再接続先として保存
        new File(EventDataRcvService.mainFilePath).mkdirs();
        // Saves the address as deviceAddress under [BluetoothSetting] in the settings file. The
        // directory is made first because setPropValue creates only the file, not its parent
        // folders.
        IniReader.setPropValue(EventDataRcvService.mainFilePath + File.separator + EventDataRcvService.bluetoothSettingFile,
                "UTF-8", "BluetoothSetting", "deviceAddress", connectedDevice.getAddress());
        // send message
        Intent intent = new Intent("com_valdania_dts_connection_state_changed");
        intent.putExtra("com_valdania_dts_connection_state", 4);
        // The connected broadcast goes out before the communication and event-receiving threads
        // start.
        mApp.getBaseContext().sendBroadcast(intent);
        // DTS通信相关线程开始运行
        DTSCommunication.getInstance().start();
        EventDataRcvService.getInstance().start();
    }

    @Override
    public void onConnectionFailed() {
        // send message
        Intent intent = new Intent("com_valdania_dts_connection_state_changed");
        intent.putExtra("com_valdania_dts_connection_state", 5);
        mApp.getBaseContext().sendBroadcast(intent);
    }

    @Override
    public void onConnectionLost() {
        // send message
        Intent intent = new Intent("com_valdania_dts_connection_state_changed");
        intent.putExtra("com_valdania_dts_connection_state", 6);
        // A lost link pauses communication rather than stopping it as disConnect does, and nothing
        // is restarted here.
        mApp.getBaseContext().sendBroadcast(intent);
        // DTS通信相关线程暂停运行
        DTSCommunication.getInstance().pause();
    }

    @Override
    public void onConectionNone() {
        // send message
        Intent intent = new Intent("com_valdania_dts_connection_state_changed");
        intent.putExtra("com_valdania_dts_connection_state", 0);
        mApp.getBaseContext().sendBroadcast(intent);
    }

    /** openBluetoolth
     *
     * Open Bluetooth
     * @return integer
     */
    public int openBluetoolth() throws DTSCoreServiceException {
        try {
            // Returns 0 if Bluetooth is already on, 2 if the helper reports that opening
            // succeeded, and 1 otherwise.
            if (mBluetoothHelper.isBluetoothOpened()) {
                return 0;
            }
            boolean isOpened = mBluetoothHelper.openBluetooth();
            return isOpened ? 2 : 1;
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new DTSCoreServiceException(e.getMessage());
        }
    }

    /**
     * searchBluetoothDevice
     * Search Bluetooth device
     */
    public void searchBluetoothDevice() throws DTSCoreServiceException {
        try {
            // The receiver is registered before discovery starts, so found-device broadcasts reach
            // it. It unregisters itself when discovery finishes.
            registerDiscoveryReceiver();
            mBluetoothHelper.doDiscovery();
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new DTSCoreServiceException(e.getMessage());
        }
    }

    /** boolean
     * <P>Cancel to search off the bluetooth device</P>
     */
    public boolean cancelSearchBluetoothDevice() throws DTSCoreServiceException {
        try {
            return mBluetoothHelper.stopDiscovery();
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new DTSCoreServiceException(e.getMessage());
        }
    }

    /**
     * connectDevice
     * <P>Connect to a Bluetooth device.</P>
     *
     * @param address
     *            Mac address of connected devices
     */
    public void connectDevice(String address) throws DTSCoreServiceException {
        try {
            mBluetoothHelper.connect(address);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new DTSCoreServiceException(e.getMessage());
        }
    }

    /** disConnect
     * <P>Disconnect from a Bluetooth device.</P>
     */
    public void disConnect() throws DTSCoreServiceException {
        try {
            // Communication is stopped before the link is closed.
            DTSCommunication.getInstance().stop();
            mBluetoothHelper.disConnect();
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new DTSCoreServiceException(e.getMessage());
        }
    }

    /**
     * getBondedDevice
     * Get the paired Bluetooth device information
     *
     * @return Bluetooth equipment list
     */
    public List<DTSDevice> getBondedDevice() throws DTSCoreServiceException {
        List<DTSDevice> bondList = new ArrayList<DTSDevice>();
        try {
            ArrayList<BluetoothDevice> deviceList = mBluetoothHelper.getBondedDevices();
            for (BluetoothDevice device : deviceList) {
                // Only paired devices that pass deviceFilter are returned, so an empty list means
                // none matched.
                if (deviceFilter(device.getName())) {
                    LOG.info("device found: " + device.getName() + "/" + device.getAddress());
                    DTSDevice dtsDevice = new DTSDevice();
                    dtsDevice.setAddress(device.getAddress());
                    dtsDevice.setName(device.getName());
                    bondList.add(dtsDevice);
                }
            }
            return bondList;
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new DTSCoreServiceException(e.getMessage());
        }
    }

    /**
     * getConnectionStatus
     * <P>Get Bluetooth connection status.</P>
     */
    public int getConnectionStatus() throws DTSCoreServiceException {
        try {
            return mBluetoothHelper.getConnectStatus();
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new DTSCoreServiceException(e.getMessage());
        }
    }

    /**
     * long
     * <p>Get SerialNo information</p>
     *
     */
    public long getSerialNo() {
        return 0;
    }

    private void registerDiscoveryReceiver() {
        // 过滤器
        IntentFilter intentFilter = new IntentFilter();
        // 发现设备
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // 扫描结束
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // 注册事件接收器
        mApp.getApplicationContext().registerReceiver(mDiscoveryReceiver, intentFilter);
        isDiscoveryReceiverRegistered = true;
    }

    private void unregisterDiscoveryReceiver(){
        if(isDiscoveryReceiverRegistered){
            mApp.getApplicationContext().unregisterReceiver(mDiscoveryReceiver);
            isDiscoveryReceiverRegistered = false;
        }
    }

    private void registerBluetoothStatusReceiver(){
        // 过滤器
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 注册事件接收器
        mApp.getApplicationContext().registerReceiver(mBluetoothStatusReceiver, intentFilter);
        isBluetoothStatusReceiverRegistered = true;
    }

    /**
     * 扫描设备接收器
     */
    private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 发现的设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                DTSDevice dtsDevice = new DTSDevice();
                dtsDevice.setAddress(device.getAddress());
                dtsDevice.setName(device.getName());

                // 设备名过滤
                if (deviceFilter(device.getName())) {
                    // Each matching device is broadcast on its own as it is found, with the
                    // DTSDevice as an extra. Devices that do not match are dropped without a
                    // broadcast.
                    Intent foudIntent = new Intent("com_valdania_dts_found");
                    foudIntent.putExtra("com_valdania_dts_device", dtsDevice);
                    mApp.getBaseContext().sendBroadcast(foudIntent);
                    LOG.info("device found: " + device.getName() + "/" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 扫描结束，取消注册事件接收器
                LOG.info("device search finished");
                // Once unregistered, the next searchBluetoothDevice call registers the receiver
                // again.
                unregisterDiscoveryReceiver();
                Intent foudIntent = new Intent("com_valdania_dts_search_complete");
                mApp.getBaseContext().sendBroadcast(foudIntent);
            }
        }
    };

    /**
     * 蓝牙状态接收器
     */
    private final BroadcastReceiver mBluetoothStatusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 如果蓝牙状态改变
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Falls back to ERROR when the extra is missing. Only STATE_OFF and STATE_ON lead
                // to a broadcast, so the turning-on and turning-off states are ignored.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (blueState) {
                // 蓝牙关闭
                    case BluetoothAdapter.STATE_OFF:
                        onBluetoothClose();
                        break;
                    // 蓝牙打开
                    case BluetoothAdapter.STATE_ON:
                        onBluetoothOpen();
                        break;
                }
            }
        }
    };
    
    public void onBluetoothOpen() {
        // send message
        Intent intent = new Intent("com_valdania_dts_connection_state_changed");
        intent.putExtra("com_valdania_dts_connection_state", 1);
        mApp.getBaseContext().sendBroadcast(intent);
    }
    
    public void onBluetoothClose() {
        // send message
        Intent intent = new Intent("com_valdania_dts_connection_state_changed");
        intent.putExtra("com_valdania_dts_connection_state", 2);
        mApp.getBaseContext().sendBroadcast(intent);
    }

    /**
     * 设备名称过滤
     *
     * @param deviceName 设备名
     * @return boolean,false过滤
     */

    private boolean deviceFilter(String deviceName) {

        LOG.debug("deviceFilter: name is " + deviceName);
        // A null name never passes the filter.
        if (deviceName == null) {
            return false;
        } else {
            Matcher matcher = pattern.matcher(deviceName);
            boolean isMatch = matcher.matches();
            LOG.debug("devicesFilter " + isMatch);
            return isMatch;
        }
    }
}
