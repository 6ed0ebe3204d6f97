/*
 * Runs a full-screen back-camera preview and streams it to a server. Camera frames land in a
 * SurfaceTexture, and each new frame is drawn through one EGL context to the on-screen surface
 * and, while mIsRecording is true, to the Encoder's input surface. Networking goes through a
 * CommHandler whose events reach msgHandler. Connection is tried through ZeroConf first and, if
 * the chronometer reaches 14 seconds unconnected, through stored IP addresses. A start-streaming
 * command from the server sets the static startstreaming flag and starts SendAudio, after which a
 * repeating timer turns recording on. Start builds a fresh CommHandler, Stop tears it down and
 * resets state, and MSG_TIMER calls Start only while state is CONNECT.
 */
package com.tallelio.webcam;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.tallelio.epoccam.R;
import com.tallelio.webcam.comm.CommHandler;
import com.tallelio.webcam.comm.L;
import com.tallelio.webcam.comm.ZeroConf;
import com.tallelio.webcam.gles.EglCore;
import com.tallelio.webcam.gles.FullFrameRect;
import com.tallelio.webcam.gles.Texture2dProgram;
import com.tallelio.webcam.gles.WindowSurface;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SurfaceHolder.Callback builds and tears down the GL pipeline together with the preview surface,
 * and OnFrameAvailableListener draws each camera frame as it arrives.
 */
public class MainActivity extends AppCompatActivity implements
        SurfaceHolder.Callback,SharedPreferences.OnSharedPreferenceChangeListener ,
        SurfaceTexture.OnFrameAvailableListener{

    public static int mirror=0;
    /**
     * Set to this activity in onCreate, so code holding only the static reference reaches the most
     * recently created instance.
     */
    public static   Context context;
    private EncodeAsyncTask mEncodeAsyncTask;
    private EncodeAsyncTaskFront mEncodeAsyncTaskFront;
    private Button mRecordButton;
    SurfaceView sv;
    SurfaceView sv1;
    private Encoder mEncoder;

    /**
     * Started by the server's start-streaming command; on MSG_DISCONNECTED it is cancelled and
     * rebuilt.
     */
    SendAudio sendAudio;
    private RenderAsyncTask mRenderAsyncTask;
    private Camera mCamera;
    private EglCore mEGLCore;
    private EglCore mEGLCore1;
    private WindowSurface mDisplaySurface;
    private WindowSurface mDisplaySurface1;
    private WindowSurface mEncoderSurface;
    private FullFrameRect mFullFrameBlit;
    private SurfaceTexture mCameraTexture;
    /**
     * The 4x4 texture transform is refilled by getTransformMatrix for every frame and passed to
     * both draws, so the shown frame and the encoded frame use the same transform.
     */
    private final float[] mTmpMatrix = new float[16];
    private int mTextureID;
    ImageButton changecamera;
private ImageButton mirrorButton;
    /**
     * Back-camera preview and encoder size, read from Kinonipref in onCreate; both default to
     * 640x480.
     */
    int camwidth;
    int camheight;
    int camwidthfront;
    int camheightfront;
    Timer timer1;
    /**
     * Gates EncodeAsyncTask; only the timerTask flips it, and only once startstreaming is 1.
     */
    private boolean mIsRecording = false;
    /**
     * When false, MSG_DISCONNECTED schedules no new Start; onStop and exitApp clear it, and
     * onStart and onResume set it again.
     */
    private boolean reconnect = true;
    /**
     * The Wi-Fi IPv4 address packed in an int as WifiInfo returns it; 0 means the device has no
     * Wi-Fi address.
     */
    private int wifiIpAddress = 0;

    /**
     * Server address from the last Wi-Fi connection; onDestroy persists it under lastIpAddress,
     * and the IP address way reuses it.
     */
    private String lastIpAddress = null;
    /**
     * Comes from the user_ip_address preference and falls back to lastIpAddress when that
     * preference is unset.
     */
    private String userIpAddress = null;
    private WifiManager.MulticastLock lock = null;
    public static CommHandler commHandler = null;


    /**
     * Set once a connection has lasted more than 120000 ms (two minutes); nothing in this class
     * clears it.
     */
    private boolean goodConnection = false;

    private State state = State.UNINITIALIZED;
    private Timer timer = null;
    private ZeroConf zeroConf = null;
    ProgressDialog pdialog;
    /**
     * Holds 1 normally and 2 while pdialog1 shows the lost-connection dialog, which tells
     * MSG_CONNECTED to dismiss it.
     */
    int connection=1;
    ProgressDialog pdialog1;
    /**
     * Set to 1 by the start-streaming command and polled by timerTask; this class never sets it
     * back to 0.
     */
    public static int startstreaming=0;
    int runonce=0;
    int cameravalue=2;
/**
 * Times the ZeroConf attempt; its tick listener switches to the IP address way.
 */
Chronometer ConnectionChrono;
    final Handler handler = new Handler();
    private long timeConnected;
SharedPreferences sharedPref;
    /**
     * 0 selects ZeroConf in Start and 1 selects the IP address way; it is read from the
     * ipadressworked preference and set to 1 by the chronometer fallback.
     */
    int ipaddressworked=0;

    /**
     * These are the msg.what values msgHandler handles; MyTimerTask posts MSG_TIMER through timer.
     */
    public static final int MSG_CONNECTED = 1;
    public static final int MSG_DISCONNECTED = 2;
    public static final int MSG_DATA_RECEIVED = 3;
    public static final int MSG_KEEPALIVE_REQ = 4;
    public static final int MSG_TIMER = 5;

    private static final int RECORD_REQUEST_CODE = 101;

    /**
     * This class assigns only UNINITIALIZED and CONNECT: CONNECT arms the MSG_TIMER path, and Stop
     * resets the state to UNINITIALIZED.
     */
    private enum State { UNINITIALIZED, CALIBRATE, CONNECT, RECORD }


    /**
     * The no-argument Handler binds to the thread running the field initialisers, which for an
     * activity is the UI thread, so every case may touch views.
     */
    @SuppressLint("HandlerLeak")
    public final Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Any exception thrown in a case is caught here, so one bad message does not stop
            // later messages from being handled.
            try {

                switch(msg.what) {
                    case MSG_CONNECTED:
                        Log.d("xyz","CONNECTED");

                        // Only a Wi-Fi connection updates lastIpAddress; other connection types
                        // leave the stored address as it was.
                        if (commHandler != null &&
                                commHandler.connectionType == CommHandler.ConnectionType.WIFI) {
                            lastIpAddress = commHandler.lastIpAddr;
                        }

                        // A keep-alive goes out as soon as the link is up; later ones follow each
                        // MSG_KEEPALIVE_REQ.
                        SendKeepAliveMsg();
                        timeConnected = System.currentTimeMillis();

                        // A connected event that follows a disconnect closes the lost-connection
                        // dialog and marks the state normal again.
                        if(connection==2)
                        {
                            connection=1;
                            pdialog1.dismiss();
                        }

                     // On a ZeroConf connection the chronometer is stopped so that its 14-second
                     // fallback never fires.
                     if(ipaddressworked==0) {
                         ConnectionChrono.stop();
                         ConnectionChrono.setBase(SystemClock.elapsedRealtime());
                     }


                        break;
                    case MSG_DISCONNECTED:
                        Log.d("xyz", "DISCONNECTED");
                        // The old CommHandler is torn down before the retry, because Start always
                        // creates a new one.
                        Stop();
                        Toast.makeText(getApplicationContext(), "Disconnected from Server", Toast.LENGTH_SHORT).show();

                        pdialog1.setTitle("Connection to server lost");
                        pdialog1.setMessage("Connecting.....");
                        pdialog1.show();


                        pdialog1.setCancelable(false);
                        pdialog1.setCanceledOnTouchOutside(false);


                        sendAudio.cancel(true);
                        // An AsyncTask runs once: the next start-streaming needs a new one.
                        sendAudio = new SendAudio();

                        connection=2;
                        // timer is null after onDestroy, so no retry is scheduled once the
                        // activity is gone.
                        if(reconnect) {
                            if (timer != null) {
                                // Stop has just reset state to UNINITIALIZED, so it must be set to
                                // CONNECT again, or MSG_TIMER would skip Start 100 ms later.
                                state = State.CONNECT;
                                timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
                            }
                        }
                        // A connection that lasted over two minutes counts as good
                        if (System.currentTimeMillis() - timeConnected > 120000) {
                            goodConnection = true;
                        }

                        break;
                    case MSG_DATA_RECEIVED:

                        // Drains every queued packet, oldest first, by removing index 0 until the
                        // queue is empty.
                        while (commHandler != null && commHandler.recvQueue.size() > 0) {
                            byte[] data = commHandler.recvQueue.remove(0);

                            // Packets shorter than the header are dropped unread.
                            if (data.length >= CommHandler.HEADER_SIZE) {

                                // The command and length are read at offsets 8 and 12, the same
                                // offsets where SendKeepAliveMsg writes its message ID and length.
                                int h_cmd = GetIntFromBuf(data, 8);
                                int h_length = GetIntFromBuf(data, 12);
                                // Reading the int at 20 touches bytes 20 to 23, so the packet
                                // needs at least 24 bytes.
                                if (data.length >= 24) {
                                    Log.d("hehehe", String.valueOf(GetIntFromBuf(data, 20)));
                                }
                                // Start streaming message
                                if (h_cmd == 131075) {
                                    Log.d("xyz", "MESSAGE_START_STREAMING");


                                    startstreaming=1;
                                    // A task already running from an earlier start keeps going.
                                    if (sendAudio.getStatus() == AsyncTask.Status.PENDING) {
                                        sendAudio.execute("");
                                    }
                                }

                            }
                        }

                        break;
                    case MSG_KEEPALIVE_REQ:
                        Log.d("xyz", "MSG_KEEPALIVE_TIMEOUT");
                        SendKeepAliveMsg();
                        break;
                    case MSG_TIMER:
                        // A timer scheduled before a Stop finds state UNINITIALIZED and does
                        // nothing.
                        if (state == State.CONNECT) {
                            Start();
                        }
                        break;
                }
            } catch (Exception e) {

            }

        }
    };

    /**
     * Always returns false, so the proVersion branch in SendKeepAliveMsg never runs.
     */
    public  boolean ProVersion(){

        return false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setContentView(R.layout.activity_main);
        context = this;

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        ConnectionChrono=(Chronometer)findViewById(R.id.chronometer1);

        // openCamera writes the camera sizes here, so the sizes saved during one run are used at
        // the next onCreate. On a first launch the preview is 640x480; if the camera then reports
        // a preferred width of 1920, 1280x720 is saved and used next time.
        sharedPref= getSharedPreferences("Kinonipref", 0);

        camwidth= sharedPref.getInt("widthback", 640);
        camheight= sharedPref.getInt("heightback", 480);

        camwidthfront= sharedPref.getInt("widthfront", 640);
        camheightfront= sharedPref.getInt("heightfront", 480);

        LinearLayout layout = (LinearLayout)findViewById(R.id.banner_container);


       sendAudio = new SendAudio();

        changecamera=(ImageButton)findViewById(R.id.imageView2);
        // pdialog stays up until streaming starts, and pdialog1 is shown whenever the connection
        // drops.
        pdialog=new ProgressDialog(this);
        pdialog1=new ProgressDialog(this);
        pdialog.setTitle("EpocCam");
        pdialog.setMessage("Connecting.....");
        pdialog.show();
        pdialog.setCancelable(false);
        pdialog.setCanceledOnTouchOutside(false);



        mRecordButton = (Button) findViewById(R.id.btn_record);

        sv1=(SurfaceView) findViewById(R.id.surface_view1);



        timer = new Timer();
        


        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        // Android's Wi-Fi layer filters multicast packets unless a multicast lock is held, and
        // ZeroConf discovery depends on multicast. The lock is reference counted, and onDestroy
        // releases this one acquire.
        lock = wm.createMulticastLock("EpocCamLock");
        lock.setReferenceCounted(true);
        lock.acquire();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        lastIpAddress = prefs.getString("lastIpAddress", "");

        // An unset user address falls back to the last server address, which is itself "" when
        // nothing was ever saved.
        userIpAddress = prefs.getString ("user_ip_address", lastIpAddress);

        ipaddressworked = prefs.getInt ("ipadressworked", 0);


        ConnectionChrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Milliseconds elapsed since the chronometer's base.
                long time = SystemClock.elapsedRealtime() - ConnectionChrono.getBase();

                // Fall back to the IP address way when ZeroConf has not connected in time
                if(time / 1000 % 60 == 14 && ipaddressworked==0) {

                    ConnectionChrono.stop();
                    ConnectionChrono.setBase(SystemClock.elapsedRealtime());
                    // reconnect is off while the ZeroConf connection is stopped, and on again once
                    // the IP address way has started, so that a drop of it reconnects.
                    reconnect = false;
                    Stop();
                    // Must be set before Start so that Start takes the IP address branch.
                    ipaddressworked = 1;
                    Start();
                    reconnect = true;
                    Answers.getInstance().logCustom(new CustomEvent("6.0: IP Address way (Second Try)"));

                }

            }
        });




        // Schedules the first connection attempt 100 ms after creation through MSG_TIMER.
        if (timer != null) {
            if (state == State.UNINITIALIZED) {
                state = State.CONNECT;
            }
            timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
        }



changecamera.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {



        // The camera is released before the front-camera activity starts, because with this Camera
        // API a camera held by one client cannot be opened by another.
        releaseCamera();
        Intent mf=new Intent(MainActivity.this,MainActivityFront.class);
        startActivity(mf);

    }



});


    }




    /**
     * Opens the first front-facing camera only when mCamera is null, so a second call does
     * nothing. The preferred size is stored under widthfront and heightfront for the next launch,
     * and CameraUtils.choosePreviewSize then sets the preview size from the desired one.
     */
    private void openCameraFront(int desiredWidth, int desiredHeight) {
        if (mCamera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();

            // Try to find a front-facing camera
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);


                    break;
                }
            }
            Camera.Parameters params = mCamera.getParameters();


            Camera.Size ppsfv = params.getPreferredPreviewSizeForVideo();
            if (ppsfv != null) {
                Log.d(TAG, "Camera preferred preview size for video is " +
                        ppsfv.width + "x" + ppsfv.height);
                // Width and height are both chosen from the preferred width. For example, a
                // preferred width of 1280 stores 1280x720, and a width below 1280 stores 640x480.
                if (ppsfv.width >= 1280) {

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("widthfront", 1280);
                    editor.commit();

                } else {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("widthfront", 640);
                    editor.commit();

                }


                if (ppsfv.width >= 1280) {

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("heightfront", 720);
                    editor.commit();

                } else {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("heightfront", 480);
                    editor.commit();

                }

            }


            CameraUtils.choosePreviewSize(params, desiredWidth, desiredHeight);
            // 30 fps matches the frame rate passed to the Encoder.
            params.setPreviewFrameRate(30);
            mCamera.setDisplayOrientation(0);
            mCamera.setParameters(params);
            mCamera.startPreview();
        }
    }


    /**
     * Front-camera counterpart of surfaceCreated: it performs the same EGL, texture and encoder
     * setup at a fixed 640x480 and sets cameravalue to 1.
     */
    public void secondcamera(SurfaceHolder Holder){

        openCameraFront(640,480);



        mRenderAsyncTask = new RenderAsyncTask();
        mEncodeAsyncTask = new EncodeAsyncTask();






        // Recordable EGL context
        mEGLCore = new EglCore(null, 1);



        mDisplaySurface = new

                WindowSurface(mEGLCore, Holder.getSurface(), false);
        mDisplaySurface.

                makeCurrent();





        mFullFrameBlit = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        // The TEXTURE_EXT program samples the external texture the camera writes into. The texture
        // is created while the display surface is current, because GL calls need a current
        // context.
        mTextureID = mFullFrameBlit.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTextureID);

        mCameraTexture.setOnFrameAvailableListener(this);

        try

        {
            mCamera.setPreviewTexture(mCameraTexture);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }






        // The 640x480 size must match the viewport EncodeAsyncTaskFront draws with.
        mEncoder = new Encoder(640,480, 1500000, 30);
        // The encoder surface shares mEGLCore, so mTextureID can be drawn into both it and the
        // display surface.
        mEncoderSurface = new

                WindowSurface(mEGLCore, mEncoder.getInputSurface(), false);


        cameravalue=1;






    }




    @Override
    public void onDestroy() {

        L.i("xyz", "onDestroy()");
        // Cancelling timer drops any pending MSG_TIMER task, and the null tells MSG_DISCONNECTED
        // not to schedule another one.
        timer.cancel();
        timer.purge();
        timer = null;

        releaseCamera();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("lastIpAddress", lastIpAddress);
        editor.putString("releaseVersion", Build.VERSION.RELEASE);

        editor.commit();
        // Released only when still held, matching the single acquire in onCreate.
        if (lock.isHeld()) {
            lock.release();
        }

        super.onDestroy();
    }


    /**
     * Called on every onResume; onPause cancels the previous timer1 before this method replaces
     * it.
     */
    public void startTimer() {
        //set a new Timer
        timer1 = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 5000ms the TimerTask will run every 10000ms
        timer1.schedule(timerTask, 5000, 10000);
    }

    public void stoptimertask(View v) {
        //stop the timer, if it's not already null
        if (timer1 != null) {
            timer1.cancel();
            timer1 = null;
        }
    }

    TimerTask timerTask;

    /**
     * The timer thread must not touch views, so the work is posted to handler, which runs it on
     * the UI thread.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            @Override
            public void run() {


                handler.post(new Runnable() {
                    public void run() {

                        // Ticks come at 5 s, 15 s, 25 s and so on, and each does nothing until
                        // streaming has started. The first tick after that turns recording on; the
                        // else branch runs only if recording is already on, for example after
                        // onResume restarts the timer while startstreaming is still 1.
                        if(startstreaming==1) {
                            pdialog.dismiss();
                            if (!mIsRecording) {
                                mIsRecording = true;
                                {
                                    mRecordButton.setText("Stop record");
                                }

                            } else if (mIsRecording) {
                                mIsRecording = false;
                                if (mEncoder != null) {
                                    // Passing true drains the encoder as end of stream before
                                    // pause stops it.
                                    mEncoder.drainEncoder(true);
                                }

                                mEncoder.pause();


                                mRecordButton.setText("Start record");
                            }


                            // Cancelling after one toggle keeps the next tick from flipping
                            // recording back off.
                            timer1.cancel();




                        }


                    }
                });
            }
        };
    }

    // Settings change
    @Override
    public void
    onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    }



    // Start/Stop Activity
    @Override
    public void onStart() {
        super.onStart();
        reconnect = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing reconnect before Stop keeps a disconnect that follows from scheduling a new
        // Start.
        reconnect = false;

        releaseCamera();

        Stop();
    }

    // Resume/Pause Activity
    @Override
    protected void onResume() {
        super.onResume();

        // surfaceCreated, reached through this callback, builds the camera, EGL and encoder
        // pipeline.
        sv = (SurfaceView) findViewById(R.id.surface_view);
        SurfaceHolder sh = sv.getHolder();
        sh.addCallback(this);
        startTimer();



        // A new ZeroConf is started on each resume.
        zeroConf = new ZeroConf();
        zeroConf.Start();
        reconnect = true;
        // Starts counting toward the 14-second fallback to the IP address way.
        ConnectionChrono.start();
    }



    @Override
    protected void onPause() {
        super.onPause();

        // exitApp finishes the activity, so leaving the foreground ends it instead of keeping the
        // connection.
        releaseCamera();
        // startTimer in onResume makes a new timer1
        timer1.cancel();

        exitApp();
        pdialog.dismiss();
        pdialog1.dismiss();
        ConnectionChrono.stop();
        ConnectionChrono.setBase(SystemClock.elapsedRealtime());
    }

    //Called when surface created
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera must be open before setPreviewTexture below, and the display surface must be
        // current before createTextureObject issues GL calls.
        openCamera(camwidth,camheight);


        mRenderAsyncTask = new RenderAsyncTask();
        mEncodeAsyncTask = new EncodeAsyncTask();






        // Recordable EGL context
        mEGLCore = new EglCore(null, 1);



        mDisplaySurface = new

                WindowSurface(mEGLCore, holder.getSurface(), false);
        mDisplaySurface.

                makeCurrent();





        mFullFrameBlit = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mTextureID = mFullFrameBlit.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTextureID);

        mCameraTexture.setOnFrameAvailableListener(this);

        try

        {
            mCamera.setPreviewTexture(mCameraTexture);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }






        // The encoder uses the same size as the viewport EncodeAsyncTask sets with camwidth and
        // camheight.
        mEncoder = new Encoder(camwidth,camheight, 1500000, 30);
        mEncoderSurface = new

                WindowSurface(mEGLCore, mEncoder.getInputSurface(), false);




    }



    // Called when the surface is destroyed: what surfaceCreated made is released with it
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surfaces created on mEGLCore are released before mEGLCore itself.
        mCameraTexture.release();
        mEncoderSurface.release();
        mDisplaySurface.release();
        mEncoder.pause();
        mEGLCore.release();
    }


    @Override
    public void
    surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }



    // Called when a frame is available from the camera
    @Override
    public void
    onFrameAvailable(SurfaceTexture surfaceTexture) {
        // updateTexImage latches the newest camera frame into mTextureID; it has to run before
        // getTransformMatrix and before both draws so all of them use that frame.
        mCameraTexture.updateTexImage();
        mCameraTexture.getTransformMatrix(mTmpMatrix);


        SurfaceView sv = (SurfaceView) findViewById(R.id.surface_view);
        int viewWidth = sv.getWidth();
        int viewHeight = sv.getHeight();


            // The tasks' doInBackground methods are called directly, so rendering and encoding run
            // one after the other on this callback's thread instead of as AsyncTasks. Each makes
            // its own surface current before drawing.
            mRenderAsyncTask.doInBackground(viewWidth, viewHeight);
            mEncodeAsyncTask.doInBackground(viewWidth, viewHeight);


    }







    /**
     * Opens the first back-facing camera only when mCamera is null. The preferred size is stored
     * under widthback and heightback for the next launch, and the preview is set directly to the
     * desired size.
     */
    private void openCamera(int desiredWidth, int desiredHeight) {
        if (mCamera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();

            // Try to find a back-facing camera
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCamera = Camera.open(i);


                    break;
                }
            }
            Camera.Parameters params = mCamera.getParameters();


            Camera.Size ppsfv = params.getPreferredPreviewSizeForVideo();
            if (ppsfv != null) {
                Log.d(TAG, "Camera preferred preview size for video is " +
                        ppsfv.width + "x" + ppsfv.height);
                if (ppsfv.width >= 1280) {

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("widthback", 1280);
                    editor.commit();

                } else {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("widthback", 640);
                    editor.commit();

                }


                if (ppsfv.width >= 1280) {

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("heightback", 720);
                    editor.commit();

                } else {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("heightback", 480);
                    editor.commit();

                }

            }
            params.setPreviewSize(desiredWidth, desiredHeight);
            params.setPreviewFrameRate(30);
            mCamera.setDisplayOrientation(0);
            mCamera.setParameters(params);
            mCamera.startPreview();
        }


    }



    /**
     * Once mCamera is null, further calls do nothing, so onPause, onStop, onDestroy and the camera
     * switch can each call this.
     */
    private void
    releaseCamera() {
        {
            if(mCamera != null)
            {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }


    /**
     * Draws the current frame into the encoder surface only while mIsRecording is true; params are
     * not read.
     */
    private class
    EncodeAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            if (mIsRecording) {





                long tStart = System.currentTimeMillis();
                mEncoderSurface.makeCurrent();
                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // Here we render the scaled down version
                // for the inputsurface
                GLES20.glViewport(0, 0, camwidth, camheight);
                mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
                // Encoded output already waiting is drained before the new frame is submitted by
                // swapBuffers.
                mEncoder.drainEncoder(false);
                // The camera timestamp, in nanoseconds, becomes the frame's presentation time,
                // which keeps encoder timing tied to capture time.
                mEncoderSurface.setPresentationTime(
                        mCameraTexture.getTimestamp());
                mEncoderSurface.swapBuffers();

                long tElapsed = System.currentTimeMillis() - tStart;
                Log.d("DEBUG", "Encode time is: " + tElapsed);
            }
            return true;
        }
    }


    /**
     * params[0] and params[1] are the view's width and height, so the preview fills the
     * SurfaceView.
     */
    private class RenderAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            long tStart = System.currentTimeMillis();

            mDisplaySurface.makeCurrent();
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, params[0], params[1]);
            mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
            mDisplaySurface.swapBuffers();

            long tElapsed = System.currentTimeMillis() - tStart;
            Log.d("DEBUG", "Render time is: " + tElapsed);
            return true;
        }
    }

    /**
     * Same as EncodeAsyncTask but with a fixed 640x480 viewport that matches the encoder made in
     * secondcamera.
     */
    private class
    EncodeAsyncTaskFront extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            if (mIsRecording) {





                long tStart = System.currentTimeMillis();
                mEncoderSurface.makeCurrent();
                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // Here we render the scaled down version
                // for the inputsurface
                GLES20.glViewport(0, 0, 640, 480);
                mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
                mEncoder.drainEncoder(false);
                mEncoderSurface.setPresentationTime(
                        mCameraTexture.getTimestamp());
                mEncoderSurface.swapBuffers();

                long tElapsed = System.currentTimeMillis() - tStart;
                Log.d("DEBUG", "Encode time is: " + tElapsed);
            }
            return true;
        }
    }


    private static String TAG = "PermissionDemo";


// ************************** Communication **************************

    //***** Utility functions *****

    void SetIntToBuf(int num, byte[] buffer, int idx) {
        // Writes num little-endian into buffer[idx] through buffer[idx + 3], so 0x01020304 is
        // stored as 04 03 02 01. Masking each byte keeps negative values such as 0xdeadc0de
        // intact.
        buffer[idx] = (byte) (num & 0xff);
        buffer[idx + 1] = (byte) ((num >> 8) & 0xff);
        buffer[idx + 2] = (byte) ((num >> 16) & 0xff);
        buffer[idx + 3] = (byte) (num >> 24 & 0xff);
    }

    /**
     * Inverse of SetIntToBuf: bytes 01 02 00 00 read back as 0x0201, which is 513. The & 0xff
     * masks stop signed bytes from spreading their sign bits.
     */
    int GetIntFromBuf(byte[] buffer, int idx) {
        int num = (buffer[idx + 3] & 0xff) << 24;
        num |= ((buffer[idx + 2] & 0xff) << 16);
        num |= ((buffer[idx + 1] & 0xff) << 8);
        num |= (buffer[idx] & 0xff);
        return num;
    }


    /**
     * Builds a 352-byte keep-alive in a CommHandler buffer and queues it. A null buffer is treated
     * as a lost connection and ends the activity.
     */
    private void SendKeepAliveMsg() {
        if (commHandler != null) {
            CommHandler.DataBuffer dataBuffer = commHandler.GetBuffer(352);
            if (dataBuffer == null) {
                Log.d("xyz", "Disconnected");
                exitApp();
            } else {
                byte[] buffer = dataBuffer.data;
                dataBuffer.size = 352;
                int i = 0;
                // The buffer is zero-filled first, so every field not written below is sent as 0.
                for (; i < 352; ++i) {
                    buffer[i] = 0;
                }

                // The header fields are written at offsets 0 through 19, and the offsets 8 and 12
                // are the ones msgHandler reads from incoming packets.
                SetIntToBuf(0xdeadc0de, buffer, 0);
                SetIntToBuf(0xdeadc0de, buffer, 4);

                SetIntToBuf(131077, buffer, 8); // MessageID
                SetIntToBuf(336, buffer, 12); // length
                SetIntToBuf(700, buffer, 16); // RequestID

                boolean proVersion = ProVersion();
                // Offsets written as HEADER_SIZE + n are relative to the payload, which starts
                // right after the header.
                buffer[CommHandler.HEADER_SIZE + 11] = 1;
                if (proVersion) {
                }

                SetIntToBuf(1, buffer, CommHandler.HEADER_SIZE + 12);

                // Writes two 8-byte pairs covering offsets 32 through 47.
                for (i = 0; i < 2; ++i) {
                    SetIntToBuf(19727616, buffer, 32 + i * 8);
                    SetIntToBuf(0, buffer, 36 + i * 8);
                }

                buffer[CommHandler.HEADER_SIZE + 296] = 2;

                commHandler.sendQ(dataBuffer);
            }
        }
    }

    /**
     * Clears reconnect first so the Stop that follows triggers no retry, then closes the activity.
     */
    private void exitApp() {

        Log.d("xyz", "exitApp()");

        reconnect = false;
        Stop();
        finish();
    }


    /**
     * A wifiIpAddress of 0 only shows a warning; the connection attempt still goes ahead. Each
     * call replaces commHandler with a new instance wired to msgHandler.
     */
    private void Start() {

        WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        wifiIpAddress = wifiInfo.getIpAddress();

        if (wifiIpAddress == 0) {
            Toast toast = Toast.makeText(this, "Wifi not available",
                    Toast.LENGTH_LONG);
            toast.show();
        }

        commHandler = new CommHandler(this, msgHandler);


        // 1 connects straight to userIpAddress or lastIpAddress; otherwise the server is looked up
        // through Bonjour.
        if(ipaddressworked==1)
        {
            Answers.getInstance().logCustom(new CustomEvent("6.0: IP address way"));
            commHandler.connect(userIpAddress,lastIpAddress,wifiIpAddress,null ,null);
        }
        else {
            commHandler.connectToBonjour();
            Answers.getInstance().logCustom(new CustomEvent("6.0: ZeroConf way"));
            Toast toast = Toast.makeText(getApplicationContext(), "6.0: ZeroConf way",
                    Toast.LENGTH_SHORT);
            toast.show();
        }





    }

    /**
     * Can be called repeatedly: with commHandler already null it only resets state.
     */
    private void Stop() {

        Log.d("xyz", "Stop()");

        if ((commHandler != null) &&
                (commHandler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED)) {
            // 120000 ms is two minutes of connection time.
            if (System.currentTimeMillis() - timeConnected > 120000) {
                goodConnection = true;
            }
        }

        // With state reset, any MSG_TIMER already scheduled will skip Start.
        state = State.UNINITIALIZED;

        if (commHandler != null) {
            // The queue is cleared before disconnecting, and the field is nulled so later messages
            // see no handler.
            commHandler.clearQ();
            commHandler.disconnect();
            commHandler = null;
        }
    }
}
