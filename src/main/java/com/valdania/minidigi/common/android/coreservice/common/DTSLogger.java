/*
 * Wraps one log4j Logger per class, so callers log through debug, info, warn and error without
 * using log4j directly. The static block runs once, when the class is first loaded. It configures
 * log4j to write a rolling file under external storage, so every instance logs with that setup.
 */
package com.valdania.minidigi.common.android.coreservice.common;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 调试信息Log输出
 */
public class DTSLogger {

	// 日志文件路径
	private static final String LOG_FOLDER = "MiniDigiCoreServiceTTI/log/";
	// 日志对象
	private Logger loger;

	private DTSLogger() {
	}

	/** DTSLogger
	 * <P>私有的构造函数，创建一个新的 DTSLogger 实例。
	 * @param logerClass
	 */
	private DTSLogger(Class<?> logerClass) {
		loger = Logger.getLogger(logerClass);
	}

	public static DTSLogger getLogger(Class<?> clazz) {
		// Each call makes a new wrapper, but log4j returns the same Logger for the same class.
		return new DTSLogger(clazz);
	}

	public void debug(String msg) {
		loger.debug(msg);
	}

	public void info(String msg) {
		loger.info(msg);
	}

	public void warn(String msg) {
		loger.warn(msg);
	}

	public void error(String msg) {
		loger.error(msg);
	}

	public void error(String msg, Throwable t) {
		loger.error(msg, t);
	}

	/**
	 * 配置日志对象
	 */
	static {
		final LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + LOG_FOLDER +"MiniDigiCoreServiceTTI.log");
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setLevel("org.apache", Level.DEBUG);
		logConfigurator.setMaxBackupSize(10);
		// Each file is capped at 1024 * 1024 * 20 = 20,971,520 bytes (20 MiB). With 10 backups, up
		// to 11 files, about 220 MiB, can exist.
		logConfigurator.setMaxFileSize(1024 * 1024 * 20);
		logConfigurator.configure();
	}

}
