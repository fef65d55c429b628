package com.jalvirix.wscam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.company.NetSDK.CB_fDataCallBack;
import com.company.NetSDK.CB_fDownLoadPosCallBack;
import com.company.NetSDK.CB_fRealDataCallBackEx;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_TIME;
import com.company.NetSDK.SDK_MULTIPLAY_EN;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;

import java.util.Calendar;

public class Viewer extends Activity implements
				GestureDetector.OnGestureListener
{
	private long loginId = 0;
	private long playHandle = 0;
	private boolean isRealPlay = true;
	private int savedPlayMode, realPlayMode, currentPlayMode;
	private boolean multiWindow;
	private boolean soundOn = false;
	private NET_TIME startTime;
	private NET_TIME endTime;
	private PowerManager.WakeLock wakeLock;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private EquipmentConfig camInfo;

	private String dateText = "01/01/2012", timeText = "";
	private int channelCount = 0;
	
	Dialog loadingDialog;
	AlertDialog.Builder loadingDialogBuilder;

	//Manejo del playport, int que contiene el proximo puerto para poder reproducir
	static int playPort;
	//Objeto que nos permite realizar el manejo de toques sobre la pantalla
	private GestureDetectorCompat gestureDetector;
	
	// PlayData Callback
	RealDataCallback dataCallback = new RealDataCallback();
	DemuxCallback demuxCallback = new DemuxCallback();

	private int channel = 0;

	// Fecha y hora seleccionadas para el playback
	private int day = 0;
	private int hour = 0;
	private int minute = 0;
	private int month = 0;
	private int year = 0;

	// Convierte la acción pulsada en un comando PTZ y lo detiene tras medio segundo
	private void ptzControl(int action)
	{
		// An action outside 0 to 9 keeps command 0 with bStop true, so both calls are stop
		// requests.
		int autoCmd = 0;
		boolean bStop = true;
		switch(action)
		{
		case 0:
			autoCmd = 0;
			bStop = false;
			break;
		case 1:
			autoCmd = 3;
			bStop = false;
			break;
		case 2:
			autoCmd = 5;
			bStop = false;
			break;
		case 3:
			autoCmd = 6;
			bStop = false;
			break;
		case 4:
			autoCmd = 8;
			bStop = false;
			break;
		case 5:
			autoCmd = 1;
			bStop = false;
			break;
		case 6:
			autoCmd = 2;
			bStop = false;
			break;
		case 7:
			autoCmd = 4;
			bStop = false;
			break;
		case 8:
			autoCmd = 7;
			bStop = false;
			break;
		case 9:
			autoCmd = 9;
			bStop = false;
			break;
		}

		// A negative channel sends no PTZ command at all.
		if (channel >= 0)
		{
			// The argument 4 is passed unchanged to both the start and the stop call.
			INetSDK.PTZControl(loginId, channel, autoCmd, 4, bStop);
			try
			{
				Thread.sleep(500);
			}
			catch (Exception e)
			{

			}
			finally 
			{
				INetSDK.PTZControl(loginId, channel, autoCmd, 4, true);	
			}
		}
	}
	    
	public void PtzUp(View v) {
		ptzControl(0);
	}

	public void PtzDown(View v) {
		ptzControl(5);
	}

	public void PtzLeft(View v) {
		ptzControl(6);
	}

	public void PtzRight(View v) {
		ptzControl(1);
	}

	public void PtzOut(View v) {
		ptzControl(2);
	}

	public void PtzIn(View v) {
		ptzControl(7);
	}

	
	/**
	 * Receives live stream data from the network SDK and passes only data type 0 to the player
	 * port currently held in playPort.
	 */
	public class RealDataCallback implements CB_fRealDataCallBackEx
	{
		@Override
		public void invoke(long lRealHandle, int dwDataType, byte[] pBuffer,
				int dwBufSize, int param)
		{
			// Other data types are dropped; the whole buffer length is fed, not dwBufSize.
			if (dwDataType == 0)
			{
				IPlaySDK.PLAYInputData(playPort, pBuffer, pBuffer.length);
			}
		}
	}

	/**
	 * Registered as an object, but its invoke does nothing with the demuxed frames.
	 */
	public class DemuxCallback implements IPlaySDKCallBack.fDemuxCBFun
	{
		@Override
		public void invoke(int frameType, byte[] buffer, int buffersize,
				byte[] extraData, int extradata, IPlaySDKCallBack.DEMUX_INFO dInfo, long userId)
		{
		}
	}

	// 视频回放
	public void startPlaybackByTime() 
	{
		MyApp app = (MyApp)getApplicationContext();
		int selectedIndex = app.getSelectedIndex();

		//Si el indice de la camara seleccionado en el applicationcontext es >= 0 proseguimos con la opreración
		if (selectedIndex >= 0)
		{
			// This is true whenever a live handle exists or playback mode is active, so a playback
			// already running is also stopped first.
			if ((0 != playHandle && isRealPlay) || !isRealPlay)
				stopPlay();

			//Cremos la estructura de datos el tiempo inicial y se lo asignamos
			startTime = new NET_TIME();
			startTime.dwYear = year;
			startTime.dwMonth = month;
			startTime.dwDay = day;
			startTime.dwHour = hour;
			startTime.dwMinute = minute;
			startTime.dwSecond = 0;

			//Calculamos el tiempo final tres minutos despues del inicial y se lo asignamos
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);

			cal.add(Calendar.MINUTE, 3);
			// endTime is not created here. It must already exist from surfaceCreated before this
			// method runs.
			endTime.dwYear = cal.get(Calendar.YEAR);
			endTime.dwMonth = cal.get(Calendar.MONTH) + 1;
			endTime.dwDay = cal.get(Calendar.DAY_OF_MONTH);
			endTime.dwHour = cal.get(Calendar.HOUR_OF_DAY);
			endTime.dwMinute = cal.get(Calendar.MINUTE);
			endTime.dwSecond = 0;

						
			CB_fDownLoadPosCallBack downLoadPosCallBack = new CB_fDownLoadPosCallBack()
			{
				@Override
				public void invoke(long lPlayHandle, int dwTotalSize,
						int dwDownLoadSize)
				{
					// A download position of -1 marks the end of the requested range. StopPlayBack
					// then runs on a new thread instead of inside the SDK callback.
					if (-1 == dwDownLoadSize)
					{
						
						new Thread(new Runnable() 
						{
							@Override
							public void run()
							{
								// Stops the playback whose range ended, not a newer one.
								if (0 != lPlayHandle)
								{
									INetSDK.StopPlayBack(lPlayHandle);
								}
							}
						}).start();
					}
				}
			};

			CB_fDataCallBack playDataCallBack = new CB_fDataCallBack() 
			{
				@Override
				public int invoke(long lPlayHandle, int dwDataType,
						byte[] pBuffer, int dwBufSize)
				{
					// The first data packet of type 0 hides the loading dialog. Later calls cancel
					// an already hidden dialog.
					if (dwDataType == 0)
					{
						loadingDialog.cancel();
						return IPlaySDK.PLAYInputData(playPort, pBuffer, pBuffer.length);
					}
					return 0;
				}
			};

			playHandle = INetSDK.PlayBackByTimeEx(loginId, channel, startTime, endTime,  downLoadPosCallBack, playDataCallBack);
			// A zero handle means the request failed. The SDK error code is logged and the mode
			// flags are left unchanged.
			if (0 == playHandle) 
			{
				Log.d("PlayBackByTimeEx error ", "Error sdk: " + INetSDK.GetLastError());
				Toast.makeText(getApplicationContext(), R.string.ErrorPlayback, Toast.LENGTH_SHORT).show();
			}
			else
			{
				//Si vamos bien y Sound está on activamos el audio
				if (soundOn)
				{
					INetSDK.OpenSound(playHandle);
				}
				loadingDialog.show();
				// The flag is set to false only after a handle is obtained, so a failed request
				// leaves the previous mode in place.
				isRealPlay = false;
				Button bPlay = (Button) findViewById(R.id.bPlay);
				if (null != bPlay)
				{
					bPlay.setText(R.string.RealPlay);
				}
				// Stores the mode in the application, so surfaceCreated restores playback or live
				// view.
				app.setRealPlay(isRealPlay);
				int id = app.getSelectedIndex() + 1;

				String rPlay = getString(R.string.RealPlay);
				if (!isRealPlay)
					rPlay = getString(R.string.Playback);

				setTitle( app.getSelectedDevice().getAddress() + "\t CAM: "
						+ id + "\t " + rPlay);
			}
		}
	}

	//Inicia transmisión en RealPlay
	public boolean startRealPlay(int pageSize)
	{
		if (channel < 0)
		{
			playHandle = INetSDK.RealPlayEx(loginId, -channel, pageSize);
		}
		else
		{
			playHandle = INetSDK.RealPlayEx(loginId, channel, pageSize);
		}
		// Returns false on a zero handle without touching isRealPlay, the title or the button.
		if (0 == playHandle)
		{
			return false;
		}
		else
		{
			isRealPlay = true;
			String rPlay = getString(R.string.RealPlay);
			MyApp app = (MyApp)getApplicationContext();
			// The title shows the 1-based channel, for example channel 0 as CAM: 1.
			int id = channel + 1;
			setTitle(app.getSelectedDevice().getAddress() + "\t CAM: " + id + "\t " + rPlay);

			Button bPlay = (Button) findViewById(R.id.bPlay);
			if (null != bPlay)
			{
				bPlay.setText(R.string.Play);
			}
			app.setRealPlay(isRealPlay);
			return true;
		}
	} // fin startRealPlay

	// 停止播放
	public void stopPlay()
	{
		
		if (soundOn) INetSDK.CloseSound();
		
		// The stop call must match the current mode, because live and playback handles are stopped
		// by different SDK calls.
		if (isRealPlay)
		{
			INetSDK.StopRealPlay(playHandle);
		}
		else 
		{
			INetSDK.StopPlayBack(playHandle);
		}
		
		int b;
		IPlaySDK.PLAYRefreshPlay(playPort);
		IPlaySDK.PLAYStop(playPort);
		IPlaySDK.PLAYCloseStream(playPort);
		IPlaySDK.PLAYDestroyStream(playPort);
		IPlaySDK.PLAYReleasePort(playPort);
		
		// Cleared before the new port is taken, so callbacks see no old handle.
		playHandle = 0;

		//Metodo para obtener un nuevo puerto
		playPort = IPlaySDK.PLAYGetFreePort();
		// A nonzero return means success. The stream buffer is 2 * 1024 * 1024 = 2097152 bytes.
		b = IPlaySDK.PLAYOpenStream(playPort, null, 0, 2 * 1024 * 1024);
		if (b != 0) 
		{
			IPlaySDK.PLAYSetStreamOpenMode(playPort, 1);
			b = IPlaySDK.PLAYPlay(playPort, surfaceView);
			if(b != 0)
			{
				// When sound is wanted and shared sound cannot start, the new stream is stopped
				// and destroyed.
				if(soundOn && 0 == IPlaySDK.PLAYPlaySoundShare(playPort))
				{
					IPlaySDK.PLAYStop(playPort);
					IPlaySDK.PLAYCloseStream(playPort);
					IPlaySDK.PLAYDestroyStream(playPort);
				}
			}
			else
			{
				IPlaySDK.PLAYCloseStream(playPort);
				IPlaySDK.PLAYDestroyStream(playPort);
			}
		}
		// The surface is bound to the new port in every branch, including when opening the stream
		// failed.
		IPlaySDK.InitSurface(playPort, surfaceView);
	} // fin stopPlay
	
	
	//Obtenemos la orientación del dispositivo para realizar mediciones de size
	public int getOrientation()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int orientation;
		if ( size.x < size.y )// Portrait
			orientation = Configuration.ORIENTATION_PORTRAIT;
		else// Landscape
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		return orientation;
	}
	
	// Botones y funciones para la selección de fecha
	public void onClickDate(View view) 
	{
		new DatePickerDialog(this, 
				new DatePickerDialog.OnDateSetListener() {
					
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth)	
			{
				Viewer.this.year = year;
				// The picker gives a 0-based month. It is stored 1-based, so March is kept as 3
				// for NET_TIME and the date text.
				Viewer.this.month = ++monthOfYear;
				Viewer.this.day = dayOfMonth;
				
				MyApp app = (MyApp)getApplicationContext();
				
				Calendar c = app.getCalendar();
				
				// The stored calendar keeps Java's 0-based month.
				if (c == null) 
				{
					c = Calendar.getInstance();
				} 
				c.set(Calendar.MONTH, Viewer.this.month - 1);
				c.set(Calendar.YEAR, Viewer.this.year);
				c.set(Calendar.DAY_OF_MONTH, Viewer.this.day);
				app.setCalendar(c);
				
				
				TextView date = (TextView)findViewById(R.id.date);
				date.setText(formatTwoDigits(Viewer.this.day)+"/"+formatTwoDigits(Viewer.this.month)+"/"+formatTwoDigits(Viewer.this.year));
				
				// Choosing a date starts playback at once with the current hour and minute.
				startPlaybackByTime();		
			}
		}, year, month-1, day).show();
	}

	
	// Botones y funciones para la selección de hora
	public void onClickTime(View view) 
	{
		new TimePickerDialog(this, 
				new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
			{
				Viewer.this.hour = hourOfDay;
				Viewer.this.minute = minute;
				
				MyApp app = (MyApp)getApplicationContext();
				
				Calendar c = app.getCalendar();
				if (c == null) 
				{
					c = Calendar.getInstance();
				} 
				c.set(Calendar.HOUR_OF_DAY, Viewer.this.hour);
				c.set(Calendar.MINUTE, Viewer.this.minute);
				app.setCalendar(c);
				
				TextView time = (TextView)findViewById(R.id.time);
				time.setText(formatTwoDigits(Viewer.this.hour)+":"+formatTwoDigits(Viewer.this.minute));

				// Choosing a time also starts playback at once, with the stored date.
				startPlaybackByTime();
			}
			
		}, hour, minute, true).show();
	}

	//Función para darle formato de 2 digitos a una hora o fecha que solo contenga un dígito para que no se vea fea
	private static String formatTwoDigits(int paramInt)
	{
		return paramInt >= 10 ? String.valueOf(paramInt)
				: "0"+String.valueOf(paramInt);


	}

	//Listener de los botones de botones de derecha e izquierda, se ejecuta al pulsarlos
	public void onClickLeft(View view) 
	{
		MyApp app = (MyApp)getApplication();

		boolean changed = false;
		// Channel 0 is the lower bound. At 0 nothing is stopped or restarted.
		if(channel > 0) 
		{
			stopPlay();

			--channel;
			Log.i("Playback channel: ", " " + channel);
			changed = true;

			// The application index follows the channel, so the title and the next screen use the
			// new camera.
			app.setSelectedIndex(channel);
			
			int id = app.getSelectedIndex() + 1;

			String rPlay = getString(R.string.RealPlay);
			if (!isRealPlay)
				rPlay = getString(R.string.Playback);

			setTitle( app.getSelectedDevice().getAddress() + "\t CAM: " + id + "\t " + rPlay);
		}

		if(changed) 
		{
			if(isRealPlay) 
			{
				// After a channel change, live view restarts with currentPlayMode and gets the
				// data callback again, because stopPlay released the old port.
				if(startRealPlay(currentPlayMode)) 
				{
					if(0 != playHandle)
					{
						//lRealHandle, 数据回调, 数据类型|Modo de datos
						INetSDK.SetRealDataCallBackEx(playHandle, dataCallback, 1);
					}
				}
			}
			else
			{
				//Creamos un objeto CB de tipo callBack
				CB_fDownLoadPosCallBack downLoadPosCallBack = new CB_fDownLoadPosCallBack(){

					@Override
					public void invoke(long lPlayHandle, int dwTotalSize,
							int dwDownLoadSize) {
						if (-1 == dwDownLoadSize) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									if (0 != lPlayHandle) {
										INetSDK.StopPlayBack(lPlayHandle);
									}
								}
							}).start();
						}
					}
				};
				
				//Creamos un objeto de tipo CallBack de la SDK
				CB_fDataCallBack playDataCallBack = new CB_fDataCallBack() {

					@Override
					public int invoke(long lPlayHandle, int dwDataType,
							byte[] pBuffer, int dwBufSize) {
						if (dwDataType == 0) {
							loadingDialog.cancel();
							return IPlaySDK.PLAYInputData(playPort, pBuffer, pBuffer.length);
						}
						return 0;
					}
				};
				
				//Obtenemos el playHandle con el que se pueden contralar las secuencias
				playHandle = INetSDK.PlayBackByTimeEx(loginId, channel, startTime, endTime,  downLoadPosCallBack, playDataCallBack);
				
				
				//Enseñar imagen de cargando mientras se retorna el playback
				loadingDialog.show();
			}

			//Si soundOn es estatus es true
			if (soundOn) 
			{
				INetSDK.OpenSound(playHandle);
			}
		} // fin de if changed
		
	}// **** fin de onClickleft **********

	public void onClickRight(View view) 
	{
		MyApp app = (MyApp)getApplication();

		boolean changed = false;
		// The upper bound is channelCount - 1, taken from the device maximum in surfaceCreated.
		if(channel < channelCount-1) 
		{
			stopPlay();

			++channel;
			app.setSelectedIndex(channel);

			Log.i("Playback channel: ", " " + channel);
			changed = true;
			
			int id = channel + 1;

			String rPlay = getString(R.string.RealPlay);
			if (!isRealPlay)
				rPlay = getString(R.string.Playback);
			
			setTitle( app.getSelectedDevice().getAddress() + "\t CAM: " + id + "\t " + rPlay);
		}
		if(changed) 
		{
			if(isRealPlay) 
			{
				// After the increment above, channel is never negative here, so realPlayMode is
				// used.
				if(channel >= 0) 
				{
					if(startRealPlay(realPlayMode)) 
					{
						if(0 != playHandle) 
						{
							//lRealHandle, 数据回调, 数据类型
							INetSDK.SetRealDataCallBackEx(playHandle, dataCallback, 1);
						}
					}
				}
				else 
				{
					if(startRealPlay(savedPlayMode)) 
					{
						if(0 != playHandle) 
						{
							INetSDK.SetRealDataCallBackEx(playHandle, dataCallback, 1);
						}
					}
				}
			}
			else 
			{
				//Creamos un objeto CB de tipo callBack
				CB_fDownLoadPosCallBack downLoadPosCallBack = new CB_fDownLoadPosCallBack(){

					@Override
					public void invoke(long lPlayHandle, int dwTotalSize,
							int dwDownLoadSize) {
						if (-1 == dwDownLoadSize) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									if (0 != lPlayHandle) {
										INetSDK.StopPlayBack(lPlayHandle);
									}
								}
							}).start();
						}
					}
				};
				
				//Creamos un objeto de tipo CallBack de la SDK
				CB_fDataCallBack playDataCallBack = new CB_fDataCallBack() {

					@Override
					public int invoke(long lPlayHandle, int dwDataType,
							byte[] pBuffer, int dwBufSize) {
						if (dwDataType == 0) {
							loadingDialog.cancel();
							return IPlaySDK.PLAYInputData(playPort, pBuffer, pBuffer.length);
						}
						return 0;
					}
				};
				//Obtenemos el playHandle
				playHandle = INetSDK.PlayBackByTimeEx(loginId, channel, startTime, endTime,  downLoadPosCallBack, playDataCallBack);
				
				
				loadingDialog.show();
			}

			//Si tenemos activa la salida del sonido activamos sino nada
			if (soundOn) 
			{
				INetSDK.OpenSound(playHandle);
			}
		} // fin de if changed
	}
	
	public void onClickPlay(View view) 
	{
		MyApp app = (MyApp)getApplicationContext();
		// From live view with a handle and a valid camera index this switches to playback. In
		// every other case it returns to live view.
		if(0 != playHandle && isRealPlay && app.getSelectedIndex() >= 0)
		{
			stopPlay();
			
			startPlaybackByTime();
		} 
		else
		{
			stopPlay();
		
			// startRealPlay's result is not checked. The callback is attached only if a handle
			// exists.
			startRealPlay(currentPlayMode);	
			if(0 != playHandle)
			{
				INetSDK.SetRealDataCallBackEx(playHandle,dataCallback,1);
			}
		}
	} // fin OnClickplay
	
	@Override
	@SuppressLint("InvalidWakeLockTag")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try 
		{
			MyApp app = (MyApp)getApplication();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The partial wake lock is created here and paired with acquire in onResume and
			// release in onPause.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"DoNjfdhotDimScreen");

			loadingDialogBuilder = new AlertDialog.Builder(Viewer.this);
			loadingDialogBuilder.setTitle(getString(R.string.Loading));
			loadingDialogBuilder.setIcon(R.drawable.icon);
			loadingDialogBuilder.setMessage(getString(R.string.PBMessage));
			// One dialog is built once and reused as the loading indicator for every playback
			// start.
			loadingDialog = loadingDialogBuilder.create();
			loadingDialog.setCancelable(true);

			setContentView(R.layout.activity_viewer);

			// Se iguala la variable de detección de gestos a un
			// GestureDetectorCompat para controlar que se está mostrando
			gestureDetector = new GestureDetectorCompat(this,this);

			surfaceView = (SurfaceView) findViewById(R.id.preview);
			surfaceHolder = surfaceView.getHolder();
			camInfo = app.getSelectedDevice();

			int id = app.getSelectedIndex() + 1;
			
			//Por si el selectedIndex anda trastornado
			if(id == 0 ) id = 1;
		
			String rPlay = getString(R.string.RealPlay);
			if (!isRealPlay)
				rPlay = getString(R.string.Play);
			setTitle( camInfo.getAddress() + "\t CAM: " + id + "\t " + rPlay);

			surfaceHolder.addCallback(new SurfaceHolder.Callback()
			{
				// All stream setup waits for the surface, because the player needs a created
				// surface to draw on.
				public void surfaceCreated(SurfaceHolder holder)
				{
					Log.d("[playsdk]surface", "surfaceCreated");

					MyApp app = (MyApp)getApplication();

					// A player port is taken and bound to the surface before the login id is
					// checked, so an early return keeps that port.
					playPort = IPlaySDK.PLAYGetFreePort();

					IPlaySDK.InitSurface(playPort, surfaceView);

					app.dismissHandler.sendEmptyMessage(0);

					camInfo = app.getSelectedDevice();
					// Restores the mode saved by the previous screen. retDvrs resets it to live
					// view.
					isRealPlay = app.getRealPlay();

					// Without a login id in the intent the default is -1, and setup stops here.
					loginId = getIntent().getLongExtra("loginID", -1);

					if (camInfo == null || loginId == -1)
					{
						return;
					}

					soundOn = camInfo.getAudio();

					// With no camera chosen yet, the device's stored camera index is the starting
					// index.
					if (app.getSelectedIndex() == -1)
					{
						app.setSelectedIndex(camInfo.getCamIndex());
					}

					int id = app.getSelectedIndex() + 1;
					//Confirmamos id
					if(id == 0)
					{	id = 1;	}

					String rPlay = getString(R.string.RealPlay);
					if (!isRealPlay)
						rPlay = getString(R.string.Playback);
					setTitle(camInfo.getAddress() + "\t CAM: " + id + "\t " + rPlay);

					channelCount = camInfo.getMaxChannels();

					Calendar c = app.getCalendar();
					String fecha = "";
					String hora = "";
					
					// With no stored calendar, playback defaults to five minutes ago, for example
					// 10:03 gives a 09:58 start. NET_TIME and the date text take the month 1-based.
					if (c == null) 
					{
						c = Calendar.getInstance();
						c.add(Calendar.MINUTE, -5);
						app.setCalendar(c);
						

						fecha =  app.getCalendar().get(Calendar.YEAR) +"/"+app.getCalendar().get(Calendar.MONTH)+"/"+ app.getCalendar().get(Calendar.DAY_OF_MONTH) + " ";
						hora = app.getCalendar().get(Calendar.HOUR_OF_DAY) +":"+app.getCalendar().get(Calendar.MINUTE) +":"+ app.getCalendar().get(Calendar.SECOND);
						Log.d("Establecemos la hora: "+hora,"Establecemos la hora: "+ hora);
					}


					else 
					{
						 fecha = app.getCalendar().get(Calendar.YEAR) +"/"+app.getCalendar().get(Calendar.MONTH)+"/"+ app.getCalendar().get(Calendar.DAY_OF_MONTH) +" ";
						 hora = app.getCalendar().get(Calendar.HOUR_OF_DAY) +":"+app.getCalendar().get(Calendar.MINUTE) +":"+ app.getCalendar().get(Calendar.SECOND);
						Log.d("Hora de inicio: "+hora,"Hora de Inicio: "+ hora);
					}

					// A copy is used so that adding three minutes for the end time does not change
					// the stored calendar.
					Calendar ca = (Calendar)c.clone();
					hour = ca.get(Calendar.HOUR_OF_DAY);
					minute = ca.get(Calendar.MINUTE);

					day = ca.get(Calendar.DAY_OF_MONTH);
					month = ca.get(Calendar.MONTH) + 1;
					// The year is read from the original calendar. It matches the copy, because
					// the copy has not been changed yet.
					year = c.get(Calendar.YEAR);

					/**
					 * Colocamos la fecha para poder mandarla al texto
					 */

					dateText = day+"/"+month+"/"+year;

					// Builds HH:MM by hand, so 9 and 5 give "09:05".
					timeText = "";
					if(hour < 10) 
					{	timeText = "0"; }

					timeText = timeText + hour+":";

					if(minute < 10) 
					{	timeText = timeText + "0";	}

					timeText = timeText + minute;

					//Si la orientacion del dispositivo es portrait

					if ( getOrientation() == Configuration.ORIENTATION_PORTRAIT)
					{
						TextView date = (TextView)findViewById(R.id.date);
						TextView time = (TextView)findViewById(R.id.time);

						// The hints are only rewritten when they differ, and existing text is
						// cleared so the hint is visible.
						if(!date.getHint().toString().equals(dateText)) 
						{
							date.setHint("");
							date.setText("");
							date.setHint(dateText);
						}

						if(!time.getHint().toString().equals(timeText)) 
						{
							time.setHint("");
							time.setText("");
							time.setHint(timeText);
						}	
					}

                    // Las variables están seteadas a la hora actual, hemos calculado days etc
					// Le asignamos fecha a startTime para
					startTime = new NET_TIME();
					startTime.dwYear = year;
					startTime.dwMonth = month;
					startTime.dwDay = day;
					startTime.dwHour = hour;
					startTime.dwMinute = minute;
					startTime.dwSecond = 0;
					
					// The end is three minutes after the start, for example 09:58 gives 10:01, and
					// the seconds come from the calendar copy.
					ca.add(Calendar.MINUTE, 3);
					endTime = new NET_TIME();
					endTime.dwYear = ca.get(Calendar.YEAR);
					endTime.dwMonth = ca.get(Calendar.MONTH) + 1;
					endTime.dwDay = ca.get(Calendar.DAY_OF_MONTH);
					endTime.dwHour = ca.get(Calendar.HOUR_OF_DAY);
					endTime.dwMinute = ca.get(Calendar.MINUTE);
					endTime.dwSecond = ca.get(Calendar.SECOND);

					// The channel equals the selected index, so a negative index passes the
					// negative value into startRealPlay.
					channel = app.getSelectedIndex();

					// The default live play type is 3. savedPlayMode holds the page size stored in
					// the application for the multi-window types.
					realPlayMode = 3;
					savedPlayMode = app.getPageSize();

					if (0 != loginId) 
					{
						// Device mode calls run before any stream is requested on this login.
						INetSDK.SetDeviceMode(loginId, 6,7);
						INetSDK.SetDeviceMode(loginId, 8,0);
						
						//Consultamos si el equipo tiene habilitada la reproducción múltiple
						SDK_MULTIPLAY_EN xMulti = new SDK_MULTIPLAY_EN();
						// Query type 257 has a 5000 timeout. The multi-view swipe is enabled only
						// when it succeeds with nEnable above 0.
						if(INetSDK.QuerySystemInfo(loginId, 257,xMulti,5000))
						{
							if(xMulti.nEnable > 0)
							{
								 multiWindow = true;
							}
						}
						app.setLoading(multiWindow);

						// Nonzero returns mean success here too. A failed play closes and destroys
						// the new stream.
						int b = IPlaySDK.PLAYOpenStream(playPort, null, 0, 2 * 1024 * 1024); 
						if (b != 0) 
						{
							b = IPlaySDK.PLAYPlay(playPort, surfaceView);
							if(b != 0)
							{
								//Si el soundOn se encuentra on
								if(soundOn && 0 != IPlaySDK.PLAYPlaySoundShare(playPort))
								{}
								else if(soundOn)
								{
									IPlaySDK.PLAYStop(playPort);
									IPlaySDK.PLAYCloseStream(playPort);
									IPlaySDK.PLAYDestroyStream(playPort);
								}
							}
							
							else 
							{
								IPlaySDK.PLAYCloseStream(playPort);
								IPlaySDK.PLAYDestroyStream(playPort);
							}
						}

						if (isRealPlay) 
						{
							if ( getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
							{
								// In landscape the play type follows getStreamDh: 0 gives 2, any
								// other value gives 3. In portrait, getStreamDv equal to 1 gives 3,
								// any other value gives 2.
								if(camInfo.getStreamDh() == 0) 
								{	realPlayMode = 2; }
								else 
								{	realPlayMode = 3; }

								// Si es landscape mostramos todos los botones
								ImageButton ptzd = (ImageButton) findViewById(R.id.ptzdown);
								ImageButton ptzi = (ImageButton) findViewById(R.id.ptzi);
								ImageButton ptzl = (ImageButton) findViewById(R.id.ptzleft);
								ImageButton ptzo = (ImageButton) findViewById(R.id.ptzo);
								ImageButton ptzr = (ImageButton) findViewById(R.id.ptzright);
								ImageButton ptzu = (ImageButton) findViewById(R.id.ptzup);

								ptzd.setVisibility(View.VISIBLE);
								ptzi.setVisibility(View.VISIBLE);
								ptzl.setVisibility(View.VISIBLE);
								ptzo.setVisibility(View.VISIBLE);
								ptzr.setVisibility(View.VISIBLE);
								ptzu.setVisibility(View.VISIBLE);

								
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.MATCH_PARENT);
								
								
								params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
								params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
								// The video fills the space left of the PTZ down button, so the
								// buttons stay usable.
								params.addRule(RelativeLayout.LEFT_OF, ptzd.getId());
								
								surfaceView.setLayoutParams(params);
							} 
							else 
							{
								if(camInfo.getStreamDv() == 1) 
								{	realPlayMode = 3; }
								else 
								{   realPlayMode = 2; }
							}

							// A negative channel uses the saved multi-window page size instead of
							// the single-channel type.
							currentPlayMode = channel >= 0 ? realPlayMode : savedPlayMode;

							if (startRealPlay(currentPlayMode)) 
							{
								//Declaramos objetos callback, en este caso el dataCallback y el demuxCallback
								dataCallback = new RealDataCallback();
								demuxCallback = new DemuxCallback();

								if (0 != playHandle)
								{
									INetSDK.SetRealDataCallBackEx(playHandle, dataCallback, 1);
								}
							}
						}
						else 
						{
							/**
							 * Bloque para obtener playback
							 */
							CB_fDownLoadPosCallBack downLoadPosCallBack = new CB_fDownLoadPosCallBack() 
							{

								@Override
								public void invoke(long lPlayHandle, int dwTotalSize,
										int dwDownLoadSize) 
								{
									if (-1 == dwDownLoadSize) 
									{
										new Thread(new Runnable()
										{
											@Override
											public void run() 
											{
												if (0 != lPlayHandle) 
												{
													INetSDK.StopPlayBack(lPlayHandle);
												}
											}
										}).start();
									}
								}
							};

							CB_fDataCallBack playDataCallBack = new CB_fDataCallBack()
							{
								@Override
								public int invoke(long lPlayHandle, int dwDataType,byte[] pBuffer, int dwBufSize) 
								{
									if (dwDataType == 0)
									{
										loadingDialog.cancel();
										return IPlaySDK.PLAYInputData(playPort, pBuffer, pBuffer.length);
									}
									return 0;
								}
							};
							
							
							// Stream open mode 1 is set on the port before playback data arrives.
							IPlaySDK.PLAYSetStreamOpenMode(playPort, 1);
							
							playHandle = INetSDK.PlayBackByTimeEx(loginId, channel, startTime, endTime, downLoadPosCallBack, playDataCallBack);
							loadingDialog.show();


							if(getOrientation() !=  Configuration.ORIENTATION_LANDSCAPE)
							{
								Button bPlay = (Button) findViewById(R.id.bPlay);

								if (null != bPlay) {
									bPlay.setText(R.string.RealPlay);
								}
							} 
							else 
							{
								SurfaceView preview = (SurfaceView) findViewById(R.id.preview);
								ImageButton ptzd = (ImageButton) findViewById(R.id.ptzdown);
								ImageButton ptzi = (ImageButton) findViewById(R.id.ptzi);
								ImageButton ptzl = (ImageButton) findViewById(R.id.ptzleft);
								ImageButton ptzo = (ImageButton) findViewById(R.id.ptzo);
								ImageButton ptzr = (ImageButton) findViewById(R.id.ptzright);
								ImageButton ptzu = (ImageButton) findViewById(R.id.ptzup);

								// Playback hides the PTZ buttons in landscape and lets the video
								// take the whole layout.
								ptzd.setVisibility(View.INVISIBLE);
								ptzi.setVisibility(View.INVISIBLE);
								ptzl.setVisibility(View.INVISIBLE);
								ptzo.setVisibility(View.INVISIBLE);
								ptzr.setVisibility(View.INVISIBLE);
								ptzu.setVisibility(View.INVISIBLE);
								
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.MATCH_PARENT);
								params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
								params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
								
								preview.setLayoutParams(params);
							}
						} // fin de is RealPay -> else

						// Si sound está on lo activamos para este playHandle
						if (soundOn) 
						{
							INetSDK.OpenSound(playHandle);
						}
					} // finDEL IF 0 != loginid.
				}//Fin del bloque de surfaceCreated

				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
				{
					Log.d("[playsdk]surface", "surfaceChanged");
				}

				public void surfaceDestroyed(SurfaceHolder holder)
				{
					Log.d("[playsdk]surface", "surfaceDestroyed");
				}
			}); // Fin del metodo addCallBack

		} // Fin del bloque Try
		catch(ArrayIndexOutOfBoundsException e)
		{
			Log.i("tag", "holapringui");
		}
		catch (Exception e) 
		{
			Log.i("exception normal", "adiospringui");
			Log.i("info exception", String.valueOf(e.getMessage()));
		}
	}

	@Override
	public boolean onDown(MotionEvent arg0) 
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float arg2, float arg3) {
		MyApp app = (MyApp)getApplicationContext();

		boolean changed = false;
		
		//Si el valor absoluto de x1 - x2 es mayor al valor absoluto de y1 - y2 hicieron movimiento horizontal
		if(Math.abs(e2.getRawX() - e1.getRawX()) > Math.abs(e2.getRawY() - e1.getRawY())) 
		{
			if(e1.getRawX() < e2.getRawX()) //Si deslizan el dedo de Izquierda a derecha decrementamos
			{
				if(channel > 0) 
				{
					stopPlay();
					--channel;
					changed = true;
					
					app.setSelectedIndex(channel);
					int id = app.getSelectedIndex() + 1;
					String rPlay = getString(R.string.RealPlay);
					if (!isRealPlay)
						rPlay = getString(R.string.Playback);

					setTitle( app.getSelectedDevice().getAddress() + "\t CAM: " + id + "\t " + rPlay);
				}
			}
			else if(e1.getRawX() > e2.getRawX() && channel < channelCount-1) 
			{
				stopPlay();
				++channel;
				changed = true;
				
				app.setSelectedIndex(channel);
				int id = app.getSelectedIndex() + 1;
				String rPlay = getString(R.string.RealPlay);
				if (!isRealPlay)
					rPlay = getString(R.string.Playback);

				setTitle( app.getSelectedDevice().getAddress() + "\t CAM: " + id + "\t " + rPlay);
			}
		} 
		else if(multiWindow) 
		{
			stopPlay();
			
			if(e1.getRawY() < e2.getRawY())
			{
				// A downward swipe lowers the page size while it is above 7, for example 9 becomes
				// 8. Otherwise it falls back to the single-channel type.
				currentPlayMode = savedPlayMode > 7 ? --savedPlayMode : realPlayMode;
			}
			else if(e1.getRawY() > e2.getRawY()) 
			{
				// An upward swipe from single view returns to the saved page size. After that it
				// raises the size by one, up to 10.
				if(currentPlayMode == realPlayMode)
					currentPlayMode = savedPlayMode;
				else if(savedPlayMode < 10)
				{
					currentPlayMode = ++savedPlayMode;
				}
			}
			// Both values are stored in the application after every vertical swipe, even if they
			// did not change.
			app.setPageSize(savedPlayMode);
			app.setChannel(currentPlayMode);


			changed = true;
		}
		// Paso algo ejecutamos las instrucciones normales para el envío de data play
		if(changed) 
		{
			if(isRealPlay) 
			{
				// Live view restarts in the current view for a channel of 0 or more and with
				// savedPlayMode for a negative one.
				if(channel >= 0) 
				{
					if(startRealPlay(currentPlayMode)) 
					{
						if(0 != playHandle) 
						{
							//lRealHandle, 数据回调, 数据类型
							INetSDK.SetRealDataCallBackEx(playHandle, dataCallback, 1);
						}
					}
				}
				else 
				{
					if(startRealPlay(savedPlayMode)) 
					{
						if(0 != playHandle) 
						{
							INetSDK.SetRealDataCallBackEx(playHandle, dataCallback, 1);
						}
					}
				}
			}
			else 
			{
				//Creamos un objeto CB de tipo callBack
				CB_fDownLoadPosCallBack downLoadPosCallBack = new CB_fDownLoadPosCallBack(){

					@Override
					public void invoke(long lPlayHandle, int dwTotalSize,
							int dwDownLoadSize) 
					{
						if (-1 == dwDownLoadSize) 
						{
							new Thread(new Runnable() {
								@Override
								public void run() 
								{
									if (0 != lPlayHandle)
									{	INetSDK.StopPlayBack(lPlayHandle);	}
								}
							}).start();
						}
					}
				};
				
				//Creamos un objeto de tipo CallBack de la SDK
				CB_fDataCallBack playDataCallBack = new CB_fDataCallBack() {

					@Override
					public int invoke(long lPlayHandle, int dwDataType,
							byte[] pBuffer, int dwBufSize) {
						if (dwDataType == 0) 
						{
							loadingDialog.cancel();
							return IPlaySDK.PLAYInputData(playPort, pBuffer, pBuffer.length);
						}
						return 0;
					}
				};
				//Obtenemos el playHandle
				playHandle = INetSDK.PlayBackByTimeEx(loginId, channel, startTime, endTime,  downLoadPosCallBack, playDataCallBack);
				loadingDialog.show();
			}

			//Si sound_on es true ponemos on el audio
			if (soundOn)
			{	INetSDK.OpenSound(playHandle);	}
		}

		// Every fling is reported as consumed, even when nothing changed.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back runs the same teardown as the return button. Other keys get their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{	retDvrs(null);	return true;	}

		return super.onKeyDown(keyCode, event);
	}// fin de onKEyDown

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	/**
	 * Stops the stream and releases the player port whenever the activity leaves the foreground.
	 * The wake lock is released last.
	 */
	@Override
	protected void onPause()
	{
		//Si soundOn True cerramos el canal de sonido
		if (soundOn)
		{	INetSDK.CloseSound();	}

		//Dependiendo de isRealPlay -> True stopRealPlay si no StopPlayBack, llamado desde INetSDK
		if (isRealPlay)
		{	INetSDK.StopRealPlay(playHandle);	}
		else
		{	INetSDK.StopPlayBack(playHandle);	}

		//Forzamos detener la ejecución, liberar espacio, capturas de datos
		IPlaySDK.PLAYStop(playPort);
		IPlaySDK.PLAYCloseStream(playPort);
		IPlaySDK.PLAYDestroyStream(playPort);
		//Liberamos el puerto
		IPlaySDK.PLAYReleasePort(playPort);
		//Igualamos el playHand a cero para que no tenga mas operaciones
		playHandle = 0;

		//Llamamos metodos del padre para onpause
		super.onPause();

		// En onPause hacemos el release del wakelock
		wakeLock.release();

	}

	/**
	 * @see android.app.Activity#onResume()
	 * En onResume hacemos el acquire del wakelock
	 */
	@Override
	protected void onResume() 
	{	
	    // Keeping the screen on is added on every resume, together with the wake lock acquired
	    // here.
	    super.onResume();
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		wakeLock.acquire();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	//Pasar el touch event a gesture detector para ver que funcion se llama
	@Override
	public boolean onTouchEvent(MotionEvent me) 
	{
		// All touches go through the gesture detector, so swipes reach onFling.
		return gestureDetector.onTouchEvent(me);
	}

	//Función del botón de regreso
	public void retDvrs(View v) 
	{
		MyApp app = (MyApp)getApplication();
		if(0 != loginId) 
		{
			boolean stopped = false;
			// Playback mode counts as running even with a zero handle. Live view needs a nonzero
			// handle.
			if(0 != playHandle && isRealPlay) 
			{
				if (soundOn) 
				{	INetSDK.CloseSound();	}
				INetSDK.StopRealPlay(playHandle);
				stopped = true;
			}
			else if(!isRealPlay)
			{	
				if (soundOn) 
				{	INetSDK.CloseSound();	}
				INetSDK.StopPlayBack(playHandle);	
				stopped = true;
			}

			// Solo cerramos el stream si se ha detenido una reproducción
			if (stopped)
			{
				IPlaySDK.PLAYStop(playPort);
				IPlaySDK.PLAYCloseStream(playPort);
				IPlaySDK.PLAYDestroyStream(playPort);
				playHandle = 0;
			}

			// The port is released even when no stream was stopped.
			IPlaySDK.PLAYReleasePort(playPort);
			if (0 != loginId) 
			{ 	
				INetSDK.Logout(loginId);
				loginId = 0;
			} 

			app.setSelectedIndex(-1);
			app.setRealPlay(true);
		}
		// finish runs even without a login, so the screen always closes.
		finish();
	}
}
