package com.oblezo.mvutil;

import com.oblezo.mvutil.base64.AESUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * 로그 정보 확인을 위한 Log Class
 * - 기존 LogCat과 동일하게 동작
 * - 로그 출력 레벨(VERBOSE,DEBUG,INFO,WARN,ERROR)을 변경할 수 있다.
 */
public class Log {

	/** 로그 레벨 */
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;

	/** 로그가 출력되지 않음 */
	public static final int NONE = 100;	

	/**
	 * Default is DEBUG, so v() calls are dropped until setLogLevel(VERBOSE) is called.
	 */
	private static int logLevel = DEBUG;
    private static boolean encrypt = false;
    private static LogOutput logOutput = LogOutput.ONLY_NATIVE;

    private static FileHandler handler;
    private static Logger customLogger;
		
    public enum LogOutput {
    	ONLY_NATIVE, ONLY_CUSTOM, NATIVE_AND_CUSTOM, NONE
    }

	// #################################################################
	// # Log level Method
	// #################################################################

	/**
	 * 로그 레벨을 연결한다. Log.level을 호출시 해당 레벨에 해당하는 메소드만
	 * logcat에 입력되며, 그 이하의 결과는 출력하지 않는다. (다만 해당 메소드는 호출이 됨으로 로드부하가 걸릴 수 있다.)
	 * <BR><BR>
	 *
	 * @see Log#VERBOSE
	 * @see Log#DEBUG
	 * @see Log#INFO
	 * @see Log#WARN
	 * @see Log#ERROR
	 * @param level
	 *
	 * @throws IllegalArgumentException
	 */
    public static void setLogLevel(int level) {
    	// Only the five level constants and NONE are accepted. Any other value throws and leaves
    	// the current level unchanged.
    	switch (level) {
    	case VERBOSE:
    	case DEBUG:
    	case INFO:
    	case WARN:
    	case ERROR:
    	case NONE:
    		logLevel = level;
    		break;

		default:
			throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + level);
    	}
    }


    /**
	 * 로그 메시지 암호화 여부를 설정한다.  Default 값은 false이며 true로 설정시 로그 레벨과 상관 없이 모든 로그 메시지는 암호화 된다.
	 * <BR><BR>
	 *
	 * @see Log#setLogLevel(int)
	 * @param enc
	 *
	 */
    public static void setEncrypt(boolean enc) {
        encrypt = enc;
    }

    public static boolean isEncrypt() {
        return encrypt;
    }
    
    public static void setLogOutput(LogOutput logOutput) {
        Log.logOutput = logOutput;
    }
    
  
	// #################################################################
	// # Etc Method
	// #################################################################

	/**
	 * 해당 로그 레벨의 메소드 동작 여부를 확인한다.
	 * <BR><BR>
	 * 
	 * @param tag
     * @param level
	 * @return
	 */
	public static boolean isLoggable(String tag, int level) {
		// The tag is not consulted. With logLevel at NONE (100), every level from 2 to 6 is below
		// it, so this returns false.
		if (level == NONE) return false;
		return level >= logLevel;
	}

	/**
	 * 예외 발생시 Stack Trace를 String으로 받아서 처리 한다.
	 * <BR><BR>
	 * 
	 * @param tr
	 * @return
	 */
	public static String getStackTraceString (Throwable tr){
		return android.util.Log.getStackTraceString(tr);
	}


	// #################################################################
	// # VERBOSE Method
	// #################################################################

	/**
	 * Log.VERBOSE level의 메시지로 Logcat에 입력한다.
	 * VERBOSE level은 DEBUG level보다 상세하게 정보를 출력할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @return
	 */
    public static int v(String tag, String msg) {
    	// Every writer compares its own level against logLevel. With logLevel INFO (4), v() and
    	// d() return 0 here, while i(), w() and e() go on.
    	if (logLevel > VERBOSE) return 0;
        // Encryption runs after the level check, so filtered messages are never encrypted. It runs
        // before the output switch, so logcat and the custom file receive the same ciphertext.
        if(encrypt)msg = encryptMessage(msg);
        // Only the native paths return the android.util.Log result. ONLY_CUSTOM and NONE always
        // return 0.
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			// customLogger stays null until initCustomLog succeeds, so custom output is dropped
			// without notice until then. Each file line carries the tag and message separated by a
			// tab.
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
        	return android.util.Log.v(tag, msg);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.v(tag, msg);
		default:
			return 0;
		}
    }

	/**
	 * Log.VERBOSE level의 메시지로 Logcat에 입력한다.
	 * VERBOSE level은 DEBUG level보다 상세하게 정보를 출력할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @param Throwable tr : 오류 정보
	 * @return
	 */
    public static int v(String tag, String msg, Throwable tr) {
    	if (logLevel > VERBOSE) return 0;
        if(encrypt)msg = encryptMessage(msg);
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			// Only logcat receives tr. The custom file gets the tag and message alone.
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
        	return android.util.Log.v(tag, msg, tr);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.v(tag, msg, tr);
		default:
			return 0;
		}
    }



	// #################################################################
	// # DEBUG Method
	// #################################################################

	/**
	 * Log.DEBUG level의 메시지로 Logcat에 입력한다.
	 * DEBUG level은 INFO level보다 상세하게 정보를 출력할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @return
	 */
    public static int d(String tag, String msg) {
    	if (logLevel > DEBUG) return 0;
        if(encrypt)msg = encryptMessage(msg);
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
        	return android.util.Log.d(tag, msg);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.d(tag, msg);
		default:
			return 0;
		}
    }

	/**
	 * Log.DEBUG level의 메시지로 Logcat에 입력한다.
	 * DEBUG level은 INFO level보다 상세하게 정보를 출력할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @param Throwable tr : 오류 정보
	 * @return
	 */
    public static int d(String tag, String msg, Throwable tr) {
    	if (logLevel > DEBUG) return 0;
        if(encrypt)msg = encryptMessage(msg);
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
        	return android.util.Log.d(tag, msg, tr);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.d(tag, msg, tr);
		default:
			return 0;
		}
    }



	// #################################################################
	// # INFO Method
	// #################################################################

	/**
	 * Log.INFO level의 메시지로 Logcat에 입력한다.
	 * 일반적인 정보를 출력할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @return
	 */
    public static int i(String tag, String msg) {
    	if (logLevel > INFO) return 0;
        if(encrypt)msg = encryptMessage(msg);
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
        	return android.util.Log.i(tag, msg);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.i(tag, msg);
		default:
			return 0;
		}
    }	

	/**
	 * Log.INFO level의 메시지로 Logcat에 입력한다.
	 * 일반적인 정보를 출력할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @param Throwable tr : 오류 정보
	 * @return
	 */
    public static int i(String tag, String msg, Throwable tr) {
    	if (logLevel > INFO) return 0;
        if(encrypt)msg = encryptMessage(msg);
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
        	return android.util.Log.i(tag, msg, tr);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.info(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.i(tag, msg, tr);
		default:
			return 0;
		}
    }



	// #################################################################
	// # WARN Method
	// #################################################################

	/**
	 * Log.WARN level의 메시지로 Logcat에 입력한다.
	 * 경고 메시지를 표시할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @return
	 */
    public static int w(String tag, String msg) {
    	if (logLevel > WARN) return 0;
        if(encrypt)msg = encryptMessage(msg);
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			// WARN maps to Logger.warning, ERROR to severe, and VERBOSE, DEBUG and INFO all to
			// info.
			if(customLogger != null) customLogger.warning(tag + "\t" + msg);
        	return android.util.Log.w(tag, msg);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.warning(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.w(tag, msg);
		default:
			return 0;
		}
    }	

	/**
	 * Log.WARN level의 메시지로 Logcat에 입력한다.
	 * 경고 메시지를 표시할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @param Throwable tr : 오류 정보
	 * @return
	 */
    public static int w(String tag, String msg, Throwable tr) {
    	if (logLevel > WARN) return 0;
        if(encrypt)msg = encryptMessage(msg);
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			if(customLogger != null) customLogger.warning(tag + "\t" + msg);
        	return android.util.Log.w(tag, msg, tr);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.warning(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.w(tag, msg, tr);
		default:
			return 0;
		}
    }



	// #################################################################
	// # ERROR Method
	// #################################################################

	/**
	 * Log.ERROR level의 메시지로 Logcat에 입력한다.
	 * 에러메시지를 표시할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @return
	 */
    public static int e(String tag, String msg) {
    	if (logLevel > ERROR) return 0;
        if(encrypt)msg = encryptMessage(msg);
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			if(customLogger != null) customLogger.severe(tag + "\t" + msg);
        	return android.util.Log.e(tag, msg);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.severe(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.e(tag, msg);
		default:
			return 0;
		}
    }



	/**
	 * Log.ERROR level의 메시지로 Logcat에 입력한다.
	 * 에러메시지를 표시할때 사용한다.
	 * <BR><BR>
	 * 
	 * @param String tag : 로그 정보 tag
	 * @param String msg : 로그 메시지
	 * @param Throwable tr : 오류 정보
	 * @return
	 */
    public static int e(String tag, String msg, Throwable tr) {
    	if (logLevel > ERROR) return 0;
        if(encrypt)msg = encryptMessage(msg);
        switch (logOutput) {
		case NATIVE_AND_CUSTOM:
			if(customLogger != null) customLogger.severe(tag + "\t" + msg);
        	return android.util.Log.e(tag, msg, tr);
		case ONLY_CUSTOM:
			if(customLogger != null) customLogger.severe(tag + "\t" + msg);
			return 0;
		case ONLY_NATIVE:
        	return android.util.Log.e(tag, msg, tr);
		default:
			return 0;
		}
    }

    
	// #################################################################
	// # Custom Log Method
	// #################################################################
	
	public static void initCustomLog(String logFilePath, String logFileName, String packageName){
		
		// Only IOException is caught here. The result of mkdirs is not checked, so a directory
		// that cannot be created shows up as an IOException from FileHandler.
		try {	    
		    File logFile = new File(logFilePath);
		    if(!logFile.exists()){
		    	logFile.mkdirs();
		    }

		    // Logger.getLogger returns the same instance for the same name, and that instance is
		    // reused below as customLogger. Repeated calls would otherwise stack FileHandlers and
		    // write every line more than once.
		    Logger oldLog = Logger.getLogger(packageName);
		    // 기존 Logger에 설정된 Handler가 있다면 닫아서 메모리에서 제거한다.
		    Handler[] handlers = oldLog.getHandlers();
			for(int i=0;i<handlers.length; i++){
				//Handler 중에 FileHandler 가 있다면 해지한다. 
				if(handlers[i].getClass().getName().equals("java.util.logging.FileHandler")){
					oldLog.removeHandler(handlers[i]);

					//버퍼를 클리어한다.
					handlers[i].flush();
					//스트림을 닫는다.
					handlers[i].close();
				}
			}
	        
			//Parent Logger에 Default Handler가 설정되어 있다면 지운다.
			Logger rootLogger = Logger.getLogger("");
			// Only the root logger's first handler is removed. This keeps package records from
			// also reaching that default handler.
			handlers = rootLogger.getHandlers();
			if(handlers.length > 0){
				rootLogger.removeHandler(handlers[0]);
			}
	        
	        // Logger에 파일Handler 설정
		    // path:로그파일경로, name:로그파일이름, append:이어쓸지여부(true면 이어씀)
	        handler = new FileHandler(logFilePath + "/" + logFileName, true);

	        //로그 파일에 쓰여지는 메세지의 포맷을 설정한다.
	        handler.setFormatter(new Formatter() {
	            @Override
	            public String format(LogRecord rec) {
	                // Each line is Date.toString(), the level name, then "tag<TAB>message". For
	                // example, an i() call gives "... INFO MyTag\thello".
	                StringBuffer buf = new StringBuffer(1000);
	                // The timestamp is taken when the record is formatted, not from
	                // rec.getMillis().
	                buf.append(new Date());
	                buf.append(' ');
	                buf.append(rec.getLevel());
	                buf.append(' ');
	                buf.append(formatMessage(rec));
	                buf.append('\n');
	                return buf.toString();
	            }
	        });
	        
	        // 로거 획득
	        customLogger = Logger.getLogger(packageName);

	        // 핸들러 등록
	        customLogger.addHandler(handler);
	        
		} catch(IOException e) {
			android.util.Log.e("Log", "initCustomLog: could not open log file " + logFilePath + "/" + logFileName, e);
		}
	}
	
	/**
	 * 로그 저장 중지.
	 */
	public static void stopCustomLog() {
	    // The handler stays attached and customLogger stays set. Calling initCustomLog again
	    // removes this closed FileHandler and opens a new one.
	    try {
	      if (handler != null) {
	        handler.flush();
	        handler.close();
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }


	// #################################################################
	// # Etc Private Method
	// #################################################################

    /**
     * 입력된 메시지를 암호화 하여 헤더를 붙여 반환한다.
     */
	private static String encryptMessage(String message) {
    	// A null message is returned as null.
    	if (message != null) {
			try {
				message = AESUtil.encrypt(message);
				// The prefix marks encrypted entries so they can be told apart from plain lines.
				// If encryption throws, the original text is returned unchanged and without the
				// prefix.
				message = "##MV##" + message;
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
			}
        }
		return message;
	}	

}
