package com.talnora.android.followme.tristar_aua11;

public final class R {
    public static final class anim {
        public static final int bump_left_hand=0x7f040000;
        public static final int bump_right_hand=0x7f040001;
        public static final int bump_signal=0x7f040002;
        public static final int bump_slide_down=0x7f040003;
        public static final int bump_slide_up=0x7f040004;
    }
    public static final class attr {
        /**  This is used to set the text color within the nav bar 
        */
        public static final int textColor=0x7f010000;
        /**  This is used to set the text within the nav bar 
        */
        public static final int text=0x7f010001;
        /**  This is used to set the icon image in the leftside 
        */
        public static final int leftButton=0x7f010002;
        /**  This is used to set the icon image in the rightside 
        */
        public static final int rightButton=0x7f010003;
        /**  This is used to set the icon image in the rightside before the image rightButton
        */
        public static final int rightButton2=0x7f010004;
        /**  This is used to set the leftside icon image text 
        */
        public static final int leftButtonText=0x7f010005;
        /**  This is used to set the rightside icon image text 
        */
        public static final int rightButtonText=0x7f010006;
    }
    public static final class color {
        public static final int black=0x7f090000;
    }
    public static final class drawable {
        public static final int add_ab=0x7f020000;
        public static final int alerts=0x7f020001;
        public static final int attendees=0x7f020002;
        public static final int books=0x7f020003;
        public static final int broadcast=0x7f020004;
        public static final int btn_bump_normal=0x7f020005;
        public static final int btn_bump_normal_blue=0x7f020006;
        public static final int btn_bump_normal_dark=0x7f020007;
        public static final int btn_bump_normal_disable=0x7f020008;
        public static final int btn_bump_normal_disable_focused=0x7f020009;
        public static final int btn_bump_pressed=0x7f02000a;
        public static final int btn_bump_selected=0x7f02000b;
        public static final int bump_button_blue=0x7f02000c;
        public static final int bump_button_dark=0x7f02000d;
        public static final int bump_close=0x7f02000e;
        public static final int bump_close_button=0x7f02000f;
        public static final int bump_close_selected=0x7f020010;
        public static final int bump_gradient=0x7f020011;
        public static final int bump_gradient_2=0x7f020012;
        public static final int bump_lefthand=0x7f020013;
        public static final int bump_nonetwork=0x7f020014;
        public static final int bump_notify=0x7f020015;
        public static final int bump_righthand=0x7f020016;
        public static final int bump_signal1=0x7f020017;
        public static final int bump_signal2=0x7f020018;
        public static final int bump_signal3=0x7f020019;
        public static final int bump_signal4=0x7f02001a;
        public static final int bump_white_low=0x7f02001b;
        public static final int comment=0x7f02001c;
        public static final int default_booth=0x7f02001d;
        public static final int downloads=0x7f02001e;
        public static final int entertainment=0x7f02001f;
        public static final int events=0x7f020020;
        public static final int exhibitor=0x7f020021;
        public static final int favorite=0x7f020022;
        public static final int favorite_ab=0x7f020023;
        public static final int favorite_selected=0x7f020024;
        public static final int favorite_selected_ab=0x7f020025;
        public static final int funnel_small=0x7f020026;
        public static final int funnel_small_active=0x7f020027;
        public static final int helvetica=0x7f020028;
        public static final int highlighted_booth=0x7f020029;
        public static final int highrise=0x7f02002a;
        public static final int ic_menu_refresh=0x7f02002b;
        public static final int icon=0x7f02002c;
        public static final int images=0x7f02002d;
        public static final int launch_screen=0x7f02002e;
        public static final int map_adornments=0x7f02002f;
        public static final int maps=0x7f020030;
        public static final int messages=0x7f020031;
        public static final int movie=0x7f020032;
        public static final int notes_ab=0x7f020033;
        public static final int pdf=0x7f020034;
        public static final int question=0x7f020035;
        public static final int rss=0x7f020036;
        public static final int schedule=0x7f020037;
        public static final int search_ab=0x7f020038;
        public static final int selected_booth=0x7f020039;
        public static final int settings_small=0x7f02003a;
        public static final int show_dailies=0x7f02003b;
        public static final int show_docs=0x7f02003c;
        public static final int speakers=0x7f02003d;
        public static final int special_offers=0x7f02003e;
        public static final int sync_ab=0x7f02003f;
        public static final int twitter=0x7f020040;
        public static final int user=0x7f020041;
        public static final int videos=0x7f020042;
    }
    public static final class id {
        public static final int unlock_code=0x7f0a0000;
        public static final int action_bar=0x7f0a0001;
        public static final int title=0x7f0a0002;
        public static final int date=0x7f0a0003;
        public static final int description=0x7f0a0004;
        public static final int api_popup=0x7f0a0005;
        public static final int title_bar=0x7f0a0006;
        public static final int bump_logo=0x7f0a0007;
        public static final int close_window=0x7f0a0008;
        public static final int status_bar=0x7f0a0009;
        public static final int bump_hand_left=0x7f0a000a;
        public static final int bump_hand_right=0x7f0a000b;
        public static final int bump_icon=0x7f0a000c;
        public static final int bump_signal=0x7f0a000d;
        public static final int bump_signal4=0x7f0a000e;
        public static final int progress=0x7f0a000f;
        public static final int status=0x7f0a0010;
        public static final int content_layout=0x7f0a0011;
        public static final int notify_bar=0x7f0a0012;
        public static final int notify=0x7f0a0013;
        public static final int confirm_prompt=0x7f0a0014;
        public static final int yes_button=0x7f0a0015;
        public static final int no_button=0x7f0a0016;
        public static final int prompt_edit_text=0x7f0a0017;
        public static final int text_edit_text=0x7f0a0018;
        public static final int response_bar=0x7f0a0019;
        public static final int edit_text_cancel=0x7f0a001a;
        public static final int edit_text_okay=0x7f0a001b;
        public static final int start_prompt=0x7f0a001c;
        public static final int user_bar=0x7f0a001d;
        public static final int start_user_name=0x7f0a001e;
        public static final int start_edit_name=0x7f0a001f;
        public static final int waiting_prompt=0x7f0a0020;
        public static final int waiting_progress=0x7f0a0021;
        public static final int image=0x7f0a0022;
        public static final int location=0x7f0a0023;
        public static final int rating_bar=0x7f0a0024;
        public static final int tracks_header=0x7f0a0025;
        public static final int tracks_list=0x7f0a0026;
        public static final int description_header=0x7f0a0027;
        public static final int speakers_header=0x7f0a0028;
        public static final int speakers_list=0x7f0a0029;
        public static final int name=0x7f0a002a;
        public static final int scrollview=0x7f0a002b;
        public static final int dummy=0x7f0a002c;
        public static final int overall_text=0x7f0a002d;
        public static final int overall_rating=0x7f0a002e;
        public static final int q1_text=0x7f0a002f;
        public static final int q1_rating=0x7f0a0030;
        public static final int q2_text=0x7f0a0031;
        public static final int q2_rating=0x7f0a0032;
        public static final int q3_text=0x7f0a0033;
        public static final int q3_rating=0x7f0a0034;
        public static final int q4_text=0x7f0a0035;
        public static final int q4_rating=0x7f0a0036;
        public static final int q5_text=0x7f0a0037;
        public static final int q5_rating=0x7f0a0038;
        public static final int comments=0x7f0a0039;
        public static final int caption=0x7f0a003a;
        public static final int row_content=0x7f0a003b;
        public static final int allExhibitorsButton=0x7f0a003c;
        public static final int browse=0x7f0a003d;
        public static final int scrllvwNo1=0x7f0a003e;
        public static final int logo_url=0x7f0a003f;
        public static final int website=0x7f0a0040;
        public static final int phone=0x7f0a0041;
        public static final int email=0x7f0a0042;
        public static final int booths=0x7f0a0043;
        public static final int handout_link_list=0x7f0a0044;
        public static final int map_overview=0x7f0a0045;
        public static final int map_zoom=0x7f0a0046;
        public static final int spinner1=0x7f0a0047;
        public static final int spinner2=0x7f0a0048;
        public static final int glview=0x7f0a0049;
        public static final int online_profile_help=0x7f0a004a;
        public static final int email_address=0x7f0a004b;
        public static final int password=0x7f0a004c;
        public static final int badge=0x7f0a004d;
        public static final int last_name=0x7f0a004e;
        public static final int allPlacesButton=0x7f0a004f;
        public static final int banner_view=0x7f0a0050;
        public static final int activity_title=0x7f0a0051;
        public static final int alerts=0x7f0a0052;
        public static final int navigation=0x7f0a0053;
        public static final int TextView01=0x7f0a0054;
        public static final int alerttitle=0x7f0a0055;
        public static final int preview=0x7f0a0056;
        public static final int link_btn=0x7f0a0057;
        public static final int FirstName=0x7f0a0058;
        public static final int firstname=0x7f0a0059;
        public static final int LastName=0x7f0a005a;
        public static final int lastname=0x7f0a005b;
        public static final int Email=0x7f0a005c;
        public static final int Title=0x7f0a005d;
        public static final int jobtitle=0x7f0a005e;
        public static final int Company=0x7f0a005f;
        public static final int company=0x7f0a0060;
        public static final int Phone=0x7f0a0061;
        public static final int Twitter=0x7f0a0062;
        public static final int twitter=0x7f0a0063;
        public static final int done_btn=0x7f0a0064;
        public static final int sponsor=0x7f0a0065;
        public static final int daypicker=0x7f0a0066;
        public static final int schedule=0x7f0a0067;
        public static final int what=0x7f0a0068;
        public static final int where=0x7f0a0069;
        public static final int Notes=0x7f0a006a;
        public static final int notes=0x7f0a006b;
        public static final int from=0x7f0a006c;
        public static final int start_date_btn=0x7f0a006d;
        public static final int start_time_btn=0x7f0a006e;
        public static final int to=0x7f0a006f;
        public static final int end_date_btn=0x7f0a0070;
        public static final int end_time_btn=0x7f0a0071;
        public static final int revert_btn=0x7f0a0072;
        public static final int pin_text=0x7f0a0073;
        public static final int pin=0x7f0a0074;
        public static final int subject_field=0x7f0a0075;
        public static final int message_field=0x7f0a0076;
        public static final int scrllvwNo2=0x7f0a0077;
        public static final int name2=0x7f0a0078;
        public static final int bio=0x7f0a0079;
        public static final int caption2=0x7f0a007a;
        public static final int imageView1=0x7f0a007b;
        public static final int textView1=0x7f0a007c;
        public static final int allEventsButton=0x7f0a007d;
        public static final int post=0x7f0a007e;
        public static final int postField=0x7f0a007f;
        public static final int charCountView=0x7f0a0080;
        public static final int relativeLayout1=0x7f0a0081;
        public static final int button1=0x7f0a0082;
        public static final int button2=0x7f0a0083;
        public static final int surface_view=0x7f0a0084;
        public static final int webview=0x7f0a0085;
    }
    public static final class layout {
        public static final int add_friend_dialog=0x7f030000;
        public static final int alert_detail=0x7f030001;
        public static final int alerts_list=0x7f030002;
        public static final int bump_api_popup=0x7f030003;
        public static final int bump_confirm_view=0x7f030004;
        public static final int bump_edit_text=0x7f030005;
        public static final int bump_start_view=0x7f030006;
        public static final int bump_waiting_view=0x7f030007;
        public static final int download_item=0x7f030008;
        public static final int downloads=0x7f030009;
        public static final int event_detail=0x7f03000a;
        public static final int event_detail_speaker_row=0x7f03000b;
        public static final int event_rating=0x7f03000c;
        public static final int events_list=0x7f03000d;
        public static final int events_list_date=0x7f03000e;
        public static final int events_list_event=0x7f03000f;
        public static final int exhibitor_categories=0x7f030010;
        public static final int exhibitor_detail=0x7f030011;
        public static final int exhibitor_list_row=0x7f030012;
        public static final int exhibitors_list=0x7f030013;
        public static final int filter_selection=0x7f030014;
        public static final int friends_list=0x7f030015;
        public static final int friends_list_row=0x7f030016;
        public static final int gl_map=0x7f030017;
        public static final int landing_page=0x7f030018;
        public static final int launch_screen=0x7f030019;
        public static final int library_list=0x7f03001a;
        public static final int library_list_row=0x7f03001b;
        public static final int link_account_dialog=0x7f03001c;
        public static final int link_badge_dialog=0x7f03001d;
        public static final int list_header=0x7f03001e;
        public static final int local_business_list_row=0x7f03001f;
        public static final int local_businesses_list=0x7f030020;
        public static final int local_place=0x7f030021;
        public static final int local_place_categories=0x7f030022;
        public static final int main=0x7f030023;
        public static final int main_alert_row=0x7f030024;
        public static final int message_list_row=0x7f030025;
        public static final int my_profile=0x7f030026;
        public static final int my_schedule=0x7f030027;
        public static final int navigation_button=0x7f030028;
        public static final int new_schedule_item=0x7f030029;
        public static final int pin_entry=0x7f03002a;
        public static final int places_list=0x7f03002b;
        public static final int press_list=0x7f03002c;
        public static final int search_result_item=0x7f03002d;
        public static final int search_results=0x7f03002e;
        public static final int send_message_dialog=0x7f03002f;
        public static final int settings=0x7f030030;
        public static final int show_documents=0x7f030031;
        public static final int speaker_detail=0x7f030032;
        public static final int speaker_list_row=0x7f030033;
        public static final int speakers_list=0x7f030034;
        public static final int special_offer_list_row=0x7f030035;
        public static final int tracks=0x7f030036;
        public static final int twitter_post=0x7f030037;
        public static final int twitter_post_activity=0x7f030038;
        public static final int unlock_dialog=0x7f030039;
        public static final int upload_picture=0x7f03003a;
        public static final int videoview=0x7f03003b;
        public static final int webview=0x7f03003c;
    }
    public static final class raw {
        public static final int book=0x7f060000;
        public static final int bump_blip=0x7f060001;
        public static final int dashboard=0x7f060002;
        public static final int event_html=0x7f060003;
        public static final int friend_html=0x7f060004;
        public static final int helvetica=0x7f060005;
        public static final int message_html=0x7f060006;
        public static final int photo=0x7f060007;
        public static final int photos=0x7f060008;
        public static final int speaker_html=0x7f060009;
    }
    public static final class string {
        public static final int bump_other_canceled=0x7f070000;
        public static final int bump_invalid_key=0x7f070001;
        public static final int bump_again=0x7f070002;
        public static final int bump_to_connect=0x7f070003;
        public static final int bump_successful=0x7f070004;
        public static final int bump_cannot_connect=0x7f070005;
        public static final int bump_confirm_connect=0x7f070006;
        public static final int bump_connected=0x7f070007;
        public static final int bump_connecting=0x7f070008;
        public static final int bump_edit_name=0x7f070009;
        public static final int bump_no_network=0x7f07000a;
        public static final int bump_check_network=0x7f07000b;
        public static final int bump_please_wait=0x7f07000c;
        public static final int bump_unsupported=0x7f07000d;
        public static final int bump_waiting_for=0x7f07000e;
        public static final int bump_warming_up=0x7f07000f;
        public static final int bump_you_canceled=0x7f070010;
        public static final int bump_no_match=0x7f070011;
        public static final int bump_only_share=0x7f070012;
        public static final int bump_app_unsupp=0x7f070013;
        public static final int bump_other_error=0x7f070014;
        public static final int bump_no_location_ipod=0x7f070015;
        public static final int bump_no_location_iphone=0x7f070016;
        public static final int bump_bad_location=0x7f070017;
        public static final int bump_no_matches=0x7f070018;
        public static final int bump_two_times=0x7f070019;
        public static final int bump_slow_network=0x7f07001a;
        public static final int bump_old_version=0x7f07001b;
        public static final int bump_yes=0x7f07001c;
        public static final int bump_no=0x7f07001d;
        public static final int bump_no_location=0x7f07001e;
        public static final int bump_default_action=0x7f07001f;
        public static final int app_name=0x7f070020;
        public static final int fm_abbreviation=0x7f070021;
        public static final int fm_shortcode=0x7f070022;
        public static final int locked=0x7f070023;
        public static final int about_show=0x7f070024;
        public static final int alerts=0x7f070025;
        public static final int recent_activity=0x7f070026;
        public static final int navigation=0x7f070027;
        public static final int schedule=0x7f070028;
        public static final int profile=0x7f070029;
        public static final int maps=0x7f07002a;
        public static final int filter_categories=0x7f07002b;
        public static final int library=0x7f07002c;
        public static final int bookdetail=0x7f07002d;
        public static final int exhibitors=0x7f07002e;
        public static final int friends=0x7f07002f;
        public static final int messages=0x7f070030;
        public static final int localbusinesses=0x7f070031;
        public static final int localbusiness=0x7f070032;
        public static final int events=0x7f070033;
        public static final int videos=0x7f070034;
        public static final int twitter=0x7f070035;
        public static final int specialoffers=0x7f070036;
        public static final int news=0x7f070037;
        public static final int speakers=0x7f070038;
        public static final int refresh=0x7f070039;
        public static final int empty_exhibitors=0x7f07003a;
        public static final int empty_friends=0x7f07003b;
        public static final int day_picker_prompt=0x7f07003c;
        public static final int about=0x7f07003d;
        public static final int tracks=0x7f07003e;
        public static final int add_to_schedule=0x7f07003f;
        public static final int remove_from_schedule=0x7f070040;
        public static final int add_exhibitor_bookmark=0x7f070041;
        public static final int remove_exhibitor_bookmark=0x7f070042;
        public static final int view_event=0x7f070043;
        public static final int event_name=0x7f070044;
        public static final int event_location=0x7f070045;
        public static final int event_notes=0x7f070046;
        public static final int new_event=0x7f070047;
        public static final int about_app=0x7f070048;
        public static final int locations=0x7f070049;
        public static final int entertainment=0x7f07004a;
        public static final int photos=0x7f07004b;
        public static final int photo=0x7f07004c;
        public static final int handouts=0x7f07004d;
        public static final int downloads=0x7f07004e;
        public static final int show_documents=0x7f07004f;
        public static final int show_dailies=0x7f070050;
        public static final int treasure_hunt=0x7f070051;
        public static final int press_center=0x7f070052;
        public static final int press_item=0x7f070053;
        public static final int cancel=0x7f070054;
        public static final int done=0x7f070055;
        public static final int link_badge=0x7f070056;
        public static final int empty_speakers=0x7f070057;
        public static final int empty_alerts=0x7f070058;
        public static final int empty_downloads=0x7f070059;
        public static final int title_header=0x7f07005a;
        public static final int company_header=0x7f07005b;
        public static final int bio_header=0x7f07005c;
        public static final int search=0x7f07005d;
        public static final int rate_session=0x7f07005e;
        public static final int rate_session_not_yet=0x7f07005f;
        public static final int firstname=0x7f070060;
        public static final int lastname=0x7f070061;
        public static final int email=0x7f070062;
        public static final int jobtitle=0x7f070063;
        public static final int company=0x7f070064;
        public static final int phone=0x7f070065;
        public static final int crash=0x7f070066;
        public static final int localPlaceCategories=0x7f070067;
        public static final int post=0x7f070068;
        public static final int large_font_size=0x7f070069;
    }
    public static final class style {
        public static final int BumpDialog=0x7f080000;
        public static final int fmtheme=0x7f080001;
    }
    public static final class styleable {
        /** Attributes that can be used with a ActionBar.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ActionBar_leftButton com.talnora.android.followme.tristar_aua11:leftButton}</code></td><td>This is used to set the icon image in the leftside</td></tr>
           <tr><td><code>{@link #ActionBar_leftButtonText com.talnora.android.followme.tristar_aua11:leftButtonText}</code></td><td>This is used to set the leftside icon image text</td></tr>
           <tr><td><code>{@link #ActionBar_rightButton com.talnora.android.followme.tristar_aua11:rightButton}</code></td><td>This is used to set the icon image in the rightside</td></tr>
           <tr><td><code>{@link #ActionBar_rightButton2 com.talnora.android.followme.tristar_aua11:rightButton2}</code></td><td>This is used to set the icon image in the rightside before the image rightButton</td></tr>
           <tr><td><code>{@link #ActionBar_rightButtonText com.talnora.android.followme.tristar_aua11:rightButtonText}</code></td><td>This is used to set the rightside icon image text</td></tr>
           <tr><td><code>{@link #ActionBar_text com.talnora.android.followme.tristar_aua11:text}</code></td><td>This is used to set the text within the nav bar</td></tr>
           <tr><td><code>{@link #ActionBar_textColor com.talnora.android.followme.tristar_aua11:textColor}</code></td><td>This is used to set the text color within the nav bar</td></tr>
           </table>
           @see #ActionBar_leftButton
           @see #ActionBar_leftButtonText
           @see #ActionBar_rightButton
           @see #ActionBar_rightButton2
           @see #ActionBar_rightButtonText
           @see #ActionBar_text
           @see #ActionBar_textColor
         */
        public static final int[] ActionBar = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        /**
          <p>This symbol is the offset where the {@link com.talnora.android.followme.tristar_aua11.R.attr#leftButton}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.talnora.android.followme.tristar_aua11:leftButton
        */
        public static final int ActionBar_leftButton = 2;
        /**
          <p>This symbol is the offset where the {@link com.talnora.android.followme.tristar_aua11.R.attr#leftButtonText}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.talnora.android.followme.tristar_aua11:leftButtonText
        */
        public static final int ActionBar_leftButtonText = 5;
        /**
          <p>This symbol is the offset where the {@link com.talnora.android.followme.tristar_aua11.R.attr#rightButton}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.talnora.android.followme.tristar_aua11:rightButton
        */
        public static final int ActionBar_rightButton = 3;
        /**
          <p>This symbol is the offset where the {@link com.talnora.android.followme.tristar_aua11.R.attr#rightButton2}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.talnora.android.followme.tristar_aua11:rightButton2
        */
        public static final int ActionBar_rightButton2 = 4;
        /**
          <p>This symbol is the offset where the {@link com.talnora.android.followme.tristar_aua11.R.attr#rightButtonText}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.talnora.android.followme.tristar_aua11:rightButtonText
        */
        public static final int ActionBar_rightButtonText = 6;
        /**
          <p>This symbol is the offset where the {@link com.talnora.android.followme.tristar_aua11.R.attr#text}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.talnora.android.followme.tristar_aua11:text
        */
        public static final int ActionBar_text = 1;
        /**
          <p>This symbol is the offset where the {@link com.talnora.android.followme.tristar_aua11.R.attr#textColor}
          attribute's value can be found in the {@link #ActionBar} array.
          @attr name com.talnora.android.followme.tristar_aua11:textColor
        */
        public static final int ActionBar_textColor = 0;
    }
    public static final class xml {
        public static final int searchable=0x7f050000;
    }
}
