/*
 * Shows the front camera on screen through OpenGL ES, optionally feeds the same frames to an
 * encoder, and keeps a Wi-Fi link to a server alive while streaming audio once the server asks for
 * it. onCreate schedules a MyTimerTask with msgHandler and MSG_TIMER, and the MSG_TIMER case calls
 * Start, which builds a CommHandler that first tries ZeroConf and, if the chronometer reaches 14
 * seconds without a connection, retries by IP address. CommHandler events come back through
 * msgHandler, which sends keep-alives, reconnects after a drop and starts SendAudioFront on a
 * start-streaming packet. surfaceCreated wires the camera, EGL context and SurfaceTexture, and
 * each onFrameAvailable draws the new frame to the display surface and, while recording, to the
 * encoder surface. The static commHandler and startstreaming are shared with the rest of the
 * program.
 */
package com.tallelio.webcam;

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

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own surface, preference and camera-frame listener, so the surface and frame
 * callbacks below all run against the fields of this one activity.
 */
public class MainActivityFront extends AppCompatActivity implements SurfaceHolder.Callback, SharedPreferences.OnSharedPreferenceChangeListener, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Values of Message.what handled by msgHandler.
     */
    public final static int MSG_CONNECTED = 1;
    public final static int MSG_DISCONNECTED = 2;
    public final static int MSG_DATA_RECEIVED = 3;
    public final static int MSG_KEEPALIVE_REQ = 4;
    public final static int MSG_TIMER = 5;
    /**
     * Static so other classes can reach the live connection; Start replaces it with a new instance
     * and Stop sets it back to null.
     */
    public static CommHandler commHandler = null;
    /**
     * Set to 1 by the start-streaming packet and read by the timer task, which then dismisses the
     * connecting dialog and toggles recording.
     */
    public static int startstreaming = 0;
    public static Context context;
    public static int mirror;
    private static String TAG = "PermissionDemo";
    Chronometer ConnectionChrono;
    int camheight;
    int camheightfront;
    int camwidth;
    int camwidthfront;
    ImageButton changecamera;
    private Camera mCamera;
    private SurfaceTexture mCameraTexture;
    private EglCore mEGLCore;
    private EglCore mEGLCore1;
    private WindowSurface mDisplaySurface;
    private WindowSurface mDisplaySurface1;
    private EncoderFront mEncoder;
    private WindowSurface mEncoderSurface;
    private FullFrameRect mFullFrameBlit;
    private int mTextureID;
    private RenderAsyncTask mRenderAsyncTask;
    private EncodeAsyncTask mEncodeAsyncTask;
    private Button mRecordButton;
    /**
     * Filled by getTransformMatrix in onFrameAvailable, then used by both the display draw and the
     * encoder draw of that frame.
     */
    private final float[] mTmpMatrix = new float[16];
    private boolean mIsRecording = false;
    /**
     * Gates automatic reconnection after a drop; onStop, exitApp and the 14-second fallback turn
     * it off before stopping on purpose.
     */
    private boolean reconnect = true;
    private int wifiIpAddress = 0;
    private String lastIpAddress = null;
    private String userIpAddress = null;
    private WifiManager.MulticastLock lock = null;
    private boolean goodConnection = false;
    /**
     * Start is only reached from the MSG_TIMER case when this is CONNECT; Stop resets it to
     * UNINITIALIZED, so a timer that fires after Stop does nothing.
     */
    private State state = State.UNINITIALIZED;
    private Timer timer = null;
    /**
     * 2 means the connection-lost dialog is showing, and the next MSG_CONNECTED dismisses it and
     * sets this back to 1.
     */
    int connection = 1;
    SendAudioFront sendAudio;
    private ZeroConf zeroConf = null;
    ProgressDialog pdialog;
    ProgressDialog pdialog1;
    int runonce = 0;
    int cameravalue = 2;
    SharedPreferences sharedPref;
    Timer timer1;
    TimerTask timerTask;
    SurfaceView sv;
    SurfaceView sv1;
    final Handler handler = new Handler();

    /**
     * 0 selects the ZeroConf way in Start and 1 selects the IP address way; it changes from 0 to 1
     * only in the chronometer tick.
     */
    int ipaddressworked=0;


    private ImageButton mirrorButton;
    private long timeConnected;
    /**
     * Created while the activity is constructed on the main thread, so every case here runs on the
     * UI thread and may touch views.
     */
    public final Handler msgHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            // Any exception thrown in a case is caught and ignored, which skips the rest of that
            // case.
            try {
                switch (msg.what) {
                    case MSG_CONNECTED:
                        Log.d("xyz", "CONNECTED");
                        // Only a Wi-Fi connection updates lastIpAddress, which onDestroy saves and
                        // the next onCreate loads.
                        if (commHandler != null && commHandler.connectionType == CommHandler.ConnectionType.WIFI)
                            lastIpAddress = commHandler.lastIpAddr;
                        SendKeepAliveMsg();
                        timeConnected = System.currentTimeMillis();
                        if (connection == 2) {
                            connection = 1;

                            pdialog1.dismiss();
                        }
                        // On the ZeroConf way the chronometer is stopped and reset, so the
                        // 14-second fallback to the IP address way never fires once ZeroConf has
                        // connected.
                        if(ipaddressworked==0){
                            ConnectionChrono.stop();
                            ConnectionChrono.setBase(SystemClock.elapsedRealtime());

                        }

                        break;


                    case MSG_DISCONNECTED:
                        Log.d("xyz", "DISCONNECTED");
                        // Stop clears and drops the CommHandler first, so the reconnect below
                        // starts from a new one.
                        Stop();
                        Toast.makeText(getApplicationContext(), "Disconnected from Server", Toast.LENGTH_SHORT).show();
                        pdialog1.setTitle("Connection to server lost");
                        pdialog1.setMessage("Connecting.....");
                        pdialog1.show();
                        pdialog1.setCancelable(false);
                        pdialog1.setCanceledOnTouchOutside(false);

                        sendAudio.cancel(true);
                        // An AsyncTask runs once: the next start-streaming needs a new one.
                        sendAudio = new SendAudioFront();

                        connection = 2;
                        // The reconnect runs through the same timer and MSG_TIMER path as the
                        // first connect.
                        if (reconnect) {
                            if (timer != null) {
                                state = State.CONNECT;
                                timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
                            }
                        }
                        // For example, a drop 150000 ms after MSG_CONNECTED exceeds 120000 ms, so
                        // goodConnection becomes true.
                        long diff = System.currentTimeMillis() - timeConnected;
                        if (diff > 2 * 60 * 1000)
                            goodConnection = true;

                        break;

                    case MSG_DATA_RECEIVED:

                        // Drains every queued packet; each one is removed before it is checked, so
                        // a packet shorter than the header is dropped without other effect.
                        while (commHandler != null && commHandler.recvQueue.size() > 0) {
                            byte[] data = commHandler.recvQueue.remove(0);
                            if (data.length >= CommHandler.HEADER_SIZE) {
                                // Header integers are little-endian, read with GetIntFromBuf, and
                                // the signature at offset 8 selects the action.
                                int sig = GetIntFromBuf(data, 8);
                                int len = GetIntFromBuf(data, 12);
                                if (data.length >= 24)
                                    Log.d("hehehe", String.valueOf(GetIntFromBuf(data, 20)));
                                switch (sig) {

                                    // The signature the log names start streaming.
                                    case 131075:

                                        Log.d("xyz", "MESSAGE_START_STREAMING");
                                        startstreaming = 1;
                                        // A task already running from an earlier start keeps going.
                                        if (sendAudio.getStatus() == AsyncTask.Status.PENDING)
                                            sendAudio.execute("");

                                        break;
                                    default:
                                        // Inside the switch, continue moves to the next queued
                                        // packet, which here has the same effect as break.
                                        continue;
                                }
                            }
                        }
                        break;

                    case MSG_KEEPALIVE_REQ:
                        Log.d("xyz", "MSG_KEEPALIVE_TIMEOUT");
                        SendKeepAliveMsg();
                        break;

                    case MSG_TIMER:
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
     * Always false, so the ProVersion branch in SendKeepAliveMsg never runs.
     */
    public boolean ProVersion() {
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ConnectionChrono = (Chronometer) findViewById(R.id.chronometer1);



        Answers.getInstance().logCustom(new CustomEvent("Used Front Cam"));
        // The "Kinonipref" store holds camera sizes; defaults are 640x480, and openCamera rewrites
        // the front entries read here.
        sharedPref = getSharedPreferences("Kinonipref", 0);

        camwidth = sharedPref.getInt("widthback", 640);
        camheight = sharedPref.getInt("heightback", 480);
       camwidthfront = sharedPref.getInt("widthfront", 640);
        camheightfront = sharedPref.getInt("heightfront", 480);

        LinearLayout layout = (LinearLayout) findViewById(R.id.banner_container);

        sendAudio = new SendAudioFront();

        changecamera = (ImageButton) findViewById(R.id.imageView2);

        pdialog = new ProgressDialog(this);

        pdialog1 = new ProgressDialog(this);
        pdialog.setTitle("EpocCam");
        pdialog.setMessage("Connecting.....");
        pdialog.show();

        pdialog.setCancelable(false);
        pdialog.setCanceledOnTouchOutside(false);
        mRecordButton = (Button) findViewById(R.id.btn_record);
        sv1 = (SurfaceView) findViewById(R.id.surface_view1);

        // Used to schedule each connect attempt; onDestroy cancels it and sets it to null, which
        // the timer != null checks then rely on.
        timer = new Timer();
        // If the ZeroConf attempt has not connected after 14 seconds, retry by IP address
        ConnectionChrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed whole seconds modulo 60; for example, a base set at resume gives 14
                // about fourteen seconds later, and the ipaddressworked guard keeps it from firing
                // again at 74 seconds.
                if (((SystemClock.elapsedRealtime() - ConnectionChrono.getBase()) / 1000) % 60== 14) {


                    if(ipaddressworked==0){
                        ConnectionChrono.stop();

                        ConnectionChrono.setBase(SystemClock.elapsedRealtime());
                        // Off while the ZeroConf attempt is stopped, and on again once the IP
                        // address way has started, so that a drop of it reconnects.
                        reconnect =false;
                        Stop();

                        ipaddressworked=1;

                        Start();
                        reconnect = true;
                        Answers.getInstance().logCustom(new CustomEvent("6.0: IP Address way (Second Try)"));
                    }
                }
            }
        });

        //------WiFi Lock------
        lock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createMulticastLock("EpocCamLock");
        lock.setReferenceCounted(true);
        lock.acquire();

        //------Load last used IP Address------
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // userIpAddress falls back to the last saved address when no user address is stored; both
        // go to connect on the IP address way.
        lastIpAddress = prefs.getString("lastIpAddress", "");
        userIpAddress = prefs.getString("user_ip_address", lastIpAddress);

        //------Connect------
        if (timer != null) {
            // Only moves to CONNECT from UNINITIALIZED, then asks for a first connect 100 ms
            // later.
            if (state == State.UNINITIALIZED)
                state = State.CONNECT;
            timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
        }

        changecamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is released before starting MainActivity, since a held Camera cannot
                // be opened again elsewhere.
                releaseCamera();
                Intent mf = new Intent(MainActivityFront.this, MainActivity.class);
                startActivity(mf);
            }
        });

    }

    @Override
    public void onDestroy() {
        L.i("xyz", "onDestroy()");

        // cancel stops future tasks and purge drops them from the queue.
        timer.cancel();
        timer.purge();
        timer = null;

        releaseCamera();

        //------Save ipaddress in preferences------
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Saved here and read back as the default in the next onCreate.
        editor.putString("lastIpAddress", lastIpAddress);
        editor.putString("releaseVersion", Build.VERSION.RELEASE);
        editor.commit();

        if (lock.isHeld())
            lock.release();

        super.onDestroy();
    }

    /**
     * The task first runs 5 seconds after start and then every 10 seconds until it cancels timer1
     * itself or onPause does.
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

    /**
     * The TimerTask runs on the Timer's thread, so the work is posted to handler to touch the
     * dialog and button on the UI thread.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {

                //use a handler to toggle recording on the UI thread once streaming has started
                handler.post(new Runnable() {
                    public void run() {


                        // Until streaming starts each run does nothing; for example, a
                        // start-streaming packet at 7 seconds means the run at 15 seconds turns
                        // recording on and cancels timer1.
                        if (startstreaming == 1) {
                            pdialog.dismiss();


                            if (!mIsRecording) {
                                mIsRecording = true;
                                mRecordButton.setText("Stop record");
                            } else if (mIsRecording) {
                                mIsRecording = false;
                                // Ending recording drains the encoder with true, then pauses it.
                                if (mEncoder != null) {
                                    mEncoder.drainEncoder(true);

                                }
                                mEncoder.pause();
                                mRecordButton.setText("Start record");

                            }
                            // Cancelling after the toggle means recording changes at most once per
                            // startTimer call.
                            timer1.cancel();

                        }

                    }
                });
            }
        };
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    @Override
    public void onStart() {
        super.onStart();
        reconnect = true;
    }

    @Override
    public void onStop() {

        super.onStop();

        // Turned off before Stop, so the resulting disconnect does not schedule a reconnect.
        reconnect = false;
        releaseCamera();
        Stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        sv = (SurfaceView) findViewById(R.id.surface_view);

        SurfaceHolder sh = sv.getHolder();
        sh.addCallback(this);
        // Started on each resume, since onPause cancels the previous timer1.
        startTimer();

        //---------Get list: for bonjour way---------
        zeroConf = new ZeroConf();
        zeroConf.Start();
        reconnect = true;

        // Starts the count that drives the 14-second fallback to the IP address way.
        ConnectionChrono.start();

    }

    @Override
    protected void onPause() {
        super.onPause();


        releaseCamera();
        // startTimer in onResume makes a new timer1.
        timer1.cancel();
        // exitApp turns reconnect off, stops the connection and finishes the activity, so pausing
        // ends this screen.
        exitApp();

        pdialog.dismiss();
        pdialog1.dismiss();

        ConnectionChrono.stop();

        ConnectionChrono.setBase(SystemClock.elapsedRealtime());

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Order matters: the camera is opened, then the EGL display surface is made current so
        // createTextureObject has a GL context, and only then is the SurfaceTexture created on
        // that texture and set as the preview target.
        openCamera(camwidthfront, camheightfront);
        mRenderAsyncTask = new RenderAsyncTask();
        mEncodeAsyncTask = new EncodeAsyncTask();
        mEGLCore = new EglCore(null, 1);
        mDisplaySurface = new WindowSurface(mEGLCore, holder.getSurface(), false);
        mDisplaySurface.makeCurrent();
        mFullFrameBlit = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mTextureID = mFullFrameBlit.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTextureID);
        mCameraTexture.setOnFrameAvailableListener(this);
        try {
            mCamera.setPreviewTexture(mCameraTexture);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // The first two arguments match the 1280x720 viewport EncodeAsyncTask draws into; the
        // encoder surface shares the display's EGL context so both can draw mTextureID.
        mEncoder = new EncoderFront(1280, 720, 1500000, 30);
        mEncoderSurface = new WindowSurface(mEGLCore, mEncoder.getInputSurface(), false);


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases what surfaceCreated made.
        mCameraTexture.release();
        mEncoderSurface.release();
        mDisplaySurface.release();
        mEncoder.pause();
        mEGLCore.release();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Latches the newest camera frame into mTextureID and stores its transform matrix, both of
        // which the two draws below use.
        mCameraTexture.updateTexImage();
        mCameraTexture.getTransformMatrix(mTmpMatrix);

        SurfaceView sv = (SurfaceView) findViewById(R.id.surface_view);
        int viewWidth = sv.getWidth();
        int viewHeight = sv.getHeight();
        // doInBackground is called directly, so both draws run synchronously on this thread, the
        // display first and the encoder second.
        mRenderAsyncTask.doInBackground(viewWidth, viewHeight);
        mEncodeAsyncTask.doInBackground(viewWidth, viewHeight);

    }

    /**
     * Returns at once if a camera is already open; otherwise opens the first camera that faces
     * front.
     */
    private void openCamera(int desiredWidth, int desiredHeight) {
        if (mCamera != null) {
            return;
        } else {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            int noOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < noOfCameras; i++) {
                Camera.getCameraInfo(i, camInfo);
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    break;
                }
            }
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size preferredPreviewSizeForVideo = params.getPreferredPreviewSizeForVideo();
            if (preferredPreviewSizeForVideo != null) {
                Log.d(TAG, "Camera preferred preview size for video is " +
                        preferredPreviewSizeForVideo.width + "x" + preferredPreviewSizeForVideo.height);
                // Both thresholds test the preferred width. For example, a preferred width of 1920
                // stores 1280×720, and a width of 960 stores 640×480. The stored values are read
                // only in onCreate, so they apply on the next launch; this preview uses
                // desiredWidth and desiredHeight.
                if(preferredPreviewSizeForVideo.width>=1280) {
                    SharedPreferences.Editor editor= sharedPref.edit();
                    editor.putInt("widthfront", 1280);
                    editor.commit();
                }
                else {
                    SharedPreferences.Editor editor1= sharedPref.edit();
                    editor1.putInt("widthfront", 640);
                    editor1.commit();

                }
                if(preferredPreviewSizeForVideo.width>=1280) {
                    SharedPreferences.Editor editor= sharedPref.edit();
                    editor.putInt("heightfront", 720);
                    editor.commit();

                }
                else
                {
                    SharedPreferences.Editor editor1= sharedPref.edit();
                    editor1.putInt("heightfront", 480);
                    editor1.commit();

                }
            }
            // Uses the size passed in, which comes from the preferences read in onCreate (640x480
            // by default), at 30 frames per second.
            params.setPreviewSize(desiredWidth, desiredHeight);
            params.setPreviewFrameRate(30);
            mCamera.setDisplayOrientation(0);
            mCamera.setParameters(params);
            mCamera.startPreview();
        }
    }

    /**
     * Safe to call repeatedly: after the first call mCamera is null and later calls do nothing.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Clears to white, sets the viewport to the view's size (for example 1080x1920 for a
     * full-screen view), blits the camera texture and swaps to show it.
     */
    private class RenderAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            long time1 = System.currentTimeMillis();
            mDisplaySurface.makeCurrent();
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, params[0], params[1]);
            mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
            mDisplaySurface.swapBuffers();
            long time2 = System.currentTimeMillis();
            long timeElapsed = time2 - time1;
            Log.d("DEBUG", "Render time is: " + timeElapsed);
            return true;
        }
    }

    private class EncodeAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            // Frames reach the encoder only while recording. The viewport is the encoder's
            // 1280x720.
            if (mIsRecording) {
                long time1 = System.currentTimeMillis();
                mEncoderSurface.makeCurrent();
                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glViewport(0, 0, 1280, 720);

                mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
                mEncoder.drainEncoder(false);
                // The camera timestamp is set before swapBuffers so the submitted frame carries
                // the time it was captured.
                mEncoderSurface.setPresentationTime(mCameraTexture.getTimestamp());
                mEncoderSurface.swapBuffers();
                long time2 = System.currentTimeMillis();
                long timeElapsed = time2 - time1;
                Log.d("DEBUG", "Encode time is: " + timeElapsed);
            }
            return true;
        }
    }



    /**
     * The code here uses only UNINITIALIZED and CONNECT.
     */
    private static enum State {UNINITIALIZED, CALIBRATE, CONNECT, RECORD}

    /**
     * Writes num in little-endian order; for example, 336 (0x150) becomes the bytes 0x50, 0x01,
     * 0x00, 0x00.
     */
    void SetIntToBuf(int num, byte[] buf, int offset) {
        buf[offset] = (byte) (num & 0xFF);
        buf[offset + 1] = (byte) ((num >> 8) & 0xFF);
        buf[offset + 2] = (byte) ((num >> 16) & 0xFF);
        buf[offset + 3] = (byte) ((num >> 24) & 0xFF);
    }

    /**
     * Reverses SetIntToBuf, masking each byte with 255 so negative bytes do not sign-extend; the
     * bytes 0x03, 0x00, 0x02, 0x00 give 0x00020003, which is 131075.
     */
    int GetIntFromBuf(byte[] buf, int offset) {
        return (buf[offset + 3] & 255) << 24 |
                (buf[offset + 2] & 255) << 16 |
                (buf[offset + 1] & 255) << 8 |
                (buf[offset] & 255);
    }

    /**
     * Builds and queues one fixed 352-byte packet; it is sent on each connect and on each
     * keep-alive request.
     */
    private void SendKeepAliveMsg() {
        if (commHandler == null)
            return;

        // No buffer is treated as a lost connection, which ends the activity.
        CommHandler.DataBuffer dataBuffer = commHandler.GetBuffer(352);
        if (dataBuffer == null) {
            Log.d("xyz", "Disconnected");
            exitApp();
            return;
        }

        byte[] buffer = dataBuffer.data;
        dataBuffer.size = 352;

        // Zero-fills the buffer so every byte not set below is zero.
        for (int i = 0; i < 352; i++)
            buffer[i] = 0;

        SetIntToBuf(0xdeadc0de, buffer, 0);
        SetIntToBuf(0xdeadc0de, buffer, 4);
        SetIntToBuf(131077, buffer, 8);
        // 336 equals the 352-byte size minus 16.
        SetIntToBuf(336, buffer, 12);
        SetIntToBuf(700, buffer, 16);

        buffer[27] = 1;    //Audio Flag. yes, we want audio data

        if (ProVersion()) {}
        SetIntToBuf(1, buffer, 28);  //All flags

        // Writes two 8-byte entries, at offsets 32 and 36, then 40 and 44.
        for (int i = 0; i < 2; i++) {
            SetIntToBuf(0x12d0500, buffer, 32 + i * 8);
            SetIntToBuf(0, buffer, 36 + i * 8);
        }

        buffer[312] = 2;   //Calibration default value: 2

        //------Send------
        commHandler.sendQ(dataBuffer);
    }

    private void exitApp() {
        Log.d("xyz", "exitApp()");
        reconnect = false;
        Stop();
        finish();
    }

    /**
     * A Wi-Fi address of 0 only triggers a toast; the connect attempt still goes ahead.
     */
    private void Start() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        wifiIpAddress = wifiInfo.getIpAddress();

        if (wifiIpAddress == 0)
            Toast.makeText(this, "Wifi not available", Toast.LENGTH_LONG).show();

        // Each attempt gets a new CommHandler that reports back through msgHandler.
        commHandler = new CommHandler(this, msgHandler);


        // ipaddressworked picks the way: 1 connects to the user or last saved address, 0 searches
        // by ZeroConf.
        if(ipaddressworked==1){
            Answers.getInstance().logCustom(new CustomEvent("6.0: IP address way"));
            commHandler.connect(userIpAddress, lastIpAddress, wifiIpAddress, null, null);

        }else{
            commHandler.connectToBonjour();
            Answers.getInstance().logCustom(new CustomEvent("6.0: ZeroConf way"));
Toast.makeText(getApplicationContext(), "6.0: ZeroConf way", Toast.LENGTH_SHORT).show();


        }

    }

    /**
     * Shuts down the current connection; callers choose whether a reconnect follows by setting
     * reconnect first.
     */
    private void Stop() {
        Log.d("xyz", "Stop()");

        // Records a connection that lasted over two minutes, as the MSG_DISCONNECTED case does.
        if (commHandler != null && commHandler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED) {
            long diff = System.currentTimeMillis() - timeConnected;
            if (diff > 2 * 60 * 1000)
                goodConnection = true;
        }

        state = State.UNINITIALIZED;

        if (commHandler != null) {
            // The send queue is cleared before disconnecting, and commHandler is then nulled so
            // SendKeepAliveMsg and the receive loop do nothing until the next Start.
            commHandler.clearQ();
            commHandler.disconnect();
            commHandler = null;
        }

    }
}
