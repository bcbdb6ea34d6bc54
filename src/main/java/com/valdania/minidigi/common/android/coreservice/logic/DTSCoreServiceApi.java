/*
 * Runs a foreground Android service that hands bound clients a binder exposing Bluetooth device
 * control and resource, record, command and event-data operations. Each binder method builds a
 * fresh DTSResultSet, delegates to DTSBluetooth, CommandLogic or EventDataLogic, and turns any
 * thrown exception into a failed result rather than an error for the caller. Asynchronous
 * operations return only a send status at once; their real answer comes later through a
 * ServiceCallback that routes it to dispatchCallback. dispatchCallback finds the client by package
 * name in mCallbackMap, which registerCallback fills. onCreate must set up both callback holders
 * before onBind hands out the binder.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.valdania.minidigi.common.android.coreservice.R;
import com.valdania.minidigi.common.android.coreservice.api.DTSDevice;
import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.api.IBluetoothApiService;
import com.valdania.minidigi.common.android.coreservice.api.ICallback;
import com.valdania.minidigi.common.android.coreservice.common.DTSLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTSCoreServiceApi extends Service {
		
	/**ロガー**/
	private static final DTSLogger LOG = DTSLogger.getLogger(DTSCoreServiceApi.class);
	
	/** 通知用コールバック **/
    private RemoteCallbackList<ICallback> mCallbacks;
    
    /** 通知用コールバックマップ　**/
    private Map<String, ICallback> mCallbackMap;
    
	/**
	 * BLEI/FコアAPI.
	 */
	private final IBluetoothApiService.Stub mBinder = new IBluetoothApiService.Stub() {
				
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#openBluetooth()
		 */
		@Override
		public DTSResultSet openBluetooth() throws RemoteException {
			
			// Sets the pattern every binder method follows: the delegate's int is stored unchanged
			// under its key, here BLUETOOTH_OPEN_RESULT. Whatever the delegate throws is caught
			// below, so the client always gets a result object back.
			LOG.info("DTSCoreServiceApi#openBluetooth() begin");
			DTSResultSet result = new DTSResultSet();
			try {
				DTSBluetooth dtsBluetooth = DTSBluetooth.getInstance();
				int openResult = dtsBluetooth.openBluetoolth();
				result.putInt("BLUETOOTH_OPEN_RESULT", openResult);
			} catch (Exception e) {
				LOG.error("openBluetooth exception", e);
				// A failure is returned as a normal value marked failed, not thrown across the
				// binder, so clients must check the result's failed state as well as its keys.
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#openBluetooth() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#searchBluetoothDevice()
		 */
		@Override
		public DTSResultSet searchBluetoothDevice() throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#searchBluetoothDevice() begin");
			DTSResultSet result = new DTSResultSet();
			try {
				DTSBluetooth dtsBluetooth = DTSBluetooth.getInstance();
				// No key is put on success, so the caller learns only whether the call threw; its
				// return value, if any, is not read.
				dtsBluetooth.searchBluetoothDevice();
				
			} catch (Exception e) {
				LOG.error("searchBluetoothDevice exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#searchBluetoothDevice() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#cancelSearchBluetoothDevice()
		 */
		@Override
		public DTSResultSet cancelSearchBluetoothDevice() throws RemoteException {

			LOG.info("DTSCoreServiceApi#cancelSearchBluetoothDevice() begin");
			DTSResultSet result = new DTSResultSet();
			try {
				DTSBluetooth dtsBluetooth = DTSBluetooth.getInstance();
				boolean stopResult = dtsBluetooth.cancelSearchBluetoothDevice();
				// The boolean is mapped to an int code so it fits the result set: true gives 0 and
				// false gives 1 under BLUETOOTH_CANCEL_SEARCH_RESULT.
				if (stopResult) {
					result.putInt("BLUETOOTH_CANCEL_SEARCH_RESULT", 0);	
				} else {
					result.putInt("BLUETOOTH_CANCEL_SEARCH_RESULT", 1);	
				}
			} catch (Exception e) {
				LOG.error("cancelSearchBluetoothDevice exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#cancelSearchBluetoothDevice() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#connectDevice(java.lang.String)
		 */
		@Override
		public DTSResultSet connectDevice(String address)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#connectDevice() begin");
			DTSResultSet result = new DTSResultSet();
			try {
				DTSBluetooth dtsBluetooth = DTSBluetooth.getInstance();
				// The address goes to connectDevice unchecked. The returned result carries no key
				// and only says whether the call threw, not whether a connection was made.
				dtsBluetooth.connectDevice(address);
				
			} catch (Exception e) {
				LOG.error("connectDevice exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#connectDevice() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#disConnectDevice()	
		 */
		@Override
		public DTSResultSet disConnectDevice() throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#disConnectDevice() begin");
			DTSResultSet result = new DTSResultSet();
			try {
				DTSBluetooth dtsBluetooth = DTSBluetooth.getInstance();
				dtsBluetooth.disConnect();
				
				// The static thread field may be null when no receive thread is running, hence the
				// check. The flag is set only after disConnect returns normally; if disConnect
				// throws, the flag stays unset.
				if(EventDataRcvService.thread != null) {
					EventDataRcvService.thread.isDisConnectDeviceCalled = true;
				}
			} catch (Exception e) {
				LOG.error("disConnectDevice exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#disConnectDevice() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#getBondedDevice()
		 */
		@Override
		public DTSResultSet getBondedDevice() throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#getBondedDevice() begin");
			DTSResultSet result = new DTSResultSet();
			try {
				DTSBluetooth dtsBluetooth = DTSBluetooth.getInstance();
				List<DTSDevice> devices = dtsBluetooth.getBondedDevice();
				// The list is stored together with its element class name under BONDED_DEVICES.
				result.putList("BONDED_DEVICES", DTSDevice.class.getName(), devices);
					
			} catch (Exception e) {
				LOG.error("getBondedDevice exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#getBondedDevice() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#getConnectionStatus()
		 */
		@Override
		public DTSResultSet getConnectionStatus() throws RemoteException {
			
			// Unlike most methods here it writes no begin and end log lines; it only puts the
			// status int under CONNECTION_STATUS.
			DTSResultSet result = new DTSResultSet();
			try {
				DTSBluetooth dtsBluetooth = DTSBluetooth.getInstance();
				int status = dtsBluetooth.getConnectionStatus();
				result.putInt("CONNECTION_STATUS", status);
			} catch (Exception e) {
				LOG.error("getConnectionStatus exception", e);
				result.setFailed();
			}
			
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#readResource()
		 */
		@Override
		public DTSResultSet readResource(final int callbackType, final int resourceId, final String packageName)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#readResource() begin" + resourceId);
			DTSResultSet result = new DTSResultSet();
			// A new CommandLogic is made per call, so this class holds no command state of its own
			// between calls.
			CommandLogic logic = new CommandLogic();
			try {
				// Two-phase reply: sendResult is only the immediate send status. The final answer
				// reaches the client later when CommandLogic invokes this ServiceCallback. The
				// anonymous class captures the final callbackType, so a call with callbackType 7
				// later delivers a result tagged callback_id 7 to the package's callback.
				int sendResult = logic.readResoure(packageName, resourceId, new ServiceCallback() {
					@Override
					public void callBack(String packageName, DTSResultSet result) {
						dispatchCallback(packageName, result, callbackType);
						
					}
				});
				// COMMAND_IF_STATUS is the key for the send status in every asynchronous method of
				// this binder.
				result.putInt("COMMAND_IF_STATUS", sendResult);
				
			} catch (Exception e) {
				LOG.error("readResoure exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#readResource() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#readResources()
		 */
		@Override
		public DTSResultSet readResources(final int callbackType, final int[] resourceIds, final String packageName)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#readResources() begin:" + resourceIds[0]);
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// Same two-phase flow as readResource, but for an array of resource ids that
				// CommandLogic handles in one request.
				int sendResult = logic.readResoures(packageName, resourceIds, new ServiceCallback() {
					@Override
					public void callBack(String packageName, DTSResultSet result) {
						dispatchCallback(packageName, result, callbackType);
						
					}
				});
				result.putInt("COMMAND_IF_STATUS", sendResult);
				
			} catch (Exception e) {
				LOG.error("readResoures exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#readResources() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#writeResource()
		 */
		@Override
		public DTSResultSet writeResource(final int callbackType, final int resourceId, final byte[] value, final String packageName)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#writeResource() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// The value bytes are passed to CommandLogic as received; the later answer is
				// tagged with callbackType like the read calls.
				int sendResult = logic.writeResource(packageName, resourceId, value, new ServiceCallback() {
					@Override
					public void callBack(String packageName, DTSResultSet result) {
						dispatchCallback(packageName, result, callbackType);
						
					}
				});
				result.putInt("COMMAND_IF_STATUS", sendResult);

			} catch (Exception e) {
				LOG.error("writeResource exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#writeResource() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#writeResources()
		 */
		@Override
		public DTSResultSet writeResources(final int callbackType, final Map resourceMap, final String packageName)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#writeResources() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// The parameter is declared as a raw Map but cast to HashMap. The cast sits inside
				// the try, so a map of another class would come back as a failed result rather
				// than throwing to the client.
				int sendResult = logic.writeResources(packageName, (HashMap)resourceMap, new ServiceCallback() {
					@Override
					public void callBack(String packageName, DTSResultSet result) {
						dispatchCallback(packageName, result, callbackType);
						
					}
				});
				result.putInt("COMMAND_IF_STATUS", sendResult);

			} catch (Exception e) {
				LOG.error("writeResources exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#writeResources() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#writeResource4Wait()
		 */
		@Override
		public DTSResultSet writeResource4Wait(int resID, byte[] value)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#writeResource4Wait() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// The blocking variant: the result object itself is handed to CommandLogic to
				// fill, and no callback is involved. The client's binder call returns only when
				// writeResource4Wait returns.
				logic.writeResource4Wait(resID, value, result);
				
			} catch (Exception e) {
				LOG.error("writeResource4Wait exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#writeResource4Wait() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#writeResources4Wait()
		 */
		@Override
		public DTSResultSet writeResources4Wait(Map resourceMap)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#writeResources4Wait() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// Same HashMap cast and caught failure as writeResources, but filled synchronously
				// into result.
				logic.writeResources4Wait((HashMap)resourceMap, result);
				
			} catch (Exception e) {
				LOG.error("writeResources4Wait exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#writeResources4Wait() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#writeRecord()
		 */
		@Override
		public DTSResultSet writeRecord(final int callbackType, final int type, final int diffCode, final byte[] data, final String packageName)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#writeRecord() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// type and diffCode are passed through unchanged, with the answer delivered later
				// by callback like the other asynchronous writes.
				int sendResult = logic.writeRecord(packageName, type, diffCode, data, new ServiceCallback() {
					@Override
					public void callBack(String packageName, DTSResultSet result) {
						dispatchCallback(packageName, result, callbackType);
						
					}
				});
				result.putInt("COMMAND_IF_STATUS", sendResult);
				
			} catch (Exception e) {
				LOG.error("writeRecord exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#writeRecord() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#writeRecords()
		 */
		@Override
		public DTSResultSet writeRecords(final int callbackType, final byte[] data, final String packageName)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#writeRecords() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// Unlike writeRecord, only a raw data array is sent, with no type or diffCode.
				int sendResult = logic.writeRecords(packageName, data, new ServiceCallback() {
					@Override
					public void callBack(String packageName, DTSResultSet result) {
						dispatchCallback(packageName, result, callbackType);						
					}
				});
				result.putInt("COMMAND_IF_STATUS", sendResult);
				
			} catch (Exception e) {
				LOG.error("writeRecords exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#writeRecords() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#writeRecord4Wait()
		 */
		@Override
		public DTSResultSet writeRecord4Wait(int type, int diffCode, byte[] data)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#writeRecord4Wait() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// Synchronous counterpart of writeRecord: CommandLogic writes its outcome into
				// result before this returns.
				logic.writeRecord4Wait(type, diffCode, data, result);
				
			} catch (Exception e) {
				LOG.error("writeRecord4Wait exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#writeRecord4Wait() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#writeRecords4Wait()
		 */
		@Override
		public DTSResultSet writeRecords4Wait(byte[] data)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#writeRecords4Wait() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// Synchronous counterpart of writeRecords; whatever keys the outcome has are set
				// by CommandLogic.
				logic.writeRecords4Wait(data, result);
				
			} catch (Exception e) {
				LOG.error("writeRecords4Wait exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#writeRecords4Wait() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#setTimeOut()
		 */
		@Override
		public DTSResultSet setTimeOut(int time){
			
			LOG.info("DTSCoreServiceApi#setTimeOut() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// The setter's return code goes under SETTING_STATUS, the same key setRetryCount
				// uses, so callers tell the two apart only by which method they called.
				int setResult = logic.setTimeOut(time);
				result.putInt("SETTING_STATUS", setResult);
				
			} catch (Exception e) {
				LOG.error("setTimeOut exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#setTimeOut() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#setRetryCount()
		 */
		@Override
		public DTSResultSet setRetryCount(int count){
			
			LOG.info("DTSCoreServiceApi#setRetryCount() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// time and count reach CommandLogic unchecked; any range rule is left to its
				// setters.
				int setResult = logic.setRetryCount(count);
				result.putInt("SETTING_STATUS", setResult);
				
			} catch (Exception e) {
				LOG.error("setRetryCount exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#setRetryCount() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#getTimeOut()
		 */
		@Override
		public DTSResultSet getTimeOut()
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#getTimeOut() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// Getters share the SETTING_VALUE key, while the matching setters report under
				// SETTING_STATUS.
				int timeout = logic.getTimeOut();
				result.putInt("SETTING_VALUE", timeout);
				
			} catch (Exception e) {
				LOG.error("getTimeOut exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#getTimeOut() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#getRetryCount()
		 */
		@Override
		public DTSResultSet getRetryCount()
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#getRetryCount() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				int retryCount = logic.getRetryCount();
				result.putInt("SETTING_VALUE", retryCount);
				
			} catch (Exception e) {
				LOG.error("getRetryCount exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#getRetryCount() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#registerCallback(ICallback, java.lang.String)
		 */
		@Override
		public void registerCallback(ICallback cb, String packageName)
				throws RemoteException {
			// Keyed by package name, so a second registration from the same package replaces the
			// map entry, and dispatch then reaches only the newest callback. The callback is also
			// added to mCallbacks.
			mCallbackMap.put(packageName, cb);
			mCallbacks.register(cb);
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#unregisterCallback(ICallback, java.lang.String)
		 */
		@Override
		public void unregisterCallback(ICallback cb, String packageName)
				throws RemoteException {
			// The map entry is removed by package name alone, whatever cb was passed, while
			// mCallbacks drops the given cb object.
			mCallbackMap.remove(packageName);
			mCallbacks.unregister(cb);		
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#readUserFile(int, byte[], int, java.lang.String)
		 */
		@Override
		public DTSResultSet readUserFile(final int callbackType, final byte[] offset, final int size, final String packageName)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#readUserFile() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// The byte offset and size are forwarded as given; the file data arrives later
				// through dispatchCallback, tagged with callbackType.
				int sendResult = logic.readUserFile(packageName, offset, size,  new ServiceCallback() {
					@Override
					public void callBack(String packageName, DTSResultSet result) {
						dispatchCallback(packageName, result, callbackType);
						
					}
				});
				result.putInt("COMMAND_IF_STATUS", sendResult);
	
			} catch (Exception e) {
				LOG.error("readUserFile exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#readUserFile() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#sendEventData(byte[])
		 */
		@Override
		public DTSResultSet sendEventData(byte[] value)
				throws RemoteException {
			
			DTSResultSet result = new DTSResultSet();
			// Event data goes through EventDataLogic, not CommandLogic, and its send status is
			// returned at once with no callback.
			EventDataLogic logic = new EventDataLogic();
			try {				
				int sendResult = logic.sendEventData(value);
				result.putInt("COMMAND_IF_STATUS", sendResult);
			} catch (Exception e) {
				LOG.error("sendEventData exception", e);
				result.setFailed();
			}
			
			return result;
		}

		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#getNoWriteRecordsNum()
		 */
		@Override
		public DTSResultSet getNoWriteRecordsNum() {
			
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {

				// CommandLogic fills result directly. This and getEventData write no begin and end
				// log lines.
				logic.getNoWriteRecordsNum(result);
				
			} catch (Exception e) {
				LOG.error("getNoWriteRecordsNum exception", e);
				result.setFailed();
			}
			
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#doControlWriteRecords(boolean)
		 */
		@Override
		public DTSResultSet doControlWriteRecords(boolean flg) {
			
			LOG.info("DTSCoreServiceApi#doControlWriteRecords() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// flg is passed straight through; CommandLogic sets whatever keys describe the
				// outcome in result.
				logic.doControlWriteRecords(flg, result);
				
			} catch (Exception e) {
				LOG.error("doControlWriteRecords exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#doControlWriteRecords() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#deleteNoWriteRecords()
		 */
		@Override
		public DTSResultSet deleteNoWriteRecords() {
			
			LOG.info("DTSCoreServiceApi#deleteNoWriteRecords() begin");
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// Synchronous like the other methods that hand result to CommandLogic to fill.
				logic.deleteNoWriteRecords(result);
				
			} catch (Exception e) {
				LOG.error("deleteNoWriteRecords exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#deleteNoWriteRecords() end");
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#getEventData()
		 */
		@Override
		public DTSResultSet getEventData() {
			
			DTSResultSet result = new DTSResultSet();
			EventDataLogic logic = new EventDataLogic();
			try {
				// EventDataLogic fills result in place; a thrown exception leaves whatever it had
				// already put and marks the result failed.
				logic.getEventData(result);
				
			} catch (Exception e) {
				LOG.error("getEventData exception", e);
				result.setFailed();
			}
			
			return result;
		}
		
		/* (非 Javadoc)
		 * @see IBluetoothApiService.Stub#sendCommand()
		 */
		@Override
		public DTSResultSet sendCommand(final int callbackType, final int commandId, byte[] data, final String packageName)
				throws RemoteException {
			
			LOG.info("DTSCoreServiceApi#sendCommand() begin:" + commandId);
			DTSResultSet result = new DTSResultSet();
			CommandLogic logic = new CommandLogic();
			try {
				// commandId selects the command. data is not final because only this synchronous
				// call uses it, while callbackType must be final to be captured by the callback.
				int sendResult = logic.sendCommand(packageName, commandId, data, new ServiceCallback() {
					@Override
					public void callBack(String packageName, DTSResultSet result) {
						dispatchCallback(packageName, result, callbackType);
						
					}
				});
				result.putInt("COMMAND_IF_STATUS", sendResult);
				
			} catch (Exception e) {
				LOG.error("sendCommand exception", e);
				result.setFailed();
			}
			
			LOG.info("DTSCoreServiceApi#sendCommand() end");
			return result;
		}
		
	};

	/* (非 Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		LOG.info("DTSCoreServiceApi#onCreate");
		super.onCreate();
		// Both callback holders are built here, and onBind runs only after onCreate, so client
		// calls never see them null.
		mCallbacks = new RemoteCallbackList<ICallback>();
		// Clients register and unregister on binder threads while answers are dispatched on others.
		mCallbackMap = Collections.synchronizedMap(new HashMap<String, ICallback>());
		// The application is handed to both components before startForeground and before any
		// client can bind.
		DTSBluetooth.getInstance().setApp(getApplication());
		DTSCommunication.getInstance().setApp(getApplication());
		startForeground();
	}

	/* (非 Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		LOG.info("DTSCoreServiceApi#onDestroy");
		super.onDestroy();
		// Passing true also removes the ongoing notification posted in startForeground.
		stopForeground(true);
	}
	
	/* (非 Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every client binds to the same mBinder instance, so its methods may run at the same time
		// on separate binder threads.
		return mBinder;
	}
	
	/**
	 * 通知領域に無期限のアイコン表示
	 */
	private void startForeground() {
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = getString(R.string.app_detail);
 
        // 通知をクリックした時に起動するサービスを指定する
        Intent notificationIntent = new Intent(this, DTSCoreServiceApi.class);
        // Tapping the notification starts this service again. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 
        // ステータスバーのアイコン、文字列
        Notification notification = new Notification.Builder(this)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_tti)
                .setContentIntent(pendingIntent)
                .build();
 
        // 標準のセットアップではすぐ消えてしまうので消えなくする
        // FLAG_ONGOING_EVENT・・・イベントが進行中の場合
        // FLAG_NO_CLEAR・・・通知の消去操作で消えなくする
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Both flags are ORed into any flags build() already set, so existing bits are kept.
        notification.flags |= Notification.FLAG_NO_CLEAR;
 
        // The id must be non-zero for startForeground; 1 is also the id that stopForeground(true)
        // later clears.
        startForeground(1, notification);
    }
	
	/**
	 * コマンドを受付けたのインターフェース
	 *
	 */
	public interface ServiceCallback {
		
		/**
		 * コマンドを受付けたのコールバック
		 * @param packageName
		 * @param result
		 */
		void callBack(String packageName, DTSResultSet result);
	}
	
	/**
	 * コールバック通知を行う.
	 * @param packageName 通知先パッケージ名
	 * @param result 結果セット
	 * @param callbackType コールバック種別
	 */
	private synchronized void dispatchCallback(String packageName, DTSResultSet result, int callbackType) {
		// The map is null only before onCreate; an answer arriving then is dropped.
		if (this.mCallbackMap == null) return;
				
		// A package with no registered callback, or one that has unregistered, has its answer
		// dropped without any log.
		ICallback cb = mCallbackMap.get(packageName);
		if (cb == null) return;
		
		// コールバック種別をパラメータに設定する
		result.putInt("callback_id", callbackType);

		// beginBroadcast must be paired with finishBroadcast and cannot be nested; the
		// synchronized method keeps two dispatches from overlapping. The callback itself is taken
		// from the map, not from the broadcast items.
		mCallbacks.beginBroadcast();
		try {
			// A dead or failing client raises RemoteException, which is logged and swallowed, so
			// one bad client cannot break the logic thread that delivered the answer.
			cb.doCallback(result);
		} catch (RemoteException e) {
			LOG.error("dispatchCallback RemoteException", e);
		} finally {
			// The broadcast is complete, so we can release the resources, even if the callback threw
			mCallbacks.finishBroadcast();
		}
	}
	
	/* (非 Javadoc)
	 * @see android.content.ComponentCallbacks#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		// Logged at error level so low-memory events stand out, then passed on to the default
		// handling.
		LOG.error("DTSCoreServiceApi#onLowMemory");
		super.onLowMemory();
	}
	
}
