/*
 * Builds the rows of the mixer slot list, one row per filled slot, and inflates a fresh row layout
 * on every call instead of reusing convertView. Each row shows the slot's name, FX channel choice,
 * chorus and flanger state, and its volume, balance, FX, reverb and chorus/flanger send levels.
 * The controller's context must be a SoundBoardActivity, because it is the click, long-click and
 * seek-bar listener for all controls. Both the activity and the slot receive references to the new
 * views. The constructor clears the activity's slot maps, so only views from rows built by this
 * adapter stay registered.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.ViewStyler;

import java.util.List;

public final class SlotListAdapter extends ArrayAdapter
{
  /**
   * Supplies the filled-slot count, the current tab, the per-channel FX settings and the context,
   * which is cast to SoundBoardActivity throughout.
   */
  final RackTabController owner;
  private final Context context;
  private final List slots;

  public SlotListAdapter(RackTabController controller, Context context, List slots)
  {
    super(context, R.layout.slotlist_rowlayout, slots);
    owner = controller;
    this.context = context;
    this.slots = slots;

    ((SoundBoardActivity)controller.context).clearSlotMaps();
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    View rowView;
    // Positions at or beyond the size of the controller's filledSlots get no row and return null.
    if(owner.filledSlots.size() > position) {
      Slot slot = (Slot) this.slots.get(position);
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.slotlist_rowlayout, parent, false);

      TextView textViewButtonText = (TextView)rowView.findViewById(R.id.button1Text);
      Button fxButton1 = (Button)rowView.findViewById(R.id.buttonFX1);
      Button fxButton2 = (Button)rowView.findViewById(R.id.buttonFX2);
      Button fxButton3 = (Button)rowView.findViewById(R.id.buttonFX3);
      Button fxButtonChorus = (Button)rowView.findViewById(R.id.buttonChorus);
      Button fxButtonFlanger = (Button)rowView.findViewById(R.id.buttonFlanger);
      TextView tvVolume = (TextView)rowView.findViewById(R.id.volumebar_label);
      TextView tvBalance = (TextView)rowView.findViewById(R.id.balancebar_label);
      TextView tvFx = (TextView)rowView.findViewById(R.id.fxsendbar_label);
      TextView tvReverb = (TextView)rowView.findViewById(R.id.reverbsendbar_label);
      SeekBar sbVolume = (SeekBar)rowView.findViewById(R.id.volumebar);
      SeekBar sbBalance = (SeekBar)rowView.findViewById(R.id.balancebar);
      SeekBar sbFxSend = (SeekBar)rowView.findViewById(R.id.fxsendbar);
      SeekBar sbReverbSend = (SeekBar)rowView.findViewById(R.id.reverbsendbar);
      SeekBar sseekBarCFSend = (SeekBar)rowView.findViewById(R.id.chorusFlangerSendbar);
      TextView tvCFSend = (TextView)rowView.findViewById(R.id.chorusFlangerSendbar_label);
      ImageButton buttonGo = (ImageButton)rowView.findViewById(R.id.button1);

      // The == compares references, so this branch runs only when currentTab holds the same
      // interned instance as the literal "MIXER". In that case the go button is given to the slot,
      // colored and wired to the activity.
      if("MIXER" == this.owner.currentTab){
        slot.setButtonGo(buttonGo);
        this.owner.buttonsBySlot.get(slot);
        // A null color falls back to gray; any other string goes to Color.parseColor, which throws
        // IllegalArgumentException for text it cannot parse.
        if(slot.getColor()==null){
          buttonGo.setBackgroundColor(Color.parseColor("#808080"));
        }else{
          buttonGo.setBackgroundColor(Color.parseColor(slot.getColor()));
        }

        buttonGo.setOnClickListener(((SoundBoardActivity)this.owner.context));


      }


      // Each channel button shows that channel's delay and delayQuantize as a mixed fraction, but
      // only when that channel's FX settings exist and the context is set; otherwise the layout's
      // text stays.
      if(this.owner.channel1Fx != null)
      {
        Context ctx = this.owner.context;
        if (ctx != null)
        {
          fxButton1.setText(SampleUtils.formatMixedFraction(this.owner.channel1Fx.delay, this.owner.channel1Fx.delayQuantize));
        }
      }
      if(this.owner.channel2Fx != null)
      {
        Context ctx = this.owner.context;
        if (ctx != null)
        {
          fxButton2.setText(SampleUtils.formatMixedFraction(this.owner.channel2Fx.delay, this.owner.channel2Fx.delayQuantize));
        }
      }
      if(this.owner.channel3Fx != null)
      {
        Context ctx = this.owner.context;
        if (ctx != null)
        {
          fxButton3.setText(SampleUtils.formatMixedFraction(this.owner.channel3Fx.delay, this.owner.channel3Fx.delayQuantize));
        }
      }
      textViewButtonText.setText(SampleUtils.toStringOrEmpty(slot.getName()));
      // FX channel 1, 2 or 3 selects exactly that button; any other value, such as 0, leaves all
      // three unselected.
      if(slot.getFxChannel() == 1){
        fxButton1.setSelected(true);
        fxButton2.setSelected(false);
        fxButton3.setSelected(false);
      }else if(slot.getFxChannel() == 2){
        fxButton1.setSelected(false);
        fxButton2.setSelected(true);
        fxButton3.setSelected(false);
      }else if(slot.getFxChannel() == 3){
        fxButton1.setSelected(false);
        fxButton2.setSelected(false);
        fxButton3.setSelected(true);
      }else{
        slot.getFxChannel();
        fxButton1.setSelected(false);
        fxButton2.setSelected(false);
        fxButton3.setSelected(false);
      }
      fxButton1.setOnClickListener((SoundBoardActivity)this.owner.context);
      fxButton2.setOnClickListener((SoundBoardActivity)this.owner.context);
      fxButton3.setOnClickListener((SoundBoardActivity)this.owner.context);
      fxButton1.setOnLongClickListener((SoundBoardActivity)this.owner.context);
      fxButton2.setOnLongClickListener((SoundBoardActivity)this.owner.context);
      fxButton3.setOnLongClickListener((SoundBoardActivity)this.owner.context);
      fxButtonChorus.setSelected(slot.isChorusEnabled());
      fxButtonChorus.setOnClickListener((SoundBoardActivity)this.owner.context);
      fxButtonChorus.setOnLongClickListener((SoundBoardActivity)this.owner.context);
      fxButtonFlanger.setSelected(slot.isFlangerEnabled());
      fxButtonFlanger.setOnClickListener((SoundBoardActivity)this.owner.context);
      fxButtonFlanger.setOnLongClickListener((SoundBoardActivity)this.owner.context);
      // Each bar gets its progress before its listener is attached, so filling it from the slot's
      // stored value is not reported to the activity as a change.
      float volume = slot.getVolume();
      tvVolume.setText(SampleUtils.formatVolumeText(this.owner.context, volume));
      sbVolume.setProgress(SampleUtils.floatToPercent(volume));
      sbVolume.setOnSeekBarChangeListener((SoundBoardActivity)this.owner.context);
      slot.setVolumeBarLabel(tvVolume);
      float balance = slot.getBalance();
      tvBalance.setText(SampleUtils.formatBalanceText(this.owner.context, balance));
      sbBalance.setProgress(SampleUtils.balanceToKnob(balance));
      sbBalance.setOnSeekBarChangeListener((SoundBoardActivity)this.owner.context);
      slot.setBalanceBarLabel(tvBalance);
      // The send labels read getProgress after setProgress, so they show the value the SeekBar
      // kept after clamping to its range, not the raw conversion.
      sbFxSend.setProgress(SampleUtils.floatToPercentInt(slot.getFxSend()));
      tvFx.setText(SampleUtils.fxSendLabel(this.owner.context, sbFxSend.getProgress()));
      sbFxSend.setOnSeekBarChangeListener((SoundBoardActivity)this.owner.context);
      slot.setFxSendBarLabel(tvFx);
      sbReverbSend.setProgress(SampleUtils.floatToPercentInt(slot.getReverbSend()));
      tvReverb.setText(SampleUtils.reverbSendLabel(this.owner.context, sbReverbSend.getProgress()));
      sbReverbSend.setOnSeekBarChangeListener((SoundBoardActivity)this.owner.context);
      slot.setReverbSendBarLabel(tvReverb);
      sseekBarCFSend.setProgress(SampleUtils.floatToPercentInt(slot.getChorusFlangerSend()));
      // For a progress of 35 this label reads Chrus/Flngr Mix: 35%.
      tvCFSend.setText("Chrus/Flngr Mix: "+(sseekBarCFSend.getProgress())+"%");
      sseekBarCFSend.setOnSeekBarChangeListener((SoundBoardActivity)this.owner.context);
      // The label views go to the slot, and then the slot and its ten controls are passed to
      // registerSlotViews.
      slot.setChorusSendBarLabel(tvCFSend);
      ((SoundBoardActivity)this.owner.context).registerSlotViews(
        slot, fxButton1, fxButton2, fxButton3, fxButtonChorus, fxButtonFlanger, sbVolume, sbBalance, sbReverbSend, sbFxSend, sseekBarCFSend);
      slot.setFxButtons(fxButton1, fxButton2, fxButton3, fxButtonChorus, fxButtonFlanger);

      // The custom typeface is applied to the whole row once all texts are set.
      ViewStyler.applyTypeface(rowView, BaseActivity.customTypeface);
    } else
    {
      rowView = null;
    }
    return rowView;
  }

}
