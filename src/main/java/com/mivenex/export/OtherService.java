/*
 * Runs a background service that turns phone shakes into Bluetooth lock and unlock broadcasts.
 * onCreate registers a screen receiver, and onStartCommand starts the shake sensor. The receiver
 * starts the sensor when the screen turns on and stops it when the screen turns off. hearShake
 * counts shakes inside a 3000 ms window: a third shake schedules postCheck, which 900 ms later
 * sends unlock for exactly three shakes or lock for four or five, while a sixth shake locks at
 * once. Both actions go out through sendShareLock and sendShareUnlock as broadcasts carrying
 * BluetoothLeService action names.
 */
package com.mivenex.export;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.ShakeUtils;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.core.R;

public class OtherService extends Service implements ShakeUtils.Listener
{
	/**
	 * Notification id passed to startForeground.
	 */
	private static final int NOTIFICATION_DOWNLOAD_PROGRESS_ID = 2;
	private boolean isRemove = false;
	Thread mCheckThread = null;
	int _sseq = 0;

	/**
	 * Refreshed by the checkTread loop every 500 ms.
	 */
	long _stimer = 0;

	/**
	 * Builds an ongoing notification that is not auto-cancelled and moves the service to the
	 * foreground under id 2.
	 */
	public void createNotification()
	{
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.baidu_playback_pre);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.amap_start));
		mBuilder.setAutoCancel(false);
		mBuilder.setOngoing(true);
		mBuilder.setShowWhen(true);
		mBuilder.setContentTitle("I am Foreground Service!!!");
		Notification notifi = mBuilder.build();
		notifi.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(NOTIFICATION_DOWNLOAD_PROGRESS_ID, notifi);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		initScreen();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		initShake();
		// 使用标志位START_REDELIVER_INTENT，系统会按照START_STICKY的方式重置该Screen并调用onStartCommand方法，参数intent包含进程终止之前的intent。
		// 服务终止以后自动启动
		super.onStartCommand(intent, flags, startId);

		// flags - Additional data about this start request. Currently either 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		// Undoes initScreen and stops the sensor; stopForeground runs only when isRemove is true.
		unregisterReceiver(mScreenOReceiver);
		releaseShake();
		if (isRemove)
			stopForeground(true);
		isRemove = false;
		Log.e("lzhShakeUtils service", "onDestroy");
		super.onDestroy();
	}

	//实现Service的必要函数
	@Override
	@Nullable
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Static, so the shake state is shared by every instance: _lsshake is the start time of the
	 * current run and _scount is its shake count.
	 */
	private static long _lsshake = 0;
	private static int _scount = 0;
	private ShakeUtils mShakeUtils;

	/**
	 * Creates a thread that copies the current _sseq at construction and, once running, writes the
	 * time to _stimer every 500 ms; an interrupt is printed and the loop goes on.
	 */
	public void checkTread()
	{
		_sseq++;
		mCheckThread = new Thread()
		{
			public long seq = 0;

			{
				seq = _sseq;
			}


			@Override
			public void run()
			{
				while (true)
				{
					_stimer = System.currentTimeMillis();
					Log.e("lzhShakeUtils 1", "BLESend");

					try
					{
						Thread.sleep(500L);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

			}

		};
	}

	/**
	 * One receiver handles both screen-on and screen-off, so the sensor listens only while the
	 * screen is on; onDestroy unregisters it.
	 */
	private void initScreen()
	{
		IntentFilter mScreenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		registerReceiver(mScreenOReceiver, mScreenOnFilter);
		IntentFilter mScreenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Register the BroadcastReceiver
		registerReceiver(mScreenOReceiver, mScreenOffFilter);
	}

	/**
	 * A call while a listener already exists does nothing, so both onStartCommand and the
	 * screen-on broadcast can call it.
	 */
	public void initShake()
	{
		if(mShakeUtils==null)
		{
			SensorManager sms = (SensorManager) getSystemService(SENSOR_SERVICE);
			mShakeUtils = new ShakeUtils(this);
			mShakeUtils.start(sms);//启动摇一摇
		}
	}
	public void releaseShake()
	{
		if(mShakeUtils!=null)
		{
			mShakeUtils.stop();
			mShakeUtils=null;
		}
	}
	Handler _hp2 = null;
	Runnable _hpr = null;

	/**
	 * Schedules one decision 900 ms later on the main looper; while one is pending, _hp2 is
	 * non-null and further calls are ignored. When it runs, exactly 3 shakes send unlock, 4 or
	 * more send lock, and any other count is left as it is.
	 */
	public void postCheck()
	{
		synchronized (this)
		{
			if (_hp2 == null)
			{
				_hp2 = new Handler(Looper.getMainLooper());
				_hpr = new Runnable()
				{
					@Override
					public void run()
					{
						if (_scount == 3)
						{
							_scount = 0;
							sendShareUnlock();
						}
						else if (_scount >= 4)
						{
							_scount = 0;
							sendShareLock();
						}
						// Clearing the references lets the next third shake schedule a new check.
						_hp2 = null;
						_hpr = null;
					}
				};
				_hp2.postDelayed(_hpr, 900);
			}
		}
	}

	private BroadcastReceiver mScreenOReceiver = new BroadcastReceiver()

	{

		@Override
		public void onReceive(Context context, Intent intent)

		{

			String action = intent.getAction();

			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				initShake();
				Log.e("lzhShakeUtils service", "SCREEN_ON");
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				releaseShake();
				Log.e("lzhShakeUtils service", "SCREEN_OFF");
			}
		}
	};

	/**
	 * Counts shakes within 3000 ms of the run's first shake. Shakes at 0, 0.5 and 1.0 s reach 3
	 * and schedule postCheck; a fourth shake before the check turns the result into a lock, and a
	 * sixth locks at once. A shake after the window while a run is open starts a new run at 1;
	 * once the count has been reset to zero, shakes are ignored until 3000 ms after the last run
	 * began.
	 */
	@Override
	public void hearShake()
	{
		synchronized (this)
		{
			long s = System.currentTimeMillis();
			if ((s - _lsshake) > 3000 || _scount > 0)
			{
				if (_scount != 0 && s - _lsshake <= 3000)
				{
					_scount++;
					if (_scount == 6)
					{
						_scount = 0;
						sendShareLock();
					}
					if (_scount == 3)
					{
						postCheck();
					}
				}
				else
				{
					_lsshake = s;
					_scount = 1;
				}
			}

		}
	}

	/**
	 * Calls checkReceiver before broadcasting the lock action, then plays the shake sound; the
	 * unlock path below plays no sound.
	 */
	public void sendShareLock()
	{
		BluetoothLeService.checkReceiver();
		Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_LOCK);
		sendBroadcast(intent);

		MediaUtil.onMP("raw/shake.mp3", OtherService.this, 1);
	}

	public void sendShareUnlock()
	{
		BluetoothLeService.checkReceiver();
		Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
		sendBroadcast(intent);
	}
}
