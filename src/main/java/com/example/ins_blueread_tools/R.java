package com.example.ins_blueread_tools;

/**
 * Aggregates resource IDs for this module.
 */
public final class R {
    private R() {}
    public static final class animator {

        public static int rotate=0x7f020006;

        private animator() {}
    }
    public static final class color {

        public static int black=0x7f050021;

        public static int colorPrimary=0x7f05002c;

        public static int colorSecondary=0x7f05002d;

        public static int ic_launcher_background=0x7f050043;

        public static int rx=0x7f05005c;

        public static int rx_back=0x7f05005d;

        public static int scan_square=0x7f05005e;

        public static int transparent=0x7f05006b;

        public static int white=0x7f05006e;

        private color() {}
    }
    public static final class drawable {

        public static int action_button_shape=0x7f070050;

        public static int app_background=0x7f070051;

        public static int com=0x7f07005a;

        public static int download=0x7f07006e;

        public static int ic_action_bluetooth_connected=0x7f070071;

        public static int ic_action_bluetooth_connected_black=0x7f070072;

        public static int ic_action_bluetooth_not_connected=0x7f070073;

        public static int ic_action_bluetooth_not_connected_red=0x7f070074;

        public static int ic_action_refresh=0x7f070075;

        public static int ic_launcher_background=0x7f07007c;

        public static int ic_launcher_foreground=0x7f07007d;

        public static int ic_torch_off=0x7f07007e;

        public static int ic_torch_on=0x7f07007f;

        public static int light=0x7f070080;

        public static int logo=0x7f070081;

        public static int logo_=0x7f070082;

        public static int night=0x7f070083;

        public static int ripple_refresh=0x7f070091;

        public static int rx_shape=0x7f070092;

        public static int square_scan=0x7f070093;

        public static int upload=0x7f070097;

        public static int zoom_moins=0x7f070098;

        public static int zoom_plus=0x7f070099;

        private drawable() {}
    }
    public static final class id {

        public static int actionBTN=0x7f08002d;

        public static int actionback=0x7f080042;

        public static int add=0x7f080045;

        public static int addManual=0x7f080046;

        public static int addSN=0x7f080047;

        public static int cameraPreview=0x7f080069;

        public static int changeCom=0x7f080071;

        public static int deviceAddresse=0x7f08008a;

        public static int deviceConnect=0x7f08008b;

        public static int deviceFrame=0x7f08008c;

        public static int deviceNOkSN=0x7f08008d;

        public static int deviceName=0x7f08008e;

        public static int deviceSN=0x7f08008f;

        public static int displayVersion=0x7f080097;

        public static int downloadFile=0x7f080098;

        public static int frameCameraPreview=0x7f0800b4;

        public static int infosScan=0x7f0800cd;

        public static int layoutBack=0x7f0800d6;

        public static int layoutListScanned=0x7f0800d7;

        public static int layoutVersion=0x7f0800d8;

        public static int logoSimple=0x7f0800e1;

        public static int modeComView=0x7f0800e6;

        public static int modeName=0x7f0800e7;

        public static int numberDeviceScanned=0x7f0800f4;

        public static int pushFW=0x7f080106;

        public static int razScannedDevices=0x7f080109;

        public static int readV=0x7f08010a;

        public static int recyclerDevice=0x7f08010c;

        public static int recyclerDeviceNOK=0x7f08010d;

        public static int recyclerDeviceOK=0x7f08010e;

        public static int recyclerDeviceScanned=0x7f08010f;

        public static int recyclerRx=0x7f080110;

        public static int refreshBlueRead=0x7f080111;

        public static int run=0x7f080117;

        public static int scanResult=0x7f080119;

        public static int scanback=0x7f08011a;

        public static int scannedDeviceSN=0x7f08011b;

        public static int splashLogo=0x7f080136;

        public static int splashName=0x7f080137;

        public static int splashVersion=0x7f080138;

        public static int standBy=0x7f080142;

        public static int themeChange=0x7f08015f;

        public static int toAction=0x7f080164;

        public static int toScan=0x7f080165;

        public static int toolbar=0x7f080167;

        public static int toolbar_default=0x7f080168;

        public static int torch=0x7f08016b;

        public static int viewSwitch=0x7f080175;

        public static int zoomMoins=0x7f080186;

        public static int zoomPlus=0x7f080187;

        private id() {}
    }
    public static final class layout {

        public static int action_layout=0x7f0b001c;

        public static int connect_layout=0x7f0b001d;

        public static int device_found_adapter=0x7f0b001f;

        public static int list_of_scanned_devices=0x7f0b0022;

        public static int mode_adapter=0x7f0b0023;

        public static int mode_com=0x7f0b0024;

        public static int qr_layout=0x7f0b002b;

        public static int rx_received_adapter=0x7f0b002c;

        public static int rx_version_nok_received_adapter=0x7f0b002d;

        public static int rx_version_ok_received_adapter=0x7f0b002e;

        public static int splash_layout=0x7f0b0032;

        private layout() {}
    }
    public static final class mipmap {

        public static int ic_launcher=0x7f0c0000;

        public static int ic_launcher_foreground=0x7f0c0001;

        public static int ic_launcher_round=0x7f0c0002;

        private mipmap() {}
    }
    public static final class string {

        public static int add=0x7f0e001b;

        public static int addManuallySN=0x7f0e001c;

        public static int app_name=0x7f0e001e;

        public static int app_version=0x7f0e001f;

        public static int back=0x7f0e0020;

        public static int bluetooth_cancelled=0x7f0e0021;

        public static int bluetooth_disabled=0x7f0e0022;

        public static int bluetooth_enabled=0x7f0e0023;

        public static int delete_scanned_devices=0x7f0e0042;

        public static int ineosensebanner=0x7f0e0046;

        public static int infoScan=0x7f0e0047;

        public static int need_bluetooth=0x7f0e008a;

        public static int need_gps=0x7f0e008b;

        public static int numberDeviceScanned=0x7f0e008d;

        public static int ok=0x7f0e008f;

        public static int plz_bluetooth=0x7f0e0091;

        public static int plz_gps=0x7f0e0092;

        public static int push_firmware=0x7f0e0093;

        public static int radio_sf_ch_preamble=0x7f0e0094;

        public static int read_version=0x7f0e0097;

        public static int refresh_blue_read=0x7f0e0098;

        public static int switchView=0x7f0e009c;

        private string() {}
    }
    public static final class style {

        public static int Theme_INSBlueReadTools=0x7f0f010d;

        private style() {}
    }
    public static final class xml {

        public static int backup_rules=0x7f110000;

        public static int data_extraction_rules=0x7f110001;

        private xml() {}
    }
}
