/*
 * Sends log calls to LogBufferWriter, each gated by the static logLevel: error needs at least 1,
 * warn 2, info 3, debug 4 and verbose 5. Each entry carries a level letter plus the thread id and
 * name. Throwable overloads append the throwable's toString to the message. json and xml skip the
 * level check and go to Logger, and debug writes nothing.
 */
package ak.im.utils;

import ak.application.AKApplication;
import ak.im.sdk.manager.LogBufferWriter;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;

import com.orhanobut.logger.Logger;

public class Log {
	/**
	 * The default of 6 passes every level check. Setting it to 0 stops all buffer writes but not
	 * json or xml.
	 */
	private static int logLevel = 6;
	
	private static String getThreadInfo(){
		return Thread.currentThread().getId()+"-"+Thread.currentThread().getName();
	}

	public static void d(String tag, String msg,Throwable tr) {
        if (logLevel >= 4){
        	// The throwable is joined by string concatenation, so only its toString is written,
        	// and a null tr appends "null".
        	LogBufferWriter.getInstance().writeToBuffer(tag,msg+tr,"D-"+getThreadInfo());
        }
    }

	public static void d(String tag, String msg) {
        if (logLevel >= 4){
        	LogBufferWriter.getInstance().writeToBuffer(tag, msg,"D-"+getThreadInfo());
        }
    }

	public static void d(String tag, Throwable tr) {
        d(tag, "", tr);
    }

	// print error log
    public static void e(String tag, String msg,Throwable tr) {
        if (logLevel >= 1)
        	LogBufferWriter.getInstance().writeToBuffer(tag,msg+tr,"E-"+getThreadInfo());
    }

    public static void e(String tag, String msg) {
        if (logLevel >= 1)
			LogBufferWriter.getInstance().writeToBuffer(tag, msg,"E-"+getThreadInfo());
    }

    public static void e(String tag, Throwable tr) {
        e(tag, "", tr);
    }

	public static void debug(String tag, String msg) {
    }

	public static int getLogLevel() {
        return logLevel;
	}

    public static void i(String tag, String msg,Throwable tr) {
        if (logLevel >= 3)
            LogBufferWriter.getInstance().writeToBuffer(tag,msg+tr,"I-"+getThreadInfo());

    }

	public static void i(String tag, String msg) {
        if (logLevel >= 3)
			LogBufferWriter.getInstance().writeToBuffer(tag, msg,"I-"+getThreadInfo());
    }

    public static void i(String tag, Throwable tr) {
        i(tag, "", tr);
    }

	public static void json(String tag, String json) {
      // The tag is applied before printing so the JSON output carries it; a null tag leaves
      // Logger's tag unchanged.
      if (tag != null)
    	  Logger.t(tag);
      Logger.json(json);
	}

	public static void setLogLevel(int logLevel) {
        Log.logLevel = logLevel;
    }

    public static void v(String tag, String msg,Throwable tr) {
        if (logLevel >= 5)
            LogBufferWriter.getInstance().writeToBuffer(tag,msg+tr,"V-"+getThreadInfo());
    }

    public static void v(String tag, Throwable tr) {
        v(tag, "", tr);
    }

	public static void v(String tag, String msg) {
		// BN tags are skipped while logged in with an effective connection and BN online,
		// or when BN logging is disabled
		if (logLevel >= 5) {
			// Only these two tags get the extra checks; every other tag depends on the level
			// alone.
			if ("BNL1".equals(tag) || "BNL2".equals(tag)) {
				if (AKApplication.isAppHadLogin()
                        && XMPPConnectionManager.Companion.getInstance().isEffective()
                        && !AKApplication.isBnOffLine())
					return;
				if (!AKCAppConfiguration.INSTANCE.CanLogBn())
					return;
			}
			LogBufferWriter.getInstance().writeToBuffer(tag, msg, "V-" + getThreadInfo());
		}
	}
	
	public static void w(String tag, String msg,Throwable tr) {
		if (logLevel >= 2)
			LogBufferWriter.getInstance().writeToBuffer(tag,msg+tr,"W-"+getThreadInfo());
	}

	public static void w(String tag, String msg) {
		if (logLevel >= 2)
        	LogBufferWriter.getInstance().writeToBuffer(tag, msg,"W-"+getThreadInfo());
    }

	public static void w(String tag, Throwable tr) {
		w(tag, "", tr);
	}

	public static void xml(String tag, String xml) {
	      if (tag != null)
	    	  Logger.t(tag);
	      // As with json, a null tag leaves Logger's current tag in place.
	      Logger.xml(xml);
	}

}
