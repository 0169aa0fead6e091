package com.mimero.wirelessusgkit.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.imaging.AudioBuffer;
import com.mimero.imaging.AudioFrame;
import com.mimero.imaging.AudioPlayer;
import com.mimero.imaging.BaseMode;
import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.EventHandler;
import com.mimero.imaging.Examination;
import com.mimero.imaging.Frame;
import com.mimero.imaging.FrameHistory;
import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.ImageSettings;
import com.mimero.imaging.ImagingController;
import com.mimero.imaging.ImagingParams;
import com.mimero.imaging.Preset;
import com.mimero.imaging.PwFrame;
import com.mimero.imaging.ScanController;
import com.mimero.imaging.ScanFrame;
import com.mimero.wifi.WifiConnector;
import com.mimero.wifi.WifiListAdapter;
import com.mimero.wifi.WifiPopup;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;
import com.mimero.wirelessusgkit.measure.AcMeasure;
import com.mimero.wirelessusgkit.measure.AngleMeasure;
import com.mimero.wirelessusgkit.measure.AnnotateMark;
import com.mimero.wirelessusgkit.measure.EllipseMeasure;
import com.mimero.wirelessusgkit.measure.BpdEfwMeasure;
import com.mimero.wirelessusgkit.measure.BpdMeasure;
import com.mimero.wirelessusgkit.measure.CrlMeasure;
import com.mimero.wirelessusgkit.measure.FlEfwMeasure;
import com.mimero.wirelessusgkit.measure.FlMeasure;
import com.mimero.wirelessusgkit.measure.GsMeasure;
import com.mimero.wirelessusgkit.measure.HcMeasure;
import com.mimero.wirelessusgkit.measure.HeartRateMeasurement;
import com.mimero.wirelessusgkit.measure.DistanceMeasurement;
import com.mimero.wirelessusgkit.measure.MeasureItem;
import com.mimero.wirelessusgkit.measure.SpectralDopplerMeasurement;
import com.mimero.wirelessusgkit.measure.TraceMeasure;
import com.mimero.wirelessusgkit.measure.VelocityMeasurement;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener and seek bar listener: every button in the layout and in
 * each popup calls setOnClickListener(this), so onClick branches on the view id, and the eight
 * curve seek bars all land in onProgressChanged.
 */
@SuppressWarnings({"FieldCanBeLocal", "MagicConstant", "SpellCheckingInspection", "unused", "StringConcatenationMissingWhitespace"})
public class WirelessUSGFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // Root view inflated in onCreateView from either the tablet or the phone layout; every
    // findViewById in initView reads from it, so both layouts must contain the same ids.
    private View theView;
    // Set in onCreateView and set to null in clearResource; the many click branches that call
    // theManager.getController() or theManager.getDevice() expect the view to be between those two
    // points.
    private ConnectionManager theManager;
    // The same instance is passed to addHandler in onCreateView and to removeHandler in
    // clearResource, so it must not be replaced while the view is alive.
    private ProbeEventListener probeListener;

    //控件部分
    private static LinearLayout imageArea;
    // Static, so the patient survives the fragment being recreated; PATIENT_RETURN replaces the
    // object, setPatientInfo mutates its fields, and getPatient serialises it for every save
    // callback.
    private static RecordItem currentPatient = new RecordItem();
    // Copy of currentPatient.getName(), refreshed in onResume and on PATIENT_RETURN; saveImage and
    // saveReport hand it to ImageSaver as the name for the saved file data.
    public static String PatientName = null;
    // Inflated once in initView and passed as the third argument to every ScanPanel.attachTo call,
    // so the patient labels move with whichever viewer is attached.
    public static View patientView;

    // These labels live inside patientView and exist only after initView; onResume checks
    // patientID for null before writing any of them.
    private static TextView patientName;
    private static TextView patientID;
    private static TextView patientSex;
    private static TextView patientAge;

    // Shows the descriptor of the connected device after onRunChanged(true) and is emptied on
    // disconnect or when getDevice() returns null.
    private TextView WifiLabel;
    private ImageButton mBtnWifi;
    private TextView mVersionLabel;
    // Gain buttons are enabled only while live imaging; updateButtonState dims them to alpha 0.5
    // and disables them when frozen.
    private USButton mBtnGainAdd;
    private USButton mBtnGainReduce;
    private ImageButton mBtnZoom;
    private ImageButton mBtnFocus;
    private ImageButton mBtnDR;
    private ImageButton mBtnHarmonic;
    private ImageButton mBtnEnhance;
    private ImageButton mBtnBMode;
    private ImageButton mBtnPatient;
    private ImageButton mBtnFreeze;
    private ImageButton mBtnPlay;
    private ImageButton mBtnMeasure;
    private ImageButton mBtnAnnote;
    private ImageButton mBtnBiopsy;
    private ImageButton mBtnClear;
    private ImageButton mBtnSaveImage;
    private ImageButton mBtnSaveVideo;
    private ImageButton mBtnPreset;
    // Progress bar and the percentage label below are shown by captureFrame during video encoding
    // and hidden again in onVideoSaved.
    private ProgressBar videoProgressBar;
    private TextView videoProgressLabel;
    // Tapping this area opens the eight-slider curve popup; updateButtonState enables it only
    // while live and isenhance is set, and disables it whenever frozen.
    private RelativeLayout popLayout;
    private Button mBtnModeSel;
    private Button mBtnSteer;
    private USButton mBtnColorGainAdd;
    private USButton mBtnColorGainReduce;
    private Button mBtnMoveSize;
    private Button mBtnVolume;
    private Button mBtnAngle;
    private Button mBtnWF;
    private Button mBtnPRF;
    private Button mBtnBaseLine;
    // Created fresh each time playback starts in the button_play branch; cancelled by the play
    // toggle, by freeze, by each incoming frame in onData, by the cine task itself at the end of
    // the list, and by clearResource.
    Timer loopTimer;
    // Holds a still snapshot of imageArea shown on top while saveVideo replays the cine frames one
    // by one into the encoder, and is hidden again by onVideoSaved.
    ImageView CopyView;
    // Time of the last accepted image save; the save button ignores clicks that come within 2000
    // ms of it.
    Date saveImageDate;

    // Request code for SettingActivity, started from the preset button; onActivityResult reads the
    // returned channel under this code.
    private static final int SETTING_RETURN = 10001;
    // Posted every second by the patchTimer task so updateButtonState runs on the handler's thread
    // instead of the timer thread.
    private static final int BUTTON_STATE_UPDATE = 10002;
    // Posted by the cine TimerTask with the frame index boxed in msg.obj; the handler unboxes it
    // and calls playImage.
    private static final int PLAY_IMAGE = 10003;
    // onActivityResult reads a serialized Patient extra under this code and refreshes all four
    // patient labels from it.
    private static final int PATIENT_RETURN = 10004;

    // Sent by HoldScreenThread when its countdown ends without being stopped; the handler then
    // clears the keep-screen-on window flag.
    private static final int KEEP_SCREEON = 10006;

    // Passed to requestPermissions by saveImage; onRequestPermissionsResult calls saveImage again
    // when the first permission is granted.
    public static final int REQUEST_SAVE_IMAGE = 10007;//申请访问存储的requestCode
    // Same arrangement as REQUEST_SAVE_IMAGE, but the retry after a grant is saveVideo.
    public static final int REQUEST_SAVE_VIDEO = 10008;//申请访问存储的requestCode

    //WIFI刷新
    private static final int REFRESH_WIFI = 10009;

    // A no-argument Handler binds to the looper of the thread that constructs the fragment; timer
    // tasks and HoldScreenThread post here so that view updates and playImage run on that thread
    // rather than their own.
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BUTTON_STATE_UPDATE:
                    updateButtonState();
                    break;

                // Codes 8193 and 8194 step the play position back or forward one frame and show it
                // with playImage mode 0; the bounds checks keep currentIndex inside 0 to
                // cineLoop.size() - 1, so a step at either end does nothing.
                case 8193://上一帧
                    if (currentIndex > 0) {
                        currentIndex--;
                        playImage(currentIndex, 0);
                    }
                    break;

                case 8194://下一帧
                    if (currentIndex < cineLoop.size() - 1) {
                        currentIndex++;
                        playImage(currentIndex, 0);
                    }
                    break;

                case PLAY_IMAGE:
                    // msg.obj carries the index the cine task captured before it incremented
                    // currentIndex, so the frame shown matches the one scheduled even if
                    // currentIndex has already moved on.
                    playImage((Integer) msg.obj, 0);
                    break;

                case KEEP_SCREEON:
                    // Reached only when HoldScreenThread counted its full period without
                    // stopHolding being called.
                    keepScreenOn(false);
                    break;

                default:
                    break;
            }
        }
    };

    //存储视频时最大帧数
    public static int VideoCountMax = 100;
    //获取当前activity
    public static Activity theActivity;

    // Handles results from SettingActivity (probe channel) and from the patient screen (patient
    // record); any other request code falls through the switch unchanged.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SETTING_RETURN: {
                // A cancelled screen or a missing Intent leaves the channel and the patient
                // untouched.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    // If the result Intent carries no channel extra, channel 1 is used.
                    int channel = data.getIntExtra("channel", 1);
                    Log.d("tttt", "onActivityResult: "+channel);
                    // The controller is read before the connection check, but current.scan is only
                    // dereferenced inside the isProbeConncet branch.
                    ScanFrame current = theManager.getController();

                    Toast toast;
                    // Message choice: connected with the same probeType gives channel_using,
                    // connected with a different one gives restart_probe, not connected gives
                    // not_connected; the toast is centred on screen.
                    if (isProbeConncet) {
                        Examination exam = current.scan;
                        if (exam.probeType == channel) {
                            toast = Toast.makeText(theActivity, theActivity.getResources().getString(R.string.channel_using), Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(theActivity, theActivity.getResources().getString(R.string.restart_probe), Toast.LENGTH_LONG);
                        }
                    } else {
                        toast = Toast.makeText(theActivity, theActivity.getResources().getString(R.string.not_connected), Toast.LENGTH_LONG);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // setChannel is called whenever connected, including when the channel equals
                    // the current probeType.
                    if (isProbeConncet) {
                        current.setChannel(channel);
                    }
                }
            }
            break;

            case PATIENT_RETURN:
                if (resultCode == Activity.RESULT_OK && null != data) {
                    // Replaces the static record object itself, so later getPatient and save calls
                    // see the returned patient.
                    currentPatient = (RecordItem) data.getSerializableExtra("Patient");
                    patientName.setText(theActivity.getResources().getString(R.string.name) + " " + currentPatient.getName());
                    PatientName = currentPatient.getName();
                    patientID.setText(theActivity.getResources().getString(R.string.id) + " " + currentPatient.getPatientId());
                    // Gender 0 is shown as Male; any other value is shown as Female.
                    if (currentPatient.getGender() == 0) {
                        patientSex.setText(theActivity.getResources().getString(R.string.sex) + " " + theActivity.getResources().getString(R.string.Male));
                    } else {
                        patientSex.setText(theActivity.getResources().getString(R.string.sex) + " " + theActivity.getResources().getString(R.string.Female));
                    }
                    Date birthday = currentPatient.getDate();
                    long time = new Date().getTime() - birthday.getTime();
                    // time is a long, so the first four divisions truncate to whole days before
                    // the /365f step turns it into a float; for example 3660 days gives 10.027,
                    // shown as 10.0.
                    float years = time / 1000 / 60 / 60 / 24 / 365f;
                    // The pattern keeps one decimal and at least one integer digit, so 0.4 years
                    // prints as 0.4 and 12.0 as 12.0.
                    DecimalFormat df = new DecimalFormat("##0.0");//格式化小数，不足的补0
                    patientAge.setText(theActivity.getResources().getString(R.string.age) + " " + df.format(years));
                }
                break;

        }
    }

    // Picks the layout by screen size, locks orientation to match, registers the probe listener
    // and starts monitoring, starts the button timer, binds the views and starts the Wi-Fi scan
    // before returning the root view.
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored statically because static methods such as postVideoing, saveReport and
        // setPatientInfo need an activity without an instance; clearResource sets it back to null.
        theActivity = getActivity();
        // Large or bigger screens use the tablet layout in landscape, others use the phone layout
        // in portrait; the comparison skips the request when the orientation asked for is already
        // the requested one.
        if (isTablet(theActivity)) {       //平板
            theView = inflater.inflate(R.layout.wirelessusg_fragment, container, false);
            if (theActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                theActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {     //手机版本
            theView = inflater.inflate(R.layout.wirelessusg_fragment_phone, container, false);
            if (theActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                theActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // Measurement classes read this static context, so it is set before any viewer or
        // measurement is created.
        MeasureItem.context = theActivity;

        // A fresh listener per view; the previous one was removed from the manager in
        // clearResource.
        probeListener = new ProbeEventListener();
        //创建
        theManager = ConnectionManager.getInstance(theActivity);
        //支持的探头类型
        String[] modes = {"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SS-1", "SS-2", "SS-1A", "SS-1S", "SS-2S", "SS-3S", "SC-1S",
                "SC-2S", "SL-1", "SL-2", "SL-3", "SL-1S", "SL-2S", "SL-3S", "SL-3V", "SL-2C", "SS-3C", "SX-1", "SL-2T",
                "SL-3T", "SL-2H", "SL-5C", "SS-5C", "SX-1C", "SX-2C", "SX-3C", "SX-4C", "SX-5C", "SL-3C", "SS-3H", "SX-1T",
                "SC-2C",
                "-"};
        // Order: the supported models and the handler are in place before setMonitoring(true), so
        // the listener is registered before monitoring is turned on.
        theManager.setSupportedModels(modes);
        theManager.addHandler(probeListener);
        theManager.setMonitoring(true);
        //定时器更新Button状态
        initPatch();
        //初始化画面
        initView();

        //WIFI模组
        List<String> probes = new ArrayList<>(Arrays.asList(modes));
        // The scan is started before buildEntries receives the probe list.
        WifiConnector.getInstance(theActivity).startScan();
        WifiConnector.getInstance(theActivity).buildEntries(probes);

        // Both singletons are created here with the activity; later calls in this class pass null
        // and use the instances made now.
        WifiListAdapter.getInstance(theActivity);
        WifiPopup.getInstance(theActivity);
        return theView;
    }

    // Looks up every control under theView, registers this fragment as their click listener,
    // builds the patient overlay and gives each viewer singleton the activity; it depends on
    // theActivity already being set by onCreateView.
    private void initView() {
        // Static, so imageArea2Bitmap and the other static helpers can capture it; it is replaced
        // on each initView.
        imageArea = theView.findViewById(R.id.image_area);

        mBtnWifi = theView.findViewById(R.id.button_wifi);
        mBtnWifi.setOnClickListener(this);
        WifiLabel = theView.findViewById(R.id.wifilabel);
        mVersionLabel = theView.findViewById(R.id.version_name);

        // The version text comes from WirelessUSGSetting.getVersion().
        mVersionLabel.setText(WirelessUSGSetting.getVersion());

        mBtnGainAdd = theView.findViewById(R.id.button_gain_add);
        mBtnGainAdd.setOnClickListener(this);
        mBtnGainReduce = theView.findViewById(R.id.button_gain_minus);
        mBtnGainReduce.setOnClickListener(this);
        mBtnZoom = theView.findViewById(R.id.button_zoom);
        mBtnZoom.setOnClickListener(this);
        mBtnFocus = theView.findViewById(R.id.button_focuspos);
        mBtnFocus.setOnClickListener(this);
        mBtnDR = theView.findViewById(R.id.button_dynamicrange);
        mBtnDR.setOnClickListener(this);
        mBtnHarmonic = theView.findViewById(R.id.button_harmonic);
        mBtnHarmonic.setOnClickListener(this);
        mBtnEnhance = theView.findViewById(R.id.button_imageenhance);
        mBtnEnhance.setOnClickListener(this);
        mBtnBMode = theView.findViewById(R.id.button_b_mode);
        mBtnBMode.setOnClickListener(this);
        mBtnPatient = theView.findViewById(R.id.button_patient);
        mBtnPatient.setOnClickListener(this);
        mBtnFreeze = theView.findViewById(R.id.button_frezz);
        mBtnFreeze.setOnClickListener(this);
        mBtnPlay = theView.findViewById(R.id.button_play);
        mBtnPlay.setOnClickListener(this);
        mBtnMeasure = theView.findViewById(R.id.button_measure);
        mBtnMeasure.setOnClickListener(this);
        mBtnAnnote = theView.findViewById(R.id.button_annote);
        mBtnAnnote.setOnClickListener(this);
        mBtnBiopsy = theView.findViewById(R.id.button_biopsy);
        mBtnBiopsy.setOnClickListener(this);
        mBtnClear = theView.findViewById(R.id.button_clear);
        mBtnClear.setOnClickListener(this);
        mBtnSaveImage = theView.findViewById(R.id.button_save_image);
        mBtnSaveImage.setOnClickListener(this);
        mBtnSaveVideo = theView.findViewById(R.id.button_save_video);
        mBtnSaveVideo.setOnClickListener(this);
        mBtnPreset = theView.findViewById(R.id.button_preset);
        mBtnPreset.setOnClickListener(this);

        // Made clickable in code so the click reaches onClick; whether the click has effect is
        // then controlled by setEnabled in updateButtonState.
        popLayout = theView.findViewById(R.id.pop_layout);
        popLayout.setClickable(true);

        popLayout.setOnClickListener(this);
        videoProgressLabel = theView.findViewById(R.id.save_video_count);
        videoProgressBar = theView.findViewById(R.id.save_video_progressbar);
        CopyView = theView.findViewById(R.id.copy_view);
        mBtnModeSel = theView.findViewById(R.id.button_mode_sel);
        mBtnModeSel.setOnClickListener(this);
        mBtnSteer = theView.findViewById(R.id.button_steer);
        mBtnSteer.setOnClickListener(this);
        mBtnColorGainAdd = theView.findViewById(R.id.button_color_gaininc);
        mBtnColorGainAdd.setOnClickListener(this);
        mBtnColorGainReduce = theView.findViewById(R.id.button_color_gaindec);
        mBtnColorGainReduce.setOnClickListener(this);
        mBtnMoveSize = theView.findViewById(R.id.button_move_size);
        mBtnMoveSize.setOnClickListener(this);
        mBtnVolume = theView.findViewById(R.id.button_volume);
        mBtnVolume.setOnClickListener(this);
        mBtnAngle = theView.findViewById(R.id.button_angle);
        mBtnAngle.setOnClickListener(this);
        mBtnWF = theView.findViewById(R.id.button_wf);
        mBtnWF.setOnClickListener(this);
        mBtnPRF = theView.findViewById(R.id.button_prf);
        mBtnPRF.setOnClickListener(this);
        mBtnBaseLine = theView.findViewById(R.id.button_base_line);
        mBtnBaseLine.setOnClickListener(this);

        // Disabled until onRunChanged or onStopped fills the examination list for a device that
        // has more than one preset.
        buttonExamination = theView.findViewById(R.id.btn_examinations);
        buttonExamination.setOnClickListener(this);
        buttonExamination.setEnabled(false);

        // Placeholder entry shown before any device is known; onRunChanged clears spinnerData and
        // refills it with one label per preset.
        spinnerData.add(theActivity.getResources().getString(R.string.examination));
        // The adapter wraps spinnerData directly, so later changes to that list must be followed
        // by notifyDataSetChanged.
        spinnerAdapter = new ExaminationAdapter(theActivity, spinnerData);

        imagesPop = theView.findViewById(R.id.images_pop);
        imagesPop.setOnClickListener(this);
        // The report-images button is made visible here only when setEnableReportImagesList(true)
        // was called before the view was built; otherwise it keeps the layout's visibility.
        if (enableReportImagesList) {
            imagesPop.setVisibility(View.VISIBLE);
        }

        // Inflated without a parent; ScanPanel.attachTo places it inside whichever viewer is
        // current.
        patientView = theActivity.getLayoutInflater().inflate(R.layout.patient_view, null);
        patientName = patientView.findViewById(R.id.patient_name_label);
        patientID = patientView.findViewById(R.id.patient_id_label);
        patientSex = patientView.findViewById(R.id.patient_sex_label);
        patientAge = patientView.findViewById(R.id.patient_age_label);

        // IdleViewer is attached first so imageArea shows a viewer before any frame arrives;
        // onData swaps in the matching viewer later.
        IdleViewer.getNullInstance().setActivity(theActivity);
        ScanPanel.attachTo(imageArea, IdleViewer.getNullInstance(), patientView);
        // Each viewer is a singleton; they all get the current activity here because the previous
        // one may have been released with the last view.
        GeneralViewer.getInstance().setActivity(theActivity);
        EnhanceViewer.getInstance2().setActivity(theActivity);
        ColorViewer.getColorInstance().setActivity(theActivity);
        BModeView.getInstance().setActivity(theActivity);
        PwViewer.getInstance().setActivity(theActivity);
        ColorModeView.getInstance3().setActivity(theActivity);
        PwExView.getInstance4().setActivity(theActivity);
    }

    // Swaps button artwork for Chinese locales, checks location permission, refreshes the patient
    // labels from currentPatient and, after a delay, reconnects to the last saved Wi-Fi if no
    // probe is connected.
    @Override
    public void onResume() {
        super.onResume();

        // 语言环境判断
        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.startsWith("zh")) {
            mBtnFreeze.setBackground(getResources().getDrawable(R.mipmap.freeze_zh));
            mBtnGainAdd.setBackground(getResources().getDrawable(R.mipmap.gain_add_zh));
            mBtnGainReduce.setBackground(getResources().getDrawable(R.mipmap.gain_minus_zh));
            mBtnZoom.setBackground(getResources().getDrawable(R.mipmap.zoom_bg_zh));
            mBtnFocus.setBackground(getResources().getDrawable(R.mipmap.focus_zh));
            mBtnDR.setBackground(getResources().getDrawable(R.mipmap.dynamicrange_zh));
            mBtnHarmonic.setBackground(getResources().getDrawable(R.mipmap.harmonic_zh));
            mBtnEnhance.setBackground(getResources().getDrawable(R.mipmap.imageenhance_zh));
            mBtnBMode.setBackground(getResources().getDrawable(R.mipmap.zh_b));
            mBtnPatient.setBackground(getResources().getDrawable(R.mipmap.report_cn));
            mBtnPlay.setBackground(getResources().getDrawable(R.mipmap.play_zh));
            mBtnMeasure.setBackground(getResources().getDrawable(R.mipmap.measure_zh));
            mBtnAnnote.setBackground(getResources().getDrawable(R.mipmap.annote_zh));
            mBtnClear.setBackground(getResources().getDrawable(R.mipmap.clear_zh));
            mBtnSaveImage.setBackground(getResources().getDrawable(R.mipmap.save_image_zh));
            mBtnSaveVideo.setBackground(getResources().getDrawable(R.mipmap.save_vidoe_zh));
            mBtnBiopsy.setBackground(getResources().getDrawable(R.mipmap.biopsy_zh));
            mBtnPreset.setBackground(getResources().getDrawable(R.mipmap.preset_zh));
            mBtnColorGainAdd.setBackground(getResources().getDrawable(R.mipmap.new_gain_add_zh));
            mBtnColorGainReduce.setBackground(getResources().getDrawable(R.mipmap.new_gain_minus_zh));
        }

        // Location permission is only checked on API 23 and later and only on devices that report
        // a GPS provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasGPSDevice(theActivity)) {       //有才检查 没有跳过
                checkWifiPermission();    //检查定位权限
            }
        }
        // patientID is null until initView has run, so the labels are skipped in that case.
        if (patientID != null) {
            patientName.setText(theActivity.getResources().getString(R.string.name) + " " + currentPatient.getName());
            PatientName = currentPatient.getName();
            patientID.setText(theActivity.getResources().getString(R.string.id) + " " + currentPatient.getPatientId());
            if (currentPatient.getGender() == 0) {
                patientSex.setText(theActivity.getResources().getString(R.string.sex) + " " + theActivity.getResources().getString(R.string.Male));
            } else {
                patientSex.setText(theActivity.getResources().getString(R.string.sex) + " " + theActivity.getResources().getString(R.string.Female));
            }
            Date birthday = currentPatient.getDate();
            Date now = new Date();

            // Only the year field is used here, to estimate how many leap days lie between birth
            // and now.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

            int yyyyBirthday = Integer.parseInt(sdf.format(birthday));
            int yyyyNow = Integer.parseInt(sdf.format(now));
            // One day is subtracted per four elapsed calendar years; for example 10 years between
            // the two years gives leap 2, so 3652 elapsed days become 3650, and 3650 / 365 gives
            // an age of 10 rather than rounding up early.
            int leap = (yyyyNow - yyyyBirthday) / 4;    //若经过了2月29号，则平均计算的方式中，天数要多一天才 +1
            // Whole days elapsed, truncated by integer division.
            long dayNumber = (now.getTime() - birthday.getTime()) / 1000 / 60 / 60 / 24;

            int day = (int) (dayNumber - leap);
            // Integer division truncates, so the displayed age is whole years, unlike the
            // one-decimal age shown after PATIENT_RETURN.
            int year = (int) (day / 365);
            patientAge.setText(theActivity.getResources().getString(R.string.age) + " " + year);
        }
        // Creates the adapter singleton with the activity so later calls that pass null can reuse
        // it.
        ReportImageAdapter.getInstance(theActivity);

        //子线程延迟2.5秒 再 尝试连接
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The background thread waits 2500 ms before trying to reconnect, then reads
                    // the saved network name and calls connect only if no probe is connected yet.
                    sleep(2500);
                    // clearResource may have nulled theActivity while the thread slept, in which
                    // case it gives up.
                    if (theActivity == null) {
                        return;
                    }
                    if (!isProbeConncet) {
                        SharedPreferences spf = PrefsHelper.getPrefs(theActivity);
                        // An empty default means no network was saved, and the thread stops
                        // without connecting.
                        lastConnectWifi = spf.getString("lastConnectWifi", "");
                        if (lastConnectWifi == null || lastConnectWifi.isEmpty()) {
                            return;
                        } else {
                            WifiConnector.getInstance(theActivity).connect(lastConnectWifi);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    // Disconnects the last used network and marks it not connected, tells the host via onFinish,
    // destroys the Wi-Fi connector and then releases everything else in clearResource.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // lastConnectWifi is only set once a device has been connected or read back from
        // preferences in onResume; with nothing recorded there is nothing to disconnect.
        if (lastConnectWifi != null && !lastConnectWifi.isEmpty()) { //有连接过的地址
            WifiConnector.getInstance((Activity) null).disconnectIfEnabled(lastConnectWifi);
            WifiListAdapter.getInstance((Context) null).setConnectionState(lastConnectWifi, "wifi_not_connected");
        }
        // onFinish is called before clearResource, which sets wirelessUSGCallback to null.
        if (wirelessUSGCallback != null) {
            wirelessUSGCallback.onFinish();
        }
        WifiConnector.getInstance((Activity) null).destroy();
        clearResource();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 释放记录
    private void clearResource() {
        // 断开连接
        if (theManager != null) {
            // An enabled controller is reset before the handler is removed and the manager
            // released.
            ScanFrame current = theManager.getController();
            if (current != null && current.isEnabled()) {
                current.reset();
            }
            // Renderers are reset while the manager still exists, then the listener is removed so
            // no more frames reach this fragment, and only then is the manager released and the
            // field cleared.
            ImageRenderer.resetAll();
            theManager.removeHandler(probeListener);
            theManager.release();
            theManager = null;
        }
        // Stops cine playback so no TimerTask keeps posting PLAY_IMAGE after the view is gone.
        if (isCineLoop) {
            isCineLoop = false;
            if (loopTimer != null) {
                loopTimer.cancel();
                loopTimer = null;
            }
        }
        if (cineLoop != null) {
            cineLoop.clear();
        }
        // Called before theActivity is nulled, because keepScreenOn returns early when theActivity
        // is null.
        keepScreenOn(false);
        // Stops the one-second button refresh; a new patchTimer is created by initPatch on the
        // next onCreateView.
        patchTimer.cancel();
        // From here on, static entry points such as postVideoing return early and the reconnect
        // thread in onResume gives up.
        theActivity = null;
        wirelessUSGCallback = null;
        isConnectedProbe = false;
        // The report image adapter is released through the existing singleton.
        ReportImageAdapter.getInstance((Context) null).release();
    }

    // 控件监听点击
    @Override
    public void onClick(View v) {
        // Single dispatcher for the main buttons and for items inside the popups, chosen by view
        // id; popup items close their popup and set the popup field to null after acting.
        int id = v.getId();
        if (id == R.id.button_wifi) {
            // When the host disabled Wi-Fi handling, the tap is passed to the host's
            // onWifiConnecting callback instead of showing the network popup.
            if (disableWifiConnection) {
                if (wirelessUSGCallback != null) {
                    wirelessUSGCallback.onWifiConnecting();
                }
            } else {
                // The Wi-Fi popup is 300 by 400 dp converted to pixels; on API 23 and later with a
                // GPS provider, it appears only if checkWifiPermission reports every location
                // permission already granted, otherwise that call starts a permission request
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (hasGPSDevice(theActivity)) {
                        if (checkWifiPermission()) {
                            // applyDimension with COMPLEX_UNIT_DIP multiplies by the display
                            // density; at density 2.0 the popup is 600 by 800 pixels.
                            int pWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
                            int pHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
                            WifiPopup.getInstance(null).show(theActivity, imageArea, pWidth, pHeight);
                        }
                    } else {
                        int pWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
                        int pHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
                        WifiPopup.getInstance(null).show(theActivity, imageArea, pWidth, pHeight);
                    }
                } else {
                    int pWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
                    int pHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
                    WifiPopup.getInstance(null).show(theActivity, imageArea, pWidth, pHeight);
                }
            }
        } else if (id == R.id.btn_examinations) {
            // The examination list popup is seven button heights tall and opens directly below the
            // examination button, using its on-screen position.
            examinationView = View.inflate(theActivity, R.layout.examination_pop, null);
            int height = buttonExamination.getHeight() * 7;
            int[] location = new int[2];
            buttonExamination.getLocationOnScreen(location);
            if (isTablet(theActivity)) {
                examinationPop = new PopupWindow(examinationView, buttonExamination.getWidth(), height, true);
                examinationPop.showAtLocation(buttonExamination, Gravity.TOP | Gravity.LEFT, location[0], location[1] + buttonExamination.getHeight());
            } else {
                // On phones the popup is 1.6 button widths wide and starts 0.3 widths to the left,
                // so it overhangs the button by 0.3 widths on each side; a 100 px button gives a
                // 160 px popup starting at x - 30.
                examinationPop = new PopupWindow(examinationView, (int) (buttonExamination.getWidth() * 1.6f), height, true);
                examinationPop.showAtLocation(buttonExamination, Gravity.TOP | Gravity.LEFT, (int) (location[0] - buttonExamination.getWidth() * 0.3f), location[1] + buttonExamination.getHeight());
            }
            // Any touch that reaches the popup's root view dismisses it; returning false leaves
            // the event unconsumed.
            examinationView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (examinationPop != null && examinationPop.isShowing()) {
                        examinationPop.dismiss();
                        examinationPop = null;
                    }
                    return false;
                }
            });//创建examinations
            ListView examinationsLv = examinationView.findViewById(R.id.examinations_lv);
            examinationsLv.setAdapter(spinnerAdapter);
            examinationsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen preset is sent as JSON to the controller, then its name is
                    // recorded as the exam note for the device's current preset name.
                    ScanFrame scanner = theManager.getController();
                    Examination current = theManager.getDevice();
                    if (examinations != null && scanner != null) {
                        scanner.loadSettings(examinations.get(position).toJson());
                        current.setExamNote(examinations.get(position).name, current.getPresetName());
                    }
                    // spinnerData and examinations are filled in the same loop in onRunChanged and
                    // onStopped, so the same position indexes both lists.
                    buttonExamination.setText(spinnerData.get(position));
                }
            });

        } else if (id == R.id.images_pop) {
            createReportImagesPop();
        } else if (id == R.id.pop_layout) {
            // Curve popup: 20% of the image area wide on tablets, 30% on phones, full image-area
            // height, anchored to the right edge.
            popView = View.inflate(theActivity, R.layout.popupwindow_view, null);
            if (isTablet(theActivity)) {
                popupWindow = new PopupWindow(popView, (int) (imageArea.getWidth() * 0.2f), imageArea.getHeight(), true);
                //动态计算
                popupWindow.showAtLocation(v, Gravity.RIGHT, 0, 0);
            } else {
                popupWindow = new PopupWindow(popView, (int) (imageArea.getWidth() * 0.3f), imageArea.getHeight(), true);
                //动态计算
                popupWindow.showAtLocation(v, Gravity.RIGHT, 0, -mBtnFreeze.getHeight());
            }
            popView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN events whose coordinates fall outside the popup's width and
                    // height dismiss it; touches inside fall through to the seek bars.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        float touchX = event.getX();
                        float touchY = event.getY();
                        //点击在弹窗外时关闭
                        if (touchX < 0 || touchY < 0 || touchX > popupWindow.getWidth() || touchY > popupWindow.getHeight()) {
                            if (popupWindow != null && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                                popupWindow = null;
                            }
                        }
                    }
                    return false;
                }
            });

            // Eight sliders, each with range 0 to 255; onProgressChanged maps pop_seek1 to
            // pop_seek8 onto curve indexes 0 to 7.
            SeekBar seek1 = popView.findViewById(R.id.pop_seek1);
            seek1.setMax(255);
            seek1.setOnSeekBarChangeListener(this);
            SeekBar seek2 = popView.findViewById(R.id.pop_seek2);
            seek2.setMax(255);
            seek2.setOnSeekBarChangeListener(this);
            SeekBar seek3 = popView.findViewById(R.id.pop_seek3);
            seek3.setMax(255);
            seek3.setOnSeekBarChangeListener(this);
            SeekBar seek4 = popView.findViewById(R.id.pop_seek4);
            seek4.setMax(255);
            seek4.setOnSeekBarChangeListener(this);
            SeekBar seek5 = popView.findViewById(R.id.pop_seek5);
            seek5.setMax(255);
            seek5.setOnSeekBarChangeListener(this);
            SeekBar seek6 = popView.findViewById(R.id.pop_seek6);
            seek6.setMax(255);
            seek6.setOnSeekBarChangeListener(this);
            SeekBar seek7 = popView.findViewById(R.id.pop_seek7);
            seek7.setMax(255);
            seek7.setOnSeekBarChangeListener(this);
            SeekBar seek8 = popView.findViewById(R.id.pop_seek8);
            seek8.setMax(255);
            seek8.setOnSeekBarChangeListener(this);

            //曲线处理
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            Examination current = theManager.getDevice();

            // The device is only cast to BaseMode when it supports spectral imaging; otherwise the
            // sliders keep their layout defaults.
            if (current != null && current.supportsSpectral()) {
                BaseMode curBase = (BaseMode) current;
                // setProgress triggers onProgressChanged when the value changes, so loading the
                // current curve also writes those same values back through setCurveValue.
                seek1.setProgress(curBase.getCurveValue(0));
                seek2.setProgress(curBase.getCurveValue(1));
                seek3.setProgress(curBase.getCurveValue(2));
                seek4.setProgress(curBase.getCurveValue(3));
                seek5.setProgress(curBase.getCurveValue(4));
                seek6.setProgress(curBase.getCurveValue(5));
                seek7.setProgress(curBase.getCurveValue(6));
                seek8.setProgress(curBase.getCurveValue(7));
            }
            Button button = popView.findViewById(R.id.pop_button_reset);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting puts every slider at 127; each change fires onProgressChanged, so
                    // the reset reaches the controller as well as the screen.
                    seek1.setProgress(127);
                    seek2.setProgress(127);
                    seek3.setProgress(127);
                    seek4.setProgress(127);
                    seek5.setProgress(127);
                    seek6.setProgress(127);
                    seek7.setProgress(127);
                    seek8.setProgress(127);
                }
            });
        } else if (id == R.id.button_gain_add) {
            // After changing gain while frozen, applyLiveState(true, false) is called on the
            // current viewer; while live the next frames carry the change.
            ScanFrame scanner = theManager.getController();
            scanner.increaseGain();

            if (!ScanPanel.liveMode) {
                currentViewer.applyLiveState(true, false);
            }
        } else if (id == R.id.button_gain_minus) {
            ScanFrame scanner = theManager.getController();
            scanner.decreaseGain();

            if (!ScanPanel.liveMode) {
                currentViewer.applyLiveState(true, false);
            }
        } else if (id == R.id.button_zoom) {
            ScanFrame scanner = theManager.getController();
            // The depth index is taken as getDepthCount() - 1 and wrapped with (value + 4) % 4; a
            // count of 0 gives -1 and wraps to 3, a count of 3 gives 2.
            int value = scanner.getDepthCount() - 1;

            value = (value + 4) % 4;
            scanner.setDepth(value);
        } else if (id == R.id.button_focuspos) {
            // Focus position cycles 0, 1, 2, 3 and then back to 0.
            ImageSettings presets = (ImageSettings) ConnectionManager.getInstance((Context) null).getController();
            int fLimit = presets.getFocusPosition();
            if (++fLimit > 3) {
                fLimit = 0;
            }
            presets.setFocusPosition(fLimit);
            if (!ScanPanel.liveMode) {
                currentViewer.applyLiveState(true, false);
            }

        } else if (id == R.id.button_dynamicrange) {
            ImageSettings presets = (ImageSettings) ConnectionManager.getInstance((Context) null).getController();
            if (presets != null) {
                // Dynamic range steps by 10 and wraps from above 110 to 40, so the cycle runs 40,
                // 50, ... 110, then 40 again; 110 + 10 = 120 exceeds the limit and becomes 40.
                int fLimit = presets.getDynamicRange();
                fLimit += 10;
                if (fLimit > 110) {
                    fLimit = 40;
                }
                presets.setDynamicRange(fLimit);
            }
            if (!ScanPanel.liveMode) {
                currentViewer.applyLiveState(true, false);
            }

        } else if (id == R.id.button_harmonic) {
            // Harmonic is flipped on each tap; with no controller nothing changes but the frozen
            // viewer is still refreshed.
            ImageSettings presets = (ImageSettings) ConnectionManager.getInstance((Context) null).getController();
            if (presets != null) {
                if (presets.isHarmonic()) {
                    presets.setHarmonic(false);
                } else {
                    presets.setHarmonic(true);
                }
            }
            if (!ScanPanel.liveMode) {
                currentViewer.applyLiveState(true, false);
            }

        } else if (id == R.id.button_imageenhance) {
            ImageSettings presets = (ImageSettings) ConnectionManager.getInstance((Context) null).getController();
            if (presets != null) {
                // Enhancement level cycles 0 to 4 and then back to 0.
                int fLimit = presets.getEnhancementLevel();
                if (++fLimit > 4) {
                    fLimit = 0;
                }
                presets.setEnhancementLevel(fLimit);
            }
            if (!ScanPanel.liveMode) {
                currentViewer.applyLiveState(true, false);
            }

        } else if (id == R.id.button_b_mode) {
            // Both the B-mode button and the mode selector open the same mode popup, whose content
            // depends on isColorProbe.
            createPopupWindow(v);
        } else if (id == R.id.button_mode_sel) {
            createPopupWindow(v);
        } else if (id == R.id.button_b) {
            // State 0 goes through the controller type that matches the device: ImagingController
            // for Doppler devices, ScanController for colour flow devices, otherwise the plain
            // ScanFrame.
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            if (theManager.getDevice().supportsDoppler()) {
                ImagingController imaging = (ImagingController) theManager.getController();
                if (imaging != null) {
                    imaging.setState(0);
                }
            } else if (theManager.getDevice().supportsColorFlow()) {
                ScanController scanner2 = (ScanController) theManager.getController();
                if (scanner2 != null) {
                    scanner2.setState(0);
                }
            } else {
                ScanFrame scanner = theManager.getController();
                if (scanner != null) {
                    scanner.setState(0);
                }
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        } else if (id == R.id.button_b_m) {
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            ScanFrame scanner = theManager.getController();
            // Frame history is cleared only when actually switching into state 1, so tapping BM
            // while already in it keeps the history.
            if (scanner != null && scanner.getState() != 1) {
                FrameHistory.getInstance().clearHistory();
                scanner.setState(1);
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        } else if (id == R.id.button_color) {
            // Colour is state 5, PDI state 6 and PW state 7; each goes to ImagingController on
            // Doppler devices and to ScanController otherwise.
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            if (theManager.getDevice().supportsDoppler()) {
                ImagingController imaging = (ImagingController) theManager.getController();
                if (imaging != null) {
                    imaging.setState(5);
                }
            } else {
                ScanController scanner2 = (ScanController) theManager.getController();
                if (scanner2 != null) {
                    scanner2.setState(5);
                }
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        } else if (id == R.id.button_pdi) {
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            if (theManager.getDevice().supportsDoppler()) {
                ImagingController imaging = (ImagingController) theManager.getController();
                if (imaging != null) {
                    imaging.setState(6);
                }
            } else {
                ScanController scanner2 = (ScanController) theManager.getController();
                if (scanner2 != null) {
                    scanner2.setState(6);
                }
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        } else if (id == R.id.button_pw) {
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            if (theManager.getDevice().supportsDoppler()) {
                ImagingController imaging = (ImagingController) theManager.getController();
                imaging.setState(7);
            } else {
                ScanController scanner2 = (ScanController) theManager.getController();
                if (scanner2 != null) {
                    scanner2.setState(7);
                }
            }
            popupWindowB.dismiss();
            popupWindowB = null;
        } else if (id == R.id.button_patient) {
            // Opens the report screen with startActivity, so no result comes back to
            // onActivityResult from it.
            Intent intent = new Intent(theActivity, ReportActivity.class);
            startActivity(intent);

        } else if (id == R.id.button_frezz) {
            // Freeze stops cine playback first, refreshes the buttons, and then resets the
            // controller.
            if (isCineLoop) {
                isCineLoop = false;
                loopTimer.cancel();
            }
            updateButtonState();
            ScanFrame scanner = theManager.getController();
            scanner.reset();

        } else if (id == R.id.button_play) {
            // The play button toggles: while playing it stops the timer, otherwise it starts
            // playback if at least one frame is stored.
            if (isCineLoop) {
                isCineLoop = false;
                loopTimer.cancel();
                updateButtonState();
            } else {
                if (cineLoop.size() < 1) {
                    return;
                }
                // Playback that was left on or past the last frame restarts from the first one;
                // from any earlier frame it resumes where it is.
                if (currentIndex >= cineLoop.size() - 1) {
                    currentIndex = 0;
                }
                isCineLoop = true;

                TimerTask cineTask = new TimerTask() {
                    @Override
                    public void run() {
                        // When the index passes the end, the timer stops itself, the play position
                        // is left on the last frame, and audio playback is turned off. loopTimer
                        // stays set: the UI thread may cancel it again after reading isCineLoop.
                        if (currentIndex >= cineLoop.size()) {
                            loopTimer.cancel();
                            isCineLoop = false;
                            currentIndex = cineLoop.size() - 1;
                            AudioPlayer.getInstance().setEnabled(false);
                            return;
                        }
                        Message msg = new Message();
                        msg.what = PLAY_IMAGE;
                        msg.obj = currentIndex;
                        handler.sendMessage(msg);
                        currentIndex++;
                    }
                };
                // First run after 200 ms, then every 100 ms, so playback shows 10 frames per
                // second; a full 100-frame list takes about 10 seconds.
                loopTimer = new Timer();
                loopTimer.schedule(cineTask, 200, 100);
            }

        } else if (id == R.id.button_measure) {
            // The measurement menu needs the latest frame's settings; with none it returns without
            // opening a popup.
            Examination current = currentImage.data.settings;
            if (current == null) {
                return;
            }
            // Three menus: PW measurements (3 rows), general measurements (4 rows) and the
            // obstetric set (8 rows); the row count sets the popup height in button heights.
            if (isPW) {
                measurePopView = View.inflate(theActivity, R.layout.pw_measure_popupwindow, null);
                if (isTablet(theActivity)) {
                    measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 2, mBtnMeasure.getHeight() * 3, true);
                    //动态计算
                    measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, (-mBtnMeasure.getWidth() * 2 - 4), mBtnMeasure.getHeight());
                } else {
                    measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 3, mBtnMeasure.getHeight() * 3, true);
                    measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, (int) (mBtnMeasure.getWidth() * 0.5f), mBtnMeasure.getHeight() * 3 + 6);
                }
            } else if (examinations != null && examinations.size() == 7 || (examinations != null && examinations.size() == 6 && !current.getExamNote(current.getPresetName()).equals("obstetric"))) {
                measurePopView = View.inflate(theActivity, R.layout.measure_popupwindow, null);
                if (isTablet(theActivity)) {
                    measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 2, mBtnMeasure.getHeight() * 4, true);
                    //动态计算
                    measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, (-mBtnMeasure.getWidth() * 2 - 4), mBtnMeasure.getHeight());
                } else {
                    measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 3, mBtnMeasure.getHeight() * 4, true);
                    measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, (int) (mBtnMeasure.getWidth() * 0.5f), mBtnMeasure.getHeight() * 3 + 6);
                }
            } else {
                measurePopView = View.inflate(theActivity, R.layout.measure_obstertric_popupwindow, null);
                if (isTablet(theActivity)) {
                    measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 2, mBtnMeasure.getHeight() * 8, true);
                    //动态计算
                    measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, (-mBtnMeasure.getWidth() * 2 - 4), mBtnMeasure.getHeight());
                } else {
                    measurePop = new PopupWindow(measurePopView, mBtnMeasure.getWidth() * 3, mBtnMeasure.getHeight() * 8, true);
                    measurePop.showAtLocation(mBtnMeasure, Gravity.BOTTOM, (int) (mBtnMeasure.getWidth() * 0.5f), mBtnMeasure.getHeight() * 3 + 6);
                }
            }
            measurePopView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (measurePop != null && measurePop.isShowing()) {
                        measurePop.dismiss();
                        measurePop = null;
                    }
                    return false;
                }
            });
            // Items are wired only for the layout that was inflated; the obstetric items are bound
            // under the negation of the same test that chose the obstetric layout.
            if (isPW) {
                TextView pwHear = measurePopView.findViewById(R.id.measure_pw_heart);
                pwHear.setOnClickListener(this);
                TextView pwSd = measurePopView.findViewById(R.id.measure_pw_sd);
                pwSd.setOnClickListener(this);
                TextView pwSpeed = measurePopView.findViewById(R.id.measure_pw_speed);
                pwSpeed.setOnClickListener(this);
            } else {
                TextView length = measurePopView.findViewById(R.id.measure_length);
                length.setOnClickListener(this);
                TextView area = measurePopView.findViewById(R.id.measure_area);
                area.setOnClickListener(this);
                TextView trace = measurePopView.findViewById(R.id.measure_trace);
                trace.setOnClickListener(this);
                TextView angle = measurePopView.findViewById(R.id.measure_angle);
                angle.setOnClickListener(this);

                if (!(examinations != null && examinations.size() == 7 || (examinations != null && examinations.size() == 6 && !current.getExamNote(current.getPresetName()).equals("obstetric")))) {
                    TextView gaCrl = measurePopView.findViewById(R.id.measure_ga_crl);
                    gaCrl.setOnClickListener(this);
                    TextView gaBpd = measurePopView.findViewById(R.id.measure_ga_bpd);
                    gaBpd.setOnClickListener(this);
                    TextView gaGs = measurePopView.findViewById(R.id.measure_ga_gs);
                    gaGs.setOnClickListener(this);
                    TextView gaFl = measurePopView.findViewById(R.id.measure_ga_fl);
                    gaFl.setOnClickListener(this);
                    TextView gaHc = measurePopView.findViewById(R.id.measure_ga_hc);
                    gaHc.setOnClickListener(this);
                    TextView gaAc = measurePopView.findViewById(R.id.measure_ga_ac);
                    gaAc.setOnClickListener(this);
                    TextView bpdEfw = measurePopView.findViewById(R.id.measure_bpd_efw);
                    bpdEfw.setOnClickListener(this);
                    TextView flEfw = measurePopView.findViewById(R.id.measure_fl_efw);
                    flEfw.setOnClickListener(this);
                }
            }
        } else if (id == R.id.measure_pw_heart) {
            // PW measurements go to whichever PW viewer is current and only when it is editable;
            // the popup closes either way.
            HeartRateMeasurement measurement = new HeartRateMeasurement();
            if (currentViewer.isEditable()) {
                if (currentViewer instanceof PwExView) {
                    PwExView.getInstance4().addMeasure(measurement);
                } else if (currentViewer instanceof PwViewer) {
                    PwViewer.getInstance().addMeasure(measurement);
                }
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_pw_sd) {
            SpectralDopplerMeasurement measurement = new SpectralDopplerMeasurement();
            if (currentViewer.isEditable()) {
                if (currentViewer instanceof PwExView) {
                    PwExView.getInstance4().addMeasure(measurement);
                } else if (currentViewer instanceof PwViewer) {
                    PwViewer.getInstance().addMeasure(measurement);
                }
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_pw_speed) {
            VelocityMeasurement measurement = new VelocityMeasurement();
            if (currentViewer.isEditable()) {
                if (currentViewer instanceof PwExView) {
                    PwExView.getInstance4().addMeasure(measurement);
                } else if (currentViewer instanceof PwViewer) {
                    PwViewer.getInstance().addMeasure(measurement);
                }
            }
            measurePop.dismiss();
            measurePop = null;

        } else if (id == R.id.measure_length) {
            // General measurements cast the current viewer to GeneralViewer when it is editable
            // and add the new measurement to it.
            DistanceMeasurement measurement = new DistanceMeasurement();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_area) {
            EllipseMeasure measurement = new EllipseMeasure();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_ga_crl) {
            CrlMeasure measurement = new CrlMeasure();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_ga_bpd) {
            BpdMeasure measurement = new BpdMeasure();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_ga_gs) {
            GsMeasure measurement = new GsMeasure();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_ga_fl) {
            FlMeasure measurement = new FlMeasure();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_ga_hc) {
            HcMeasure measurement = new HcMeasure();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_ga_ac) {
            AcMeasure measurement = new AcMeasure();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_trace) {
            TraceMeasure measurement = new TraceMeasure();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_angle) {
            AngleMeasure measurement = new AngleMeasure();
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_bpd_efw) {
            // The two EFW measurements check the viewer's type instead of isEditable before
            // adding.
            BpdEfwMeasure measurement = new BpdEfwMeasure();
            if (currentViewer instanceof GeneralViewer) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.measure_fl_efw) {
            FlEfwMeasure measurement = new FlEfwMeasure();
            if (currentViewer instanceof GeneralViewer) {
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
            measurePop.dismiss();
            measurePop = null;
        } else if (id == R.id.button_annote) {
            // Annotation marks follow the same editable-then-cast pattern as the general
            // measurements.
            if (currentViewer.isEditable()) {
                AnnotateMark measurement = new AnnotateMark();
                ((GeneralViewer) currentViewer).addMeasure(measurement);
            }
        } else if (id == R.id.button_clear) {
            // Clear removes annotations on GeneralViewer and measurements on PwViewer; other
            // viewers are left untouched.
            if (currentViewer.isEditable()) {
                if (currentViewer instanceof GeneralViewer) {
                    ((GeneralViewer) currentViewer).cancelAnnotation();
                } else if (currentViewer instanceof PwViewer) {
                    ((PwViewer) currentViewer).clearMeasure();
                }
            }
        } else if (id == R.id.button_save_image) {
            // The first save always runs; later clicks run only when more than 2000 ms have passed
            // since the last accepted save, and then update the stored time.
            if (saveImageDate == null) {
                saveImage();
                saveImageDate = new Date();
            } else {
                Date current = new Date();
                if (current.getTime() - saveImageDate.getTime() > 2000) {
                    saveImage();
                    saveImageDate = current;
                }
            }
        } else if (id == R.id.button_save_video) {
            saveVideo();
        } else if (id == R.id.button_biopsy) {
            // Biopsy popup is 1.5 button widths by 3 button heights; on phones it is shifted right
            // by half a button width.
            biopsyPopView = View.inflate(theActivity, R.layout.biopsy_popwindow, null);
            biopsyPop = new PopupWindow(biopsyPopView, (int) (mBtnBiopsy.getWidth() * 1.5f), mBtnBiopsy.getHeight() * 3, true);
            if (isTablet(theActivity)) {
                biopsyPop.showAtLocation(mBtnBiopsy, Gravity.BOTTOM, 0, mBtnBiopsy.getHeight());
            } else {
                biopsyPop.showAtLocation(mBtnBiopsy, Gravity.BOTTOM, (int) (mBtnBiopsy.getWidth() * 0.5f), mBtnBiopsy.getHeight());
            }
            biopsyPopView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (biopsyPop != null && biopsyPop.isShowing()) {
                        biopsyPop.dismiss();
                        biopsyPop = null;
                    }
                    return false;
                }
            });
            TextView inPlan = biopsyPopView.findViewById(R.id.biopsy_inplane);
            inPlan.setOnClickListener(this);
            TextView outPlan = biopsyPopView.findViewById(R.id.biopsy_outplane);
            outPlan.setOnClickListener(this);
            TextView enhance = biopsyPopView.findViewById(R.id.biopsy_enhance);
            enhance.setOnClickListener(this);
            Examination current = theManager.getDevice();
            // The enhance item is enabled only when the device supports both spectral imaging and
            // biopsy enhancement and USBiopsyView.guideType is 1; otherwise it is disabled and
            // drawn at half alpha.
            if (current.supportsSpectral() && current.supportsBiopsyEnhance()) {
                if (USBiopsyView.guideType == 1) {
                    enhance.setEnabled(true);
                    enhance.setAlpha(1.0f);
                } else {
                    enhance.setEnabled(false);
                    enhance.setAlpha(0.5f);
                }
            } else {
                enhance.setEnabled(false);
                enhance.setAlpha(0.5f);
            }
            TextView clear = biopsyPopView.findViewById(R.id.biopsy_clear);
            clear.setOnClickListener(this);
            TextView biopsy_r = biopsyPopView.findViewById(R.id.biopsy_r);
            biopsy_r.setOnClickListener(this);
            TextView biopsy_l = biopsyPopView.findViewById(R.id.biopsy_l);
            biopsy_l.setOnClickListener(this);
        } else if (id == R.id.biopsy_inplane) {
            // Biopsy modes used here: in-plane is 1, out-of-plane is 2, clear is 0.
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).setBiopsyMode(1);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        } else if (id == R.id.biopsy_outplane) {
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).setBiopsyMode(2);
            }
            Examination presets = theManager.getDevice();
            // Out-of-plane and clear also switch biopsy enhancement off on devices that support
            // it.
            if (presets.supportsSpectral() && presets.supportsBiopsyEnhance()) {
                ((EnhanceViewer) currentViewer).setBiopsyEnhance(false);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        } else if (id == R.id.biopsy_enhance) {
            Examination presets = theManager.getDevice();
            // Enhancement toggles from the viewer's current biopsyEnhance value.
            if (presets.supportsSpectral() && presets.supportsBiopsyEnhance()) {
                ((EnhanceViewer) currentViewer).setBiopsyEnhance(!((EnhanceViewer) currentViewer).biopsyEnhance);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        } else if (id == R.id.biopsy_clear) {
            if (currentViewer.isEditable()) {
                ((GeneralViewer) currentViewer).setBiopsyMode(0);
            }

            Examination presets = theManager.getDevice();
            if (presets.supportsSpectral() && presets.supportsBiopsyEnhance()) {
                ((EnhanceViewer) currentViewer).setBiopsyEnhance(false);
            }

            biopsyPop.dismiss();
            biopsyPop = null;
        } else if (id == R.id.biopsy_r) {
            // 右键
            if (currentViewer.isEditable()) {
                // flipHorizontal of the viewer is toggled and doubles as the right-side biopsy
                // state.
                currentViewer.flipHorizontal = !currentViewer.flipHorizontal;
                ((GeneralViewer) currentViewer).setBiopsyRight(currentViewer.flipHorizontal);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        } else if (id == R.id.biopsy_l) {
            if (currentViewer.isEditable()) {
                // ScanPanel.flipVertical is static and shared by all viewers, so the flip also
                // applies after another viewer is attached.
                ScanPanel.flipVertical = !ScanPanel.flipVertical;
                ((GeneralViewer) currentViewer).setRevertMode(ScanPanel.flipVertical);
            }
            biopsyPop.dismiss();
            biopsyPop = null;
        } else if (id == R.id.button_preset) {
            // SettingActivity receives the probe channel, whether harmonics are supported and the
            // live state; its result returns under SETTING_RETURN.
            ScanFrame current = theManager.getController();
            if (current != null) {
                Examination exam = current.scan;
                Intent intent = new Intent(theActivity, SettingActivity.class);
                intent.putExtra("channel", current.scan.probeType);
                intent.putExtra("is5g", exam.supportsHarmonic());
                intent.putExtra("information", ScanPanel.liveMode);
                startActivityForResult(intent, SETTING_RETURN);
            }
        } else if (id == R.id.button_steer) {
            // Steer moves the Doppler gate or colour box to the next steering step while keeping
            // it over the same image point: the current box centre goes through toPixel with the
            // old steering value and back through toCoordinate with the new one.
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            if (theManager == null) {
                return;
            }
            if (theManager.getDevice().supportsDoppler()) {
                ImagingController imaging = (ImagingController) theManager.getController();
                if (imaging.getState() == 7) {
                    // In PW state the next index wraps with getLineCount(), so with 3 lines the
                    // sequence is 0, 1, 2, 0.
                    int volumeIndex = (imaging.getDynGainValue() + 1) % imaging.getLineCount();
                    ImagingParams scanner = (ImagingParams) imaging.scan;
                    int gateDepth = scanner.getWindowValue(volumeIndex);
                    int prf = imaging.getSteerLimit();
                    int duration = imaging.getDepthValue();
                    int gateSize = imaging.getWindowCount();
                    int microbublBrowedIndex = imaging.getDynAngle();
                    int beamNum = scanner.imaging.lineCount;
                    int depthNum = scanner.getSampleCount();

                    // The gate point uses microbublBrowedIndex as x and the gate start plus half
                    // its size as y, so the centre of the gate is carried across.
                    ImageRenderer.Point gate = new ImageRenderer.Point(microbublBrowedIndex, (float) (duration + (gateSize / 2.0)));

                    ImageRenderer configBM = ImageRenderer.forKey("BM_VIEW_DSCOR");
                    ImageRenderer.Point pixel = configBM.toPixel(gate, prf);
                    ImageRenderer.Point point = configBM.toCoordinate(pixel, gateDepth);
                    // Adding 0.5 before the int cast rounds a positive coordinate to the nearest
                    // integer; the window start subtracts half the gate size to turn the centre
                    // back into a start.
                    int line = (int) (point.x + 0.5);
                    int window = (int) (point.y - (gateSize / 2.0) + 0.5);
                    // The line is clamped to 0 .. beamNum - 1, and the window so the gate fits in
                    // the samples; with depthNum 512 and gateSize 16, a window of 500 becomes 496.
                    if (line < 0) {
                        line = 0;
                    } else if (line >= beamNum) {
                        line = beamNum - 1;
                    }
                    if (window < 0) {
                        window = 0;
                    } else if (window + gateSize >= depthNum) {
                        window = depthNum - gateSize;
                    }
                    // The new steering index is written before the window and line that were
                    // computed for it.
                    imaging.setDynamicGain(volumeIndex);
                    imaging.setDepth2(window);
                    imaging.setDynAngle(line);
                } else {
                    // For the colour box the next index wraps with getMaxLines().
                    int volumeIndex = (imaging.getVolumeIndex() + 1) % imaging.getMaxLines();
                    ImagingParams scanner = (ImagingParams) imaging.scan;
                    int prf = scanner.getDepthValue(volumeIndex);
                    int microbublBrowedIndex = imaging.getPrfValue();
                    int sheelLeft = imaging.getLineStart();
                    int sheelRight = imaging.getLineEnd();
                    int gateLeft = imaging.getWindowLeft();
                    int gateRight = imaging.getWindowRight();
                    int beamNum = scanner.imaging.lineCount;                       //最大声束数

                    float scaleIndex = (float) ((sheelLeft + sheelRight + 1) / 2.0);
                    ImageRenderer.Point sheel = new ImageRenderer.Point(scaleIndex, (float) (gateLeft + gateRight / 2.0));

                    ImageRenderer configBM = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
                    ImageRenderer.Point pixel1 = configBM.toPixel(sheel, microbublBrowedIndex);
                    ImageRenderer.Point point = configBM.toCoordinate(pixel1, prf);

                    // The new start is the converted centre minus half the span, rounded, and the
                    // end keeps the original span of sheelRight - sheelLeft.
                    int line = (int) (point.x - (sheelRight - sheelLeft + 1) / 2.0 + 0.5);
                    int lineEnd = line + (sheelRight - sheelLeft);
                    // The span is shifted rather than shrunk: with a span of 31, a start of -3
                    // becomes 0 to 31; with beamNum 128 an end of 140 becomes 127 and the start
                    // 96.
                    if (line < 0) {
                        line = 0;
                        lineEnd = line + (sheelRight - sheelLeft);
                    }

                    if (lineEnd >= beamNum) {
                        lineEnd = beamNum - 1;
                        line = lineEnd - (sheelRight - sheelLeft);
                    }
                    imaging.setVolumeLevel(volumeIndex);
                    imaging.setSampleRange(line, lineEnd);
                }
            } else if (theManager.getDevice().supportsColorFlow()) {
                // For ScanController devices the steering cycles 0, -7, 7, 0: in the PW state -7
                // becomes 7, 0 becomes -7, and any other value becomes 0.
                ScanController scanner = (ScanController) theManager.getController();
                if (scanner.getState() == 7) {
                    int currentSteering = scanner.getFocusSteering();
                    int volumeIndex;
                    switch (currentSteering) {
                        case -7:
                            volumeIndex = 7;
                            break;
                        case 0:
                            volumeIndex = -7;
                            break;
                        default:
                            volumeIndex = 0;
                            break;
                    }
                    int gateDepth = scanner.getFocusDepth();
                    int prf = scanner.getFocusStart();
                    int gateSize = scanner.getFocusSpacing();
                    // gateSize / 2 is integer division here, so an odd gate size loses half a
                    // sample in the centre.
                    ImageRenderer.Point sheel = new ImageRenderer.Point(gateDepth, prf + (gateSize / 2));
                    ImageRenderer configBM = ImageRenderer.forKey("BM_VIEW_DSCOR");
                    ImageRenderer.Point pixel1 = configBM.toPixel(sheel, currentSteering);
                    ImageRenderer.Point point = configBM.toCoordinate(pixel1, volumeIndex);

                    int gateReachingIndex = scanner.getFocusWidth();
                    int line = (int) (point.x + 0.5);
                    int window = (int) (point.y - (gateSize / 2.0) + 0.5);

                    // Steering is written first, then the line and the window with the existing
                    // width, all converted for the new steering.
                    scanner.setFocusSteering(volumeIndex);
                    scanner.setFocusDepth(line);
                    scanner.setFocusRange(window, gateReachingIndex);

                } else {
                    int selectedStep = scanner.getSteering();
                    int vBegatePositionLeft = scanner.getFirstLinePos();
                    int vBegatePositionRight = scanner.getLastLinePos();
                    int gatePosition = scanner.getLineStart();
                    int gateLength = scanner.getLineWidth();

                    //切换偏转角度
                    int rotateStep = 0;
                    // Same cycle as the PW state: 0 goes to -7, -7 goes to 7, anything else
                    // returns to 0.
                    switch (selectedStep) {
                        case 0:
                            rotateStep = -7;
                            break;
                        case -7:
                            rotateStep = 7;
                            break;
                        default:
                            rotateStep = 0;
                            break;
                    }

                    ImageRenderer configBM = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");

                    ImageRenderer.Point display = new ImageRenderer.Point((float) ((vBegatePositionLeft + vBegatePositionRight) / 2.0), (float) (gatePosition + gateLength / 2.0));
                    ImageRenderer.Point pixelTail = configBM.toPixel(display, selectedStep);
                    ImageRenderer.Point coordinate = configBM.toCoordinate(pixelTail, rotateStep);
                    // Left and right keep the original box width around the converted centre, each
                    // rounded by adding 0.5.
                    int left = (int) (coordinate.x - (vBegatePositionRight - vBegatePositionLeft) / 2.0 + 0.5);
                    int right = (int) (coordinate.x + (vBegatePositionRight - vBegatePositionLeft) / 2.0 + 0.5);
                    int select = (int) (coordinate.y - (gateLength / 2.0) + 0.5);


                    // Steering is applied before the depth range and line that were computed for
                    // it.
                    scanner.setSteering(rotateStep);
                    scanner.setDepthRange(left, right);
                    scanner.setLine(select, gateLength);
                }
            }
        } else if (id == R.id.button_color_gaininc) {
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            // On Doppler devices the PW state changes the value from getDynRangeValue by 2 through
            // setPwGain, other states change getGainValue by 2 through setGain2.
            if (theManager.getDevice().supportsDoppler()) {
                ImagingController imaging = (ImagingController) theManager.getController();
                if (imaging.getState() == 7) {
                    int index = imaging.getDynRangeValue();
                    index += 2;
                    imaging.setPwGain(index);
                } else {
                    int index = imaging.getGainValue();
                    index += 2;
                    imaging.setGain2(index);
                }
            } else {
                ScanController scanner2 = (ScanController) theManager.getController();
                if (scanner2 != null) {
                    // Non-Doppler devices choose by currentMode, the state last seen in onData; PW
                    // adjusts focus zoom and the others adjust zoom, both by 4 and capped at 200,
                    // so 198 goes to 200.
                    if (currentMode == 7) {
                        int index = scanner2.getFocusZoom();
                        index += 4;
                        if (index > 200) {
                            index = 200;
                        }
                        scanner2.setFocusZoom(index);
                    } else {
                        int index = scanner2.getZoom();
                        index += 4;
                        if (index > 200) {
                            index = 200;
                        }
                        scanner2.setZoom(index);
                    }
                }
                if (!ScanPanel.liveMode) {
                    currentViewer.applyLiveState(true, false);
                }
            }
        } else if (id == R.id.button_color_gaindec) {
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            if (theManager.getDevice().supportsDoppler()) {
                ImagingController imaging = (ImagingController) theManager.getController();
                if (imaging.getState() == 7) {
                    int index = imaging.getDynRangeValue();
                    index -= 2;
                    imaging.setPwGain(index);
                } else {
                    int index = imaging.getGainValue();
                    index -= 2;
                    imaging.setGain2(index);
                }
            } else {
                ScanController scanner2 = (ScanController) theManager.getController();
                if (scanner2 != null) {
                    if (currentMode == 7) {
                        int index = scanner2.getFocusZoom();
                        index -= 4;
                        // Decreases stop at 32; 34 minus 4 gives 30, which is raised to 32.
                        if (index < 32) {
                            index = 32;
                        }
                        scanner2.setFocusZoom(index);
                    } else {
                        int index = scanner2.getZoom();
                        index -= 4;
                        if (index < 32) {
                            index = 32;
                        }
                        scanner2.setZoom(index);
                    }
                }
                if (!ScanPanel.liveMode) {
                    currentViewer.applyLiveState(true, false);
                }
            }
        } else if (id == R.id.button_move_size) {
            // Toggles between move and size handling of the colour box; the label shows
            // size_button while size or expanded mode is on and move_button otherwise.
            if (currentViewer == ColorViewer.getColorInstance()) {
                ColorViewer viewer = ColorViewer.getColorInstance();
                if (viewer.isSizeState()) {
                    viewer.setSizeState(false);
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.move_button));
                } else {
                    viewer.setSizeState(true);
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.size_button));
                }
            } else if (currentViewer == ColorModeView.getInstance3()) {
                if (ColorModeView.getInstance3().isExpanded()) {
                    ColorModeView.getInstance3().setExpanded(false);
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.move_button));
                } else {
                    ColorModeView.getInstance3().setExpanded(true);
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.size_button));
                }
            }

        } else if (id == R.id.button_volume) {
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            if (theManager.getDevice().supportsDoppler()) {
                ImagingController imaging = (ImagingController) theManager.getController();
                // On Doppler devices the selected line wraps with getAvailableLines().
                int index = (imaging.getDynIndex() + 1) % imaging.getAvailableLines();
                //多普勒
                imaging.setLineSelect(index);
            } else {
                ScanController scanner2 = (ScanController) theManager.getController();
                if (scanner2 != null) {
                    if (scanner2.getState() == 7) {
                        //切换多普勒
                        int count = scanner2.getFocusWidth();
                        int index = scanner2.getFocusStart();
                        if (count == 64) {
                            count = 128;
                        } else if (count == 128) {
                            count = 255;
                        } else {
                            count = 64;
                        }
                        scanner2.setFocusRange(index, count);
                    }
                }
                if (!ScanPanel.liveMode) {
                    currentViewer.applyLiveState(true, false);
                }
            }

        } else if (id == R.id.button_angle) {
            ConnectionManager theManager = ConnectionManager.getInstance((Context) null);
            if (theManager.getDevice().supportsDoppler()) {
                ImagingController imaging = (ImagingController) theManager.getController();
                // Integer division truncates toward zero, so the angle is snapped to a multiple of
                // 5 first; 83 becomes 80 then 85, and 85 wraps to -85.
                int h = imaging.getDynSteer() / 5 * 5;
                if (h < 85) {
                    h += 5;
                } else {
                    h = -85;
                }
                imaging.setFocusStart(h);  //Dyn angle
            } else {
                ScanController scanner2 = (ScanController) theManager.getController();
                if (scanner2 != null) {
                    // Same snap-to-5, step up by 5, and wrap: 85 becomes 90, which is at least 90
                    // and is replaced by -85.
                    int index = scanner2.getFocusCount() / 5 * 5;
                    index += 5;
                    if (index >= 90) {
                        index = -85;
                    }
                    scanner2.setFocusCount(index);
                }
                if (!ScanPanel.liveMode) {
                    currentViewer.applyLiveState(true, false);
                }
            }
        } else if (id == R.id.button_wf) {
            // The WF index wraps with getSampleCount() and only changes while the colour mode
            // viewer is attached.
            if (currentViewer instanceof ColorModeView) {
                ImagingController imaging = (ImagingController) theManager.getController();
                int index = (imaging.getSteerIndex() + 1) % imaging.getSampleCount();
                imaging.setWfIndex(index);
            }
        } else if (id == R.id.button_prf) {
            // PRF uses getFrameIndex with getStepCount for the colour mode viewer and
            // getSteerIndexRaw with getRangeLimit for the PW viewer.
            if (currentViewer instanceof ColorModeView) {
                ImagingController imaging = (ImagingController) theManager.getController();
                ImagingParams scanParams = (ImagingParams) theManager.getDevice();
                int index = (imaging.getFrameIndex() + 1) % scanParams.getStepCount();
                imaging.setPrfIndex(index);
            } else if (currentViewer instanceof PwExView) {
                ImagingController imaging = (ImagingController) theManager.getController();
                ImagingParams scanParams = (ImagingParams) theManager.getDevice();
                int index = (imaging.getSteerIndexRaw() + 1) % scanParams.getRangeLimit();
                imaging.setRxDepth(index);
            }

        } else if (id == R.id.button_base_line) {
            // Base line cycles 0 to 4 for whichever PW viewer is current.
            if (currentViewer instanceof PwExView) {
                int index = (PwExView.getInstance4().getBaseLine() + 1) % 5;
                PwExView.getInstance4().setBaseLine(index);
            } else if (currentViewer == PwViewer.getInstance()) {
                int index = (PwViewer.getInstance().getBaseLine() + 1) % 5;
                PwViewer.getInstance().setBaseLine(index);
            }
        }
    }

    // A grant reruns the save that asked for it; a denial or an empty result array does nothing.
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_SAVE_IMAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage();
                }
                break;
            case REQUEST_SAVE_VIDEO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveVideo();
                }
                break;
        }
    }

    //控件状态改变
    private void updateButtonState() {
        // Rebuilds every button in layers: connection decides freeze, live or frozen decides most
        // controls, then cine playback and video recording disable further buttons last so they
        // override the earlier choices.
        if (theActivity == null) {
            return;
        }
        // Freeze is usable only while a probe is connected.
        if (isProbeConncet) {
            mBtnFreeze.setAlpha(1.0f);
            mBtnFreeze.setEnabled(true);
        } else {
            mBtnFreeze.setAlpha(0.5f);
            mBtnFreeze.setEnabled(false);
        }
        if (isLive) {
            mBtnGainAdd.setAlpha(1.0f);
            mBtnGainAdd.setEnabled(true);
            mBtnGainReduce.setAlpha(1.0f);
            mBtnGainReduce.setEnabled(true);
            mBtnZoom.setAlpha(1.0f);
            mBtnZoom.setEnabled(true);
            mBtnBMode.setAlpha(1.0f);
            mBtnBMode.setEnabled(true);
            // In BM the biopsy button is disabled and the mode selector shows "BM"; otherwise
            // biopsy is enabled here but may be disabled again below for modes 5, 6 and 7.
            if (isBM) {
                Log.e("TTTT", "updateButtonState: bm");
                mBtnBiopsy.setAlpha(0.5f);
                mBtnBiopsy.setEnabled(false);
                mBtnModeSel.setVisibility(View.VISIBLE);
                mBtnModeSel.setText("BM");
            } else {
                mBtnBiopsy.setAlpha(1.0f);
                mBtnBiopsy.setEnabled(true);
            }
            // Image controls are enabled only for devices flagged in onRunChanged as supporting
            // spectral imaging; in PW or colour views focus is disabled and harmonic is disabled
            // when the controller reports it unsupported.
            if (isEnhanceProbe) {
                mBtnFocus.setAlpha(1.0f);
                mBtnFocus.setEnabled(true);
                mBtnDR.setAlpha(1.0f);
                mBtnDR.setEnabled(true);
                mBtnHarmonic.setAlpha(1.0f);
                mBtnHarmonic.setEnabled(true);
                mBtnEnhance.setAlpha(1.0f);
                mBtnEnhance.setEnabled(true);
                if (isPW || isColor) {
                    if (theManager != null) {
                        ImageSettings presets = (ImageSettings) theManager.getController();
                        if (presets != null && !presets.isHarmonicSupported()) {
                            mBtnHarmonic.setAlpha(0.5f);
                            mBtnHarmonic.setEnabled(false);
                        }
                    }
                    mBtnFocus.setAlpha(0.5f);
                    mBtnFocus.setEnabled(false);
                }
            }

            // Modes 5, 6 and 7 are colour, PDI and PW, per the labels set below; they show the
            // colour controls and hide biopsy.
            if (currentMode == 5 || currentMode == 6 || currentMode == 7) {
                mBtnBiopsy.setAlpha(0.5f);
                mBtnBiopsy.setEnabled(false);
                mBtnModeSel.setVisibility(View.VISIBLE);
                mBtnSteer.setVisibility(View.VISIBLE);
                // Steer stays visible and enabled only when isLinear is set from the frame
                // settings; otherwise it is hidden.
                if (isLinear) {
                    mBtnSteer.setAlpha(1.0f);
                    mBtnSteer.setEnabled(true);
                } else {
                    mBtnSteer.setVisibility(View.INVISIBLE);
                }

                mBtnColorGainAdd.setVisibility(View.VISIBLE);
                mBtnColorGainReduce.setVisibility(View.VISIBLE);

                // PW shows the volume and angle buttons and hides move/size; colour and PDI show
                // move/size instead.
                if (currentMode == 7) {
                    mBtnVolume.setVisibility(View.VISIBLE);
                    mBtnMoveSize.setVisibility(View.INVISIBLE);
                    mBtnAngle.setVisibility(View.VISIBLE);
                } else {
                    mBtnVolume.setVisibility(View.INVISIBLE);
                    mBtnMoveSize.setVisibility(View.VISIBLE);
                    mBtnAngle.setVisibility(View.INVISIBLE);
                }

                switch (currentMode) {
                    case 1:
                        mBtnModeSel.setText("BM");
                        break;
                    case 6:
                        mBtnModeSel.setText("PDI");
                        break;
                    case 5:
                        mBtnModeSel.setText("COLOR");
                        break;
                    case 7:
                        mBtnModeSel.setText("PW");
                        break;
                }

                // The label follows the state of whichever colour viewer is attached: expanded for
                // the colour mode viewer, size state for ColorViewer.
                if (currentViewer == ColorModeView.getInstance3() ? ColorModeView.getInstance3().isExpanded() : ColorViewer.getColorInstance().isSizeState()) {
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.size_button));
                } else {
                    mBtnMoveSize.setText(theActivity.getResources().getString(R.string.move_button));
                }

                // WF and PRF show with the colour mode viewer; PRF and base line show with the PW
                // viewer, and base line also with PwViewer.
                if (currentViewer == ColorModeView.getInstance3()) {
                    mBtnWF.setVisibility(View.VISIBLE);
                    mBtnPRF.setVisibility(View.VISIBLE);
                    mBtnBaseLine.setVisibility(View.INVISIBLE);
                } else if (currentViewer == PwExView.getInstance4()) {
                    mBtnWF.setVisibility(View.INVISIBLE);
                    mBtnPRF.setVisibility(View.VISIBLE);
                    mBtnBaseLine.setVisibility(View.VISIBLE);
                }

                if (currentViewer == PwViewer.getInstance()) {
                    mBtnBaseLine.setVisibility(View.VISIBLE);
                }
            } else {
                if (!isBM) {
                    mBtnModeSel.setVisibility(View.INVISIBLE);
                }
                mBtnSteer.setVisibility(View.INVISIBLE);
                mBtnColorGainAdd.setVisibility(View.INVISIBLE);
                mBtnColorGainReduce.setVisibility(View.INVISIBLE);
                mBtnVolume.setVisibility(View.INVISIBLE);
                mBtnMoveSize.setVisibility(View.INVISIBLE);
                mBtnAngle.setVisibility(View.INVISIBLE);
                mBtnWF.setVisibility(View.INVISIBLE);
                mBtnPRF.setVisibility(View.INVISIBLE);
                mBtnBaseLine.setVisibility(View.INVISIBLE);
            }
            // During live imaging the review and save buttons are disabled, since those work on
            // stored frames.
            mBtnPatient.setAlpha(0.5f);
            mBtnPatient.setEnabled(false);
            mBtnPlay.setAlpha(0.5f);
            mBtnPlay.setEnabled(false);
            mBtnMeasure.setAlpha(0.5f);
            mBtnMeasure.setEnabled(false);
            mBtnAnnote.setAlpha(0.5f);
            mBtnAnnote.setEnabled(false);
            mBtnClear.setAlpha(0.5f);
            mBtnClear.setEnabled(false);
            mBtnSaveImage.setAlpha(0.5f);
            mBtnSaveImage.setEnabled(false);
            mBtnSaveVideo.setAlpha(0.5f);
            mBtnSaveVideo.setEnabled(false);
            mBtnPreset.setAlpha(0.5f);
            mBtnPreset.setEnabled(false);

            if (isenhance) {
                popLayout.setEnabled(true);
            } else {
                popLayout.setEnabled(false);
            }
        } else {
            // When frozen, image controls are disabled and the colour controls hidden; the review
            // buttons depend on whether frames are stored.
            mBtnGainAdd.setAlpha(0.5f);
            mBtnGainAdd.setEnabled(false);
            mBtnGainReduce.setAlpha(0.5f);
            mBtnGainReduce.setEnabled(false);
            mBtnZoom.setAlpha(0.5f);
            mBtnZoom.setEnabled(false);
            mBtnBMode.setAlpha(0.5f);
            mBtnBMode.setEnabled(false);
            mBtnBiopsy.setAlpha(0.5f);
            mBtnBiopsy.setEnabled(false);
            mBtnFocus.setAlpha(0.5f);
            mBtnFocus.setEnabled(false);
            mBtnDR.setAlpha(0.5f);
            mBtnDR.setEnabled(false);
            mBtnHarmonic.setAlpha(0.5f);
            mBtnHarmonic.setEnabled(false);
            mBtnEnhance.setAlpha(0.5f);
            mBtnEnhance.setEnabled(false);
            mBtnModeSel.setVisibility(View.INVISIBLE);
            mBtnSteer.setVisibility(View.INVISIBLE);
            mBtnColorGainAdd.setVisibility(View.INVISIBLE);
            mBtnColorGainReduce.setVisibility(View.INVISIBLE);
            mBtnVolume.setVisibility(View.INVISIBLE);
            mBtnMoveSize.setVisibility(View.INVISIBLE);
            mBtnAngle.setVisibility(View.INVISIBLE);
            mBtnWF.setVisibility(View.INVISIBLE);
            mBtnPRF.setVisibility(View.INVISIBLE);
            mBtnBaseLine.setVisibility(View.INVISIBLE);
            mBtnPatient.setAlpha(1.0f);
            mBtnPatient.setEnabled(true);

            // With stored frames, play, clear and both save buttons are enabled; measure is
            // disabled in BM and annotate is enabled only for plain B images.
            if (cineLoop.size() > 0) {
                mBtnPlay.setAlpha(1.0f);
                mBtnPlay.setEnabled(true);
                if (isBM) {
                    mBtnMeasure.setAlpha(0.5f);
                    mBtnMeasure.setEnabled(false);
                } else {
                    mBtnMeasure.setAlpha(1.0f);
                    mBtnMeasure.setEnabled(true);
                }
                if (!isBM && !isColor && !isPW) {
                    mBtnAnnote.setAlpha(1.0f);
                    mBtnAnnote.setEnabled(true);
                } else {
                    mBtnAnnote.setAlpha(0.5f);
                    mBtnAnnote.setEnabled(false);
                }
                mBtnClear.setAlpha(1.0f);
                mBtnClear.setEnabled(true);
                mBtnSaveImage.setAlpha(1.0f);
                mBtnSaveImage.setEnabled(true);
                mBtnSaveVideo.setAlpha(1.0f);
                mBtnSaveVideo.setEnabled(true);
            } else {
                mBtnPlay.setAlpha(0.5f);
                mBtnPlay.setEnabled(false);
                mBtnMeasure.setAlpha(0.5f);
                mBtnMeasure.setEnabled(false);
                mBtnAnnote.setAlpha(0.5f);
                mBtnAnnote.setEnabled(false);
                mBtnClear.setAlpha(0.5f);
                mBtnClear.setEnabled(false);
                mBtnSaveImage.setAlpha(0.5f);
                mBtnSaveImage.setEnabled(false);
                mBtnSaveVideo.setAlpha(0.5f);
                mBtnSaveVideo.setEnabled(false);
            }
            mBtnPreset.setAlpha(1.0f);
            mBtnPreset.setEnabled(true);

            // The curve popup is disabled whenever imaging is not live.
            popLayout.setEnabled(false);
        }
        // Playback disables everything that would work on a frame that is about to change.
        if (isCineLoop) {
            mBtnPatient.setAlpha(0.5f);
            mBtnPatient.setEnabled(false);
            mBtnMeasure.setAlpha(0.5f);
            mBtnMeasure.setEnabled(false);
            mBtnAnnote.setAlpha(0.5f);
            mBtnAnnote.setEnabled(false);
            mBtnClear.setAlpha(0.5f);
            mBtnClear.setEnabled(false);
            mBtnSaveImage.setAlpha(0.5f);
            mBtnSaveImage.setEnabled(false);
            mBtnSaveVideo.setAlpha(0.5f);
            mBtnSaveVideo.setEnabled(false);
            mBtnPreset.setAlpha(0.5f);
            mBtnPreset.setEnabled(false);
        }
        // Recording also disables Wi-Fi and freeze, since frames are being replayed for the
        // encoder; after recording Wi-Fi is enabled again.
        if (isVideoRecording) {
            mBtnWifi.setEnabled(false);
            mBtnPatient.setAlpha(0.5f);
            mBtnPatient.setEnabled(false);
            mBtnFreeze.setAlpha(0.5f);
            mBtnFreeze.setEnabled(false);
            mBtnPlay.setAlpha(0.5f);
            mBtnPlay.setEnabled(false);
            mBtnMeasure.setAlpha(0.5f);
            mBtnMeasure.setEnabled(false);
            mBtnAnnote.setAlpha(0.5f);
            mBtnAnnote.setEnabled(false);
            mBtnClear.setAlpha(0.5f);
            mBtnClear.setEnabled(false);
            mBtnSaveImage.setAlpha(0.5f);
            mBtnSaveImage.setEnabled(false);
            mBtnSaveVideo.setAlpha(0.5f);
            mBtnSaveVideo.setEnabled(false);
            mBtnPreset.setAlpha(0.5f);
            mBtnPreset.setEnabled(false);
        } else {
            mBtnWifi.setEnabled(true);
        }
    }

    //当前播放的index
    int currentIndex = 0;
    // The ViewState of the newest frame from onData; the measurement menu and saveImage read its
    // data and settings.
    ViewState currentImage = null;
    // Frames kept for playback, measurement and video; capped at VideoCountMax and emptied on
    // viewer switches to or from BM, on mode changes and when live imaging resumes.
    private ArrayList<ViewState> cineLoop = new ArrayList<>();

    // Static and shared with static methods such as setImageShowInformation; starts as the idle
    // viewer until onData picks another.
    private static ScanPanel currentViewer = IdleViewer.getNullInstance();
    // Set when a frame reports isMarked, which selects BModeView; cleared when any other frame
    // arrives.
    boolean isBM = false;
    // Set for frames shown in the colour viewers; PW frames clear it.
    boolean isColor = false;
    boolean isSize = false;
    // Set for frames shown in the PW viewers; decides which measurement menu opens.
    boolean isPW = false;
    // Mirrors the anyRunning value from onRunChanged and gates freeze, the channel message and
    // reconnection.
    boolean isProbeConncet = false;
    // Mirrors the live value from onPausedChanged; cleared on disconnect.
    boolean isLive = false;
    // Enables the curve popup while live; set for colour, PW and ready frames.
    boolean isenhance = false;
    // True while the cine timer is running; the timer task, freeze, play and onData clear it.
    boolean isCineLoop = false;
    // Set in onRunChanged when the device supports spectral imaging, cleared on every device
    // change.
    boolean isEnhanceProbe = false;
    // Set for colour flow or Doppler devices; chooses the five-item mode popup over the two-item
    // one.
    boolean isColorProbe = false;
    // While true, onData and onPausedChanged ignore events so the cine list stays unchanged during
    // encoding.
    boolean isVideoRecording = false;
    // Taken from frame.settings.isCompound(); controls whether steer is available.
    boolean isLinear = false;
    // Controller state last seen in onData; a change triggers a button refresh and empties the
    // cine list.
    int currentMode = 0;
    // Name of the network used for reconnection and disconnection; written to preferences on each
    // connect.
    private String lastConnectWifi;

    // Set true by the first onRunChanged and reset to false in clearResource.
    private boolean isConnectedProbe = false;

    /**
     * 保持屏幕常亮
     *
     * @param isLive
     */
    protected void keepScreenOn(boolean isLive) {
        // Does nothing when no activity is attached, which is why clearResource calls it before
        // nulling theActivity.
        if (theActivity == null) {
            return;
        }
        if (isLive) {
            theActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            theActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // At most one countdown thread is kept; holdScreen stops the old one before starting another.
    protected HoldScreenThread holdThread = null;

    /**
     * Release the screen-on flag after 15 minutes without live imaging.
     *
     * @param hold
     */
    protected void holdScreen(boolean hold) {
        // stopHolding only sets a flag, so an old thread finishes within its current one-second
        // sleep without posting KEEP_SCREEON.
        if (hold) {
            if (holdThread != null) {
                holdThread.stopHolding();
            }
            holdThread = new HoldScreenThread();
            holdThread.start();

        } else if (holdThread != null) {
            holdThread.stopHolding();
            holdThread = null;
        }
    }

    private View popView;
    // Each popup field is set to null when dismissed, so every open inflates a new view and
    // creates a new window.
    private PopupWindow popupWindow;

    private View popupWindowViewButtonB;
    private PopupWindow popupWindowB;

    private View measurePopView;
    private PopupWindow measurePop;

    private View biopsyPopView;
    private PopupWindow biopsyPop;

    //examination list
    private Button buttonExamination;
    // Shows spinnerData in the examination popup; the list is edited in place and the adapter
    // notified.
    private ExaminationAdapter spinnerAdapter;
    private List<String> spinnerData = new ArrayList<>();
    // Assigned by reference from current.examSettings, so the clear() on disconnect empties that
    // same list.
    private List<Preset> examinations;
    private View examinationView;
    private PopupWindow examinationPop;

    /**
     * Show pop window
     */
    public void createPopupWindow(View v) {
        // Colour-capable probes get five choices (B, BM, colour, PDI, PW), others only B and BM;
        // tablets lay them out horizontally, phones vertically.
        if (isColorProbe) {
            if (isTablet(theActivity)) {
                popupWindowViewButtonB = View.inflate(theActivity, R.layout.b_popupwindow, null);
                popupWindowB = new PopupWindow(popupWindowViewButtonB, mBtnBMode.getWidth() * 4, mBtnBMode.getHeight(), true);
            } else {
                popupWindowViewButtonB = View.inflate(theActivity, R.layout.b_popupwindow_phone, null);
                popupWindowB = new PopupWindow(popupWindowViewButtonB, mBtnBMode.getWidth(), mBtnBMode.getHeight() * 4, true);
            }
            //动态计算
            int[] location = new int[2];
            mBtnBMode.getLocationOnScreen(location);
            //动态计算
            if (isTablet(theActivity)) {
                // On tablets the popup opens one pixel to the right of the mode button,
                // top-aligned with it; on phones it is anchored at the bottom left.
                popupWindowB.showAtLocation(v, Gravity.TOP | Gravity.LEFT, location[0] + mBtnBMode.getWidth() + 1, location[1]);
            } else {
                popupWindowB.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, location[0], mBtnBMode.getHeight());
            }
            popupWindowViewButtonB.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (popupWindowB != null && popupWindowB.isShowing()) {
                        popupWindowB.dismiss();
                        popupWindowB = null;

                    }
                    return false;
                }
            });

            Button b = popupWindowViewButtonB.findViewById(R.id.button_b);
            b.setOnClickListener(this);
            Button bm = popupWindowViewButtonB.findViewById(R.id.button_b_m);
            bm.setOnClickListener(this);
            Button color = popupWindowViewButtonB.findViewById(R.id.button_color);
            color.setOnClickListener(this);
            Button pdi = popupWindowViewButtonB.findViewById(R.id.button_pdi);
            pdi.setOnClickListener(this);
            Button pw = popupWindowViewButtonB.findViewById(R.id.button_pw);
            pw.setOnClickListener(this);
        } else {
            //创建弹出框
            if (isTablet(theActivity)) {
                popupWindowViewButtonB = View.inflate(theActivity, R.layout.general_b_popupwindow, null);
                popupWindowB = new PopupWindow(popupWindowViewButtonB, mBtnBMode.getWidth() * 2, mBtnBMode.getHeight(), true);
            } else {
                popupWindowViewButtonB = View.inflate(theActivity, R.layout.general_b_popupwindow_phone, null);
                popupWindowB = new PopupWindow(popupWindowViewButtonB, mBtnBMode.getWidth(), mBtnBMode.getHeight() * 2, true);
            }
            int[] location = new int[2];
            mBtnBMode.getLocationOnScreen(location);
            if (isTablet(theActivity)) {
                popupWindowB.showAtLocation(v, Gravity.TOP | Gravity.LEFT, location[0] + mBtnBMode.getWidth() + 1, location[1]);
            } else {
                popupWindowB.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, location[0], mBtnBMode.getHeight());
            }
            popupWindowViewButtonB.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (popupWindowB != null && popupWindowB.isShowing()) {
                        popupWindowB.dismiss();
                        popupWindowB = null;
                    }
                    return false;
                }
            });

            Button b = popupWindowViewButtonB.findViewById(R.id.button_b);
            b.setOnClickListener(this);
            Button bm = popupWindowViewButtonB.findViewById(R.id.button_b_m);
            bm.setOnClickListener(this);
        }

    }

    // 数据切换管理器
    public class ProbeEventListener extends EventHandler {
        /**
         * A device change resets both capability flags; onRunChanged sets them again from the new
         * device.
         */
        @Override
        public void onDeviceChanged(Examination current) {
            isColorProbe = false;
            isEnhanceProbe = false;
        }

        @Override
        public void onRunChanged(boolean anyRunning) {
            // Once a device is running, its name is shown, the examination list is rebuilt,
            // capability and flip flags are set, and its descriptor is saved as the network to
            // reconnect to.
            isConnectedProbe = true;
            isProbeConncet = anyRunning;
            if (anyRunning) {
                Examination current = theManager.getDevice();
                if (current == null) {
                    WifiLabel.setText("");
                } else {
                    WifiListAdapter.getInstance((Context) null).setConnectionState(current.descriptor, "wifi_connected");
                    // The examination button appears only for spectral devices with more than one
                    // preset.
                    if (current.supportsSpectral() && current.examSettings.size() > 1) {
                        buttonExamination.setVisibility(View.VISIBLE);
                        //找出exam 当前exam，获取presetName
                        examinations = current.examSettings;
                        spinnerData.clear();
                        // Each preset name is looked up as a string resource in the app package
                        // and its label added to spinnerData; when a name matches the current exam
                        // note, the note is replaced by that label, so a match on the second
                        // preset shows the second label.
                        String exam = current.getExamNote(current.getPresetName());
                        for (int i = 0; i < examinations.size(); i++) {
                            // Every preset name needs a string resource of the same name, since
                            // getIdentifier returns 0 when none exists and getString(0) throws.
                            int id = theActivity.getResources().getIdentifier(examinations.get(i).name, "string", theActivity.getPackageName());
                            String name = theActivity.getResources().getString(id);
                            spinnerData.add(name);
                            if (exam.equals(examinations.get(i).name)) {
                                exam = name;
                            }
                        }
                        // An empty exam note falls back to the first label; a note that matches no
                        // preset is shown as it stands.
                        if (exam == null || exam.isEmpty()) {
                            exam = spinnerData.get(0);
                        }
                        spinnerAdapter.notifyDataSetChanged();
                        buttonExamination.setEnabled(true);
                        buttonExamination.setText(exam);
                    } else {
                        buttonExamination.setEnabled(false);
                        buttonExamination.setVisibility(View.INVISIBLE);
                    }
                    WifiLabel.setText(current.descriptor);
                    // Colour flow or Doppler support selects the five-item mode popup; spectral
                    // support enables the image controls.
                    if (current.supportsColorFlow() || current.supportsDoppler()) {
                        isColorProbe = true;
                    }
                    if (current.supportsSpectral()) {
                        isEnhanceProbe = true;
                    }
                    // The shared vertical flip follows the device's revert support and is pushed
                    // at once to the general or enhance viewer if one is attached.
                    if (current.supportsRevert()) {            //代表当前处于可反转
                        ScanPanel.flipVertical = true;
                        boolean isGlobal = (currentViewer == GeneralViewer.getInstance()) | (currentViewer == EnhanceViewer.getInstance2());
                        if (isGlobal) {
                            ((GeneralViewer) currentViewer).setRevertMode(ScanPanel.flipVertical);
                        }
                    } else {
                        ScanPanel.flipVertical = false;
                        boolean isGlobal = (currentViewer == GeneralViewer.getInstance()) | (currentViewer == EnhanceViewer.getInstance2());
                        if (isGlobal) {
                            ((GeneralViewer) currentViewer).setRevertMode(ScanPanel.flipVertical);
                        }
                    }
                    //储存最后连接的WIFI
                    lastConnectWifi = current.descriptor;
                    // commit writes synchronously, so the saved name is on disk before onResume's
                    // reconnect thread can read it.
                    SharedPreferences spf = PrefsHelper.getPrefs(theActivity);
                    SharedPreferences.Editor editor2 = spf.edit();
                    editor2.putString("lastConnectWifi", lastConnectWifi);
                    editor2.commit();
                }
            } else {
                // On disconnect the live flag and the examination list are cleared and the saved
                // network is marked not connected in the Wi-Fi list.
                WifiLabel.setText("");
                isProbeConncet = false;
                isLive = false;
                if (examinations != null) {
                    examinations.clear();
                }
                spinnerData.clear();
                spinnerAdapter.notifyDataSetChanged();
                buttonExamination.setEnabled(false);
                buttonExamination.setVisibility(View.INVISIBLE);

                if (WifiConnector.getInstance((Activity) null) != null) {
                    if (lastConnectWifi != null) {
                        WifiListAdapter.getInstance((Context) null).setConnectionState(lastConnectWifi, "wifi_not_connected");      //清空连接状态
                    }
                }
            }
            // Buttons are refreshed at once here rather than waiting for the next timer tick.
            updateButtonState(); //控件状态改变
        }

        @Override
        public void onPausedChanged(boolean live) {
            // State changes are ignored during video recording so playback for the encoder is not
            // disturbed.
            if (isVideoRecording) {
                return;
            }
            // Going live keeps the screen on and cancels any countdown; pausing starts a
            // 900-second countdown that later clears the screen-on flag.
            if (live) {
                keepScreenOn(true);
                holdScreen(false);
            } else {
                holdScreen(true);
            }
            isLive = live;
            // Resuming live imaging empties the cine list and, in BM or PW, also the frame history
            // or audio buffer.
            if (ScanPanel.getCurrent() != null) {
                if (isLive) {
                    ScanPanel.getCurrent().setMode(1);
                    cineLoop.clear();
                    if (isBM) {
                        FrameHistory.getInstance().clearHistory();     //清除历史记录
                    }
                    if (isPW) {
                        AudioBuffer.getInstance().clear();     //清除历史记录
                    }
                } else {
                    ScanPanel.getCurrent().setMode(0);
                }
            }
            updateButtonState();
        }

        @Override
        public void onStepChanged(int stepIndex) {
            super.onStepChanged(stepIndex);

        }

        @Override
        public void onMessageText(String text) {
            super.onMessageText(text);
        }

        /**
         * Data callback, picks the viewer matching the frame type.
         *
         * @param frame
         */
        @Override
        public void onData(Frame frame) {


            // Each frame stops playback, is appended to the cine list, picks and feeds a viewer,
            // updates the viewer mode and counters, and is finally sent to the host as a bitmap.
            if (isVideoRecording) {
                return;
            }
            if (theActivity == null) {
                return;
            }
            // A new frame during playback cancels the cine timer so live frames take over the
            // display.
            if (isCineLoop) {
                isCineLoop = false;
                loopTimer.cancel();
                loopTimer = null;
            }
            ViewState viewState = new ViewState(frame);
            cineLoop.add(viewState);

            // With the default cap of 100, the 101st frame drops the oldest, leaving 100 frames
            // and currentIndex 99.
            if (cineLoop.size() > VideoCountMax) {
                cineLoop.remove(0);        //移除第一个 存在隐患
                if (frame.isMarked()) {
                }
            }
            currentIndex = cineLoop.size() - 1;
            currentImage = viewState;

            // Marked frames go to BModeView; switching to it empties the cine list, including the
            // frame just added.
            if (frame.isMarked()) {
                isBM = true;
                isColor = false;
                isPW = false;
                isenhance = false;
                buttonExamination.setEnabled(false);
                boolean switchNeed = false;
                if (frame.settings.supportsRevert()) {            //代表当前处于可反转
                    ScanPanel.flipVertical = true;
                } else {
                    ScanPanel.flipVertical = false;
                }
                if (currentViewer != BModeView.getInstance()) {
                    switchNeed = true;
                    currentViewer = BModeView.getInstance();
                    ScanPanel.attachTo(imageArea, currentViewer, patientView);
                    cineLoop.clear();
                }
                currentViewer.onFrame(frame);

                // Overlay text alpha is set only on a viewer switch: 10 while live, 0 while
                // frozen.
                if (switchNeed) {
                    if (ScanPanel.liveMode) {
                        BModeView.getInstance().setTextAlpha(10);
                    } else {
                        BModeView.getInstance().setTextAlpha(0);
                    }
                }
                ScanFrame current = theManager.getController();
                Examination presets = theManager.getDevice();
                // On spectral devices with biopsy enhancement, BM turns steering off with
                // applySteering(false, 0.0f, 0).
                if (presets.supportsSpectral() && presets.supportsBiopsyEnhance()) {
                    ((ImageSettings) current).applySteering(false, 0.0f, 0);
                }
            } else {
                // Leaving BM empties the cine list because its frames belong to the BM viewer.
                if (currentViewer == BModeView.getInstance()) {
                    cineLoop.clear(); //bm返回时清除
                }

                if (frame.settings.isCompound()) {
                    isLinear = true;
                } else {
                    isLinear = false;
                }

                // Checks in order pick the viewer: archived or compressed gives ColorModeView,
                // looping gives PwExView, frozen or paused gives ColorViewer, mirrored gives
                // PwViewer, ready gives EnhanceViewer, anything else GeneralViewer; the first
                // match wins.
                if (frame.isArchived() || frame.isCompressed()) {
                    // Colour views turn off the vertical flip and push that to the viewer attached
                    // before the switch.
                    if (ScanPanel.flipVertical) {
                        ScanPanel.flipVertical = false;
                        ((GeneralViewer) currentViewer).setRevertMode(ScanPanel.flipVertical);
                    }

                    isColor = true;
                    isPW = false;
                    isenhance = true;
                    buttonExamination.setEnabled(false);
                    boolean switchNeed = false;
                    if (currentViewer != ColorModeView.getInstance3()) {
                        switchNeed = true;
                    }
                    currentViewer = ColorModeView.getInstance3();
                    ScanPanel.attachTo(imageArea, currentViewer, patientView);
                    currentViewer.onFrame(frame);
                    // Measurements saved with this frame are shown with it.
                    currentViewer.onMeasureResult(currentImage.measurement);
                    currentViewer.setHandler(handler);

                    if (switchNeed) {
                        if (ScanPanel.liveMode) {
                            currentViewer.setTextAlpha(10);
                        } else {
                            currentViewer.setTextAlpha(0);
                        }
                    }

                } else {
                    if (frame.isLooping()) {
                        if (ScanPanel.flipVertical) {
                            ScanPanel.flipVertical = false;
                        }
                        // Looping frames also feed their audio chunk to the player as they arrive.
                        AudioPlayer.getInstance().playAudioChunk((PwFrame) frame);     //播放
                        isPW = true;
                        isColor = false;
                        isenhance = true;
                        buttonExamination.setEnabled(false);
                        boolean switchNeed = false;
                        if (currentViewer != PwExView.getInstance4()) {
                            switchNeed = true;
                        }
                        currentViewer = PwExView.getInstance4();
                        ScanPanel.attachTo(imageArea, currentViewer, patientView);
                        currentViewer.onFrame(frame);
                        currentViewer.onMeasureResult(currentImage.measurement);

                        if (switchNeed) {
                            if (ScanPanel.liveMode) {
                                currentViewer.setTextAlpha(10);
                            } else {
                                currentViewer.setTextAlpha(0);
                            }
                        }

                    } else if (frame.isFrozen() || frame.isPaused()) {
                        if (ScanPanel.flipVertical) {
                            ScanPanel.flipVertical = false;
                            ((GeneralViewer) currentViewer).setRevertMode(ScanPanel.flipVertical);
                        }

                        isColor = true;
                        isPW = false;
                        isenhance = true;
                        buttonExamination.setEnabled(false);
                        boolean switchNeed = false;
                        if (currentViewer != ColorViewer.getColorInstance()) {
                            switchNeed = true;
                        }
                        currentViewer = ColorViewer.getColorInstance();
                        ScanPanel.attachTo(imageArea, currentViewer, patientView);
                        currentViewer.onFrame(frame);
                        currentViewer.onMeasureResult(currentImage.measurement);
                        currentViewer.setHandler(handler);

                        if (switchNeed) {
                            if (ScanPanel.liveMode) {
                                currentViewer.setTextAlpha(10);
                            } else {
                                currentViewer.setTextAlpha(0);
                            }
                        }

                    } else if (frame.isMirrored()) {
                        if (ScanPanel.flipVertical) {
                            ScanPanel.flipVertical = false;
                        }

                        // Mirrored frames play their audio frame before the PW viewer is attached.
                        AudioPlayer.getInstance().playAudioFrame((AudioFrame) frame);     //播放
                        isPW = true;
                        isColor = false;
                        isenhance = true;
                        buttonExamination.setEnabled(false);
                        boolean switchNeed = false;
                        if (currentViewer != PwViewer.getInstance()) {
                            switchNeed = true;
                        }
                        currentViewer = PwViewer.getInstance();
                        ScanPanel.attachTo(imageArea, currentViewer, patientView);
                        currentViewer.onFrame(frame);
                        currentViewer.onMeasureResult(currentImage.measurement);

                        if (switchNeed) {
                            if (ScanPanel.liveMode) {
                                currentViewer.setTextAlpha(10);
                            } else {
                                currentViewer.setTextAlpha(0);
                            }
                        }

                    } else if (frame.isReady()) {
                        isColor = false;
                        isPW = false;
                        isenhance = true;
                        // The examination button is enabled only for ready frames; every other
                        // path disables it.
                        buttonExamination.setEnabled(true);
                        boolean switchNeed = false;
                        if (currentViewer != EnhanceViewer.getInstance2()) {
                            switchNeed = true;
                        }
                        currentViewer = EnhanceViewer.getInstance2();
                        ScanPanel.attachTo(imageArea, currentViewer, patientView);
                        currentViewer.onFrame(currentImage.data);
                        currentViewer.onMeasureResult(currentImage.measurement);
                        currentViewer.setHandler(handler);
                        if (switchNeed) {
                            if (ScanPanel.liveMode) {
                                currentViewer.setTextAlpha(10);
                            } else {
                                currentViewer.setTextAlpha(0);
                            }
                        }

                    } else {
                        isColor = false;
                        isPW = false;
                        isenhance = false;
                        buttonExamination.setEnabled(false);
                        boolean switchNeed = false;
                        if (currentViewer != GeneralViewer.getInstance()) {
                            switchNeed = true;
                        }
                        currentViewer = GeneralViewer.getInstance();
                        ScanPanel.attachTo(imageArea, currentViewer, patientView);
                        currentViewer.onFrame(currentImage.data);
                        currentViewer.onMeasureResult(currentImage.measurement);
                        currentViewer.setHandler(handler);

                        if (switchNeed) {
                            if (ScanPanel.liveMode) {
                                currentViewer.setTextAlpha(10);
                            } else {
                                currentViewer.setTextAlpha(0);
                            }
                        }
                    }
                }

                // When leaving BM, biopsy enhancement is switched off on devices that support it.
                if (isBM) {
                    Examination presets = theManager.getDevice();
                    if (presets.supportsSpectral() && presets.supportsBiopsyEnhance()) {
                        ((EnhanceViewer) currentViewer).setBiopsyEnhance(false);
                    }
                }
                isBM = false;
            }
            // The viewer mode follows whether the controller is enabled; a state change refreshes
            // buttons and empties the cine list so frames of different modes are not mixed.
            ScanFrame current = ConnectionManager.getInstance((Context) null).getController();
            if (current != null) {
                if (current.isEnabled()) {
                    currentViewer.setMode(1);
                } else {
                    currentViewer.setMode(0);
                }
                int mode = current.getState();
                if (mode != currentMode) {
                    currentMode = mode;
                    updateButtonState(); //控件状态改变
                    cineLoop.clear();
                }
            }
            // Marker highlighting is turned on for tablets.
            currentViewer.setMarkerHighlight(isTablet(theActivity));
            // The counter is 1-based: with 100 frames and currentIndex 99 it shows 100 of 100.
            currentViewer.setFrameIndex(currentIndex + 1, cineLoop.size());
            if (wirelessUSGCallback != null) {
                // The host receives a freshly captured bitmap of imageArea for each frame it
                // shows.
                wirelessUSGCallback.onRealTimeImage(imageArea2Bitmap());
            }
        }

        /**
         * Rebuilds the examination button and list the same way onRunChanged does, without
         * touching connection flags.
         */
        @Override
        public void onStopped() {
            Examination current = theManager.getDevice();
            if (current != null) {
                if (current.supportsSpectral() && current.examSettings.size() > 1) {
                    buttonExamination.setVisibility(View.VISIBLE);
                    //找出exam 当前exam，获取presetName
                    examinations = current.examSettings;
                    spinnerData.clear();
                    String exam = current.getExamNote(current.getPresetName());
                    for (int i = 0; i < examinations.size(); i++) {
                        int id = theActivity.getResources().getIdentifier(examinations.get(i).name, "string", theActivity.getPackageName());
                        String name = theActivity.getResources().getString(id);
                        spinnerData.add(name);
                        if (exam.equals(examinations.get(i).name)) {
                            exam = name;
                        }
                    }
                    if (exam == null || exam.isEmpty()) {
                        exam = spinnerData.get(0);
                    }
                    spinnerAdapter.notifyDataSetChanged();
                    buttonExamination.setEnabled(true);
                    buttonExamination.setText(exam);
                } else {
                    buttonExamination.setEnabled(false);
                    buttonExamination.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 播放图片
     *
     * @param index
     */
    private void playImage(int index, int mode) {
        // Replays a stored frame: mirrored and looping frames replay their audio, the viewer is
        // attached again, measurements are shown except for BM frames, and mode is 0 from the
        // handler or 1 from captureFrame.
        ViewState state = cineLoop.get(index);
        if (state.data.isMirrored()) {
            AudioPlayer.getInstance().playAudioFrame((AudioFrame) state.data);
        } else if (state.data.isLooping()) {
            AudioPlayer.getInstance().playAudioChunk((PwFrame) state.data);
        }
        ScanPanel.attachTo(imageArea, currentViewer, patientView);
        currentViewer.onFrame(state.data);
        if (!state.data.isMarked()) {
            currentViewer.onMeasureResult(state.measurement);
        }
        currentViewer.setFrameIndex(index + 1, cineLoop.size());
        currentViewer.setMode(mode);
    }

    // Passed to VideoEncoder by saveVideo; captureFrame renders one stored frame per call and
    // onVideoSaved restores the screen afterwards.
    public class VideoRecordingCallback {
        public Bitmap captureFrame(int frameIndex, int width, int height) {
            // An index outside the cine list yields null instead of a bitmap.
            if (frameIndex < 0 || frameIndex >= cineLoop.size()) {
                return null;
            }

            // The frame is drawn into the live viewer first, so the capture below shows that
            // stored frame.
            playImage(frameIndex, 1);

            View view = imageArea;
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                    view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view's background, or white when there is none, is painted before the view so
            // the capture has no transparent areas.
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            view.draw(canvas);

            Matrix matrix = new Matrix();
            // Scale factors map the view size to the requested size; a 1000 by 800 view encoded at
            // 1008 by 800 is stretched by 1.008 horizontally.
            matrix.setScale((float) width / view.getWidth(),
                    (float) height / view.getHeight());
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, view.getWidth(), view.getHeight(),
                    matrix, false);

            if (theActivity != null) {
                videoProgressLabel.setVisibility(View.VISIBLE);
                videoProgressBar.setVisibility(View.VISIBLE);
                // Progress uses integer math on the index, so with 100 frames index 25 shows 25%
                // and the last index shows 99%.
                videoProgressLabel.setText(frameIndex * 100 / cineLoop.size() + "%");
            }
            return scaledBitmap;
        }

        /**
         * Restores the viewer to mode 0 at the saved play position, removes the snapshot cover,
         * ends recording and refreshes the buttons before any toast.
         */
        public void onVideoSaved(String videoPath) {
            currentViewer.setMode(0);
            currentViewer.setFrameIndex(currentIndex + 1, cineLoop.size());

            CopyView.setVisibility(View.INVISIBLE);
            isVideoRecording = false;
            updateButtonState();

            if (theActivity != null) {
                videoProgressBar.setVisibility(View.INVISIBLE);
                videoProgressLabel.setVisibility(View.INVISIBLE);

                // null: the video failed and was not saved
                if (videoPath != null) {
                    Toast toast = Toast.makeText(theActivity,
                            theActivity.getResources().getString(R.string.video_complete), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int vid = seekBar.getId();
        if (vid == R.id.pop_seek1) {
            ScanFrame current = theManager.getController();
            if (current != null) {
                if (current.scan.supportsSpectral()) {
                    ((ImageSettings) current).setCurveValue(progress, 0);
                }
            }
        } else if (vid == R.id.pop_seek2) {
            ScanFrame current = theManager.getController();
            if (current != null) {
                if (current.scan.supportsSpectral()) {
                    ((ImageSettings) current).setCurveValue(progress, 1);
                }
            }
        } else if (vid == R.id.pop_seek3) {
            ScanFrame current = theManager.getController();
            if (current != null) {
                if (current.scan.supportsSpectral()) {
                    ((ImageSettings) current).setCurveValue(progress, 2);
                }
            }
        } else if (vid == R.id.pop_seek4) {
            ScanFrame current = theManager.getController();
            if (current != null) {
                if (current.scan.supportsSpectral()) {
                    ((ImageSettings) current).setCurveValue(progress, 3);
                }
            }
        } else if (vid == R.id.pop_seek5) {
            ScanFrame current = theManager.getController();
            if (current != null) {
                if (current.scan.supportsSpectral()) {
                    ((ImageSettings) current).setCurveValue(progress, 4);
                }
            }
        } else if (vid == R.id.pop_seek6) {
            ScanFrame current = theManager.getController();
            if (current != null) {
                if (current.scan.supportsSpectral()) {
                    ((ImageSettings) current).setCurveValue(progress, 5);
                }
            }
        } else if (vid == R.id.pop_seek7) {
            ScanFrame current = theManager.getController();
            if (current != null) {
                if (current.scan.supportsSpectral()) {
                    ((ImageSettings) current).setCurveValue(progress, 6);
                }
            }
        } else if (vid == R.id.pop_seek8) {
            ScanFrame current = theManager.getController();
            if (current != null) {
                if (current.scan.supportsSpectral()) {
                    ((ImageSettings) current).setCurveValue(progress, 7);
                }
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * 判断是平板还是手机
     *
     * @param context
     * @return
     */
    public static boolean isTablet(Context context) {
        // Compares the screen size class against LARGE, so large and extra-large screens count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Cancelled when the view is destroyed; onCreateView starts a new one.
    Timer patchTimer;

    //定时更新button状态
    void initPatch() {
        // Posts BUTTON_STATE_UPDATE at once and then every 1000 ms until clearResource cancels the
        // timer.
        patchTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = BUTTON_STATE_UPDATE;
                handler.sendMessage(msg);
            }
        };
        patchTimer.schedule(timerTask, 0, 1000);
    }

    // 定位权限处理
    final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 111;

    // 应用Gps扫描
    private boolean checkWifiPermission() {
        // Holds at most two missing permissions; a null slot means that permission is already
        // granted.
        String[] strings = new String[2];
        // With location services off, a toast is shown and the location settings opened with
        // request code 1315; the permission check continues regardless.
        if (!isLocationEnabled(theActivity)) {
            Toast.makeText(theActivity, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 1315);
        }
        // Check to see if the GPS permission has been granted
        if (ActivityCompat.checkSelfPermission(theActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            strings[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        // Check to see if the ACCESS_COARSE_LOCATION permission has been granted
        if (ActivityCompat.checkSelfPermission(theActivity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            strings[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
        }
        // Only missing permissions are requested: with one missing, the array holds just that one.
        // Returning false means a request is in progress and the popup is not shown yet.
        if (strings[0] != null || strings[1] != null) {      //存在未申请权限
            if (strings[0] == null || strings[1] == null) {
                strings = new String[]{strings[0] != null ? strings[0] : strings[1]};
            }
            ActivityCompat.requestPermissions(theActivity, strings, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else {
            return true;
        }
        return false;
    }

    /**
     * 判定是否开启定位服务
     *
     * @param context
     * @return
     */
    public final boolean isLocationEnabled(final Context context) {
        // Location counts as enabled when either the GPS or the network provider is on.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);  // gps定位
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);//网络定位服务
        if (!gps && !network) {
            return false;
        }
        return true;
    }

    /**
     * 判断系统中是否存在可用的GPS。
     */
    public boolean hasGPSDevice(Context context) {
        // True only when the system has a location manager whose provider list includes GPS.
        final LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mgr == null)
            return false;
        final List<String> providers = mgr.getAllProviders();
        if (providers == null)
            return false;
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    //保持屏幕使用
    protected class HoldScreenThread extends Thread {
        /**
         * Cleared by stopHolding; checked once per second by the loop and again before posting.
         */
        boolean running = true;

        public void stopHolding() {
            running = false;
        }

        @Override
        public void run() {
            // 900 iterations of a one-second sleep give a 15-minute countdown.
            int count = 900;
            while (running && count > 0) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                count--;
            }
            // A stopped thread exits without posting, so a cancelled countdown never clears the
            // flag.
            if (running) {
                Message msg = new Message();
                msg.what = KEEP_SCREEON;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 设置单独的图片是否显示文字
     *
     * @param showText
     */
    public static void setImageShowInformation(boolean showText) {
        // Applies the text setting to whichever viewer is current, through a static entry point
        // the host can call.
        currentViewer.applyLiveState(showText, true);
    }

    //存储图片
    private void saveImage() {
        // Without storage permission, both storage permissions are requested and the save stops;
        // onRequestPermissionsResult calls saveImage again after a grant.
        if (ActivityCompat.checkSelfPermission(theActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SAVE_IMAGE);
            return;

        }
        // One capture feeds the report image list, the image save (type 1) and the DICOM save, so
        // all three show the same picture.
        Bitmap bitmap = imageArea2Bitmap();
        if (enableReportImagesList) {
            ReportImage reportImage = new ReportImage(bitmap);
            ReportImageAdapter.getInstance((Context) null).addItem(reportImage);
            createReportImagesPop();
        }
        ImageSaver.saveImage(theActivity, PatientName, bitmap, 1, wirelessUSGCallback, getPatient(currentPatient));

        ImageSaver.saveDcm(theActivity, bitmap, currentPatient,  currentImage.data, PatientName, wirelessUSGCallback);
    }

    private void saveVideo() {
        if (ActivityCompat.checkSelfPermission(theActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SAVE_VIDEO);
            return;

        }
        // The current screen is frozen under CopyView while recording; isVideoRecording then
        // blocks new frames and state changes until onVideoSaved.
        Bitmap bm = imageArea2Bitmap();
        CopyView.setImageBitmap(bm);
        CopyView.setVisibility(View.VISIBLE);
        isVideoRecording = true;
        updateButtonState();

        VideoRecordingCallback callback = new VideoRecordingCallback();

        VideoEncoder encoder = VideoEncoder.getInstance();
        encoder.setCallback(callback);
        int w = imageArea.getWidth();
        int h = imageArea.getHeight();
        // Width and height are rounded to the nearest multiple of 16, ties rounding up: 1000
        // becomes 1008 and 1090 becomes 1088.
        w = (w + 8) / 16 * 16;
        h = (h + 8) / 16 * 16;
        // The encoder is told how many frames the cine list holds; captureFrame returns null for
        // any index beyond it.
        int frameCount = cineLoop.size();

        encoder.start(theActivity, frameCount, w, h);
    }

    // Reports the finished video and patient to the host, then broadcasts a media scan for the
    // file so it appears in media listings; nothing happens without an activity.
    public static void postVideoing(String videoPath) {
        if (theActivity == null) {
            return;
        }
        if (wirelessUSGCallback != null) {
            wirelessUSGCallback.onSaveVideo(videoPath, getPatient(currentPatient));
        }
        theActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + videoPath)));
    }


    public static Bitmap imageArea2Bitmap() {
        // Captures whatever imageArea currently shows through ImageSaver.
        return ImageSaver.captureView(imageArea);
    }


    public static void saveReport(Bitmap bitmap) {
        // Report images use type 2, unlike the type 1 used by saveImage.
        ImageSaver.saveImage(theActivity, PatientName, bitmap, 2, wirelessUSGCallback, getPatient(currentPatient));
    }

    // Builds a single-quoted object with the same keys, and the same yyyy-MM-dd date, that
    // setPatientInfo reads. Gender is written as a bare number. A quote or backslash in the name or
    // ID is escaped with a backslash.
    public static String getPatient(RecordItem record) {
        // The record must have a name, ID and date, since each is read without a null check before
        // formatting.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String birth = formatter.format(record.getDate());

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("'Patient_Name'").append(":").append("'").append(record.getName().replace("\\", "\\\\").replace("'", "\\'")).append("',");
        builder.append("'Patient_ID'").append(":").append("'").append(record.getPatientId().replace("\\", "\\\\").replace("'", "\\'")).append("',");
        builder.append("'Patient_Gender'").append(":").append(record.getGender()).append(",");
        builder.append("'Patient_Birth'").append(":").append("'").append(birth).append("'");
        builder.append("}");
        return builder.toString();
    }


    // Static and cleared by clearResource, so a host must register again after the view has been
    // destroyed.
    private static WirelessUSGCallback wirelessUSGCallback;

    public static void registerCallback(WirelessUSGCallback callback) {
        wirelessUSGCallback = callback;
    }

    // Public static storage location that setDefaultPath replaces.
    public static String defaultPath = "WirelessUSG";

    public static void setPatientInfo(String info) {
        // A null string is ignored, and the report image list is cleared before parsing.
        if (info == null) {
            return;
        }
        if (ReportImageAdapter.getInstance(theActivity) != null) {
            ReportImageAdapter.getInstance(theActivity).clearItems();
        }
        JSONObject temp = null;
        try {
            temp = new JSONObject(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSON parse failure leaves json null and the patient unchanged.
        JSONObject json = temp;
        if (json != null) {
            try {
                // Fields are set one by one, so a missing key stops partway: without
                // Patient_Gender, the ID and name are updated but gender and birth date keep their
                // old values.
                currentPatient.setPatientId(json.getString("Patient_ID"));

                currentPatient.setName(json.getString("Patient_Name"));
                currentPatient.setGender(json.getInt("Patient_Gender"));
                String birth = json.getString("Patient_Birth");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date = formatter.parse(birth);
                currentPatient.setDate(date);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
    // Replaces the static storage location read by other code.
    public static void setDefaultPath(String path){
        defaultPath = path;
    }
    // Set by the host; when true the Wi-Fi button calls onWifiConnecting instead of showing the
    // network list.
    private static boolean disableWifiConnection = false;

    public static void setDisableWifiConnection(boolean disbaleWifi) {
        disableWifiConnection = disbaleWifi;
    }

    // Opens the report images popup; shown only when the list feature is enabled before initView.
    private ImageButton imagesPop;
    // Read in initView to show the images button and in saveImage to add each saved image to the
    // report list.
    protected static boolean enableReportImagesList = false;

    private View reportImagesView;
    private PopupWindow reportImagesPop;

    // The popup is a fixed 300 px wide, as tall as the image area, placed at the right edge just
    // below the version label, listing the report images adapter.
    private void createReportImagesPop() {
        reportImagesView = LayoutInflater.from(theActivity).inflate(R.layout.report_images_popupwindow, null, false);
        reportImagesPop = new PopupWindow(reportImagesView, 300, imageArea.getHeight(), true);

        int[] loc = new int[2];
        mVersionLabel.getLocationOnScreen(loc);
        int x = 0;
        int y = (int) (loc[1] + mVersionLabel.getHeight() + 0.5f);
        reportImagesPop.showAtLocation(imagesPop, Gravity.TOP | Gravity.RIGHT, x, y);
        reportImagesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (reportImagesPop != null && reportImagesPop.isShowing()) {
                    reportImagesPop.dismiss();
                    reportImagesPop = null;
                }
                return false;
            }
        });
        ListView lv = reportImagesView.findViewById(R.id.report_images_list);
        lv.setAdapter(ReportImageAdapter.getInstance(theActivity));



    }


    // Must be called before the view is created for the images button to appear.
    public static void setEnableReportImagesList(Boolean isOpen) {
        enableReportImagesList = isOpen;
    }

    // The report template JSON is handed directly to ReportBridge.
    public static void setReportTemplate(String jsonStr) {
        ReportBridge.setListJson(jsonStr);
    }

    // Static report type set by the host through setReportType.
    protected static int reportType = 0;

    public static void setReportType(int type) {
        reportType = type;
    }
}
