/*
 * Checks that layouts and the code's lookups agree, using a string table: each row names a layout,
 * then lists groups that pair a view type with ids. A single test walks the rows in order,
 * resolves each name to a resource id through getIdentifier and inflates the layout. For every id
 * it finds the view in the tree and checks it against the class that viewClass resolves from the
 * group's type name. Nothing is shared between rows except the two static tables, which are only
 * read. A failure stops the walk at the first bad layout, id or type.
 */
package de.norrelia.ufxloops;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout the code names inflates through the app's resources, and holds each view that the
 * code looks up in it, of the type that the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    // layout|Type id id ...|Type id ...: the ids that the code looks up in that layout, by cast type
    private static final String[] LAYOUTS = {
        "activity_automation|CheckBox automation_looped|FrameLayout automation_curve"
            + "|TextView automation_bars automation_max automation_middle automation_min automation_title",
        "activity_category_chooser|ListView category_list",
        "activity_chorus_setting|RadioGroup fx_channel_group"
            + "|TextView chorus_delay_label chorus_stereo_label chorus_title flanger_delay_label flanger_depth_label flanger_feedback_label flanger_speed_label flanger_stereo_label fx_send_label reverb_send_label"
            + "|View chorus_layout flanger_layout",
        "activity_color_chooser|LinearLayout colorGrid",
        "activity_community"
            + "|Button buttonCancelLogin buttonDiscussion buttonForgotPassword buttonHelp buttonNews buttonPostOpen buttonTips"
            + "|CheckBox agb_accept_checkbox"
            + "|EditText email_edit password_confirm password_edit passwordlogin_edit postmessage_edit posttitle_edit pwforgottenemail_edit pwforgottenuser_edit recommend_edit user_edit userlogin_edit"
            + "|LinearLayout communityScroll layout_postMessage layout_postOpen|ListView forum_messages_list"
            + "|TabHost android:tabhost"
            + "|TextView additionalCoinsPremiumInfo communityMessages doubleCoinsInfo limitedPremiumInfo login_info passwordlogin_label promomessage registerLoginPromo registerLoginTitle registrationErrors registrationText sectionDesc specialOffersAvailable specialOffersAvailable3 specialOffersInfo systemmessage tapJoyText tapJoyText2 tapJoyText3 userlogin_label youArePremiumInfo"
            + "|View earningsLayout earningsLayout2 earningsLayout3 forum_tab home_tab login_layout myprofile_layout pwforgotten_layout registerlogin_layout registrationFinished_layout registration_layout unavailable_layout",
        "activity_filechooser_main|AdView adView"
            + "|Button fdButtonCancel fdButtonDelete fdButtonNew fdButtonSelect mmjbutton_1 mmjbutton_2 mmjbutton_3 mmjbutton_4 mmjbutton_5 mmjbutton_6 mmjbutton_7 mmjbutton_all"
            + "|LinearLayout fdLinearLayoutSelect layout_banner|ListView android:list"
            + "|TextView explorertext path|View mmjButtonRow",
        "activity_fxsetting|Button button_quantize_delaybars|CheckBox pingpong_checkbox"
            + "|InfiniteSlider delaybarsslider predelaytimeslider"
            + "|RadioButton roomsizeOptionLarge roomsizeOptionMedium roomsizeOptionSmall"
            + "|RadioGroup roomsizeRadioGroup"
            + "|SeekBar feedbackbar fxHighCutbar fxLowCutbar fxtoreverbbar slotFXmixbar slotreverbmixbar"
            + "|Spinner fxSpinner"
            + "|TextView delaybars_text feedback_label fxHighCut_label fxLowCut_label fxSend_label fxToReverb_label predelaytime_text quantizedelaybars_value reverbSend_label"
            + "|View chorusLayout delayLayout feedbackLayout flangerLayout fxToReverbLayout reverbLayout slotmixLayout",
        "activity_inapp_billing"
            + "|Button buy10000Coins buy1000Coins buy5000Coins upgrade30Premium upgrade365Premium"
            + "|TextView additionalCoinsPremiumInfo doubleCoinsInfo login_info shopScreenMessage specialOffersInfo"
            + "|View screen_main",
        "activity_main|Button button_community button_instruments button_library button_projects button_recordings",
        "activity_midi_import|ImageButton playChannel|InfiniteSlider barsslider startbarslider"
            + "|LinearLayout channelButtons channelSelection"
            + "|TextView bars_text fileinfo startbar_text trackinfo trackinfo2",
        "activity_multisample_chooser|AdView adView"
            + "|Button buttonMultiSampleChooserlogin button_drums button_melodic button_percussive button_sampler button_search q1 q10 q11 q12 q13 q14 q15 q2 q3 q4 q5 q6 q7 q8 q9"
            + "|CheckBox communitySearchCheckBox2|EditText search|FlowLayout qsearch"
            + "|ImageButton btn_add_multisample button_next button_prev|ListView multisamples_list"
            + "|RelativeLayout layout_banner"
            + "|TextView add_multisample_label helpPager helpText login_info results_hits select_multisample_subtitle"
            + "|View dummy_focussable get_more_instruments helpLayout tapjoyvideoLayout tutorial_layout",
        "activity_part_select"
            + "|Button button_afterpart6 button_beforepart1 button_betweenpart12 button_betweenpart23 button_betweenpart34 button_betweenpart45 button_betweenpart56 button_part1 button_part2 button_part3 button_part4 button_part5 button_part6"
            + "|TextView partName",
        "activity_patternmelodic_edit|AdView adView"
            + "|Button button_accented button_f button_ff button_follow button_fxon button_mf button_next button_p button_pp button_previous button_quantize button_save button_save_as_template button_savecopy button_select_default_multi button_shuffle button_solo button_tostart"
            + "|CheckBox patternsolo_checkbox patternsustained_checkbox|EditText patternname_edit"
            + "|ImageButton btn_toolbar button_play_pcm"
            + "|InfiniteSlider patternbarsslider patternbpmslider transposeslider"
            + "|LinearLayout edits layout_banner toolbarbuttons_layout|PatternSurfaceView melodicPatternPanel"
            + "|TextView bars_text bpm_text textTimer transpose_text|View editrow1",
        "activity_pattern_chooser|ListView patterns_list",
        "activity_patternpercussive_edit|AdView adView"
            + "|Button button_accented button_bank button_beat1 button_beat2 button_beat3 button_beat4 button_beat5 button_beat6 button_beat7 button_beat8 button_f button_ff button_follow button_fxon button_mf button_p button_pp button_quantize button_save button_save_as_template button_savecopy button_select_default_multi button_shuffle button_solo"
            + "|EditText patternname_edit|ImageButton btn_toolbar button_play_pcm"
            + "|InfiniteSlider patternbarsslider patternbpmslider"
            + "|LinearLayout edits layout_banner toolbarbuttons_layout"
            + "|PatternSurfaceView percussivePatternPanel|TextView bars_text bpm_text textTimer|View editrow1",
        "activity_project_chooser|AdView adView"
            + "|Button buttonProjectChooserlogin button_search q1 q10 q11 q12 q13 q14 q15 q2 q3 q4 q5 q6 q7 q8 q9"
            + "|CheckBox communitySearchCheckBox3|EditText search|FlowLayout qsearch"
            + "|ImageButton btn_add_project button_next button_prev|ListView projects_list"
            + "|RelativeLayout layout_banner"
            + "|TextView add_project_label helpPager helpText login_info results_hits"
            + "|View dummy_focussable get_more_projects helpLayout tapjoyvideoLayout tutorial_layout",
        "activity_recording_edit|Button button_save|CheckBox author_checkbox distributionAllowed_checkbox"
            + "|EditText album_edit artist_edit author_edit comments_edit organization_edit title_edit year_edit"
            + "|RadioButton licenseOptionCommons0 licenseOptionCommonsBy licenseOptionCommonsByNc licenseOptionCopyright"
            + "|RadioGroup licenseRadioGroup"
            + "|TextView album_label artist_label author_label filename organization_label title_label year_label",
        "activity_sample_chooser|AdView adView"
            + "|Button buttonSampleChooserlogin button_filter button_search"
            + "|CheckBox communitySearchCheckBox excl_dl_cb exclude_disliked hideinstrumentsamples_checkbox hideprojectsamples_checkbox show_only_liked"
            + "|EditText search|ImageButton btn_create_sample button_next button_prev|ListView samples_list"
            + "|RelativeLayout layout_banner|Spinner csamplefiltertype_spinner samplefiltertype_spinner"
            + "|TextView create_sample_label helpPager helpText login_info results_hits search_label"
            + "|View communityFilterLayout dummy_focussable helpLayout localFilterLayout tapjoyvideoLayout tutorial_layout",
        "activity_sample_edit"
            + "|Button button_delete button_edit_recording button_importfile button_quantize_bars button_quantize_bpm button_save button_select"
            + "|CheckBox samplepcmclick_checkbox samplepcmlooped_checkbox"
            + "|EditText samplebars_edit samplebpm_edit samplename_edit sampletags_edit"
            + "|ImageButton buttonNext buttonPrevious buttonShare buttonZoomIn buttonZoomOut button_play_pcm button_record_pcm"
            + "|InfiniteSlider samplebarsslider samplebpmslider|LinearLayout sampletype_layout"
            + "|SamplePanel samplePanel|Spinner sampleType_spinner samplenote_spinner|TabHost android:tabhost"
            + "|TextView bars_text bpm_text categories helpPager helpText quantizebars_value quantizebpm_value samplepcmname_text samplepcmrate_text samplepcmstereo_text uploadstatus"
            + "|View helpLayout sampledata_tab samplepcm_tab",
        "activity_sample_filter"
            + "|RadioButton typeOptionAll typeOptionEffect typeOptionLoop typeOptionMelodic typeOptionPercussive typeOptionVoice"
            + "|RadioGroup sampleTypeRadioGroup",
        "activity_samplenote_edit"
            + "|Button button_assign_sample button_crossfadeeqp_amount_minus button_crossfadeeqp_amount_plus button_crossfadesamples_minus button_crossfadesamples_plus button_fade_amount_minus button_fade_amount_plus button_looplength_minus button_looplength_plus button_loopstart_minus button_loopstart_plus button_notefrom button_notekey button_noteto"
            + "|CheckBox notelooped_checkbox|ImageButton buttonNextNote buttonPreviousNote button_play_note"
            + "|ListView keys_list"
            + "|TextView crossfadeeqp_amount_value crossfadesamples_value fade_amount_value looplength_value loopstart_value"
            + "|View loop_layout navigation",
        "activity_slot_edit|Button button_solo|CheckBox slotlooped_checkbox slotstacked_checkbox"
            + "|ImageButton btn_add_mmj button_mic button_play_slot|InfiniteSlider slotbarsslider"
            + "|ListView slotsamples_list"
            + "|TextView add_mmj_label fxchannel helpPager helpText rackname slotbars slotname|View helpLayout",
        "activity_slotmixer|Button buttonChorus buttonFX1 buttonFX2 buttonFX3 buttonFlanger"
            + "|ImageButton sis1btn_mute sis2btn_mute sis3btn_mute"
            + "|SeekBar balancebar chorusFlangerSendbar fxsendbar reverbsendbar sis1balancebar sis1volumebar sis2balancebar sis2volumebar sis3balancebar sis3volumebar volumebar"
            + "|TextView balancebar_label chorusFlangerSendbar_label fxsendbar_label reverbsendbar_label sis1balancebar_label sis1name sis1volumebar_label sis2balancebar_label sis2name sis2volumebar_label sis3balancebar_label sis3name sis3volumebar_label title_label volumebar_label"
            + "|View sis1 sis2 sis3",
        "activity_soundboard|AdView adView"
            + "|Button buttonA buttonB buttonC buttonD buttonE button_bpm button_part1 button_part2 button_part3 button_part4 button_part5 button_part6"
            + "|ImageButton button_configure button_music button_play_part button_record_part button_stop_part button_stopdelayed_part"
            + "|LinearLayout layout_banner|ProgressPanel variantProgress"
            + "|SimpleKnobView faderVolume masterVolume|SimpleMeterView volumeMeter|TabHost android:tabhost"
            + "|TextView helpPager helpText partBars partName partTimer projectName"
            + "|View configButtonRowLayout faderCompound footerLayout headerLayout headerrow2 helpIcon helpLayout mainButtonRowLayout mediaPlayerLayout",
        "activity_webview|WebView webView",
        "categorylist_rowlayout|Button button_add_or_remove button_change_text|TextView name",
        "community_multisamplelist_rowlayout|Button buttonDetails q1 q2 q3 q4 q5"
            + "|ImageButton button_communityplay_multi|ImageView free money ratingstars"
            + "|TextView coins description name numDownloads owner rating stats styles",
        "community_projectlist_rowlayout|Button buttonDetails buttonInstruments q1 q2 q3 q4 q5"
            + "|ImageButton button_communityplay_project|ImageView free money ratingstars"
            + "|TextView coins description grid name numDownloads owner rating stats styles",
        "community_samplelist_rowlayout|Button button_download_sample q1 q2 q3 q4"
            + "|ImageButton button_play_sample"
            + "|ImageView free imageDislike imageLike licensetypeimage licensetypencimage money ratingstars"
            + "|TextView author categories cbpm channelsAndRate cnotekeytext coins description name numDownloads rating sampleType",
        "create_part_dialog|CheckBox copyallslots_checkbox|EditText partbpm_edit partname_edit",
        "creative_commons_info",
        "download_sample_dialog|EditText rating_comment|RatingBar ratingBar"
            + "|TextView download_info price_info rating_label ratingcomment_label",
        "edit_bpm_dialog|CheckBox changebpmforall_checkbox shuffle_checkbox"
            + "|EditText partbpm_edit partname_edit|RadioButton shuffleOption16ths shuffleOption8ths"
            + "|SeekBar shufflepercent|TextView shufflepercent_label",
        "edit_multisample_dialog|EditText multidesc_edit multiname_edit",
        "edit_project_dialog|EditText projectdesc_edit projectname_edit|Spinner gridx gridy"
            + "|TextView gridbuttonsx_label gridbuttonsy_label",
        "edit_sampleinslot_dialog"
            + "|Button button_applyFx button_automateBal button_automateVol button_cancel button_quantize_loopbars button_quantize_playbars button_quantize_slotbars button_quantize_startbar button_reverse button_save"
            + "|CheckBox bitCrusherEnabled_checkbox distorterEnabled_checkbox eqEnabled_checkbox"
            + "|InfiniteSlider loopbarsslider loopcountslider pitchdetuneslider pitchslider playbarsslider slotbarsslider speedslider startbarslider transposeslider"
            + "|SeekBar balancebar bitCrusherBitsBar bitCrusherMixBar distorterGainBar distorterMixBar endposbar highBandBar highVolumeBar lowBandBar lowVolumeBar startposbar volumebar"
            + "|TextView balancebar_label bitCrusherBits_label bitCrusherMix_label distortergain_label distortermix_label endpos_label highbandfreq_label highbandvol_label loopbars_text loopcount_text lowbandfreq_label lowbandvol_label pitch_text pitchdetune_text playbars_text quantizeloopbars_value quantizeplaybars_value quantizeslotbars_value quantizestartbar_value sampleinslotname slotbars_text speed_text startbar_text startpos_label stereo transpose_label transpose_text volumebar_label"
            + "|View fxLayout loopbars1_layout loopbars2_layout loopcontrols loopcount1_Layout loopcount2_Layout pitch1layout pitch2layout pitchdetune_labelLayout pitchdetune_sliderLayout playbars1_layout playbars2_layout samplecontrols speed_labelLayout speed_sliderLayout transpose1layout transpose2layout volumeBalancePitchSpeedLayout",
        "edit_shuffle_dialog|CheckBox shuffle_checkbox|RadioButton shuffleOption16ths shuffleOption8ths"
            + "|SeekBar shufflepercent|TextView shufflepercent_label",
        "edit_slot_dialog|CheckBox slotlooped_checkbox slotstacked_checkbox"
            + "|EditText instrumentgroup_edit rackname_edit slotname_edit",
        "edit_voicerec_dialog|EditText desc_edit name_edit",
        "export_project_dialog|RadioButton option1 option2 option3 option4",
        "filechooser_mapped_row|ImageButton button_copy button_play|ImageView fdrowimage"
            + "|LinearLayout copy_layout|TextView fdrowmapping fdrowtext",
        "filechooser_row|ImageButton button_copy button_play|ImageView fdrowimage"
            + "|LinearLayout copy_layout|TextView fdrowtext",
        "forum_messages_rowlayout|Button buttonDelete buttonDetail buttonReply"
            + "|TextView createdAt message numReplies title",
        "generic_interstitial_dialog|TextView description subtext titletext",
        "import_file_dialog|EditText endpos_edit startpos_edit|LinearLayout radioLayout"
            + "|RadioButton option1 option2 option3 option4|Spinner newRate"
            + "|TextView channels filename lengthinsecs warningRange",
        "import_project_dialog|CheckBox forceoverride_checkbox|EditText projectname_edit",
        "import_project_result|TextView importresult importresultheader",
        "interstitial_dialog|Button getSeekMusic|TextView datetext playtext",
        "keylist_rowlayout|TextView notekey|ViewGroup key",
        "keylist_simplelayout|TextView notekey",
        "lp2ufx_dialog|Button getLp2ToUfx",
        "main_tabs_bg|TextView tabsText",
        "midi_track_selection"
            + "|ImageButton play0 play1 play10 play11 play12 play13 play14 play15 play16 play17 play18 play19 play2 play20 play21 play22 play23 play24 play25 play26 play27 play28 play29 play3 play30 play31 play32 play4 play5 play6 play7 play8 play9"
            + "|RadioGroup tracksGroup",
        "mixer_inflate|ImageButton buttonMasterReverb|ListView slot_list"
            + "|SeekBar masterhicutbar masterlowcutbar reverbgainbar"
            + "|TextView masterhicutbar_label masterlowcutbar_label reverbgainbar_label",
        "multisamplelist_landscape_rowlayout|Button buttonAssignSound|ImageButton button_play_multi"
            + "|ImageView origin|TextView description name",
        "multisamplelist_rowlayout|Button buttonAssignSound|ImageButton button_play_multi"
            + "|ImageView origin|TextView description name",
        "part_tabs_bg|TextView tabsText",
        "pattern_io_dialog|RadioButton option1 option2",
        "patterneditors_update",
        "patternlist_rowlayout|Button button_delete_pattern button_select_pattern"
            + "|ImageButton button_play_pattern|TextView bars instrumentName name",
        "projectlist_rowlayout|Button buttonAssignSound|ImageButton button_play_project|ImageView origin"
            + "|TextView description name",
        "quantize_bpm_dialog|RadioButton option1 option2",
        "quantize_dialog|RadioButton option1 option2 option3 option4 option5 option6 option7 option8",
        "rack_inflate|FrameLayout rackButtonCompound|ImageButton button1|ImageView button1Looped"
            + "|ProgressPanel button1ProgressPanel|TableLayout racktable|TableRow rackrow1"
            + "|TextView button1BarsText button1Text rackname0",
        "reward_dialog|TextView firstdownloadtext rewardtext",
        "samplelist_rowlayout|Button button_select_sample q1 q2|ImageButton button_play_sample"
            + "|ImageView cc licensetypeimage licensetypencimage origin"
            + "|TextView author bpm categories channels name notekeytext sampleType tags",
        "samplenotelist_rowlayout|Button button_clear button_select_sample|ImageButton button_play_sample"
            + "|SeekBar balancebar pitchdetunebar pitchsemisbar volumebar"
            + "|TextView balancebar_label channels name noteRange notekey pitchdetunebar_label pitchsemisbar_label volumebar_label",
        "select_patterntype_dialog|RadioButton option1 option2 option3 option4",
        "slotlist_rowlayout|Button buttonChorus buttonFX1 buttonFX2 buttonFX3 buttonFlanger"
            + "|ImageButton button1|SeekBar balancebar chorusFlangerSendbar fxsendbar reverbsendbar volumebar"
            + "|TextView balancebar_label button1Text chorusFlangerSendbar_label fxsendbar_label reverbsendbar_label volumebar_label",
        "slotsamplelist_rowlayout|Button button_automateBal button_automateVol"
            + "|ImageButton btn_down btn_edit_fx btn_edit_loop btn_edit_sample_or_pattern btn_mute btn_up"
            + "|SeekBar balancebar volumebar"
            + "|TextView balancebar_label bpm channels loopbars loopcount name pitch playbars speed startbar volumebar_label",
        "soundboard_dialog",
        "title_layout",
        "voicerec_running|ImageButton button_mic_dialog"
    };

    /**
     * Tried in order by viewClass to turn a simple type name from the table into a class, and the
     * first one that loads wins. A name present in two packages therefore resolves to the earlier
     * one. For example, View finds no android.widget.View and falls through to android.view.View,
     * while WebView is found only under android.webkit and AdView only under the ads package. A
     * type in none of these packages yields null and fails the test.
     */
    private static final String[] PACKAGES = {
        "android.widget.", "android.view.", "android.webkit.", "de.norrelia.ufxloops.", "com.google.android.gms.ads."
    };

    /**
     * One test walks the whole table, so the first failing layout, type or id stops it. Each
     * assertion message starts with the layout name and then gives the type or id, so a failure
     * shows which table entry and which layout to look at.
     */
    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
        // Wrapping the application in a platform theme gives inflation a theme to resolve theme
        // attributes in the layouts against. The same context serves both the resource lookups and
        // the inflater, so ids and layouts come from one resource set.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme);
        Resources res = context.getResources();
        // Names are looked up in the app's own package, unless a name carries its own package
        // prefix.
        String pkg = context.getPackageName();
        for (String row : LAYOUTS) {
            // Splitting on the bar, which the regular expression must escape, gives the layout
            // name first and then one group per cast type. For example, activity_main|Button
            // button_community ... gives the name plus one group. A row with only a name, such as
            // creative_commons_info or soundboard_dialog, checks only that the layout exists and
            // inflates.
            String[] groups = row.split("\\|");
            // getIdentifier returns 0 for a name with no layout resource; the assertion reports
            // this with the layout name as its message.
            int layout = res.getIdentifier(groups[0], "layout", pkg);
            assertTrue(groups[0], layout != 0);
            // Inflated without a parent, so the view tree is built and searched but never attached
            // to a window, which is all the id lookups need. An exception thrown while inflating
            // fails the test as it stands, before any id is checked.
            View root = LayoutInflater.from(context).inflate(layout, null);
            // Starts at 1, since groups[0] is the layout name.
            for (int g = 1; g < groups.length; g++) {
                // The type name comes first, then the ids, all separated by single spaces. A
                // doubled space would produce an empty name, which getIdentifier cannot resolve,
                // so that entry would fail the id check rather than be skipped.
                String[] names = groups[g].split(" ");
                // Null when no prefix in PACKAGES yields a class; the next assertion turns that
                // into a failure that names the layout and the type.
                Class<?> type = viewClass(names[0]);
                assertNotNull(groups[0] + ": " + names[0], type);
                // Starts at 1, since names[0] is the type.
                for (int i = 1; i < names.length; i++) {
                    // Message prefix for this id, such as "activity_main: button_instruments".
                    String where = groups[0] + ": " + names[i];
                    // Looked up with type id in the app's package. A name with a package prefix,
                    // such as android:tabhost or android:list, overrides pkg while the id type
                    // still applies, so it resolves to the platform's id rather than to one of the
                    // app's.
                    int id = res.getIdentifier(names[i], "id", pkg);
                    assertTrue(where, id != 0);
                    // findViewById searches the root and all of its descendants, so an id placed
                    // on the root view itself also passes. A null result means that this layout
                    // lacks the view the code expects.
                    View view = root.findViewById(id);
                    assertNotNull(where, view);
                    // isInstance accepts subclasses, so a group typed View passes any view, and a
                    // TextView group would also pass a Button. This mirrors what a cast in the
                    // code accepts. On a mismatch the message adds the view's actual class, which
                    // shows what the layout declares.
                    assertTrue(where + " is a " + view.getClass().getName(), type.isInstance(view));
                }
            }
        }
    }

    /**
     * Resolves a simple name against PACKAGES in order and returns the first class that loads, or
     * null if none does.
     */
    private static Class<?> viewClass(String simpleName) {
        for (String prefix : PACKAGES) {
            // Builds the full name from the prefix, which already ends in a dot, and the simple
            // name.
            Class<?> c = load(prefix + simpleName);
            if (c != null) {
                return c;
            }
        }
        // Reached only when every prefix failed.
        return null;
    }

    /**
     * Class.forName also initializes the class. A ClassNotFoundException means that the prefix was
     * wrong. A LinkageError, such as a failed static initializer or a missing dependency, is
     * treated the same way, so the search moves on to the next prefix instead of aborting the
     * whole test.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
