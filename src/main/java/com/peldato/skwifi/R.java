package com.peldato.skwifi;

public final class R {
    public static final class anim {
        public static final int push_left_in=0x7f040000;
        public static final int push_left_out=0x7f040001;
        public static final int push_right_in=0x7f040002;
        public static final int push_right_out=0x7f040003;
    }
    public static final class attr {
        /** 圆环的颜色 */
        public static final int roundColor=0x7f010000;
        /** 圆环进度的颜色 */
        public static final int roundProgressColor=0x7f010001;
        /** 圆环的宽度 */
        public static final int roundWidth=0x7f010002;
        /** 进度的颜色 */
        public static final int textColor=0x7f010003;
        /** 进度的字体大小 */
        public static final int textSize=0x7f010004;
        public static final int max=0x7f010005;
        public static final int textIsDisplayable=0x7f010006;
        public static final int style=0x7f010007;
    }
    public static final class color {
        public static final int darkgreen=0x7f060001;
        public static final int green=0x7f060000;
        public static final int blue=0x7f060002;
        public static final int mediumblue=0x7f060003;
        public static final int darkblue=0x7f060004;
        public static final int navy=0x7f060005;
        public static final int black=0x7f060006;
        public static final int red=0x7f060007;
        public static final int white=0x7f060008;
        public static final int gray=0x7f060009;
        public static final int buluc=0x7f06000b;
        public static final int whitec=0x7f06000a;
        public static final int yellowc=0x7f06000c;
        public static final int yellow=0x7f06000d;
    }
    public static final class dimen {
        //16*480/320=24
        public static final int margin16dp=0x7f070000;
        //15*480/320=22.5
        public static final int margin15dp=0x7f070001;
        public static final int margin8dp=0x7f070002;
        public static final int margin5dp=0x7f070003;
        /** 大字体 
    20*480/320=30 */
        public static final int textsize20sp=0x7f070004;
        //12*480/320=18
        public static final int textsize12sp=0x7f070005;
    }
    public static final class drawable {
        public static final int app_list_corner_round=0x7f020000;
        public static final int app_list_corner_round_bottom=0x7f020001;
        public static final int app_list_corner_round_left=0x7f020002;
        public static final int app_list_corner_round_right=0x7f020003;
        public static final int app_list_corner_round_top=0x7f020004;
        public static final int app_list_corner_shape=0x7f020005;
        public static final int arrow=0x7f020006;
        public static final int back=0x7f020007;
        public static final int back_press=0x7f020008;
        public static final int background=0x7f020009;
        public static final int backselect=0x7f02000a;
        public static final int bigbutton=0x7f02000b;
        public static final int bigbutton_press=0x7f02000c;
        public static final int bigbuttonselect=0x7f02000d;
        public static final int button=0x7f02000e;
        public static final int button_press=0x7f02000f;
        public static final int buttonselect=0x7f020010;
        public static final int handlepic=0x7f020011;
        public static final int item=0x7f020012;
        public static final int item_arrows=0x7f020013;
        public static final int listselect=0x7f020014;
        public static final int off=0x7f020015;
        public static final int on=0x7f020016;
        public static final int onoff=0x7f020017;
        public static final int onoffselect=0x7f020018;
        public static final int shape_bg_listview=0x7f020019;
        public static final int sk=0x7f02001a;
        public static final int sliding=0x7f02001b;
        public static final int smartsk=0x7f02001c;
        public static final int title=0x7f02001d;
        public static final int wheel_bg=0x7f02001e;
        public static final int wheel_val=0x7f02001f;
    }
    public static final class id {
        public static final int FILL=0x7f050001;
        public static final int STROKE=0x7f050000;
        public static final int relativeLayout1=0x7f050002;
        public static final int item_title=0x7f050003;
        public static final int imageView1=0x7f050004;
        public static final int linearLayout1=0x7f050005;
        public static final int imageView2=0x7f050006;
        public static final int item_value=0x7f050007;
        public static final int Search=0x7f050008;
        public static final int Config=0x7f050009;
        public static final int listView=0x7f05000a;
        public static final int setback=0x7f05000b;
        public static final int title=0x7f05000c;
        public static final int SetAlarm=0x7f05000d;
        public static final int SysTime=0x7f05000e;
        public static final int SetTime=0x7f05000f;
        public static final int roundProgressBar=0x7f050010;
        public static final int ONOFF=0x7f050011;
        public static final int alarmAdd=0x7f050013;
        public static final int alarmBack=0x7f050012;
        public static final int alarmDeleteAll=0x7f050015;
        public static final int alarmListView=0x7f050014;
        public static final int config_back=0x7f050016;
        public static final int ssid=0x7f050017;
        public static final int pwd=0x7f050018;
        public static final int showPwd=0x7f050019;
        public static final int deviceCountGroup=0x7f05001a;
        public static final int deviceCountSingle=0x7f05001b;
        public static final int deviceCountMultipe=0x7f05001c;
        public static final int con=0x7f05001d;
    }
    public static final class layout {
        public static final int list_item_1=0x7f030000;
        public static final int list_item_2=0x7f030001;
        public static final int main=0x7f030002;
        public static final int set=0x7f030003;
        public static final int setalarm=0x7f030004;
        public static final int smart_config=0x7f030005;
    }
    public static final class string {
        public static final int Alarm=0x7f08002c;
        public static final int Amount=0x7f080013;
        public static final int Year=0x7f080038;
        public static final int Month=0x7f080039;
        public static final int Day=0x7f08003a;
        public static final int Hour=0x7f08003b;
        public static final int Minute=0x7f08003c;
        public static final int Sunday=0x7f080036;
        public static final int Monday=0x7f080030;
        public static final int Tuesday=0x7f080031;
        public static final int Wednesday=0x7f080032;
        public static final int Thursday=0x7f080033;
        public static final int Friday=0x7f080034;
        public static final int Saturday=0x7f080035;
        public static final int Everyday=0x7f080037;
        public static final int ON=0x7f08001f;
        public static final int OFF=0x7f080020;
        public static final int Time=0x7f080026;
        public static final int Week=0x7f080027;
        public static final int CodeInfo=0x7f080028;
        public static final int DisConnect=0x7f080029;
        public static final int Connectok=0x7f08002a;
        public static final int Add=0x7f08002b;
        public static final int alarmDeleteAll=0x7f08002d;
        public static final int id=0x7f08002f;
        public static final int AlarmSet=0x7f08002e;
        public static final int SetTime=0x7f080022;
        public static final int SetAlarm=0x7f080023;
        public static final int SysTime=0x7f080021;
        public static final int Send_info=0x7f080024;
        public static final int SetControlPW=0x7f08001e;
        public static final int SetSettingPW=0x7f08001d;
        public static final int Set=0x7f08001c;
        public static final int device_config_success=0x7f08001a;
        public static final int alldevice_config_success=0x7f08001b;
        public static final int configuring_device=0x7f080019;
        public static final int wifi_not_connected=0x7f080018;
        public static final int timeout=0x7f080017;
        public static final int connect=0x7f080016;
        public static final int multiple=0x7f080015;
        public static final int single=0x7f080014;
        public static final int show_password=0x7f080012;
        public static final int Password=0x7f080011;
        public static final int SSID=0x7f080010;
        public static final int Start=0x7f08000f;
        public static final int Search_info=0x7f08000e;
        public static final int delete_info=0x7f08000d;
        public static final int wait=0x7f08000c;
        public static final int No=0x7f08000b;
        public static final int Yes=0x7f08000a;
        public static final int back_info=0x7f080009;
        public static final int Password_err=0x7f080008;
        public static final int Password_input=0x7f080007;
        public static final int Input_hint=0x7f080006;
        public static final int Input_err=0x7f080005;
        public static final int Config=0x7f080003;
        public static final int Modify=0x7f080004;
        public static final int Switch=0x7f080002;
        public static final int Search=0x7f080001;
        public static final int app_name=0x7f080000;
        public static final int InputPW=0x7f080025;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
    public static final class styleable {
        public static final int[] RoundProgressBar={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int RoundProgressBar_roundColor=0;
        public static final int RoundProgressBar_roundProgressColor=1;
        public static final int RoundProgressBar_roundWidth=2;
        public static final int RoundProgressBar_textColor=3;
        public static final int RoundProgressBar_textSize=4;
        public static final int RoundProgressBar_max=5;
        public static final int RoundProgressBar_textIsDisplayable=6;
        public static final int RoundProgressBar_style=7;
    }
}
