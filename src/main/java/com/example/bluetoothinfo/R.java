package com.example.bluetoothinfo;

public final class R {
    private R() {}
    
    public static final class layout {
        private layout() {}
        public static int activity_device_scan = 2131427358;
        public static int activity_connected_device = 2131427356;
        public static int activity_edit_config = 2131427359;
        public static int dialog_loading = 2131427381;
        public static int dialog_calibrate = 2131427378;
        public static int activity_device_files = 2131427357;
        public static int row_device = 2131427441;
        public static int row_file = 2131427442;
        public static int dialog_downloaded_file_info = 2131427380;
        public static int dialog_confirm_delete_file = 2131427379;
        public static int activity_main = 2131427360;
        public static int activity_splash = 2131427361;
    }
    
    public static final class id {
        private id() {}
        // Device scan
        public static int recycler = 2131231103;
        public static int status = 2131231165;
        public static int detail = 2131230883;
        public static int name = 2131231048;
        public static int btnScan = 2131230834;
        public static int btnFindDevices = 2131230828;
        
        // Connected device
        public static int tvConnectedInfo = 2131231221;
        public static int btnDisconnect = 2131230818;
        public static int btnConnect = 2131230817;
        public static int btnPair = 2131230831;
        public static int btnCloseLid = 2131230814;
        public static int btnOpenLid = 2131230830;
        public static int btnFanOn = 2131230823;
        public static int btnFanOff = 2131230822;
        public static int btnCalibrate = 2131230810;
        public static int btnCalibrateStart = 2131230813;
        public static int btnCalibrateBackground = 2131230811;
        public static int btnCalibrateCancel = 2131230812;
        public static int btnUsePhoneWifi = 2131230837;
        public static int btnTestWifi = 2131230835;
        public static int progressLoading = 2131231097;
        public static int tvLoadingMessage = 2131231235;
        public static int btnEditConfig = 2131230820;
        public static int btnDownloadData = 2131230819;
        public static int recyclerFiles = 2131231104;
        public static int downloadedFilesList = 2131230891;
        public static int tvDownloadedFilesEmpty = 2131231227;
        public static int toolbar = 2131231205;
        public static int scrollView = 2131231121;
        public static int inputGuide = 2131230960;
        public static int etCalibratePpm = 2131230911;
        public static int btnLoadingOk = 2131230829;
        public static int btnConfirmDeleteCancel = 2131230815;
        public static int btnConfirmDeleteDelete = 2131230816;
        public static int tvConfirmDeleteTitle = 2131231220;
        public static int tvConfirmDeleteMessage = 2131231219;
        public static int btnFileInfoExport = 2131230826;
        public static int btnFileInfoUpload = 2131230827;
        public static int btnFileInfoDelete = 2131230825;
        public static int btnFileInfoClose = 2131230824;
        public static int btnRefreshDownloadedFiles = 2131230832;
        public static int tvFileName = 2131231228;
        public static int tvFileStatus = 2131231229;
        public static int tvDialogFileName = 2131231222;
        public static int tvDialogFileSize = 2131231224;
        public static int tvDialogFilePath = 2131231223;
        public static int tvDialogUploadStatus = 2131231226;
        public static int tvDialogFileTimestamp = 2131231225;
        public static int tvCalibrateStatus = 2131231218;
        public static int tvCalibratePpmError = 2131231217;
        public static int tvLiveCo2 = 2131231231;
        public static int tvLiveTemp = 2131231234;
        public static int tvLiveRh = 2131231233;
        public static int tvLivePressure = 2131231232;
        public static int tvLiveBatVolt = 2131231230;
        
        // Edit config - input fields
        public static int etDeviceLabel = 2131230913;
        public static int etSampleFrequency = 2131230916;
        public static int etWifiAp = 2131230918;
        public static int etWifiPw = 2131230919;
        public static int btnToggleWifiPw = 2131230836;
        public static int cbWifiEnabled = 2131230842;
        public static int cbFanDuringSampling = 2131230840;
        public static int cbSleepEnabled = 2131230841;
        public static int etClosedStateSampleCount = 2131230912;
        public static int etOpenStateSampleCount = 2131230915;
        public static int etFanPrerun = 2131230914;
        public static int etSleepDuration = 2131230917;

        // Edit config - input labels
        public static int lblDeviceLabel = 2131230971;
        public static int lblSampleFrequency = 2131230975;
        public static int lblWifiAp = 2131230978;
        public static int lblWifiPw = 2131230980;
        public static int lblWifiEnabled = 2131230979;
        public static int lblFanDuringSampling = 2131230972;
        public static int lblSleepEnabled = 2131230977;
        public static int lblClosedStateSampleCount = 2131230970;
        public static int lblOpenStateSampleCount = 2131230974;
        public static int lblFanPrerun = 2131230973;
        public static int lblSleepDuration = 2131230976;
        public static int btnSaveConfig = 2131230833;
        
        // Toolbar menu
        public static int action_esn_key = 2131230778;
        public static int action_esn_load = 2131230779;
        public static int btnEsnSettings = 2131230821;
    }

    public static final class menu {
        private menu() {}
        public static int menu_edit_config = 2131558400;
    }
    
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034208;
        public static int black = 2131034145;
        public static int white = 2131034884;
    }
    
    public static final class drawable {
        private drawable() {}
        public static int hsi_logo = 2131165321;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_close_24 = 2131165331;
        public static int ic_refresh_24 = 2131165342;
        public static int ic_settings_24 = 2131165344;
        public static int ic_visibility_24 = 2131165345;
        public static int ic_visibility_off_24 = 2131165346;
        public static int transparent_icon = 2131165423;
    }
    
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int app_title = 2131755037;
        public static int main_subtitle = 2131755188;
        public static int device_scanner_title = 2131755111;
        public static int device_scanner_description = 2131755110;
        public static int connected_device_title = 2131755076;
        public static int disconnect = 2131755115;
        public static int disconnecting = 2131755116;
        public static int device_pairing = 2131755109;
        public static int close_lid = 2131755068;
        public static int open_lid = 2131755277;
        public static int fan_on = 2131755148;
        public static int fan_off = 2131755147;
        public static int calibrate_button = 2131755047;
        public static int calibrate_title = 2131755053;
        public static int calibrate_explanation = 2131755049;
        public static int calibrate_ppm_hint = 2131755050;
        public static int calibrate_start = 2131755052;
        public static int cancel = 2131755062;
        public static int connect = 2131755075;
        public static int calibrating = 2131755054;
        public static int close = 2131755067;
        public static int unknown_device_name = 2131755311;
        public static int use_phone_wifi = 2131755314;
        public static int test_wifi = 2131755310;
        public static int loading = 2131755171;
        public static int edit_config = 2131755125;
        public static int download_data = 2131755117;
        public static int downloading = 2131755124;
        public static int file_size_bytes = 2131755152;
        public static int file_size_label = 2131755153;
        public static int file_path_label = 2131755151;
        public static int device_name = 2131755105;
        public static int device_status_available = 2131755112;
        public static int device_status_not_available = 2131755113;
        public static int device_status_unavailable = 2131755114;
        public static int fw_check_up_to_date = 2131755157;
        public static int collapse_section_indicator = 2131755071;
        public static int expand_section_indicator = 2131755139;
        public static int co2_label = 2131755070;
        public static int temp_label = 2131755309;
        public static int rh_label = 2131755286;
        public static int pressure_label = 2131755284;
        public static int batvolt_label = 2131755039;
        public static int missing_live_value = 2131755211;
        public static int selfcal_stop = 2131755300;
        public static int selfcal_waiting = 2131755303;
        public static int selfcal_timeout = 2131755302;
        public static int selfcal_success = 2131755301;
        public static int selfcal_progress_filling = 2131755299;
        public static int selfcal_progress = 2131755298;
        public static int selfcal_background = 2131755296;
        public static int sample_frequency = 2131755287;
        public static int wifi_ap = 2131755315;
        public static int wifi_password = 2131755317;
        public static int show_password = 2131755304;
        public static int hide_password = 2131755168;
        public static int wifi_enabled = 2131755316;
        public static int fan_during_sampling = 2131755146;
        public static int enable_sleep = 2131755126;
        public static int samples_per_cycle = 2131755288;
        public static int closed_sample_count = 2131755069;
        public static int open_sample_count = 2131755278;
        public static int fan_prerun_secs = 2131755149;
        public static int sleep_duration = 2131755307;
        public static int save = 2131755289;
        public static int download_incomplete = 2131755118;
        public static int downloaded = 2131755119;
        public static int refresh_downloaded_files = 2131755285;
        public static int downloaded_files_title = 2131755123;
        public static int no_downloaded_files = 2131755275;
        public static int device_name_placeholder = 2131755106;
        public static int device_details_placeholder = 2131755081;
        public static int downloaded_file_summary = 2131755121;
        public static int downloaded_file_type = 2131755122;
        public static int downloaded_device_id_label = 2131755120;
        public static int device_name_with_type = 2131755107;
        public static int device_file_name_with_size = 2131755082;
        public static int file_downloaded_label = 2131755150;
        public static int upload_status_label = 2131755313;
        public static int ok = 2131755276;
        public static int bluetooth_required = 2131755040;
        public static int device_pair = 2131755108;
        public static int nearby_devices_title = 2131755274;
        public static int find_devices = 2131755154;
        public static int scan_again = 2131755291;
        public static int fw_check_skipped = 2131755156;
        public static int config_load_failed = 2131755072;
        public static int saving_config = 2131755290;
        public static int config_save_failed = 2131755073;
        public static int calibrate_default_ppm = 2131755048;
        public static int calibrate_ppm_range_error = 2131755051;
        public static int selfcal_background_toast = 2131755297;
        public static int connection_type_classic = 2131755078;
        public static int connection_type_ble = 2131755077;
        public static int esn_api_key = 2131755129;
        public static int esn_pushed = 2131755136;
        public static int esn_loaded = 2131755134;
        public static int esn_no_key = 2131755135;
        public static int esn_sync_failed = 2131755137;
        public static int esn_syncing = 2131755138;
        public static int esn_load = 2131755133;
        public static int delete_file_title = 2131755080;
        public static int confirm_delete_downloaded_file_message = 2131755074;
        public static int delete = 2131755079;
        public static int export = 2131755140;
        public static int upload = 2131755312;
        public static int esn_key_title = 2131755132;
        public static int esn_key_hint = 2131755130;
        public static int esn_key_saved = 2131755131;
        public static int fw_update_message = 2131755160;
        public static int fw_update_starting = 2131755164;
        public static int fw_update_no_update = 2131755162;
        public static int fw_update_no_wifi = 2131755163;
        public static int fw_update_title = 2131755165;
        public static int fw_update_yes = 2131755166;
        public static int fw_update_no = 2131755161;
        public static int fw_update_failed = 2131755158;
        public static int fw_update_low_battery = 2131755159;
        public static int fw_check_available = 2131755155;
        public static int device_files_title = 2131755083;
        public static int export_success = 2131755142;
        public static int export_failed = 2131755141;
        public static int wifi_ssid_permission_needed = 2131755318;
        public static int wifi_ssid_unavailable = 2131755319;
        public static int device_message_success = 2131755100;
        public static int device_message_busy = 2131755084;
        public static int device_message_open_lid_success = 2131755098;
        public static int device_message_open_lid_failed = 2131755097;
        public static int device_message_close_lid_success = 2131755090;
        public static int device_message_close_lid_failed = 2131755089;
        public static int device_message_update_started = 2131755104;
        public static int device_message_fan_on_success = 2131755094;
        public static int device_message_fan_off_success = 2131755093;
        public static int device_message_fan_failed = 2131755092;
        public static int device_message_calibrate_failed = 2131755086;
        public static int device_message_calibrate_too_soon = 2131755088;
        public static int device_message_calibrate_bad_ppm = 2131755085;
        public static int device_message_calibrate_success = 2131755087;
        public static int device_message_test_wifi_success = 2131755102;
        public static int device_message_test_wifi_failed = 2131755101;
        public static int device_message_no_response = 2131755096;
        public static int device_message_send_failed = 2131755099;
        public static int device_message_generic_error = 2131755095;
        public static int device_message_unknown_error = 2131755103;
        public static int device_message_connection_lost = 2131755091;
    }

    public static final class style {
        private style() {}
        public static int Theme_HSILoggerControl = 2131821102;
        public static int Theme_HSILoggerControl_NoAnim = 2131821103;
        public static int Theme_HSILoggerControl_Splash = 2131821104;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }

    public static final class plurals {
        private plurals() {}
        public static int downloaded_file_count = 2131689472;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623938;
        public static int ic_launcher_foreground = 2131623937;
    }
}
