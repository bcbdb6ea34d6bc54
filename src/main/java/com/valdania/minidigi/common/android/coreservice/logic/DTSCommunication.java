/*
 * A singleton that carries framed commands over the Bluetooth link and passes replies back to
 * callers. Callers put frames on one of three send queues: blocking frames that wait for a reply,
 * non-blocking frames sent once, and record frames that are also saved in the SQLite Record table
 * until a reply or a final timeout removes them. A single ProcessThread loops through send,
 * receive and check steps. Raw bytes arrive through onRecive, are rebuilt into frames by
 * FrameManager, and are matched by command number to the head of the blocking or record queue; a
 * frame that matches neither goes to every registered listener. setApp must be called before
 * start() or any settings call, since those use the Application for preferences and the database.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.BytesUtil;
import com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface.HexUtil;
import com.valdania.minidigi.common.android.coreservice.bluetooth.BluetoothRcvListener;
import com.valdania.minidigi.common.android.coreservice.common.DTSLogger;
import com.valdania.minidigi.common.android.coreservice.common.DataBaseHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements BluetoothRcvListener so that, once start() registers it, DTSBluetooth hands raw
 * received bytes to onRecive.
 */
@SuppressLint("SimpleDateFormat")
public class DTSCommunication implements BluetoothRcvListener{
    //通信の初期化シングルートオブジェクト
	private static DTSCommunication mInstance= new DTSCommunication();
	private static final DTSLogger LOG = DTSLogger.getLogger(DTSCommunication.class);
	private ProcessThread mProcessThread;
	/**
	 * Command counter shared by every send path. makeElementInfo resets it to 0 at MAX_COMMAND_NO
	 * before incrementing, so the numbers it hands out run from 1 to 0xFFFF.
	 */
	private int mCommandNo=0;
	// The last Record time handed out, so each row gets its own key.
	private long mLastRecordTime=0;
	private static final int MAX_COMMAND_NO=0xFFFF;
	/**
	 * Defaults used when the preferences hold no value: zero retries, and a response timeout of 3
	 * that isRequestTimeOut compares in whole seconds.
	 */
	private static int RETRY_COUNT= 0;
	private static int RECEIVE_RESPONSE_TIMEOUT=3;
	private static final String COMMUNICATION_SHARED_PREFERENCE = "user";
	private static final String SHARED_PREFERENCE_RETRY_COUNT = "retry_count";
	private static final String SHARED_PREFERENCE_RECEIVE_RESPONSE_TIMEOUT = "recieve_timeout";
	/**
	 * Cached copies of the two preference values, loaded by syncRetrySetting and read by
	 * ProcessThread on every check.
	 */
	private int mRetryCont;
	private int mReceiveTimeout;
	/**
	 * The head of this queue is sent and stays queued until a reply with its command number
	 * arrives or its retries run out, so later elements wait behind it.
	 */
	private BlockingQueue<QuequeElementInfo> mSendDataBlockQueue;
	/**
	 * sendProcess polls and sends one element from here on each pass and does not wait for a
	 * reply.
	 */
	private BlockingQueue<QuequeElementInfo> mSendDataNoneBlockQueue;
	/**
	 * Works like the blocking queue, but each element also has a Record row keyed by its time
	 * string, which is deleted when the element leaves the queue.
	 */
	private BlockingQueue<QuequeElementInfo> mSendRecordDataBlockQueue;
	/**
	 * Raw received chunks in arrival order; one chunk may hold part of a frame, or more than one
	 * frame.
	 */
	private BlockingQueue<byte[]> mRcvDataQueue;
	/**
	 * Command number shared by each group of three needControlId sends; see makeElementInfo.
	 */
	private int mEventCommandNo;
	/**
	 * start() keeps the existing queues only when status is PAUSE; otherwise it builds new empty
	 * ones.
	 */
	private static int NONE=0;
	private static int STARTED= 1;
	private static int PAUSE=2;
	private int status;
	private Application mApp;
	private List<RcvFrameListener> rcvFrameListeners;
	/**
	 * Cycles 0, 1, 2 and back to 0, counting sends within the current group of three.
	 */
	private int eventSndCount;
	//データベースヘルパークラスについて
    private DataBaseHelper dbHelper;
    //レコードデータベースインスタンス
    public static SQLiteDatabase db;
    //フラグセット
    private boolean recordWriteStopFlag = false;
    //特別なレコードデータ
    private QuequeElementInfo recordElementSpecial = null;

	/**
	 * Private so that getInstance is the only way in; fields are filled later by setApp and start.
	 */
	private DTSCommunication(){

	}

	public static DTSCommunication getInstance(){

		return mInstance;
	}

	public void setApp(Application app){

		this.mApp		=	app;
	}

	/**
	 * A CopyOnWriteArrayList lets the process thread loop over listeners while other threads add
	 * or remove them. Listeners get only frames that match no pending request.
	 */
	public void addRcvFrameListener(RcvFrameListener rcvFrameListener){
		if(rcvFrameListeners==null){
			rcvFrameListeners =	new CopyOnWriteArrayList<RcvFrameListener>();
		}
		rcvFrameListeners.add(rcvFrameListener);
	}

	public void removeRcvFrameListener(RcvFrameListener rcvFrameListener){
		if(rcvFrameListeners!=null){
			rcvFrameListeners.remove(rcvFrameListener);
		}
	}

	/**
	 * Can run more than once. Each call re-registers for Bluetooth data, reloads the retry
	 * settings, replaces the process thread, reopens the database and resends every saved record.
	 */
	public void start(){

		LOG.info("DTSCommunication Start");

		DTSBluetooth.getInstance().setBluetoothRcvListener(this);

		syncRetrySetting();

		// The old thread is stopped before the new one is created, so only one thread drains the
		// queues.
		if(mProcessThread!=null){

			mProcessThread.exit();

			mProcessThread=null;
		}

		// After pause(), the queues survive, so elements still pending are sent by the new thread.
		if(status!=PAUSE){

			mSendDataBlockQueue = new LinkedBlockingQueue<QuequeElementInfo>();

			mSendDataNoneBlockQueue	=	new LinkedBlockingQueue<QuequeElementInfo>();

			mSendRecordDataBlockQueue = new LinkedBlockingQueue<QuequeElementInfo>();

			mRcvDataQueue		=	new LinkedBlockingQueue<byte[]>();
		}

		mProcessThread =	new ProcessThread();

		mProcessThread.start();

		status	=	STARTED;

		//Recordデータベースを作成し、データを永続化処理する
        dbHelper = new DataBaseHelper(mApp.getBaseContext());
        // db is static and survives across start() calls, so the previous handle is closed before
        // a new one is opened.
        if(db != null) {
        	db.close();
        }
        db = dbHelper.getWritableDatabase();
		// The time column holds yyyyMMddHHmmssSSS strings, so text order equals time order and
		// records are resent in the order they were first saved.
		String querySql = "select time, serialNo, controlId, commandNo, data from Record order by time";
		Cursor tempCur = db.rawQuery(querySql, null);
		LOG.debug("Init-Record-DB-start");
		tempCur.moveToFirst();
		while(!tempCur.isAfterLast()) {
			LOG.debug("Record-time" + tempCur.getString(0));
			LOG.debug("Record-data" + tempCur.getString(1));
			//sendRecordDataBlockメソッドのための引数を作る
			RcvFrame frame = new RcvFrame();
			// Only serial number, control id and data are restored. The saved command number is
			// not used, because sendRecordDataBlock assigns a fresh one.
			frame.setSerialNo(Integer.parseInt(tempCur.getString(1)));
			frame.setControlId(Integer.parseInt(tempCur.getString(2)));
			frame.setData(HexUtil.hexStrToBytes(tempCur.getString(4)));
			//sendRecordDataBlockメソッドを再送する
            RcvFrameListener rcvListener = new RcvFrameListener(){
                @Override
                public void onRecive(
                    RcvFrame recieveFrame) {
                }

                @Override
                public void onTimeOut() {
                }
            };
			// sendRecordDataBlock saves the frame again under a new time key, which is why the old
			// row can be deleted next without losing the record.
			sendRecordDataBlock(frame, rcvListener);
			//sendRecordDataBlockハンドルが終了すれば、データベースに対応データを削除する
			String deleteSql = "delete from Record where time  = ?";
			db.execSQL(deleteSql, new Object[]{tempCur.getString(0)});
			tempCur.moveToNext();
		}
		tempCur.close();
		LOG.debug("Init-Record-DB-end");
	}

	/**
	 * Only sets the flag: the process thread keeps running, and the next start() keeps the queues.
	 */
	public void pause(){

		LOG.info("DTSCommunication Pause");

		status	=	PAUSE;
	}

	public void stop(){

		LOG.info("DTSCommunication Stop");

		DTSBluetooth.getInstance().removeBluetoothRcvListener();

		// The process thread ends here; start() makes a new one. Queued records stay, since their
		// rows in Record are resent by start().
		if(mProcessThread!=null){
			mProcessThread.exit();
			mProcessThread=null;
		}

		if(mSendDataBlockQueue!=null){
			mSendDataBlockQueue.clear();
		}

		if(mSendDataNoneBlockQueue!=null){
			mSendDataNoneBlockQueue.clear();
		}

		if(mRcvDataQueue!=null){
			mRcvDataQueue.clear();
		}

		// NONE makes the next start() build fresh queues.
		status	=	NONE;
	}

	/**
	 * Returns false unless the connection status is 4 and the element was queued. The listener's
	 * onRecive or onTimeOut later runs on its own thread. Being synchronized keeps
	 * makeElementInfo's counters updated by one caller at a time.
	 */
	public synchronized boolean sendDataBlock(RcvFrame sendFrame,RcvFrameListener rcvListener){

		boolean result=	false;

		try{
			if(DTSBluetooth.getInstance().getConnectionStatus()	==	4){

				QuequeElementInfo element =	makeElementInfo(sendFrame, rcvListener, false);

				result	=	mSendDataBlockQueue.offer(element);
			}
		}
		catch(DTSCoreServiceException ex){
			LOG.error("sendDataBlock error",ex);
		}

		return	result;
	}

	/**
	 * With needControlId false, the frame keeps the command number already set in sendFrame; with
	 * true, each group of three calls shares one number.
	 */
	public synchronized boolean sendDataNoneBlock(RcvFrame sendFrame,boolean needControlId){

		boolean result=	false;

		try{
			if(DTSBluetooth.getInstance().getConnectionStatus()	==	4){

				QuequeElementInfo element	=	makeElementInfo(sendFrame, null, needControlId);

				result	=	mSendDataNoneBlockQueue.offer(element);
			}
		}
		catch(DTSCoreServiceException ex){
			LOG.error("sendDataNoneBlock error",ex);
		}

		return result;
	}

	/**
	 * レコードデータ用sendDataメソッド
	 * recordデータを操作順序で転送する
	 */
	public synchronized boolean sendRecordDataBlock(RcvFrame sendRecordFrame,RcvFrameListener recordRcvListener){

        boolean result=	false;

        try{
            // The command number is assigned before the insert so that the row stores it.
            QuequeElementInfo recordElement =	makeElementInfo(sendRecordFrame, recordRcvListener, false);
            //通信操作データをデータベースに保存する
            String sql = "insert into Record (time, serialNo, controlId, commandNo, data) values(?, ?, ?, ?, ?)";
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            // Two records in one millisecond would share the key, so the later one takes the next
            // free millisecond.
            mLastRecordTime = Math.max(System.currentTimeMillis(), mLastRecordTime + 1);
            // Example of the key rule: with the clock at 1000 ms and the last key at 1000, this
            // key is 1001; with the clock at 1005, it is 1005.
            Date date = new Date(mLastRecordTime);
            String time = df.format(date);
            //データベースを開く判断
            if(db != null) {
            	if (!db.isOpen()) {
            		db = dbHelper.getWritableDatabase();
            	}
            }
            // The row is written before queueing, so a record not yet acknowledged is resent by
            // the next start().
            db.execSQL(sql, new Object[]{time, sendRecordFrame.getSerialNo(), sendRecordFrame.getControlId(), recordElement.getCommandNo(), HexUtil.bytesToHexStr(sendRecordFrame.getData())});
            // The time string is kept on the element so that receiveProcess and checkProcess can
            // delete its row.
            recordElement.setTime(time);
            // Queued whether or not the link is up; sendProcess sends it once the connection
            // status returns to 4.
            boolean offerResult = mSendRecordDataBlockQueue.offer(recordElement);
            //接続中の場合のみ成功として返す
            if(DTSBluetooth.getInstance().getConnectionStatus()	==	4){
                result = offerResult;
            }
        }catch(Exception ex){
            LOG.error("sendRecordDataBlock error",ex);
        }

        return result;
    }

	/**
	 * Builds the frame bytes and chooses the command number. Example for needControlId: if
	 * mCommandNo is 7, the first call raises it to 8 and stores 8 in mEventCommandNo; the next two
	 * calls also use 8, even if other sends have moved mCommandNo in between; the fourth call
	 * takes a new number.
	 */
	private QuequeElementInfo makeElementInfo(RcvFrame frm,RcvFrameListener rcvListener,
			boolean needControlId) {
		QuequeElementInfo element = new QuequeElementInfo();

		if (mCommandNo == MAX_COMMAND_NO) {
			mCommandNo = 0;
		}

		int commandNo=0;
		if(!needControlId){
			mCommandNo++;
			// A null listener keeps the number already in frm, although the counter still
			// advances.
			if(rcvListener==null){
				commandNo=frm.getCommandNo();
			}
			else{
				commandNo=mCommandNo;
			}
		}
		else{
			if(eventSndCount==0){
				mCommandNo++;
				mEventCommandNo=mCommandNo;
			}
			commandNo=mEventCommandNo;
			eventSndCount ++;
			if(eventSndCount>=3){
				eventSndCount =0;
			}
		}

		// シリアルNO
		long serialNo =DTSBluetooth.getInstance().getSerialNo();
		// A positive serial number in the frame overrides the one DTSBluetooth supplies.
		if(frm.getSerialNo()>0){
			serialNo=frm.getSerialNo();
		}
		byte[] frame = FrameManager.createFrame(frm.getData(), commandNo,
				serialNo,frm.getControlId());

		element.setFrame(frame);
		element.setCommandNo(commandNo);
		// UNSEND makes sendProcess transmit it on its next pass.
		element.setStatus(QuequeElementInfo.STATUS_UNSEND);
		element.setRcvListener(rcvListener);

		return element;
	}

	@Override
	public void onRecive(byte[] bytes, int bytesLength) {
		// Only the first bytesLength bytes are copied, so the queued chunk holds just the bytes
		// that were received.
		byte[] tempData =BytesUtil.subBytes(bytes, 0, bytesLength);

		LOG.debug("Recive Frame " + HexUtil.bytesToHexStr(tempData));

		if (tempData != null && tempData.length > 0) {
			try {
				// The queue from start() is unbounded, so put() adds the chunk right away.
				mRcvDataQueue.put(tempData);
			} catch (InterruptedException e) {
				LOG.error("rcvFrame InterruptedException",e);
			}
		}
	}
	/**
	 * タイムアウトを設置する
	 * @param timeout
	 */
	public	void setTimeout(int timeout){
		// commit writes the value at once, and syncRetrySetting then refreshes the cached copy, so
		// the next timeout check uses the new value in seconds.
		SharedPreferences mysp = mApp.getSharedPreferences(COMMUNICATION_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mysp.edit();
		editor.putInt(SHARED_PREFERENCE_RECEIVE_RESPONSE_TIMEOUT,
				      timeout);
		editor.commit();
		syncRetrySetting();
	}
	/**
	 * リトライ回数を設置する
	 * @param retryCount
	 */
	public	void setRetryCount(int retryCount){
		// Like setTimeout: stores the value, then refreshes the cached copy that isRetryFinish
		// reads.
		SharedPreferences mysp = mApp.getSharedPreferences(COMMUNICATION_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mysp.edit();
		editor.putInt(SHARED_PREFERENCE_RETRY_COUNT,
			      retryCount);
		editor.commit();
		syncRetrySetting();
	}
	/**
	 * タイムアウトを取得する
	 */
	public	int getTimeout(){
		// Reads the stored value rather than the cached field, falling back to 3.
		SharedPreferences mysp = mApp.getSharedPreferences(COMMUNICATION_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		return mysp.getInt(SHARED_PREFERENCE_RECEIVE_RESPONSE_TIMEOUT, RECEIVE_RESPONSE_TIMEOUT);
	}
	/**
	 * リトライ回数を取得する
	 */
	public	int getRetryCount(){
		SharedPreferences mysp = mApp.getSharedPreferences(COMMUNICATION_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		return mysp.getInt(SHARED_PREFERENCE_RETRY_COUNT, RETRY_COUNT);
	}

	private void syncRetrySetting() {
		SharedPreferences mysp = mApp.getSharedPreferences(
				COMMUNICATION_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		mRetryCont		= mysp.getInt(SHARED_PREFERENCE_RETRY_COUNT,
				RETRY_COUNT);

		mReceiveTimeout	= mysp.getInt(SHARED_PREFERENCE_RECEIVE_RESPONSE_TIMEOUT,
				RECEIVE_RESPONSE_TIMEOUT);
	}

	/**
	 * Owns all queue draining. Each loop pass runs a send step, then a receive step, then a check
	 * step.
	 */
	class ProcessThread extends Thread{

		private static final String THREAD_NAME = "Communication_ProcessThread";

		/**
		 * Retry counts for the blocking head and the record head are kept apart, so a timeout on
		 * one does not use up the other's retries.
		 */
		private int mRetryCount;

		private int mRecordRetryCount;

		/**
		 * Bytes being parsed: the head chunk of mRcvDataQueue, that chunk joined to the next one,
		 * or the bytes left after a parsed frame.
		 */
		private byte[] mCurrentFrame = null;

		/**
		 * volatile so that a flag set by exit() from another thread is seen by the loop.
		 */
		private volatile boolean isExit;

		public ProcessThread() {

			super();

			this.setName(THREAD_NAME);
		}

		/**
		 * Command number of the last CONTROL_ID_RECEIVE frame; -1 lets the first such frame
		 * through.
		 */
		private int commandNo=-1;

		@Override
		public void run() {

			try{
				// isExit is checked before each step, so an exit takes effect within one step.
				while (!isExit) {

					if(!isExit){
						sendProcess();
					}

					if(!isExit){
						receiveProcess();
					}

					if(!isExit){
						checkProcess();
					}
				}
			}catch(Exception ex){
				LOG.error("ProcessThread run error", ex);
				throw	ex;

			}

		}

		/**
		 * Sends nothing unless the connection status is 4, and sends at most one non-blocking
		 * frame per pass. A blocking or record head is sent only while it is UNSEND or
		 * RECEIVE_TIMEOUT, so a SENDED head waits for a reply or a timeout.
		 */
		private void sendProcess(){

			try {
				if(DTSBluetooth.getInstance().getConnectionStatus() !=	4){
					return;
				}
			} catch (DTSCoreServiceException e) {
				return;
			}

			//non block preprocess
			QuequeElementInfo elementNoneBlock	=	mSendDataNoneBlockQueue.poll();

			if(elementNoneBlock != null){

				DTSBluetooth.getInstance().send(elementNoneBlock.getFrame());

				LOG.debug("Don't need response's sendFrame="
						+ HexUtil.bytesToHexStr(elementNoneBlock.getFrame()));

			}

			//block preprocess
			QuequeElementInfo sendElement = mSendDataBlockQueue.peek();

			if (sendElement != null) {

				int status = sendElement.getStatus();

				if ((status == QuequeElementInfo.STATUS_UNSEND)
						|| (status == QuequeElementInfo.STATUS_RECEIVE_TIMEOUT)) {

					// send frame
					DTSBluetooth.getInstance().send(sendElement.getFrame());

					// change status
					sendElement.setStatus(QuequeElementInfo.STATUS_SENDED);

					sendElement.setSendTime(System.currentTimeMillis());

					LOG.debug("SendFrame="+ HexUtil.bytesToHexStr(sendElement.getFrame()));

					LOG.debug("CommandNo="+sendElement.getCommandNo());
				}
			}
			// While the flag is set, record frames are held back and stay queued.
			boolean recordWriteStopFlag = DTSCommunication.this.getRecordWriteStopFlag();

			if (!recordWriteStopFlag) {
				// The record head is handled apart from the blocking head, so one of each can be
				// awaiting a reply at the same time.
				QuequeElementInfo recordSendElement = mSendRecordDataBlockQueue.peek();
				if (recordSendElement != null) {

					int status = recordSendElement.getStatus();

					if ((status == QuequeElementInfo.STATUS_UNSEND)
							|| (status == QuequeElementInfo.STATUS_RECEIVE_TIMEOUT)) {

						// send frame
						DTSBluetooth.getInstance().send(recordSendElement.getFrame());

						// change status
						recordSendElement.setStatus(QuequeElementInfo.STATUS_SENDED);

						recordSendElement.setSendTime(System.currentTimeMillis());

						LOG.debug("SendFrame="+ HexUtil.bytesToHexStr(recordSendElement.getFrame()));

						LOG.debug("CommandNo="+recordSendElement.getCommandNo());
					}
				}
			}
		}

		private void receiveProcess(){

			RcvFrame recvFrame = getRcvFrame();

			if (recvFrame != null) {

				// receive callback

				LOG.debug("ReciveData="	+ HexUtil.bytesToHexStr(recvFrame.getData()));
				LOG.debug("CommandNo="	+ recvFrame.getCommandNo());
				//control id 6 event 判断
				if(recvFrame.getControlId() == FrameManager.CONTROL_ID_RECEIVE){
					if(commandNo != recvFrame.getCommandNo()){
						commandNo=recvFrame.getCommandNo();

					}else{
						LOG.error("\u91cd\u8907\u306a\u901a\u756a\u306e\u3067\u3001\u7121\u8996\u3059\u308b");
						return;
					}
				}

				// Replies are matched only against the queue heads, and the blocking head is
				// tested first.
				QuequeElementInfo currentBlockElement 		= mSendDataBlockQueue.peek();

				QuequeElementInfo currentRecordBlockElement = mSendRecordDataBlockQueue.peek();

				if(currentBlockElement != null && currentBlockElement.getCommandNo() == recvFrame.getCommandNo()){

					// A reply resets the retry count, so the next element starts with its full
					// retries.
					mRetryCount=0;

					QuequeElementInfo poolElement 	= 	mSendDataBlockQueue.poll();

					if (poolElement != null) {
						//返信受信回调//回应接收回调
						RcvFrameListener rcvFrameListener = poolElement.getRcvListener();

						if (rcvFrameListener != null) {
							reciveCallback(rcvFrameListener,recvFrame);
						}
					}
				}
				else if (currentRecordBlockElement != null	&& currentRecordBlockElement.getCommandNo() == recvFrame.getCommandNo()) {
					mRecordRetryCount = 0;

					QuequeElementInfo poolRecordElement 	= 	mSendRecordDataBlockQueue.poll();

					//通信操作を終了すれば、データベースの対応データを削除する
					String deleteSql = "delete from Record where time  = ?";
					//データベースを開く判断
		            if(db != null) {
		            	if (!db.isOpen()) {
		            		db = dbHelper.getWritableDatabase();
		            	}
		            }
					// Deleting the row keeps start() from resending a record that has been
					// acknowledged.
					db.execSQL(deleteSql, new Object[]{poolRecordElement.getTime()});

					if (poolRecordElement != null) {
						//返信受信回调//回应接收回调
						RcvFrameListener rcvRecordFrameListener = poolRecordElement.getRcvListener();

						if (rcvRecordFrameListener != null) {
							reciveCallback(rcvRecordFrameListener,recvFrame);
						}
					}

				}
				//特別なレコードデータへの返信
				else if(currentRecordBlockElement == null &&
						DTSCommunication.this.recordElementSpecial != null	&&
						DTSCommunication.this.recordElementSpecial.getCommandNo() == recvFrame.getCommandNo()) {
					LOG.info("DTSCoreServiceApi#TestdeleteNoWriteRecords()_DTSCommunication");
					RcvFrameListener rcvListenerTemp = DTSCommunication.this.recordElementSpecial.getRcvListener();

					if (rcvListenerTemp != null) {
						reciveCallback(rcvListenerTemp,recvFrame);
					}
				}
				else {

					// Frames that match no pending element go to every registered listener.
					if(rcvFrameListeners!=null){

						for(RcvFrameListener	rcvFrameListener :rcvFrameListeners){

							if((rcvFrameListener !=	null)){

								reciveCallback(rcvFrameListener,recvFrame);
							}
						}
					}
				}
			}
		}

		/**
		 * Only one head is checked per pass: while the blocking head is SENDED, the record head is
		 * skipped.
		 */
		private void checkProcess(){

			QuequeElementInfo element = mSendDataBlockQueue.peek();

			QuequeElementInfo recordElement = mSendRecordDataBlockQueue.peek();
			if (element != null && element.getStatus() == QuequeElementInfo.STATUS_SENDED) {

				// Example: with retries 2, the first two timeouts mark the element RECEIVE_TIMEOUT
				// so that sendProcess resends it; the third removes it and calls onTimeOut. That
				// makes three sends in all, and a single send with retries 0.
				if(isRequestTimeOut(element)){

					LOG.warn("Receive frame timeout CommandNo="+element.getCommandNo());

					if (isRetryFinish(mRetryCount)) {

						mRetryCount	=	0;

						mSendDataBlockQueue.poll();

						RcvFrameListener rcvFrameListener = element.getRcvListener();

						if (rcvFrameListener != null) {
							timeoutCallback(rcvFrameListener);
						}
					}
					else{
						mRetryCount	++;

						LOG.warn("Receive frame timeout retry = "+ mRetryCount);

						// sendProcess resends the same bytes with the same command number and
						// restarts the send time.
						element.setStatus(QuequeElementInfo.STATUS_RECEIVE_TIMEOUT);
					}
				}
			}
			//录像数据的传输状况确认。
			else if (recordElement != null && recordElement.getStatus() == QuequeElementInfo.STATUS_SENDED) {

				//检测连接状态
				int connectionStatus = 0;
				try {
					connectionStatus = DTSBluetooth.getInstance().getConnectionStatus();
				} catch (DTSCoreServiceException e) {
					return;
				}

				// Record timeouts are counted only while connected; a record that stayed SENDED
				// through a disconnect times out on the first check after reconnecting, once its
				// timeout has passed.
				if (connectionStatus == 4 && isRequestTimeOut(recordElement)) {

					LOG.warn("Receive frame timeout CommandNo="+recordElement.getCommandNo());
					if (isRetryFinish(mRecordRetryCount)) {

						mRecordRetryCount	=	0;

						// A record dropped after its last retry also loses its row, so start()
						// does not resend it.
						mSendRecordDataBlockQueue.poll();

						String deleteSql = "delete from Record where time  = ?";
						//データベースを開く判断
			            if(db != null) {
			            	if (!db.isOpen()) {
			            		db = dbHelper.getWritableDatabase();
			            	}
			            }
						db.execSQL(deleteSql, new Object[]{recordElement.getTime()});

						RcvFrameListener rcvRecordFrameListener = recordElement.getRcvListener();

						if (rcvRecordFrameListener != null) {
							timeoutCallback(rcvRecordFrameListener);
						}
					}
					else{
						mRecordRetryCount	++;

						LOG.warn("Receive frame timeout retry = "+ mRecordRetryCount);

						recordElement.setStatus(QuequeElementInfo.STATUS_RECEIVE_TIMEOUT);
					}
				}
			}
		}

		/**
		 * Each callback runs on a new thread, so a slow listener does not hold up the loop; the
		 * callbacks may therefore run in any order.
		 */
		private	void reciveCallback(final RcvFrameListener	rcvFrameListener,final RcvFrame	recvFrame){
			//返回使用独立线程化
			new Thread(new Runnable() {

				@Override
				public void run() {
					Thread.currentThread().setName("ReciveCallbackThread");
					rcvFrameListener.onRecive(recvFrame);
				}
			}).start();
		}

		private	void timeoutCallback(final RcvFrameListener	rcvFrameListener){

			new Thread(new Runnable() {

				@Override
				public void run() {
					Thread.currentThread().setName("TimeoutCallbackThread");
					rcvFrameListener.onTimeOut();
				}
			}).start();
		}

		/**
		 * Returns a frame only when analysis reports OK (0) or NEXT (2); otherwise it returns null
		 * and tries again on the next pass.
		 */
		private	RcvFrame	getRcvFrame(){

			RcvFrame frame	=	null;

			if (mCurrentFrame == null) {

				mCurrentFrame = mRcvDataQueue.peek();
			}

			if (mCurrentFrame != null) {

				AnalysisResult analysisRet = FrameManager.analysisRcvFrame(mCurrentFrame);

				// If the queue has been emptied, for example by stop(), the pending bytes are
				// dropped without producing a frame.
				if (mRcvDataQueue.isEmpty()) {
					LOG.error("mRcvDataQueue is empty");
					mCurrentFrame =	null;
				}
				else {

					checkAnalysisResult(analysisRet);

					switch (analysisRet.getResult()) {
						case 0:
						case 2:

							frame =analysisRet.getFrame();
							break;
					}
				}
			}

			return frame;
		}

		/**
		 * Updates the queue and mCurrentFrame to match the analysis result, so the next call
		 * resumes at the right byte.
		 */
		private void checkAnalysisResult(AnalysisResult analysisRet) {

			switch (analysisRet.getResult()) {
			case 0:

				mRcvDataQueue.remove();

				mCurrentFrame=null;

				LOG.debug("Analysis result --> ANALYSIS_RESULT_OK");

				break;

			case 1:

				// For an incomplete frame in chunk A with chunk B queued, A is removed and the
				// bytes become A+B, while B stays at the head until its frame parses. With no
				// second chunk, the bytes are left as they are and parsed again on the next pass.
				if (!mRcvDataQueue.isEmpty()) {

					if(mRcvDataQueue.size()>=2){

						mRcvDataQueue.remove();

						byte[] nextFrame = mRcvDataQueue.peek();

						mCurrentFrame = BytesUtil.concatBytes(mCurrentFrame,nextFrame);

						LOG.debug("Analysis result -->ANALYSIS_RESULT_CONTINUE");
					}

				}
				break;

			case 2:

				// Keeps the bytes after the parsed frame. Example: 20 bytes with position 12 leave
				// 8 bytes, and the head chunk stays queued until they are used.
				int offset = analysisRet.getPosition();
				int length = mCurrentFrame.length - offset;

				mCurrentFrame = BytesUtil.subBytes(mCurrentFrame, offset, length);

				LOG.debug("Analysis result -->ANALYSIS_RESULT_NEXT");

				break;

			case 3:

				// The whole head chunk is discarded, including any bytes after the error.
				mRcvDataQueue.remove();

				mCurrentFrame=null;

				LOG.error("Analysis result --> ANALYSIS_RESULT_ERROR");

				break;
			}
		}

		private	boolean	isRequestTimeOut(QuequeElementInfo element){
			long sendTime	=	element.getSendTime();
			long currentTime=	System.currentTimeMillis();
			// Integer division: with a timeout of 3, 2999 ms gives 2 and does not time out, while
			// 3000 ms gives 3 and does.
			long	spaceTime	=	(currentTime	-	sendTime)/1000;
			return	spaceTime>= mReceiveTimeout;
		}

		private	boolean	isRetryFinish(int retryCount){

			// With mRetryCont at 0, the first timeout ends the element.
			return	retryCount>=mRetryCont;
		}

		public	void	exit(){
			// Sets the flag that run() tests before each step and also interrupts the thread.
			this.interrupt();
			isExit	=	true;
		}
	}

	//录像操作取得访问
	public BlockingQueue<QuequeElementInfo> getmSendRecordDataBlockQueue() {
		// Returns the live queue, so changes made through it act on the process thread directly.
		return mSendRecordDataBlockQueue;
	}

	//录像操作修改访问
	public void setmSendRecordDataBlockQueue(
			BlockingQueue<QuequeElementInfo> mSendRecordDataBlockQueue) {
		// Replacing the queue changes what both sendRecordDataBlock and ProcessThread use; rows in
		// Record are not touched.
		this.mSendRecordDataBlockQueue = mSendRecordDataBlockQueue;
	}

	public QuequeElementInfo getRecordElementSpecial() {
		// Read by receiveProcess to route replies when the record queue is empty.
		return recordElementSpecial;
	}

	public void setRecordElementSpecial(QuequeElementInfo recordElementSpecial) {
		this.recordElementSpecial = recordElementSpecial;
	}

	public boolean getRecordWriteStopFlag() {
		// Read by sendProcess on every pass to hold back record frames.
		return recordWriteStopFlag;
	}

	public void setRecordWriteStopFlag(boolean recordWriteStopFlag) {
		this.recordWriteStopFlag = recordWriteStopFlag;
	}
}
