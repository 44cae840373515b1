package com.valnezo.differences;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int fadein=0x7f040000;
        public static final int fadeout=0x7f040001;
    }
    public static final class attr {
        public static final int backColor=0x7f010000;
        public static final int buttonCustomFont=0x7f010002;
        public static final int customFont=0x7f010001;
    }
    public static final class dimen {
        public static final int menu_text_size=0x7f060000;
        public static final int menu_text_size_small=0x7f060001;
        public static final int menu_help_text_size=0x7f060002;

        public static final int panel_number_text_size=0x7f060003;
        public static final int panel_label_text_size=0x7f060004;
        public static final int panel_hint_text_size=0x7f060005;

        public static final int panel_button_size=0x7f060006;

        public static final int menu_new_left=0x7f060007;
        public static final int menu_new_top=0x7f060008;
        public static final int menu_new_width=0x7f060009;
        public static final int menu_new_aspect=0x7f06000a;

        public static final int menu_help_left=0x7f06000c;
        public static final int menu_help_bottom=0x7f06000d;
        public static final int menu_help_width=0x7f06000b;
        public static final int menu_help_aspect=0x7f06000e;

        public static final int menu_feedback_width=0x7f06000f;
        public static final int menu_feedback_aspect=0x7f060010;
        public static final int menu_feedback_right=0x7f060011;
        public static final int menu_feedback_bottom=0x7f060012;

        public static final int menu_resume_width=0x7f060013;
        public static final int menu_resume_top=0x7f060015;
        public static final int menu_resume_right=0x7f060014;
        public static final int menu_resume_aspect=0x7f060016;

        public static final int popup_width=0x7f060017;
        public static final int popup_aspect=0x7f060018;

        public static final int big_button_aspect=0x7f060019;

        public static final int popup_button_size=0x7f06001a;
        public static final int endgame_button_width=0x7f06001b;
        public static final int endgame_big_font_size=0x7f06001c;

    }
    public static final class drawable {
        public static final int bigbutton=0x7f020000;
        public static final int bigbutton_d=0x7f020001;
        public static final int bigbutton_pressed=0x7f020002;
        public static final int endgame=0x7f020003;
        public static final int footer=0x7f020004;
        public static final int hatchedback=0x7f020005;
        public static final int highlight=0x7f020006;
        public static final int hint_button=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int key=0x7f020009;
        public static final int key_pressed=0x7f02000a;
        public static final int light_key=0x7f02000b;
        public static final int light_key_d=0x7f02000c;
        public static final int light_key_p=0x7f02000d;
        public static final int menu_feedback=0x7f02000e;
        public static final int menu_feedback_d=0x7f02000f;
        public static final int menu_feedback_p=0x7f020010;
        public static final int menu_help=0x7f020011;
        public static final int menu_help_d=0x7f020012;
        public static final int menu_help_p=0x7f020013;
        public static final int menu_new=0x7f020014;
        public static final int menu_new_d=0x7f020015;
        public static final int menu_new_p=0x7f020016;
        public static final int menu_resume=0x7f020017;
        public static final int menu_resume_d=0x7f020018;
        public static final int menu_resume_p=0x7f020019;
        public static final int menu_text_color=0x7f02001a;
        public static final int menuback=0x7f02001b;
        public static final int nokey=0x7f02001c;
        public static final int panelback=0x7f02001d;
        public static final int pause=0x7f02001e;
        public static final int play=0x7f02001f;
        public static final int ripple=0x7f020020;
        public static final int shadow=0x7f020021;
    }
    public static final class id {
        public static final int backPane=0x7f090008;
        public static final int backShadow=0x7f09000a;
        public static final int d1=0x7f090006;
        public static final int endGameLayout=0x7f090000;
        public static final int gameLayout=0x7f090005;
        public static final int gameOverLabel1=0x7f090001;
        public static final int gameOverLabel2=0x7f090002;
        public static final int gameOverLabel3=0x7f090003;
        public static final int hintOverGame=0x7f090007;
        public static final int panel=0x7f090009;
        public static final int helpText=0x7f090012;
        public static final int levelLabel=0x7f09001b;
        public static final int levelBlock=0x7f090019;
        public static final int progress=0x7f090017;
        public static final int endGameRateButon=0x7f090004;
        public static final int buttonNewGame=0x7f09000e;
        public static final int buttonFeedback=0x7f090011;
        public static final int buttonHelp=0x7f090010;
        public static final int buttonResume=0x7f09000f;
        public static final int menuContainer=0x7f09000d;
        public static final int adView=0x7f09000c;
        public static final int adText=0x7f09000b;
        public static final int popupText=0x7f09001d;
        public static final int popupButton=0x7f09001e;
        public static final int progressBlock=0x7f090016;
        public static final int scoreBlock=0x7f090013;
        public static final int scoreLabel=0x7f090015;
        public static final int level=0x7f09001a;
        public static final int score=0x7f090014;
        public static final int progressLabel=0x7f090018;
        public static final int hintBtn=0x7f09001c;
    }
    public static final class layout {
        public static final int endgame=0x7f030000;
        public static final int ivgame=0x7f030001;
        public static final int menu=0x7f030002;
        public static final int panel=0x7f030003;
        public static final int popup=0x7f030004;
    }
    public static final class raw {
        public static final int complete1=0x7f050000;
        public static final int complete2=0x7f050001;
        public static final int complete3=0x7f050002;
        public static final int drip=0x7f050003;
        public static final int fail=0x7f050004;

        public static final int glass1=0x7f050005;
        public static final int glass10=0x7f050006;
        public static final int glass11=0x7f050007;
        public static final int glass2=0x7f050008;
        public static final int glass3=0x7f050009;
        public static final int glass4=0x7f05000a;
        public static final int glass5=0x7f05000b;
        public static final int glass6=0x7f05000c;
        public static final int glass7=0x7f05000d;
        public static final int glass8=0x7f05000e;
        public static final int glass9=0x7f05000f;
        public static final int tock=0x7f050010;
        public static final int zap=0x7f050011;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int level=0x7f070008;
        public static final int progress=0x7f070007;
        public static final int score=0x7f070006;
        public static final int gameover=0x7f07000a;
        public static final int levelsCompleted=0x7f07000b;
        public static final int rateText=0x7f07000c;
        public static final int rate=0x7f07000d;
        public static final int feedbackEmail=0x7f07000e;
        public static final int feedbackSubject=0x7f07000f;
        public static final int feedbackBody=0x7f070010;
        public static final int cannotSendMail=0x7f070011;
        public static final int No=0x7f070012;
        public static final int levelFailed=0x7f070005;
        public static final int replay=0x7f070004;
        public static final int nextLevel=0x7f070003;
        public static final int levelCompletedGood=0x7f070002;
        public static final int levelCompleted=0x7f070001;
        public static final int helpText=0x7f070009;
        public static final int email=0x7f070014;
        public static final int rateOrEmail=0x7f070013;
        public static final int newGame=0x7f070015;
        public static final int resume=0x7f070016;
        public static final int help=0x7f070017;
        public static final int feedback=0x7f070018;
    }
    public static final class style {
        public static final int AnimationPopup=0x7f080000;
        public static final int Numbers=0x7f080001;
        public static final int Sub=0x7f080002;
        public static final int PanelBtn=0x7f080003;
        public static final int MenuBtn=0x7f080004;
    }
    public static final class styleable {
        /** Attributes that can be used with a DiffView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #DiffView_backColor com.valnezo.differences:backColor}</code></td><td></td></tr>
           </table>
           @see #DiffView_backColor
         */
        public static final int[] DiffView = {
            0x7f010000
        };
        /**
          <p>This symbol is the offset where the {@link com.valnezo.differences.R.attr#backColor}
          attribute's value can be found in the {@link #DiffView} array.


          <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>",
          "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
          "<code>#<i>aarrggbb</i></code>".

          @attr name com.valnezo.differences:backColor
        */
        public static final int DiffView_backColor = 0;
        public static final int[] FontButton = {
            0x7f010002
        };
        public static final int FontButton_buttonCustomFont = 0;
        public static final int[] FontTextView = {
            0x7f010001
        };
        public static final int FontTextView_customFont = 0;
    };
}
