package com.valdania.minidigi.common.android.coreservice.common;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * The log4j configurator of android-logging-log4j, under the name DTSLogger uses.
 */
public class DTSLogConfigurator extends LogConfigurator {
}
