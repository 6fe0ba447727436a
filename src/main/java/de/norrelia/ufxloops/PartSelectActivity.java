/*
 * Shows a dialog-styled screen for moving the current part to another position among six part
 * slots. Occupied slots are disabled and labelled with their part's name, and the two gaps beside
 * the current part are disabled too. The chosen position goes back to the caller as the float
 * extra "part" with RESULT_OK. Leaving any other way returns RESULT_CANCELED, which onCreate sets
 * first. The part and project come from AppSession when the activity object is constructed.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.core.AppSession;

import java.util.List;

/**
 * One button per slot and per gap, so partClicked can identify the clicked view by reference.
 */
public class PartSelectActivity extends BaseActivity {

    private Button beforePart1Button;
    private Button part1Button;
    private Button betweenPart12Button;
    private Button part2Button;
    private Button betweenPart23Button;
    private Button part3Button;
    private Button betweenPart34Button;
    private Button part4Button;
    private Button betweenPart45Button;
    private Button part5Button;
    private Button betweenPart56Button;
    private Button part6Button;
    private Button afterPart6Button;
    private Part currentPart;
    private Project project;
    private TextView partNameText;

    /**
     * Reads AppSession in the constructor, before onCreate runs, so both values must be set before
     * this activity starts; onCreate calls getName on the part.
     */
    public PartSelectActivity() {
        currentPart = AppSession.getInstance().part;
        project = AppSession.getInstance().project;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().requestFeature(1);
        // The result defaults to canceled, so a back press reports no choice; partClicked
        // overwrites it.
        setResult(Activity.RESULT_CANCELED, getIntent());
        // The layout is inflated by hand and fully configured before setContentView is called at
        // the end.
        LinearLayout view = (LinearLayout) ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.activity_part_select, null);
        // Dims the activity behind this screen with a dim amount of 0.85.
        getWindow().getAttributes().dimAmount = 0.85F;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        partNameText = (TextView) view.findViewById(R.id.partName);
        beforePart1Button = (Button) view.findViewById(R.id.button_beforepart1);
        part1Button = (Button) view.findViewById(R.id.button_part1);
        betweenPart12Button = (Button) view.findViewById(R.id.button_betweenpart12);
        part2Button = (Button) view.findViewById(R.id.button_part2);
        betweenPart23Button = (Button) view.findViewById(R.id.button_betweenpart23);
        part3Button = (Button) view.findViewById(R.id.button_part3);
        betweenPart34Button = (Button) view.findViewById(R.id.button_betweenpart34);
        part4Button = (Button) view.findViewById(R.id.button_part4);
        betweenPart45Button = (Button) view.findViewById(R.id.button_betweenpart45);
        part5Button = (Button) view.findViewById(R.id.button_part5);
        betweenPart56Button = (Button) view.findViewById(R.id.button_betweenpart56);
        part6Button = (Button) view.findViewById(R.id.button_part6);
        afterPart6Button = (Button) view.findViewById(R.id.button_afterpart6);
        partNameText.setText((new StringBuilder(String.valueOf(getResources().getString(R.string.move_part)))).append(" ").append(currentPart.getName()).toString());
        // Each existing part with partNo 0 to 5 disables slot button partNo + 1 and shows its name
        // there; other partNo values are ignored, so only free slots stay selectable.
        for (Part part : (List<Part>) project.getPartsAsList()) {
            switch (part.getPartNo()) {
                case 0: {
                    part1Button.setEnabled(false);
                    part1Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                    part1Button.setText(part.getName());
                }
                break;
                case 1: {
                    part2Button.setEnabled(false);
                    part2Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                    part2Button.setText(part.getName());
                }
                break;
                case 2: {
                    part3Button.setEnabled(false);
                    part3Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                    part3Button.setText(part.getName());
                }
                break;
                case 3: {
                    part4Button.setEnabled(false);
                    part4Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                    part4Button.setText(part.getName());
                }
                break;
                case 4: {
                    part5Button.setEnabled(false);
                    part5Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                    part5Button.setText(part.getName());
                }
                break;
                case 5: {
                    part6Button.setEnabled(false);
                    part6Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                    part6Button.setText(part.getName());
                }
                break;
                default:
                    break;
            }
        }
        // Disables the two gap buttons that touch the current part's slot, e.g. for partNo 2 (slot
        // 3) the gaps between 2 and 3 and between 3 and 4.
        switch (currentPart.getPartNo()) {
            case 0: {
                beforePart1Button.setEnabled(false);
                beforePart1Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                betweenPart12Button.setEnabled(false);
                betweenPart12Button.setBackgroundResource(R.drawable.btn_orange_disabled);
            }
            break;
            case 1: {
                betweenPart12Button.setEnabled(false);
                betweenPart12Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                betweenPart23Button.setEnabled(false);
                betweenPart23Button.setBackgroundResource(R.drawable.btn_orange_disabled);
            }
            break;
            case 2: {
                betweenPart23Button.setEnabled(false);
                betweenPart23Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                betweenPart34Button.setEnabled(false);
                betweenPart34Button.setBackgroundResource(R.drawable.btn_orange_disabled);
            }
            break;
            case 3: {
                betweenPart34Button.setEnabled(false);
                betweenPart34Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                betweenPart45Button.setEnabled(false);
                betweenPart45Button.setBackgroundResource(R.drawable.btn_orange_disabled);
            }
            break;
            case 4: {
                betweenPart45Button.setEnabled(false);
                betweenPart45Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                betweenPart56Button.setEnabled(false);
                betweenPart56Button.setBackgroundResource(R.drawable.btn_orange_disabled);
            }
            break;
            case 5: {
                betweenPart56Button.setEnabled(false);
                betweenPart56Button.setBackgroundResource(R.drawable.btn_orange_disabled);
                afterPart6Button.setEnabled(false);
                afterPart6Button.setBackgroundResource(R.drawable.btn_orange_disabled);
            }
            break;
            default:
                break;
        }
        setContentView(view);
    }

    /**
     * Maps the button to a position in half steps: slot N gives N.0 and the gap after slot N gives
     * N + 0.5, with 0.5 before slot 1 and 6.5 after slot 6; e.g. betweenPart23Button gives 2.5.
     * The value is put on the launching intent, which is returned as the result.
     */
    public void partClicked(View view) {
        if (view == beforePart1Button) {
            getIntent().putExtra("part", 0.5f);
        } else if (view == part1Button) {
            getIntent().putExtra("part", 1.0f);
        } else if (view == betweenPart12Button) {
            getIntent().putExtra("part", 1.5f);
        } else if (view == part2Button) {
            getIntent().putExtra("part", 2.0f);
        } else if (view == betweenPart23Button) {
            getIntent().putExtra("part", 2.5f);
        } else if (view == part3Button) {
            getIntent().putExtra("part", 3.0f);
        } else if (view == betweenPart34Button) {
            getIntent().putExtra("part", 3.5f);
        } else if (view == part4Button) {
            getIntent().putExtra("part", 4.0f);
        } else if (view == betweenPart45Button) {
            getIntent().putExtra("part", 4.5f);
        } else if (view == part5Button) {
            getIntent().putExtra("part", 5.0f);
        } else if (view == betweenPart56Button) {
            getIntent().putExtra("part", 5.5f);
        } else if (view == part6Button) {
            getIntent().putExtra("part", 6.0f);
        } else if (view == afterPart6Button) {
            getIntent().putExtra("part", 6.5f);
        }
        // A view that matches no button still finishes with RESULT_OK, but without a part extra.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
