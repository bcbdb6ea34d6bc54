/*
 * Checks requests from outside apps and turns them into device command frames for resource reads
 * and writes, record writes, user-file reads and raw commands, then hands each frame to the
 * DTSCommunication singleton. Each public method checks its parameters and, for most commands,
 * that DTSBluetooth reports connection status 4. It then returns, or writes into
 * COMMAND_IF_STATUS, 2 after a parameter error, 3 after a connection error, or 1. Private senders
 * build the byte layout with HexUtil and BytesUtil and attach an RcvFrameListener that reports
 * through ServiceCallback under COMMAND_IF_RESPONSE. The 4Wait variants instead spin for up to 60
 * seconds, filling a caller-supplied DTSResultSet. Record frames use a separate record queue whose
 * pending entries can be counted, paused, dumped to a file and deleted.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import android.os.Environment;

import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.BytesUtil;
import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.FileUtil;
import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.HexUtil;
import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.common.DTSLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 外部アプリはCore ServiceのAIDLの通信インターフェースと連携する。
 */
public class CommandLogic {
	/** 受信返答インターフェース例外*/
	private static final int READ_RECEIVE_RESPONSE_EXCEPTION = 1;
	/** 受信返答タイプ */
	private static final int READ_RECEIVE_RESPONSE_NORMAL = 0;

	/** 未送信レコード保存先パス */
	private static final String recordRemainPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MiniDigiCoreServiceTTI/NoWriteRecordsData";

	/** ロガー */
	private static final DTSLogger LOG = DTSLogger.getLogger(CommandLogic.class);

	/** parameterコマンドバージョン*/
	private static final int PARAM_VERSION = 1;

	/** パラメータ読取コマンドID */
	private static final int COMMAND_NO_READ_RESOURCE = 0x224;
	/** 業務データ書込コマンドID */
	private static final int COMMAND_NO_WRITE_RECORD = 0x300;
	/** パラメータ書込コマンドID */
	private static final int COMMAND_NO_WRITE_RESOURCE = 0x223;
	/** ユーザファイル読取コマンドID */
	private static final int COMMAND_NO_READ_USERFILE = 0x204;

	/** TimeOutとして設定できる最大値 */
	private static final int TIMEOUT_MAX_TIME = 10;
	/** TimeOutとして設定できる最小値 */
	private static final int TIMEOUT_MIN_TIME = 0;
	/** リトライとして設定できる最大値 */
	private static final int RETRY_MAX_COUNT = 5;
	/** リトライとして設定できる最小値 */
	private static final int RETRY_MIN_COUNT = 0;
	/** リソースIDの最小値 */
	private static final int RESOURCE_ID_MIN = 0;

	/** 業務データの最大長 */
	private static final int MAX_ONE_RECORD_SIZE = 248;
	/** 業務データの最大長と総数値 */
	private static final int MAX_RECORDS_DATA_SIZE = 254;
	/** ユーザファイル読取開始アドレスのバイト数 */
	private static final int USERFILE_START_ADDRESS_SIZE = 4;
	/** ユーザファイル読取サイズ、かつ1つリソースのバイト数 */
	private static final int USERFILE_READ_SIZE = 2;
	/** ユーザファイルの最大長 */
	private static final int USERFILE_MAX_SIZE = 253;
	/** リソースの最大長 */
	private static final int MAX_RESOURCE_SIZE = 248;
	/** 簡易通信データの最大長 */
	private static final int SIMPLE_API_DATA_MAX_SIZE = 254;
	/** 最大リソース数 */
	private static final int MAX_RESOURCE_COUNT = 255;

	/**
	 *
	 * @param packageName 外部アプリのパッケージ名
	 * @param resourceId 単一リソースID
	 * @param cb アプリに送信結果を受信する用コールバック
	 * @return 実行成功：１　それ以外：失敗
	 * @throws DTSCoreServiceException 予期せぬ例外
	 */
	public int readResoure(String packageName, int resourceId, DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException {

		// パラメータチェック
		if (resourceId <= RESOURCE_ID_MIN) {
			// An ID of 0 or below is rejected before the connection check, so a bad ID reports 2
			// even while Bluetooth is down.
			LOG.error("readResoure: resourceId is COMMAND_IF_PARAM_ERROR");
			return 2;
		}

		// BLE接続状態チェック
		if (!isConnected()) {
			// Bluetooth接続されていない状態の場合
			LOG.error("readResoure: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
			return 3;
		}

		// The single ID is wrapped in a one-element array so it shares the frame builder with
		// readResoures; it skips deduplication and the count limit, since one positive ID always
		// passes both.
		int[] resourceIds = { resourceId };
		// Any exception from building or queuing the frame is logged and rethrown as
		// DTSCoreServiceException carrying only its message. The boolean from
		// sendReadResoureCommand is not used here, because a refused send has already reached cb
		// as COMMAND_IF_RESPONSE 3.
		try {
			sendReadResoureCommand(packageName, resourceIds, cb);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}

		// 1 only means the request was handed over; the device reply reaches the app later through
		// cb.
		return 1;
	}

	/**
	 *
	 * @param packageName 外部アプリのパッケージ名
	 * @param resourceIds 複数リソースID
	 * @param cb アプリに送信結果を受信する用コールバック
	 * @return 実行成功：１　それ以外：失敗
	 * @throws DTSCoreServiceException 予期せぬ例外
	 */
	public int readResoures(String packageName, int[] resourceIds, DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException {
		// パラメータチェック
		if (resourceIds == null) {
			// A null array is rejected here, before distinctResourceId would iterate it.
			LOG.error("readResoures: resourceIds is COMMAND_IF_PARAM_ERROR");
			return 2;
		}

		// 入力したリソースIDの重複削除
		int[] distinctedResourceIds = distinctResourceId(resourceIds);

		// An empty result after deduplication also covers input whose IDs are all 0 or negative,
		// e.g. {0, -3} becomes {} and returns 2.
		if (distinctedResourceIds.length == 0) {
			LOG.error("readResoures: resourceIds is COMMAND_IF_PARAM_ERROR");
			return 2;
		}

		// The 255 limit counts distinct positive IDs, so a long array that repeats one ID still
		// counts as one.
		if (distinctedResourceIds.length > MAX_RESOURCE_COUNT) {
			LOG.error("readResoures: resourceIds is COMMAND_IF_PARAM_ERROR.");
			return 2;
		}

		// 通信基盤のBluetooth接続状態を検証
		if (!isConnected()) {
			// Bluetooth接続されていない状態の場合
			LOG.error("readResoures: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
			return 3;
		}

		// The deduplicated array is the one sent and later echoed back to the app as RESOURCE_IDS,
		// not the caller's original array.
		try {
			// パラメータコマンドを送信する
			sendReadResoureCommand(packageName, distinctedResourceIds, cb);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}

		return 1;
	}

	/**
	 *
	 * @param packageName 外部アプリのパッケージ名
	 * @param resourceId 単一リソースID
	 * @param resourceValue リソースの値
	 * @param cb アプリに送信結果を受信する用コールバック
	 * @return 実行成功：１　それ以外：失敗
	 * @throws DTSCoreServiceException 予期せぬ例外
	 */
	public int writeResource(String packageName, int resourceId, byte[] resourceValue, DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException {
		// パラメータチェック
		if (resourceId <= RESOURCE_ID_MIN || resourceValue == null || resourceValue.length > MAX_RESOURCE_SIZE || resourceValue.length == 0) {
			// IDs must be above 0 and values 1 to 248 bytes; this 248 limit is on the value alone,
			// while writeResources limits ID, length byte and value together.
			LOG.error("writeResource: resourceIds is COMMAND_IF_PARAM_ERROR");
			return 2;
		}

		// Bluetooth接続判定
		if (!isConnected()) {
			// Bluetooth接続されていない状態の場合
			LOG.error("writeResource: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
			return 3;
		}

		// A one-entry map reuses the multi-resource frame builder; e.g. a 5-byte value gives an
		// 18-byte frame.
		HashMap<Integer, byte[]> resourceMap = new HashMap<Integer, byte[]>();
		resourceMap.put(resourceId, resourceValue);
		try {
			// IF層でコマンド送信
			sendWriteResoureCommand(packageName, resourceMap, cb);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}

		return 1;
	}

	/**
	 *
	 * @param packageName 外部アプリのパッケージ名
	 * @param resourceMap 複数のリソースIDと値のペア
	 * @param cb アプリに送信結果を受信する用コールバック
	 * @return 実行成功：１　それ以外：失敗
	 * @throws DTSCoreServiceException 予期せぬ例外
	 */
	public int writeResources(String packageName, HashMap<Integer, byte[]> resourceMap, DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException {
		// パラメータチェック
		if (resourceMap == null) {
			LOG.error("writeResources: resourceIds is COMMAND_IF_PARAM_ERROR");
			return 2;
		}
		if (resourceMap.size() == 0) {
			LOG.error("writeResources: resourceIds is COMMAND_IF_PARAM_ERROR.");
			return 2;
		}
		// リソースIDと値のペアチェック
		if (!checkResourceMap(resourceMap)) {
			// Reached when any entry has an ID of 0 or below or a null or empty value;
			// checkResourceMap stops at the first such entry.
			LOG.error("writeResources: resourceIds is COMMAND_IF_PARAM_ERROR.");
			return 2;
		}

		// リソースの総バイト数をチェック
		int mapSize = getSizeOfResourcesIdValue(resourceMap);
		// Each entry costs 3 bytes plus its value, e.g. values of 10 and 20 bytes total 13 + 23 =
		// 36; a total above 248 is rejected even if every single value is small.
		if (mapSize > MAX_RESOURCE_SIZE) {
			LOG.error("writeResources: resourceIds is COMMAND_IF_PARAM_ERROR.");
			return 2;
		}

		// 通信基盤のBluetooth接続状態を検証
		if (!isConnected()) {
			// Bluetooth接続されていない状態の場合
			LOG.error("writeResources: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
			return 3;
		}

		try {
			// パラメータコマンドを送信する
			sendWriteResoureCommand(packageName, resourceMap, cb);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}

		return 1;
	}

	/**
	 *
	 * @param resourceId 単一リソースID
	 * @param resourceValue リソースの値
	 * @param result 送信実行結果を受信する用のResultSet
	 * @throws DTSCoreServiceException 予期せぬ例外
	 */
	public void writeResource4Wait(int resourceId, byte[] resourceValue, DTSResultSet result) throws DTSCoreServiceException {
		// パラメータチェック
		if (resourceId <= RESOURCE_ID_MIN || resourceValue == null || resourceValue.length > MAX_RESOURCE_SIZE || resourceValue.length == 0) {
			LOG.error("writeResource: resourceIds is COMMAND_IF_PARAM_ERROR");
			// Failures are written into result rather than returned; COMMAND_IF_STATUS uses the
			// same 2, 3 and 1 codes as the callback methods' return values.
			result.putInt("COMMAND_IF_STATUS", 2);
		}else{
			// Bluetooth接続判定
			if (!isConnected()) {
				// Bluetooth接続されていない状態の場合
				LOG.error("writeResource: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
				result.putInt("COMMAND_IF_STATUS", 3);
			}else{
				// The send below blocks this thread until a reply, a timeout or 60 seconds have
				// passed, so this call can take up to a minute.
				HashMap<Integer, byte[]> resourceMap = new HashMap<Integer, byte[]>();
				resourceMap.put(resourceId, resourceValue);
				try {
					// IF層でコマンド送信
					sendWriteResoureCommand4Wait(resourceMap, result);
				}catch(Exception ex){
					LOG.error(ex.getMessage());
					throw new DTSCoreServiceException(ex.getMessage());
				}
				// Status 1 is set after the wait whatever COMMAND_IF_RESPONSE ended up as; the
				// device outcome is in COMMAND_IF_RESPONSE and response_status.
				result.putInt("COMMAND_IF_STATUS", 1);
			}
		}
	}

	/**
	 *
	 * @param resourceMap 複数のリソースIDと値のペア
	 * @param result 送信実行結果を受信する用のResultSet
	 * @throws DTSCoreServiceException 予期せぬ例外
	 */
	public void writeResources4Wait(HashMap<Integer, byte[]> resourceMap, DTSResultSet result) throws DTSCoreServiceException {
		// パラメータチェック
		if (resourceMap == null) {
			// Same checks in the same order as writeResources, nested as else branches so that at
			// most one COMMAND_IF_STATUS value is written.
			LOG.error("writeResources4Wait: resourceIds is COMMAND_IF_PARAM_ERROR");
			result.putInt("COMMAND_IF_STATUS", 2);
		}else{
			if (resourceMap.size() == 0) {
				LOG.error("writeResources4Wait: resourceIds is COMMAND_IF_PARAM_ERROR");
				result.putInt("COMMAND_IF_STATUS", 2);
			}else{
				// リソースIDと値のペアチェック
				if (!checkResourceMap(resourceMap)) {
					LOG.error("writeResources4Wait: resourceIds is COMMAND_IF_PARAM_ERROR");
					result.putInt("COMMAND_IF_STATUS", 2);
				}else{
					// リソースの総バイト数をチェック
					int mapSize = getSizeOfResourcesIdValue(resourceMap);
					if (mapSize > MAX_RESOURCE_SIZE) {
						LOG.error("writeResources4Wait: resourceIds is COMMAND_IF_PARAM_ERROR");
						result.putInt("COMMAND_IF_STATUS", 2);
					}else{
						// 通信基盤のBluetooth接続状態を検証
						if (!isConnected()) {
							// Bluetooth接続されていない状態の場合
							LOG.error("writeResources4Wait: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
							result.putInt("COMMAND_IF_STATUS", 3);
						}else{
							try {
								// パラメータコマンドを送信する
								sendWriteResoureCommand4Wait(resourceMap, result);
							}catch(Exception ex){
								LOG.error(ex.getMessage());
								throw new DTSCoreServiceException(ex.getMessage());
							}
							result.putInt("COMMAND_IF_STATUS", 1);
						}
					}
				}
			}
		}
	}

	/**
	 *
	 * @param packageName 外部アプリのパッケージ名
	 * @param type 業務データの送信タイプ
	 * @param diffCode 業務データの識別コード
	 * @param data 業務データの値
	 * @param cb アプリに送信結果を受信する用コールバック
	 * @return 実行成功：１　それ以外：失敗
	 * @throws DTSCoreServiceException 予期せぬ例外
	 */
	public int writeRecord(String packageName, int type, int diffCode, byte[] data, DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException {
		// ﾊﾟﾗﾒｰﾀﾁｪｯｸ
		if (type < 0x00 || type > 0x03 || diffCode <= 0x00 || data == null || data.length ==0 || data.length > MAX_ONE_RECORD_SIZE) {
			// type must be 0 to 3 and diffCode above 0; data of 1 to 248 bytes keeps the one-byte
			// length field, data length + 4, at most 252.
			LOG.error("writeRecord: record is COMMAND_IF_PARAM_ERROR");
			return 2;
		}
		// IF層でコマンド送信;
		try {
			// Unlike the resource and user-file commands there is no Bluetooth check; the frame
			// goes to the record queue through sendRecordDataBlock, and a refused enqueue reaches
			// cb as COMMAND_IF_RESPONSE 4.
			sendWriteRecordCommand(packageName, type, diffCode, data, cb);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}
		return 1;
	}

	/**
	 *
	 * @param packageName 外部アプリのパッケージ名
	 * @param data 複数業務データのバイト情報
	 * @param cb アプリに送信結果を受信する用コールバック
	 * @return 実行成功：１　それ以外：失敗
	 * @throws DTSCoreServiceException
	 */
	public int writeRecords(String packageName, byte[] data, DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException {
		// ﾊﾟﾗﾒｰﾀﾁｪｯｸ
		if (data == null || data.length ==0 || data.length > MAX_RECORDS_DATA_SIZE) {
			// data is an already-encoded record body; only the 2-byte command ID is put in front,
			// so up to 254 bytes become a frame of at most 256.
			LOG.error("writeRecords: records is COMMAND_IF_PARAM_ERROR");
			return 2;
		}
		try {
			sendWriteRecordsCommand(packageName, data, cb);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}
		return 1;
	}

	/**
	 *
	 * @param type 業務データの送信タイプ
	 * @param diffCode 業務データの識別コード
	 * @param data 業務データの値
	 * @param result 送信実行結果を受信する用のResultSet
	 * @throws DTSCoreServiceException
	 */
	public void writeRecord4Wait(int type, int diffCode, byte[] data, DTSResultSet result) throws DTSCoreServiceException {
		// ﾊﾟﾗﾒｰﾀﾁｪｯｸ
		if (type < 0x00 || type > 0x03 || diffCode <= 0x00 || data == null || data.length ==0 || data.length > MAX_ONE_RECORD_SIZE) {
			LOG.error("writeRecord: record is COMMAND_IF_PARAM_ERROR");
			// Same limits as writeRecord, reported in result instead of a return value.
			result.putInt("COMMAND_IF_STATUS", 2);
		}else{
			// IF層でコマンド送信;
			try {
				sendWriteRecordCommand4Wait(type, diffCode, data, result);
			}catch(Exception ex){
				LOG.error(ex.getMessage());
				throw new DTSCoreServiceException(ex.getMessage());
			}
			// 1 here only means the frame was built and offered to the record queue; the outcome
			// of the wait is in COMMAND_IF_RESPONSE.
			result.putInt("COMMAND_IF_STATUS", 1);
		}
	}

	/**
	 *
	 * @param data 複数業務データのバイト情報
	 * @param result 送信実行結果を受信する用のResultSet
	 * @throws DTSCoreServiceException
	 */
	public void writeRecords4Wait(byte[] data, DTSResultSet result) throws DTSCoreServiceException {
		// ﾊﾟﾗﾒｰﾀﾁｪｯｸ
		if (data == null || data.length ==0 || data.length > MAX_RECORDS_DATA_SIZE) {
			LOG.error("writeRecords: records is COMMAND_IF_PARAM_ERROR");
			result.putInt("COMMAND_IF_STATUS", 2);
		}else{
			try {
				sendWriteRecordsCommand4Wait(data, result);
			}catch(Exception ex){
				LOG.error(ex.getMessage());
				throw new DTSCoreServiceException(ex.getMessage());
			}
			result.putInt("COMMAND_IF_STATUS", 1);
		}
	}

	/**
	 * 設定タイムアウト時間(秒)
	 * @param time
	 * @return 実行成功：１　それ以外：失敗
	 * @throws DTSCoreServiceException
	 */
	public int setTimeOut(int time) throws DTSCoreServiceException {
		// ﾊﾟﾗﾒｰﾀﾁｪｯｸ
		if (time <= TIMEOUT_MIN_TIME || time > TIMEOUT_MAX_TIME) {
			// Accepts 1 to 10 seconds; 0 is rejected because the minimum is excluded, whereas
			// setRetryCount accepts its minimum of 0.
			LOG.error("setTimeOut: time param is SETTING_PARAM_ERROR");
			return 2;
		}
		try {
			DTSCommunication.getInstance().setTimeout(time);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}
		return 1;
	}

	/**
	 * リトライ回数設定
	 * @param count
	 * @return 実行成功：１　それ以外：失敗
	 * @throws DTSCoreServiceException
	 */
	public int setRetryCount(int count) throws DTSCoreServiceException {
		// ﾊﾟﾗﾒｰﾀﾁｪｯｸ
		if (count < RETRY_MIN_COUNT || count > RETRY_MAX_COUNT) {
			// Accepts 0 to 5 inclusive.
			LOG.error("setRetryCount: count param is SETTING_PARAM_ERROR");
			return 2;
		}
		try {
			DTSCommunication.getInstance().setRetryCount(count);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}
		return 1;
	}

	/**
	 * タイムアウト時間設定を取得する
	 * @return 設定のタイムアウト時間
	 * @throws DTSCoreServiceException
	 */
	public int getTimeOut() throws DTSCoreServiceException {
		try {
			// Returns whatever DTSCommunication holds, which setTimeOut changes only after its
			// range check.
			return DTSCommunication.getInstance().getTimeout();
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}
	}

	/**
	 * リトライ回数設定を取得する
	 * @return 設定のリトライ回数
	 * @throws DTSCoreServiceException
	 */
	public int getRetryCount() throws DTSCoreServiceException {
		try {
			return DTSCommunication.getInstance().getRetryCount();
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}
	}

	/**
	 * 未送信レコード数
	 * @param result 返事データ
	 */
	public void getNoWriteRecordsNum(DTSResultSet result) {

		// getNoWriteCount fills this list as a side effect; here only the count is kept and the
		// list is dropped.
		List<String> noWriteRecordsData = new LinkedList<String>();
		// Counting walks a snapshot of the record queue and also passes every already-sent element
		// to setRecordElementSpecial, so this query has side effects.
		int noWriteCount = getNoWriteCount(noWriteRecordsData);
		result.putInt("NOWRITE_COUNT", noWriteCount);
	}

	/**
	 * 送信データブロック制御
	 * @param flg 送信停止フラグ
	 * @param result 返事データ
	 */
	public void doControlWriteRecords(boolean flg, DTSResultSet result) {
		// The flag is written only when it differs, so repeating the current value leaves
		// DTSCommunication untouched; the status is 1 either way.
		if (flg != DTSCommunication.getInstance().getRecordWriteStopFlag()) {
			DTSCommunication.getInstance().setRecordWriteStopFlag(flg);
		}
		result.putInt("COMMAND_IF_STATUS", 1);
	}

	/**
	 * 未送信レコードの削除
	 * @param result 返事データ
	 */
	public void deleteNoWriteRecords(DTSResultSet result) {

		// Receives the hex form of each pending frame for the dump file.
		List<String> noWriteRecordsData = new LinkedList<String>();

		// 送信制御状態を退避する
		boolean currentFlag = DTSCommunication.getInstance().getRecordWriteStopFlag();

		// currentFlag was read before counting so the finally block can tell whether this method
		// itself paused sending.
		int noWriteCount = getNoWriteCount(noWriteRecordsData);
		if (noWriteCount > 0) {
			// Record sending is paused while the file is written and the queue cleared.
			if (!currentFlag) {
				//現在状態：送信可　⇒→　trueに設定;
				DTSCommunication.getInstance().setRecordWriteStopFlag(true);
			}
			FileWriter myFileWrite = null;
			try {

				// The file lives in the folder fixed at class load from external storage; the
				// FileWriter below opens it in append mode, so earlier dumps stay.
				File myFile = FileUtil.createFile(recordRemainPath, "NoWriteRecordsInfo.txt");

				Date currentDate = new Date();
				// All lines of one call share a single timestamp in the pattern yyyy-MM-dd
				// HH:mm:ss.
				DateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String currentDateStr = dataFormat.format(currentDate);

				myFileWrite = new FileWriter(myFile,true);
				for(int i = 0; i < noWriteRecordsData.size(); i++){
					// Each line is the timestamp, " : " and the frame as a hex string, ended by CR
					// LF.
					myFileWrite.write(currentDateStr + " : " + noWriteRecordsData.get(i) + "\r\n");
				}
				// The queue is cleared only after every line is written, so if writing throws, the
				// records stay queued and status becomes 5. If the clear returns false, no
				// COMMAND_IF_STATUS is set at all.
				if (deleteNoWriteRecords()) {
					result.putInt("COMMAND_IF_STATUS", 1);
				}

			} catch (Exception e) {
				LOG.error("レコード送信残レコードファイル作成するとき異常を発生しました。", e);
				// Any failure while creating or writing the dump reports status 5.
				result.putInt("COMMAND_IF_STATUS", 5);
			} finally{
				if (myFileWrite != null) {
					try {
						myFileWrite.close();
					} catch (IOException e) {
						LOG.error("レコード送信残レコードファイル閉じるとき異常を発生しました。", e);
						// A failure on close also sets 5, replacing a 1 that may already have been
						// set.
						result.putInt("COMMAND_IF_STATUS", 5);
					}
				}
				// The flag is set back to false only when it was false on entry; if sending was
				// already paused, it stays paused.
				if (!currentFlag) {
					DTSCommunication.getInstance().setRecordWriteStopFlag(currentFlag);
				}
			}
		} else {
			// 未送信レコードの無い場合
			result.putInt("COMMAND_IF_STATUS", 1);
		}
	}

	/**
	 *
	 * @param packageName 			外部アプリのパッケージ名
	 * @param offset 				読取開始アドレス
	 * @param size 					読取サイズ
	 * @param cb 					アプリに送信結果を受信する用コールバック
	 * @return 						実行成功：１　それ以外：失敗
	 * @throws DTSCoreServiceException 予期せぬ例外
	 */
	public int readUserFile(String packageName, byte[] offset, int size, DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException {
		// パラメータチェック
		if (offset == null || offset.length ==0 || offset.length > USERFILE_START_ADDRESS_SIZE || 0x40000 <= HexUtil.bytesToInt(offset)) {
			// offset must be 1 to 4 bytes whose value from HexUtil.bytesToInt is below 0x40000.
			LOG.error("readUserFile: offset is COMMAND_IF_PARAM_ERROR");
			return 2;
		}
		// size must be 1 to USERFILE_MAX_SIZE (253), and it is sent as two bytes.
		if (size <= 0x0 || USERFILE_MAX_SIZE < size) {
			LOG.error("readUserFile: size is COMMAND_IF_NO_PARAM_ERROR");
			return 2;
		}

		// BLE接続状態チェック
		if (!isConnected()) {
			// Bluetooth接続されていない状態の場合
			LOG.error("readUserFile: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
			return 3;
		}

		try {
			sendReadUserFileCommand(packageName, offset, size, cb);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}

		return 1;
	}

	/**
	 * Forwards any command ID with up to 254 data bytes; data must not be null, since its length
	 * is read first, and commandId is not range-checked.
	 */
	public int sendCommand(String packageName, int commandId, byte[] data, DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException{

		// データ長チェック
		if (data.length > SIMPLE_API_DATA_MAX_SIZE) {
			LOG.error("sendCommand: data is COMMAND_IF_PARAM_ERROR.");
			return 2;
		}

		// 通信基盤のBluetooth接続状態を検証
		if (!isConnected()) {
			// Bluetooth接続されていない状態の場合
			LOG.error("sendCommand: bluetooth is COMMAND_IF_CONNECTION_ERROR.");
			return 3;
		}

		try {
			// パラメータコマンドを送信する
			sendSimpleApiCommand(packageName, commandId, data, cb);
		}catch(Exception ex){
			LOG.error(ex.getMessage());
			throw new DTSCoreServiceException(ex.getMessage());
		}

		return 1;
	}


	/**
	 * Simple apiコマンド送信
	 * @param packageName システム処理用パッケージ名
	 * @param diffCode コマンドID
	 * @param data コマンドデータ
	 * @param cb 受信したときに呼び出される境界クラス
	 */
	private void sendSimpleApiCommand(final String packageName, int diffCode, byte[] data, final DTSCoreServiceApi.ServiceCallback cb) {

		// The frame is the 2-byte command ID followed by data unchanged, e.g. 10 data bytes give a
		// 12-byte frame.
		byte[] resData = makeCommandData(diffCode, data);
		RcvFrame frameToSend = new RcvFrame();
		frameToSend.setData(resData);
		frameToSend.setControlId(FrameManager.CONTROL_ID_SEND);

		// 返事受信待ち受け
		boolean ret = DTSCommunication.getInstance().sendDataBlock(frameToSend, new RcvFrameListener() {
			// The listener runs when the reply or the timeout arrives; packageName and cb are
			// captured so the answer goes back to the app that asked.
			@Override
			public void onRecive(RcvFrame frame) {
				// 返事データを受信返事データをAPIに転送
				byte[] data = frame.getData();
				// 返事種類を受信種類をAPIに転送 = 通常の受信
				DTSResultSet result = analysisCommandResponseData(data);
				// The raw reply is passed through unparsed under simpleapi_response_data.
				result.putInt("COMMAND_IF_RESPONSE", 1);
				cb.callBack(packageName, result);
			}
			@Override
			public void onTimeOut() {
				DTSResultSet result = new DTSResultSet();
				// 返事種類を受信種類をAPIに転送 = TimeOut
				result.putInt("COMMAND_IF_RESPONSE", 2);
				cb.callBack(packageName, result);
			}
		});
		// A refused send is reported to cb with COMMAND_IF_RESPONSE 3 before this method returns.
		if (!ret) {
			DTSResultSet result = new DTSResultSet();
			result.putInt("COMMAND_IF_RESPONSE", 3);
			cb.callBack(packageName, result);
		}
	}

	/**
	 * コマンド受信返事データ切出し処理
	 * @param data 受信データ
	 * @return 受信データ解析結果
	 */
	private DTSResultSet analysisCommandResponseData(byte[] data) {

		DTSResultSet result = new DTSResultSet();

		// A null reply marks the result failed and stores no data; any non-null array, even an
		// empty one, is stored as it is.
		if(data == null){
			// データ無しの場合
			result.setFailed();
		}else{
			result.putBytes("simpleapi_response_data", data);
		}
		return result;
	}

	/**
	 * 送信データブロックキューから残り数を取得する
	 * @param noWriteRecordsData
	 * @return
	 */
	private int getNoWriteCount(List<String> noWriteRecordsData) {

		int result = 0;

		BlockingQueue<QuequeElementInfo> sendRecordDataBlockQueue = DTSCommunication.getInstance().getmSendRecordDataBlockQueue();

		// toArray takes a snapshot, so elements added or removed while counting do not disturb the
		// loop.
		Object[] tmpData = sendRecordDataBlockQueue.toArray();

		for(Object data : tmpData){
			QuequeElementInfo info = (QuequeElementInfo)data;
			// Any status other than STATUS_SENDED counts as pending; e.g. two pending and one sent
			// element return 2 and add two hex strings.
			if (info.getStatus() != QuequeElementInfo.STATUS_SENDED) {
				// 送信残数フレームの数
				result = result + 1;
				noWriteRecordsData.add(HexUtil.bytesToHexStr(info.getFrame()));
			}else{
				// Sent elements are passed to setRecordElementSpecial instead of being counted.
				DTSCommunication.getInstance().setRecordElementSpecial(info);
			}
		}
		LOG.info("getNoWriteCount:" + Integer.toString(result));
		return result;
	}

	/**
	 * 送信データブロックキューから未送信レコードの削除
	 * @return
	 */
	private boolean deleteNoWriteRecords() {

		BlockingQueue<QuequeElementInfo> sendRecordDataBlockQueue = DTSCommunication.getInstance().getmSendRecordDataBlockQueue();

		// Each element's row in Record is deleted by its time, so the next start does not resend it.
		for (QuequeElementInfo element : sendRecordDataBlockQueue) {
			// Runs one delete per queue element, sent or pending, binding the element's getTime
			// value as the parameter.
			DTSCommunication.db.execSQL("delete from Record where time  = ?", new Object[]{element.getTime()});
		}
		// Passing the queue to its own removeAll empties it; the boolean result decides whether
		// the caller reports status 1.
		return sendRecordDataBlockQueue.removeAll(sendRecordDataBlockQueue);

	}

	/**
	 * パラメータ読取リクエスト送信メソッド
	 * @param resourceIds 取得パラメータ配列
	 * @param packageName システム処理用パッケージ名
	 * @param cb 受信したときに呼び出される境界クラス
	 * @return 実行成功:true 失敗:false
	 */
	private boolean sendReadResoureCommand(final String packageName, final int[] resourceIds, final DTSCoreServiceApi.ServiceCallback cb) {
		//パラメータよりデータ作成
		byte[] data = makeReadResoureCommandData(resourceIds);
		RcvFrame frameToSend = new RcvFrame();
		frameToSend.setData(data);
		frameToSend.setControlId(FrameManager.CONTROL_ID_SEND);
		// Resource and user-file reads use sendDataBlock, while record writes use
		// sendRecordDataBlock.
		boolean ret = DTSCommunication.getInstance().sendDataBlock(frameToSend, new RcvFrameListener() {
			@Override
			public void onRecive(RcvFrame frame) {
				// 返事データを受信返事データをAPIに転送
				byte[] data = frame.getData();
				// 返事種類を受信種類をAPIに転送 = 通常の受信
				DTSResultSet result = analysisReadResourceResponseData(data);
				result.putInt("COMMAND_IF_RESPONSE", 1);

				// The requested IDs are added to both the reply and the timeout result so the app
				// can match an answer to its request; values in a normal reply are keyed by the
				// decimal ID string.
				result.putIntArray("RESOURCE_IDS", resourceIds);
				cb.callBack(packageName, result);
			}
			@Override
			public void onTimeOut() {
				DTSResultSet result = new DTSResultSet();
				// 返事種類を受信種類をAPIに転送 = TimeOut
				result.putInt("COMMAND_IF_RESPONSE", 2);

				result.putIntArray("RESOURCE_IDS", resourceIds);
				cb.callBack(packageName, result);
			}
		});
		if (!ret) {
			DTSResultSet result = new DTSResultSet();
			result.putInt("COMMAND_IF_RESPONSE", 3);
			cb.callBack(packageName, result);
		}

		// Neither readResoure nor readResoures uses this value.
		return ret;

	}

	/**
	 * パラメータ書込リクエスト送信メソッド
	 * @param resourceMap 送信パラメータ配列
	 * @param packageName システム処理用パッケージ名
	 * @param cb 受信したときに呼び出される境界クラス
	 * @return 実行成功:true 失敗:false
	 */
	private boolean sendWriteResoureCommand(final String packageName, final HashMap<Integer, byte[]> resourceMap, final DTSCoreServiceApi.ServiceCallback cb){
		//パラメータよりデータ作成
		byte[] data = makeWriteResoureCommandData(resourceMap);
		RcvFrame frameToSend = new RcvFrame();
		frameToSend.setData(data);
		frameToSend.setControlId(FrameManager.CONTROL_ID_SEND);
		boolean ret = DTSCommunication.getInstance().sendDataBlock(frameToSend, new RcvFrameListener() {
			@Override
			public void onRecive(RcvFrame frame) {
				// 返事データを受信返事データをAPIに転送
				byte[] data = frame.getData();
				// 返事種類を受信種類をAPIに転送 = 通常の受信
				DTSResultSet result = analysisWriteResourceResponseData(data);
				result.putInt("COMMAND_IF_RESPONSE", 1);
				cb.callBack(packageName, result);
			}
			@Override
			public void onTimeOut() {
				DTSResultSet result = new DTSResultSet();
				// 返事種類を受信種類をAPIに転送 = TimeOut
				result.putInt("COMMAND_IF_RESPONSE", 2);
				cb.callBack(packageName, result);
			}
		});
		if (!ret) {
			DTSResultSet result = new DTSResultSet();
			result.putInt("COMMAND_IF_RESPONSE", 3);
			cb.callBack(packageName, result);
		}

		return ret;
	}

	/**
	 * パラメータ書込リクエスト送信メソッド(Wait機能)
	 * @param resourceMap 送信パラメータ配列
	 * @param result 返事データ
	 * @return 実行成功:true 失敗:false
	 */
	private boolean sendWriteResoureCommand4Wait(HashMap<Integer, byte[]> resourceMap, final DTSResultSet result) {

		// startTime is taken before the frame is built and sent, so the 60-second limit covers the
		// whole call.
		Date startTime = new Date();
		// Waitモード待ちフラグ: each call waits on its own flag, so a reply to another call cannot release it.
		final AtomicBoolean waiting = new AtomicBoolean(true);

		byte[] data = makeWriteResoureCommandData(resourceMap);
		RcvFrame frameToSend = new RcvFrame();
		frameToSend.setData(data);
		frameToSend.setControlId(FrameManager.CONTROL_ID_SEND);
		boolean ret = DTSCommunication.getInstance().sendDataBlock(frameToSend, new RcvFrameListener() {
			@Override
			public void onRecive(RcvFrame frame) {
				// 返事データを受信返事データをAPIに転送
				byte[] data = frame.getData();
				// 返事種類を受信種類をAPIに転送 = 通常の受信
				DTSResultSet response = analysisWriteResourceResponseData(data);
				// Only response_status is copied from the parsed reply; the listener writes into
				// the caller's result from the reply thread while this thread polls waiting.
				result.putInt("response_status", response.getInt("response_status"));
				result.putInt("COMMAND_IF_RESPONSE", 1);
				waiting.set(false);
			}
			@Override
			public void onTimeOut() {
				// 返事種類を受信種類をAPIに転送 = TimeOut
				result.putInt("COMMAND_IF_RESPONSE", 2);
				waiting.set(false);
			}
		});
		// A refused send clears the flag at once so the loop below ends immediately.
		if (!ret) {
			result.putInt("COMMAND_IF_RESPONSE", 3);
			waiting.set(false);
		}

		// 返事受信まで最大60秒待つ
		while(waiting.get()){
			// The loop spins without sleeping, rechecking the flag and the clock; after 60000 ms
			// it forces COMMAND_IF_RESPONSE 2, the same code as a device timeout.
			Date endTime = new Date();
			if (endTime.getTime() - startTime.getTime() >= 60 * 1000) {
				result.putInt("COMMAND_IF_RESPONSE", 2);
				break;
			}
		}

		return ret;
	}

	/**
	 * 業務データ書込リクエスト送信メソッド
	 * @param type 送信タイプ
	 * @param diffCode 識別コード
	 * @param data 送信業務データ
	 * @param packageName システム処理用パッケージ名
	 * @param cb 受信したときに呼び出される境界クラス
	 * @return 実行成功:true 失敗:false
	 * @throws DTSCoreServiceException
	 */
	private boolean sendWriteRecordCommand(final String packageName, int type, int diffCode, byte[] data, final DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException {

		//パラメータよりデータ作成
		byte[] resData = makeWriteRecordCommandData(type, diffCode, data);

		RcvFrame frameToSend = new RcvFrame();
		frameToSend.setData(resData);
		frameToSend.setControlId(FrameManager.CONTROL_ID_SEND);
		boolean ret = DTSCommunication.getInstance().sendRecordDataBlock(frameToSend, new RcvFrameListener() {
			@Override
			public void onRecive(RcvFrame frame) {
				// 返事データを受信返事データをAPIに転送
				byte[] data = frame.getData();
				// 返事種類を受信種類をAPIに転送 = 通常の受信
				DTSResultSet result = analysisWriteRecordResponseData(data);
				result.putInt("COMMAND_IF_RESPONSE", 1);

				cb.callBack(packageName, result);
			}
			@Override
			public void onTimeOut() {
				DTSResultSet result = new DTSResultSet();
				// 返事種類を受信種類をAPIに転送 = TimeOut
				result.putInt("COMMAND_IF_RESPONSE", 2);
				cb.callBack(packageName, result);
			}
		});
		// データブロックキューに追加した際異常を発生した場合
		if (!ret) {
			DTSResultSet result = new DTSResultSet();
			// 4 instead of the 3 used by the other senders marks a failure to add to the record
			// queue.
			result.putInt("COMMAND_IF_RESPONSE", 4);
			cb.callBack(packageName, result);
		}
		return ret;
	}

	/**
	 * 複数業務データ書込リクエスト送信メソッド
	 * @param datas 業務データのバイト情報
	 * @param packageName システム処理用パッケージ名
	 * @param cb 受信したときに呼び出される境界クラス
	 * @return 実行成功:true 失敗:false
	 * @throws DTSCoreServiceException
	 */
	private boolean sendWriteRecordsCommand(final String packageName, byte[] datas, final DTSCoreServiceApi.ServiceCallback cb) throws DTSCoreServiceException {

		// Layout: 0x300 in two bytes, then datas unchanged; no version, type, length or checksum
		// is computed here.
		int start = 0;
		//パラメータよりデータ作成
		byte[] resData = new byte[datas.length + 2];

		// コマンドコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(COMMAND_NO_WRITE_RECORD, 2), resData, start);
		start += 2;
		BytesUtil.bytesCopy(datas, resData, start);

		RcvFrame frameToSend = new RcvFrame();
		frameToSend.setData(resData);
		frameToSend.setControlId(FrameManager.CONTROL_ID_SEND);
		boolean ret = DTSCommunication.getInstance().sendRecordDataBlock(frameToSend, new RcvFrameListener() {
			@Override
			public void onRecive(RcvFrame frame) {
				// 返事データを受信返事データをAPIに転送
				byte[] data = frame.getData();
				// 返事種類を受信種類をAPIに転送 = 通常の受信
				DTSResultSet result = analysisWriteRecordResponseData(data);
				result.putInt("COMMAND_IF_RESPONSE", 1);

				cb.callBack(packageName, result);
			}
			@Override
			public void onTimeOut() {
				DTSResultSet result = new DTSResultSet();
				// 返事種類を受信種類をAPIに転送 = TimeOut
				result.putInt("COMMAND_IF_RESPONSE", 2);

				cb.callBack(packageName, result);
			}
		});
		// データブロックキューに追加した際異常を発生した場合
		if (!ret) {
			DTSResultSet result = new DTSResultSet();
			result.putInt("COMMAND_IF_RESPONSE", 4);
			cb.callBack(packageName, result);
		}
		return ret;
	}

	/**
	 * 業務データ書込リクエスト送信メソッド(Wait機能)
	 * @param type 送信タイプ
	 * @param diffCode 識別コード
	 * @param data 送信業務データ
	 * @param result 返事データ
	 * @return 実行成功:true 失敗:false
	 */
	private boolean sendWriteRecordCommand4Wait(int type, int diffCode, byte[] data, final DTSResultSet result) {

		// Same wait scheme as sendWriteResoureCommand4Wait, but the frame goes to the record
		// queue, and a refused enqueue sets 4.
		Date startTime = new Date();
		// Waitモード待ちフラグ
		final AtomicBoolean waiting = new AtomicBoolean(true);

		//パラメータよりデータ作成
		byte[] resData = makeWriteRecordCommandData(type, diffCode, data);

		RcvFrame frameToSend = new RcvFrame();
		frameToSend.setData(resData);
		frameToSend.setControlId(FrameManager.CONTROL_ID_SEND);
		boolean ret = DTSCommunication.getInstance().sendRecordDataBlock(frameToSend, new RcvFrameListener() {
			@Override
			public void onRecive(RcvFrame frame) {
				// 返事データを受信返事データをAPIに転送
				byte[] data = frame.getData();
				// 返事種類を受信種類をAPIに転送 = 通常の受信
				DTSResultSet response = analysisWriteRecordResponseData(data);
				result.putInt("response_status", response.getInt("response_status"));
				result.putInt("COMMAND_IF_RESPONSE", 1);
				waiting.set(false);
			}
			@Override
			public void onTimeOut() {
				// 返事種類を受信種類をAPIに転送 = TimeOut
				result.putInt("COMMAND_IF_RESPONSE", 2);
				waiting.set(false);
			}
		});
		// データブロックキューに追加した際異常を発生した場合
		if (!ret) {
			result.putInt("COMMAND_IF_RESPONSE", 4);
			waiting.set(false);
		}

		// 返事受信まで最大60秒待つ
		while(waiting.get()){
			// Spins up to 60000 ms from startTime, then forces COMMAND_IF_RESPONSE 2.
			Date endTime = new Date();
			if (endTime.getTime() - startTime.getTime() >= 60 * 1000) {
				result.putInt("COMMAND_IF_RESPONSE", 2);
				break;
			}
		}

		return ret;
	}

	/**
	 * 複数業務データ書込リクエスト送信メソッド(Wait機能)
	 * @param datas 業務データのバイト情報
	 * @param result 返事データ
	 * @return 実行成功:true 失敗:false
	 * @throws DTSCoreServiceException
	 */
	private boolean sendWriteRecordsCommand4Wait(byte[] datas, final DTSResultSet result) throws DTSCoreServiceException {

		Date startTime = new Date();
		// Waitモード待ちフラグ
		final AtomicBoolean waiting = new AtomicBoolean(true);

		// Same two-byte command prefix layout as sendWriteRecordsCommand, with the 60-second wait
		// added.
		int start = 0;
		//パラメータよりデータ作成
		byte[] resData = new byte[datas.length + 2];

		// コマンドコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(COMMAND_NO_WRITE_RECORD, 2), resData, start);
		start += 2;
		BytesUtil.bytesCopy(datas, resData, start);

		RcvFrame frameToSend = new RcvFrame();
		frameToSend.setData(resData);
		frameToSend.setControlId(FrameManager.CONTROL_ID_SEND);
		boolean ret = DTSCommunication.getInstance().sendRecordDataBlock(frameToSend, new RcvFrameListener() {
			@Override
			public void onRecive(RcvFrame frame) {
				// 返事データを受信返事データをAPIに転送
				byte[] data = frame.getData();
				// 返事種類を受信種類をAPIに転送 = 通常の受信
				DTSResultSet response = analysisWriteRecordResponseData(data);
				result.putInt("response_status", response.getInt("response_status"));
				result.putInt("COMMAND_IF_RESPONSE", 1);
				waiting.set(false);
			}
			@Override
			public void onTimeOut() {
				// 返事種類を受信種類をAPIに転送 = TimeOut
				result.putInt("COMMAND_IF_RESPONSE", 2);
				waiting.set(false);
			}
		});
		// データブロックキューに追加した際異常を発生した場合
		if (!ret) {
			result.putInt("COMMAND_IF_RESPONSE", 4);
			waiting.set(false);
		}

		// 返事受信まで最大60秒待つ
		while(waiting.get()){
			Date endTime = new Date();
			if (endTime.getTime() - startTime.getTime() >= 60 * 1000) {
				result.putInt("COMMAND_IF_RESPONSE", 2);
				break;
			}
		}

		return ret;
	}

	/**
	 * パラメータ読取コマンドデータを生成する。
	 * @param resourceIds パラメータの値
	 * @return 生成したデータ
	 */
	private byte[] makeReadResoureCommandData(int[] resourceIds) {

		// リソース数：2byte
		int resourceCount = resourceIds.length;
		// データ長
		int dataLength = resourceCount * 2 + 4;

		// 送信データ
		int datagramSize = dataLength + 2;

		// ローカル変数の定義
		byte[] result = new byte[datagramSize];
		// Layout for n IDs: command 0x224 (2), data length 2n + 4 (2), count n (2), then each ID
		// (2). E.g. n = 3 gives data length 10 and a 12-byte frame.
		int start = 0;

		// コマンドIDコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(COMMAND_NO_READ_RESOURCE, 2), result, start);
		start += 2;

		// データ長コピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(dataLength, 2), result, start);
		start += 2;

		// リソース数コピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(resourceCount, 2), result, start);
		start += 2;

		// リソースIDをコピー
		for(int resourceId : resourceIds){
			BytesUtil.bytesCopy(HexUtil.intToBytes(resourceId, 2), result, start);
			start += 2;
		}

		return result;
	}

    /**
	 * パラメータ書込コマンドデータを生成する。
	 * @param resourceMap パラメータの値
	 * @return 生成したデータ
	 */
	private byte[] makeWriteResoureCommandData(HashMap<Integer, byte[]> resourceMap){

		// Both loops walk the same keySet, so the count, the entry order and the values all follow
		// HashMap order, not insertion order.
		Set<Integer> resourceIds = resourceMap.keySet();

		// リソース情報総バイト数
		int resourceTotalByteCount = 0;
		for(int resourceId : resourceIds){
			byte[] resourceValue = resourceMap.get(resourceId);
			// Each entry takes 2 bytes of ID, 1 length byte and the value; e.g. values of 5 and 3
			// bytes give 8 + 6 = 14.
			int resourceByteCount = 2 + 1 + resourceValue.length;
			resourceTotalByteCount += resourceByteCount;
		}

		// データ長
		int dataLength = resourceTotalByteCount + 8;

		// 送信データ
		int datagramSize = dataLength + 2;

		// ローカル変数の定義
		byte[] result = new byte[datagramSize];
		// For an entry total T, dataLength is T + 8 and the frame is T + 10: command 0x223 (2),
		// dataLength (2), parameter version 1 (4), count (2), then the entries. A single 5-byte
		// value gives T = 8, dataLength 16 and 18 bytes.
		int start = 0;
		// Entries are first packed into this separate buffer, then copied after the header in one
		// step.
		byte[] resourceValue = new byte[resourceTotalByteCount];
		int reStart = 0;

		// コマンドIDコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(COMMAND_NO_WRITE_RESOURCE, 2), result, start);
		start += 2;

		// データ長コピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(dataLength, 2), result, start);
		start += 2;

		// パラメータバージョンコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(getParamVersion(), 4), result, start);
		start += 4;

		// リソース数コピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(resourceIds.size(), 2), result, start);
		start += 2;

		// リソースID、長さ、値コピー
		for(int resourceId : resourceIds){

			// リソースIDコピー
			BytesUtil.bytesCopy(HexUtil.intToBytes(resourceId, 2), resourceValue, reStart);
			reStart += 2;

			// リソース長コピー
			byte[] resValue = resourceMap.get(resourceId);
			// The value length is written in one byte; the public callers cap each value at 248
			// bytes.
			BytesUtil.bytesCopy(HexUtil.intToBytes(resValue.length, 1), resourceValue, reStart);
			reStart += 1;

			// リソース値コピー
			BytesUtil.bytesCopy(resValue, resourceValue, reStart);
			reStart += resValue.length;
		}

		// リソースデータコピー
		BytesUtil.bytesCopy(resourceValue, result, start);
		start += resourceValue.length;

		return result;
	}

	/**
	 * 業務データ書込コマンドデータを生成する。
	 * @param recordData 業務データ
	 * @return 生成したデータ
	 */
	private byte[] makeWriteRecordCommandData(int type, int diffCode, byte[] recordData) {

		// 識別コードは2byte
		int diffCodeByteNum = 2;
		// タイプパラメータは1byte
		int typeByteNum = 1;
		// パラメータ番号はコマンドの種類で、2バイトとして設定しています。
		int recordByteNum = 2;
		// 業務データ長数は1バイトとして設定しています。
		int recordDataLength = 1;
		// 送信データ
		int datagramSize = recordData.length + recordByteNum + recordDataLength + typeByteNum + diffCodeByteNum + 3;

		// ローカル変数の定義
		byte[] result = new byte[datagramSize];
		// For n data bytes the frame is n + 9 bytes: command 0x300 (2), record version 1 (2), type
		// (1), diffCode (2), length n + 4 (1), data (n), checksum (1).
		int start = 0;

		// パラメータ番号コピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(COMMAND_NO_WRITE_RECORD, recordByteNum), result, start);
		start += recordByteNum;

		// レコードバージョンコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(1, 2), result, start);
		start += 2;

		// タイプパラメータコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(type, typeByteNum), result, start);
		start += typeByteNum;

		// 識別コードコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(diffCode, diffCodeByteNum), result, start);
		start += diffCodeByteNum;

		// 業務データ長コピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(recordData.length + 4, recordDataLength), result, start);
		start += recordDataLength;

		// 業務データコピー
		BytesUtil.bytesCopy(recordData, result, start);

		// チェックサム計算（識別コード～業務データ）
		start = recordData.length + diffCodeByteNum + typeByteNum + recordByteNum + 2 + recordDataLength;
		// start is recomputed to n + 8, the checksum slot; the sum covers bytes 5 to n + 7, that
		// is diffCode, the length byte and the data. E.g. n = 3: bytes 5 to 10 are summed and the
		// checksum lands at index 11 of 12.
		byte [] checkSum = getCheckSum(BytesUtil.subBytes(result, 5, start - 5));
		BytesUtil.bytesCopy(checkSum, result, start);

		return result;
	}

	/**
	 * チェックサム計算処理
	 * @param frame 処理データ
	 * @return チェックサム(1byte)
	 */
	public static byte[] getCheckSum(byte[] frame) {

		// Adds each byte as converted by HexUtil.byteToInt and subtracts 0x100 once the total
		// reaches it, which gives the sum modulo 256 when each value is 0 to 255; e.g. 0xF0 then
		// 0x20 makes 0x110, reduced to 0x10. An empty array gives 0.
		int chkSum = 0x00;

		for(byte b : frame){
			chkSum += HexUtil.byteToInt(b);
			if(chkSum >= 0x100) chkSum -= 0x100;
		}
		return HexUtil.intToBytes(chkSum, 1);
	}

	private byte[] makeCommandData(int commandId, byte[] data) {

		byte[] result = new byte[data.length + 2];

		int start = 0;

		// コマンドIDコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(commandId, 2), result, start);
		start += 2;

		BytesUtil.bytesCopy(data, result, start);


		return result;
	}

	/**
	 * パラメータ読出返事データ切出し処理
	 * @param data 受信データ
	 * @return 受信データ解析結果
	 */
	public DTSResultSet analysisReadResourceResponseData(byte[] data) {

		DTSResultSet result = new DTSResultSet();
		// A null reply is marked failed with no response_status.
		if(data == null){
			// データ無しの場合
			result.setFailed();
		}else{
			try {
				int start = 0;

			// 返事フラグ: 1 byte
			int status = HexUtil.bytesToInt(BytesUtil.subBytes(data, start, 1));
			result.putInt("response_status", status);
			start = start + 1;
			// Only status 0 is parsed further; any other status is returned as it is, with no
			// values.
			if(status == 0){

				// データ長:2byte
				int dataLen = HexUtil.bytesToInt(BytesUtil.subBytes(data, start, 2));
				// A zero data length is turned into response_status 1, so the app sees a non-zero
				// status even though the device sent 0.
				if (dataLen == 0) {
					result.putInt("response_status", 1);
				}else{
					start = start + 2;

					// パラメータバージョン：4byte
					HexUtil.bytesToInt(BytesUtil.subBytes(data, start, 4));
					start = start + 4;

					// リソース数：2byte
					int resourceCount = HexUtil.bytesToInt(BytesUtil.subBytes(data, start, 2));
					start = start + 2;

					// リソースごとに切出し
					for (int i = 0; i < resourceCount; i++) {

						//リソースＩＤ
						int resourceId = HexUtil.bytesToInt(BytesUtil.subBytes(data, start, 2));
						start += 2;

						//リソース長
						int resourceLength = HexUtil.bytesToInt(BytesUtil.subBytes(data, start, 1));
						start += 1;

						//リソース値
						byte[] resourceValue = BytesUtil.subBytes(data, start, resourceLength);
						start += resourceLength;

						result.putBytes(String.valueOf(resourceId), resourceValue);
					}
				}
			}
			} catch (Exception e) {
				// Any exception thrown while slicing marks the result failed.
				result.setFailed();
			}
		}
		return result;
	}

	/**
	 * パラメータ書込返事データ切出し処理
	 * @param data 受信データ
	 * @return 受信データ解析結果
	 */
	private DTSResultSet analysisWriteResourceResponseData(byte[] data){

		DTSResultSet result = new DTSResultSet();

		if(data == null){
			// データ無しの場合
			result.setFailed();
		}else{
			// The first byte is widened as a signed Java byte, so values 0x80 to 0xFF arrive as
			// negative statuses.
			int status = data[0];
			result.putInt("response_status", status);
		}
		return result;
	}

	/**
	 * 業務データ書込返事データ切出し処理
	 * @param data
	 * @return
	 */
	private DTSResultSet analysisWriteRecordResponseData(byte[] data) {

		DTSResultSet result = new DTSResultSet();

		if(data == null){
			// データ無しの場合
			result.setFailed();
		}else{
			// Same one-byte signed status parse as the resource-write reply.
			int status = data[0];
			result.putInt("response_status", status);
		}
		return result;
	}

	/**
	 * リソースＩＤ重複削除メソード
	 * @param resourceIds 重複削除前のリソースＩＤ
	 * @return 重複削除後のリソースＩＤ
	 */
	private int[] distinctResourceId(int[] resourceIds) {

		// 無効データ処理
		HashSet<Integer> resourceIdset = new HashSet<Integer>();
		// IDs of 0 or below are dropped here, as well as duplicates.
		for (int resourceId : resourceIds) {
			if (resourceId > RESOURCE_ID_MIN) {
				resourceIdset.add(resourceId);
			}
		}

		Object[] tempArray = resourceIdset.toArray();

	    // Output order follows HashSet iteration, not input order; e.g. {5, 5, -1, 7} yields the
	    // two IDs 5 and 7 in set order.
	    int[] distinctedResourceIds = new int[tempArray.length];
	    for (int i = 0; i < resourceIdset.size(); i++) {
	    	// Each Integer is turned back into an int through its decimal string.
	    	distinctedResourceIds[i] = Integer.parseInt(tempArray[i].toString());
	    }

		return distinctedResourceIds;
	}

	/**
	 * リソースＩＤと値のペアチェック
	 * @param resourceMap リソースペア
	 * @return true：正常　false：異常
	 */
	private boolean checkResourceMap(HashMap<Integer, byte[]> resourceMap) {
		boolean valid = true;

		Set<Integer> resourceIds = resourceMap.keySet();

		for (int resourceId : resourceIds) {
			// Stops at the first bad entry; an empty map passes, so the size check before this
			// call is what rejects it.
			if (resourceId <= RESOURCE_ID_MIN || resourceMap.get(resourceId) == null || resourceMap.get(resourceId).length == 0) {
				valid = false;
				break;
			}
		}

		return valid;
	}

	/**
	 * リソースＩＤ(2byte)＋長さ(1byte)＋値の総バイト数を計算する。
	 * @param resourceMap リソースペア
	 * @return 総バイト数
	 */
	private int getSizeOfResourcesIdValue(HashMap<Integer, byte[]> resourceMap) {

		int size = 0;

		Set<Integer> resourceIds = resourceMap.keySet();
		for (int resourceId : resourceIds) {
			// After checkResourceMap has passed, every ID is above 0, so this guard skips nothing
			// for the shown callers.
			if (resourceId > RESOURCE_ID_MIN) {
				size += 2 + 1 + resourceMap.get(resourceId).length;
			}
		}

		return size;
	}

	/**
	 * Bluetooth接続判定
	 * @return false:Bluetooth未接続　true：接続済み
	 */
	private boolean isConnected() {

		// Any DTSCoreServiceException from DTSBluetooth is swallowed and read as not connected;
		// only status 4 counts as connected.
		boolean connected = false;
		try {
			if (DTSBluetooth.getInstance().getConnectionStatus() == 4) {
				connected = true;
			}
		} catch (DTSCoreServiceException e) {
		}

		return connected;
	}

	/**
	 * パラメータコマンドバージョンを取得するメソッド
	 * @return パラメータコマンドバージョン
	 */
	private int getParamVersion() {
		return PARAM_VERSION;
	}

	/**
	 * ユーザファイル読取リクエスト送信メソッド
	 * @param offset 開始アドレス
	 * @param size 読取サイズ
	 * @param packageName システム処理用パッケージ名
	 * @param cb 受信したときに呼び出される境界クラス
	 * @return 実行成功:true 失敗:false
	 */
	private boolean sendReadUserFileCommand(final String packageName, final byte[] offset, final int size, final DTSCoreServiceApi.ServiceCallback cb){
		//パラメータよりデータ作成
		byte[] data = makeReadUserFileCommandData(offset, size);
		RcvFrame frameToSend = new RcvFrame();
		frameToSend.setData(data);
		frameToSend.setControlId(FrameManager.CONTROL_ID_SEND);
		// Same reply, timeout and refusal reporting as the other callback senders, with codes 1, 2
		// and 3.
		boolean ret = DTSCommunication.getInstance().sendDataBlock(frameToSend, new RcvFrameListener() {
			@Override
			public void onRecive(RcvFrame frame) {
				//返事データを受信返事データをAPIに転送
				byte[] data = frame.getData();
				//返事種類を受信種類をAPIに転送 = 通常の受信
				DTSResultSet result = analysisReadUserfileResponseData(data);
				result.putInt("COMMAND_IF_RESPONSE", 1);
				cb.callBack(packageName, result);
			}
			@Override
			public void onTimeOut() {
				DTSResultSet result = new DTSResultSet();
				//返事種類を受信種類をAPIに転送 = TimeOut
				result.putInt("COMMAND_IF_RESPONSE", 2);
				cb.callBack(packageName, result);
			}
		});
		if (!ret) {
			DTSResultSet result = new DTSResultSet();
			result.putInt("COMMAND_IF_RESPONSE", 3);
			cb.callBack(packageName, result);
		}
		return ret;
	}

	/**
	 * ユーザファイル読取コマンドデータを生成する。
	 * @param offset 開始アドレス
	 * @param size 読取サイズ
	 * @return 生成したデータ
	 */
	private byte[] makeReadUserFileCommandData(byte[] offset, int size){

		// 送信データ
		int datagramSize = 2
				+ USERFILE_START_ADDRESS_SIZE
				+ USERFILE_READ_SIZE;

		// ローカル変数の定義
		byte[] result = new byte[datagramSize];
		// The frame is always 8 bytes: command 0x204 (2), start address (4), read size (2).
		int start = 0;

		// コマンドIDコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(COMMAND_NO_READ_USERFILE, 2), result, start);
		start += 2;

		// 開始アドレスコピー
		if(offset.length < USERFILE_START_ADDRESS_SIZE){
			// An offset shorter than 4 bytes is widened by fillZeroToBytes into a new 4-byte
			// buffer before copying; a 4-byte offset is copied directly.
			byte [] destOffset = new byte[USERFILE_START_ADDRESS_SIZE];
			BytesUtil.fillZeroToBytes(offset, destOffset, USERFILE_START_ADDRESS_SIZE);
			BytesUtil.bytesCopy(destOffset, result, start);
		}else{
			BytesUtil.bytesCopy(offset, result, start);
		}
		start += USERFILE_START_ADDRESS_SIZE;

		// 読取サイズコピー
		BytesUtil.bytesCopy(HexUtil.intToBytes(size, USERFILE_READ_SIZE), result, start);
		return result;
	}

	/**
	 * ユーザファイル読取返事のレスポンス処理
	 * @param data 受信データ
	 * @return 受信データ解析結果
	 */
	private DTSResultSet analysisReadUserfileResponseData(byte[] data) {

		DTSResultSet result = new DTSResultSet();

		if(data == null){
			// データ無しの場合
			result.setFailed();
		}else{
			try {
				int start = 0;

				// 返事フラグ：1 byte
				int status = HexUtil.bytesToInt(BytesUtil.subBytes(data, start, 1));
				result.putInt("response_status", status);
				start = start + 1;
				// Only status 0 is parsed further; other statuses are returned with no file data.
				if(status == 0){

					// データ長：2byte
					int dataLen = HexUtil.bytesToInt(BytesUtil.subBytes(data, start, 2));

					// A zero data length is turned into response_status 1, as in the resource-read
					// reply.
					if (dataLen == 0) {
						result.putInt("response_status", 1);
					}else{
						start = start + 2;

						//返事データに「データ長さ: 2バイト」を含む、ユーザファイルの実データ切出し
						byte[] userFileData = BytesUtil.subBytes(data, start, dataLen - 2);
						// dataLen counts its own two bytes, so dataLen - 2 bytes follow; e.g.
						// dataLen 12 yields 10 bytes of file data. A null slice becomes
						// response_status 1.
						if (userFileData == null) {
							result.putInt("response_status", 1);
						}else{
							result.putBytes("USER_FILE_VALUE", userFileData);
						}
					}
				}
			} catch (Exception e) {
				result.setFailed();
			}
		}
		return result;
	}
}
