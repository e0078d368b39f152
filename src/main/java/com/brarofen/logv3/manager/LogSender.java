/*
 * Uploads stored logs in batches. triggerSend, called directly or every 10 minutes (after a first
 * wait of 5) by a scheduler, checks a per-network policy and queues one MSG_SEND on a dedicated
 * HandlerThread. The handler runs sendLog, which gzips a batch from DatabaseLogStorage into
 * memory, encrypts it, POSTs it to a URL built once in the constructor, and reports the outcome
 * back to storage. waitingToSend and lastTaskTime, guarded by LOCK, merge repeated triggers so at
 * most one send message is queued. Each successful upload stores a wall-clock time in
 * SharedPreferences, which the SCHEDULE policy reads.
 */
package com.brarofen.logv3.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.brarofen.base.GlobalConfig;
import com.brarofen.base.utils.CipherUtil;
import com.brarofen.base.utils.IOUtils;
import com.brarofen.base.utils.NetworkUtil;
import com.brarofen.base.utils.SharePrefSubmitor;
import com.brarofen.base.utils.SystemUtil;
import com.brarofen.logv3.database.DatabaseLogStorage;
import com.brarofen.logv3.helper.LogHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class LogSender {

	/**
	 * Pairs a TimePolicy with a duration; only SCHEDULE reads the duration, as milliseconds since
	 * the last successful upload.
	 */
	public static class SenderPolicyModel implements Serializable {

		private TimePolicy timePolicy;
		private long duration;

		public SenderPolicyModel() {
			
		}

		public SenderPolicyModel(TimePolicy timePolicy, long duration) {
			this.timePolicy = timePolicy;
			this.duration = duration;
		}
	}
	
	/**
	 * checkPolicy returns false for NONE, so under it sending happens only when forced or in debug
	 * builds.
	 */
	public enum TimePolicy {
		NONE, ON_LAUNCH, REAL_TIME, SCHEDULE
	}

	/**
	 * Delay before every queued send except the first one ever, which runs immediately.
	 */
	private static final int MSG_SEND_DELAY_MILLS = 5000;

	/**
	 * Placeholders, in buildMuceUrl order: profile, version code, version name, key version, log
	 * version.
	 */
	private static final String MUCE_URL_RAW = "http://log.example/muce/data/proxy?"
			+ "profile=%1$s&vc=%2$s&vn=%3$s&gzip=true&encrypt=true&key_version=%4$s&log_version=%5$s";
	
	private static final String MUCE_URL_RAW_DEBUG = "http://log-debug.example/muce/data/proxy?"
			+ "profile=%1$s&vc=%2$s&vn=%3$s&gzip=true&encrypt=true&key_version=%4$s&log_version=%5$s";

	private static final int MSG_INIT = 1000;
	private static final int MSG_SEND = 1001;
	private static final int BUFFER_SIZE = 1024;

	private static final String LOG_SENDER_THREAD_NAME = "log-senderv3-thread";
	
	protected static final String PREF_NAME = "log_modulev3";
	private static final String PREF_KEY_LAST_SEND_SUCCESS_TIME = "log_senderv3_last_success_time";

	/**
	 * Static, so shared by all LogSender instances; it guards waitingToSend and lastTaskTime.
	 */
	private static final Object LOCK = new Object();
	/**
	 * True from the moment a MSG_SEND is queued until the handler starts processing it.
	 */
	private boolean waitingToSend = false;
	/**
	 * elapsedRealtime stamp of the latest queued send; 0 means nothing has been queued yet.
	 */
	private long lastTaskTime = 0L;
	/**
	 * Cleared by the first ON_LAUNCH policy check, so that policy allows one send per instance.
	 */
	private boolean isJustLaunch = true;

	private String muceUrl;

	private final LogSenderHandler handler;
	private final Context context;
	private final DatabaseLogStorage logStorage;
	private final LogConfiguration logConfiguration;
	private final SenderPolicyModel wifiSenderPolicy;
	private final SenderPolicyModel mobileSenderPolicy;
	/**
	 * Created lazily inside sendLog, on the handler thread, and then reused.
	 */
	private HttpClient httpClient;

	public LogSender(Context context, DatabaseLogStorage logStorage,
			LogConfiguration logConfiguration) {
		this.context = context;
		this.logStorage = logStorage;
		this.logConfiguration = logConfiguration;
		wifiSenderPolicy = this.logConfiguration.getWifiSendPolicy();
        mobileSenderPolicy = this.logConfiguration.getMobileSendPolicy();
		muceUrl = buildMuceUrl(context, logConfiguration.getProfileName(),
				logConfiguration.getKeyVersion(), logConfiguration
						.getLogVersion());

		// Handler messages run one at a time on this thread, keeping compression, encryption and
		// network work off callers' threads.
		final HandlerThread handlerThread = new HandlerThread(
				LOG_SENDER_THREAD_NAME);
		handlerThread.start();
		this.handler = new LogSenderHandler(handlerThread.getLooper());

		// Minutes to milliseconds: 10 * 60 * 1000 = 600000 ms between runs, and 300000 ms before
		// the first.
		final long autoTriggerSendDelayMills = AUTO_TRIGGERSEND_DELAY * 60 * 1000;
		final long autoTriggerSendInitialDelayMills = AUTO_TRIGGERSEND_INITIAL_DELAY * 60 * 1000;

		// Scheduled triggers are forced, so they ignore the policy but still merge with any
		// pending send.
		scheduler.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				triggerSend(true);
			}
		}, autoTriggerSendInitialDelayMills, autoTriggerSendDelayMills, TimeUnit.MILLISECONDS);
	}

	/** scheduler */

	private static final long AUTO_TRIGGERSEND_INITIAL_DELAY = 5;
	private static final long AUTO_TRIGGERSEND_DELAY = 10;

	private final ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();

	/** scheduler */

	public void triggerSend(boolean isForce) {
		if (isForce || checkPolicy()) {
			final long delayMills;
			final boolean trigger;
			final Long obj;

			synchronized (LOCK) {
				// A send is already queued, so this trigger is dropped.
				if (waitingToSend) {
					trigger = false;
					obj = 0L;
					delayMills = 0L;

				} else {
					obj = SystemClock.elapsedRealtime();
					// First trigger ever: delay 0. Any later trigger: sent 5000 ms after it was
					// accepted.
					delayMills = lastTaskTime == 0 ? 0L
							: MSG_SEND_DELAY_MILLS;
					waitingToSend = true;
					lastTaskTime = obj;
					trigger = true;
				}
			}

			if (trigger) {
				Message msg = Message.obtain();
				msg.what = MSG_SEND;
				msg.obj = obj;
				handler.sendMessageDelayed(msg, delayMills);
			}
		}
	}

	/**
	 * Debug builds always allow sending. Otherwise the policy is chosen by network type, and any
	 * type other than Wi-Fi or mobile gives false. SCHEDULE example: with duration 3600000 and the
	 * last success at time T, this is true once now >= T + 3600000. With no recorded success,
	 * lastTime is 0, so it is true at once.
	 */
	private boolean checkPolicy() {
        boolean result = false;
        if (GlobalConfig.isDebug()) {
        	result = true;
        	
        } else {
        	SenderPolicyModel senderPolicyModel = null;
            switch (NetworkUtil.getNetworkType()) {
	            case ConnectivityManager.TYPE_WIFI:
	            	senderPolicyModel = wifiSenderPolicy;
	                break;
	            case ConnectivityManager.TYPE_MOBILE:
	            	senderPolicyModel = mobileSenderPolicy;
	                break;
	            default:
                	break;
            }
            
            if (senderPolicyModel != null) {
            	switch (senderPolicyModel.timePolicy) {
	            	case REAL_TIME:
	                    result = true;
	                    break;
	            	case ON_LAUNCH:
	            		if (isJustLaunch) {
		                    isJustLaunch = false;
		                    result = true;
		                }
		            	break;
	            	case SCHEDULE:
	            		long schedule = senderPolicyModel.duration;
	                    SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	                    long lastTime = preferences.getLong(PREF_KEY_LAST_SEND_SUCCESS_TIME, 0);
	                    result = lastTime + schedule <= System.currentTimeMillis();
	                    break;
	                default:
                    	break; 
	            }
            }
        }
        return result;
    }

	private String buildMuceUrl(Context context, String muceProfile,
			String muceKeyVersion, String logVersion) {
		String muceVc = String.valueOf(SystemUtil.getVersionCode(context));
		String muceVn = SystemUtil.getVersionName(context);
		return GlobalConfig.isDebug() ? String.format(MUCE_URL_RAW_DEBUG, muceProfile, muceVc,
				muceVn, muceKeyVersion, logVersion) 
				: String.format(MUCE_URL_RAW, muceProfile, muceVc,
						muceVn, muceKeyVersion, logVersion);
	}

	private void sendLog() {
		ByteArrayOutputStream baos = null;
		GZIPOutputStream gzip = null;
		long outputId = -1;
		boolean sendSuccess = false;
		HttpEntity ent = null;

		try {
			baos = new ByteArrayOutputStream();
			gzip = new GZIPOutputStream(baos, BUFFER_SIZE);

			// The storage writes a batch into the gzip stream. An id <= 0 means there is nothing
			// to send. The finally block still closes the streams but makes no storage callback.
			outputId = logStorage.output(gzip);
			if (outputId <= 0) {
				return;
			}
			// finish() writes the gzip trailer. Without it, toByteArray would return an incomplete
			// stream.
			gzip.finish();

			// The body is compressed first and then encrypted, matching gzip=true&encrypt=true in
			// the URL.
			byte[] data = CipherUtil.encrypt(baos.toByteArray(), CipherUtil.getAESKey(context));

			HttpPost post = new HttpPost(muceUrl);

			ByteArrayEntity baEntity = new ByteArrayEntity(data);
			post.setEntity(baEntity);

			if (httpClient == null) {
				httpClient = new LogHttpClient();
			}

			HttpResponse response = httpClient.execute(post);
			ent = response.getEntity();

			int statusCode = response.getStatusLine().getStatusCode();
			
			// Only status 200 counts as success. Any other status leaves sendSuccess false, and
			// the batch is reported as failed.
			if (statusCode == HttpStatus.SC_OK) {
				sendSuccess = true;
				
				SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
				editor.putLong(PREF_KEY_LAST_SEND_SUCCESS_TIME, System.currentTimeMillis());
				SharePrefSubmitor.submit(editor);
			}

		} catch (OutOfMemoryError e) {
			// Every failure, including running out of memory on a large batch, is only printed.
			// sendSuccess stays false, so the batch is reported as failed.
			e.printStackTrace();

		} catch (GeneralSecurityException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			IOUtils.close(gzip);
			IOUtils.close(baos);

			// Each positive output id is settled exactly once, either as success or as failure.
			if (outputId > 0) {
				if (sendSuccess) {
					logStorage.onOutputSuccess(outputId);
				} else {
					logStorage.onOutputFail(outputId);
				}
			}

			if (ent != null) {
				try {
					// Consuming the response body releases the connection so httpClient can reuse
					// it.
					ent.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on the sender HandlerThread, so sendLog calls never overlap.
	 */
	private class LogSenderHandler extends Handler {

		public LogSenderHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND:
				Long inputValue = (Long) msg.obj;
				// A message whose stamp is older than the latest accepted trigger is dropped.
				if (lastTaskTime <= inputValue) {

					synchronized (LOCK) {
						// This is cleared before uploading, so a trigger that arrives during the
						// upload queues a follow-up send 5000 ms later.
						waitingToSend = false;
						lastTaskTime = inputValue;
					}

					sendLog();
				}
				break;
		
			}
		}
	}
}
