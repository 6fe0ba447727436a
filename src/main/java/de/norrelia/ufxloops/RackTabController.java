package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.EffectSettings;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RackTabController implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {

  /** Context */
  Context context;

  private Part part;
  /** Filled Slots for the part */
  List filledSlots;
  /** buttons by slot - used to restore the slot buttons when returning to the SLOTS tab */
  Map  buttonsBySlot;
  /** adapter for the mixer slot list */
  private SlotListAdapter slotAdapter;
  private int gridX;
  private int gridY;
  private ListView slotList;

  
  /** dbHelper for DB access */
  private DatabaseHelper session;

  /** View for the Tab content of the SLOTS tab */
  private View slotsTab;

  /** View for the Tab content of the MIXER tab */
  private View mixerTab;
  /** tracker for current tab */
  String currentTab;

  /** FX settings for Mixer page for Channel 1. Used in slot List */
  EffectSettings channel1Fx;

  /** FX settings for Mixer page for Channel 2. Used in slot List */
  EffectSettings channel2Fx;

  /** FX settings for Mixer page for Channel 3. Used in slot List */
  EffectSettings channel3Fx;

  
  /** hint that mixer can be used to set master controls has to be shown at least once */
  private boolean mixerHintPending = true;
  
	public RackTabController(Context _parent, Part _part, DatabaseHelper _dbHelper) {
	  this.context = _parent;
	  this.part = _part;
	  this.session = _dbHelper;
	  
    // grid sizing: ensure we have a value, otherwise we cannot build rack
    gridX = part.getProject().getGridX();
    if(gridX==0) {
      gridX=6;
    }
    
    gridY = part.getProject().getGridY();
    if(gridY==0) {
      gridY=5;
    }
	}
	
	/**
   * set new part on this tab controller whenever part changes
   * @param _part
   */
  public final void setPart(Part _part) {
    this.part = _part;
  }
	
	/**
   * creates content for tab with given tag
   * @param tag tag as defined in tabspecs.addTab
   */
  @Override
  public final synchronized View createTabContent(String tag) {
    View returnView = null;
    
    // The tags must match the ones passed to addTab. An unknown tag, or a call made before
    // buildTabs, returns null.
    if ("SLOTS".equals(tag)) {
      returnView = (View) slotsTab;
    } else if ("MIXER".equals(tag)) {
      returnView = (View) mixerTab;
      
    }
    return returnView;
 
  }
	
  
  /**
   * build both tabs
   * @param editMode 0 hides empty racks and slots, any other value shows them
   */
  public final void buildTabs(int editMode) {
    
    // Create the rack tab content 
    LinearLayout rackLayout = new LinearLayout(this.context);
    rackLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    rackLayout.setOrientation(LinearLayout.VERTICAL);
    rackLayout.setBackgroundColor(this.context.getResources().getColor(R.color.darkestgrey));
    rackLayout.setPadding(2,0,2,0);
    
    slotsTab = (View) rackLayout;    

    // rebuildRacks uses slotsTab, so slotsTab has to be assigned first. Likewise, mixerTab has to
    // be inflated before setupMixer runs.
    this.rebuildRacks(editMode);
    
    // create the mixer
    LayoutInflater mixer_inflater = LayoutInflater.from(this.context);
    mixerTab = mixer_inflater.inflate(R.layout.mixer_inflate, null);
    this.setupMixer();  
  }
  
  /**
   * refresh content of both tabs
   * @param editMode 0 hides empty racks and slots, any other value shows them
   */
  public final void refreshTabs(int editMode) {
 
    
    // This assumes buildTabs has already created both tab views.
    this.rebuildRacks(editMode);
    // rebuild mixer
    this.setupMixer();
 
  }
 
	
  
	/**
   * rebuild first tab: racks config
   * @param editMode 0 hides empty racks and slots, any other value shows them
   */
  private void rebuildRacks(int editMode) {
    
    // A new map is created on every rebuild, so buttons from earlier layouts are not restored by
    // onTabChanged. The map is keyed by the Slot object itself.
    buttonsBySlot = new HashMap();
    
    LinearLayout rackLayout = (LinearLayout) slotsTab;
    // Clears the whole rack container before adding new views, so repeated calls do not stack
    // duplicate racks.
    rackLayout.removeAllViews();
    
    // This inflated view is used only as a source of layout parameters for the views built in
    // code. It is never added to the screen.
    View rackView = LayoutInflater.from(this.context).inflate(R.layout.rack_inflate, null);

    TableLayout theTable0 = (TableLayout) rackView.findViewById(R.id.racktable);
    TableRow tableRow0 = (TableRow) rackView.findViewById(R.id.rackrow1);
    FrameLayout slotBtnCompound0 = (FrameLayout) rackView.findViewById(R.id.rackButtonCompound);
    ImageButton slotBtn0 = (ImageButton) rackView.findViewById(R.id.button1);
    TextView slotTxt0 = (TextView) rackView.findViewById(R.id.button1Text);
    TextView slotBarsTxt0 = (TextView) rackView.findViewById(R.id.button1BarsText);
    ProgressPanel slotBarPanel0 = (ProgressPanel) rackView.findViewById(R.id.button1ProgressPanel);
    ImageView slotLoopImg0 = (ImageView) rackView.findViewById(R.id.button1Looped);
    
    // all racks reside on part
    List<Rack> partRacks = part.getRacksAsList();
    // If getRacksAsList returns the part's live list, this sort reorders the part's own racks as
    // well as this local view of them.
    Collections.sort(partRacks, Rack.rackNoComparator);
    List<Rack> newRacks = new ArrayList<Rack>();

    // template for the rack name views
    TextView rackName0 = (TextView) rackView.findViewById(R.id.rackname0);
    
    // delete any racks and slots outside the current grid
    if (this.part.getProject() != null) {
      
      UnitOfWork uow = new UnitOfWork(this.session);
      
      int gridXTemp = this.part.getProject().getGridX();
      int gridYTemp = this.part.getProject().getGridY();
      
      List<Rack> deletedRacks = new ArrayList();
      List<Slot> deletedSlots = new ArrayList();
      boolean isReloadRequired = false;
      
      // Cleanup only runs when the project stores a real grid size. The fallback values 6 and 5
      // set in the constructor are never used to delete anything.
      if (gridXTemp > 0 && gridYTemp > 0) {
        for (Rack r : (List<Rack>) this.part.getRacksAsList()) {
          // A rack is out of range when its rackNo is at least gridY, because rack numbers are
          // 0-based. For example, with gridY=4, rack 4 and higher are removed. Such a rack is
          // deleted as a whole, so its slots are not checked separately.
          if (r.getRackNo() >= gridYTemp) {
            String msg_rack_deleted = "found invalid rack, rackNo=" + r.getRackNo() + ", deleting it";
            isReloadRequired = true;
  
            r.delete(uow, session);
            deletedRacks.add(r);
          }
          
          // slots
          else {
            for (Slot s : (List<Slot>) r.getSlotsAsList()) {
              // A slot is out of range when its rackPos is at least gridX, because positions are
              // 0-based. For example, with gridX=4, position 4 and higher are removed.
              if (s.getRackPos() >= gridXTemp) {
                String msg_slot_deleted = "found invalid slot, rackPos=" + s.getRackPos() + ", deleting it";
                isReloadRequired = true;
                
                s.delete(uow, session);
                
                deletedSlots.add(s);
              }
            }            
          }
        }
        
        // The unit of work is only committed when something was marked for deletion. After that,
        // the entries are removed from the in-memory lists so the layout built below does not show
        // them.
        if (isReloadRequired) {
          uow.save();

          // remove deleted entries from the collections so they are not shown
          for (Rack r : deletedRacks) {
            // The deleted racks were already collected into partRacks before this removal. The
            // loop below therefore still iterates over them, unless getRacksAsList returns the
            // same list instance.
            this.part.getRacksAsList().remove(r);
          }
          for (Slot s : deletedSlots) {
            s.getRack().getSlotsAsList().remove(s);
          }
        
        }
      }
      

    }
    
     // create table/views
    int rackNo = 0;
    for (Rack rack : partRacks) {
      
      // refill with empty, not-connected racks to reach rack number, if required
      while (rack.getRackNo() > rackNo) {
        this.addEmptyRack(editMode, rackNo, newRacks, rackView, rackLayout);
        rackNo++;
      }

      List<Slot> slots = rack.getSlotsAsList();
      Collections.sort(slots, Slot.barOrder);
     
      // add rack name
      TextView rackNameView = new TextView(this.context); 
      rackNameView.setLayoutParams(rackName0.getLayoutParams());
      rackNameView.setGravity(Gravity.RIGHT);
      rackNameView.setText(rack.getName());
      rackNameView.setTextAppearance(this.context, R.style.rackText);
      
      rackLayout.addView(rackNameView);
      
      rack.setTextView(rackNameView);
      if (rack.isEmpty() && editMode == 0) {
        rackNameView.setVisibility(View.INVISIBLE);
        
      }
      // short screen or narrow ldpi screen: No rack names
      if (AppSession.getInstance().isShortScreen() 
          || (AppSession.getInstance().isLdpi() && !AppSession.getInstance().isWideScreen()) 
         // narrow screen: rackname only enabled for up to 3 racks
         || (!AppSession.getInstance().isWideScreen() && this.gridY > 3)) {
        rackNameView.setVisibility(View.GONE);
      }
       
      // add table
      TableLayout newTable0 = new TableLayout(this.context);
      // copy layout parameters
      newTable0.setLayoutParams(theTable0.getLayoutParams());
      // same padding for all layouts
      newTable0.setPadding(0, 0, 0, 0);

      // rack background
      newTable0.setBackgroundResource(R.drawable.rack_background);
      
      rack.setTableLayout(newTable0);
      if (rack.isEmpty() && editMode == 0) {
        newTable0.setVisibility(View.INVISIBLE);
      }
      rackLayout.addView(newTable0);

      // tablerow for slot buttons
      TableRow newTableRow = new TableRow(this.context);
      newTableRow.setLayoutParams(tableRow0.getLayoutParams());
      newTable0.addView(newTableRow);

      // add slots
      int slotPos = 0;
      int slotsDone = 0;
      int slotSize = slots.size();
      
      // Fills exactly gridX positions per rack. The existing slots are sorted by rackPos, and
      // slotPos only advances when a stored slot matches slotsDone. A gap creates a blank Slot at
      // that position. For example, with gridX=4 and stored rackPos {0,2}, positions 1 and 3 get
      // new empty slots. Stored slots with rackPos >= gridX are never reached.
      while (slotsDone < gridX) {
        Slot currentSlot;
        boolean isEmpty;
        // no more slots or no slot at this position - create default
        if ((slotPos >= slotSize) 
            || ((currentSlot = (Slot) slots.get(slotPos)).getRackPos() > slotsDone)) {
          currentSlot = null;
          currentSlot = new Slot();
          currentSlot.setRackPos(slotsDone);
          // The blank slot is attached to the rack in memory, so later passes such as
          // refreshSlotStates and onTabChanged see every grid position.
          rack.addSlot(currentSlot);
          isEmpty = true;
          currentSlot.setName("");
          
        } else {
          // existing slot
          // next pos for slot source entity
          slotPos++;
          isEmpty = false;
        }

        slotsDone++;
        
        // wrap buttons into framelayout to contain loop and illuminated images
        FrameLayout framer = new FrameLayout(this.context);
        framer.setLayoutParams(slotBtnCompound0.getLayoutParams());
        // A position is hidden outside edit mode if it was just created or if its stored slot
        // reports itself as empty.
        if ((isEmpty || currentSlot.isEmpty()) && editMode == 0) {
          framer.setVisibility(View.INVISIBLE);
        }
        newTableRow.addView(framer);
        
        // create button
        ImageButton newButton = new ImageButton(this.context);
        // same padding for all
        newButton.setPadding(0,0,0,0);
        newButton.setScaleType(ImageView.ScaleType.FIT_XY);

        currentSlot.setButtonGo(newButton);
        buttonsBySlot.put(currentSlot, newButton);
        newButton.setLayoutParams(slotBtn0.getLayoutParams());
        // An oversized height of 1000 px is set, presumably so the button fills whatever height
        // the row gives it. Changing this value changes how the button is sized.
        newButton.getLayoutParams().height = 1000;
        
        if (currentSlot.getColor() == null) {
          newButton.setBackgroundColor(Color.parseColor("#808080"));
        } else {
          newButton.setBackgroundColor(Color.parseColor(currentSlot.getColor()));
        }
        
        // Only stored slots that have a database id get the launch image. Unsaved slots show the
        // empty image even when they are not placeholders.
        if ((isEmpty == false) && (currentSlot.getId() != null)) {
          newButton.setImageResource(R.drawable.btn_launch_key_normal);
        } else {
          newButton.setImageResource(R.drawable.btn_launch_key_empty_off);
        }

        framer.addView(newButton);


        // slot and bars
        TextView newText = new TextView(this.context);
        currentSlot.setButtonText(newText);
        newText.setLayoutParams(slotTxt0.getLayoutParams());
        newText.setText(currentSlot.getName());
        newText.setTextAppearance(this.context, R.style.smallest_light);

        // adjust text size to screen density and grid size
        if (! AppSession.getInstance().isLdpi()) {
          if (AppSession.getInstance().isWideScreen()){
            // 5x5 landscape
            if (gridX > 4 || gridX == 0 || gridY > 4 || gridY == 0) {
              newText.setTextSize(16f);
            }
            // 4x4 landscape
            else {
              newText.setTextSize(18f);
            }
          } else {
            // portrait 5x5 
            if (gridX > 4 || gridX == 0 || gridY > 4 || gridY == 0) {
              newText.setTextSize(8f);
            }  
            // portrait 4x6
            else if (gridX == 4 && gridY < 6) {
              newText.setTextSize(12f);
            }
            // 3x5
            else if (gridX == 3 && gridY < 5) {
              newText.setTextSize(14f);
            }
            // portrait 2x3
            else if (gridX == 2 && gridY < 4) {
              newText.setTextSize(18f);
            } 
            // 1x2
            else if (gridX == 1 && gridY < 3) {
              newText.setTextSize(24f);
            }
            
            
          }
        } else {
          if (AppSession.getInstance().isWideScreen()){
            // wide ldpi
            if (gridX > 4 || gridX == 0 || gridY > 4 || gridY == 0) {
              newText.setTextSize(14f);
            } else {
              newText.setTextSize(18f);
            }
          } else {
            // small ldpi
            if ((gridX < 4) && (gridY < 4)) {
              newText.setTextSize(12f);
            }
            // This check runs after the previous one, so grids smaller than 3x3 end up at 14,
            // overriding the earlier 12.
            if ((gridX < 3) && (gridY < 3)) {
              newText.setTextSize(14f);
            }
          }
        }
        newText.setGravity(Gravity.CENTER);
        
        framer.addView(newText);

        // loop indicator
        ImageView newImage = new ImageView(this.context);
        currentSlot.setImageView(newImage);
        newImage.setLayoutParams(slotLoopImg0.getLayoutParams());
        // Outside edit mode every slot shows the loop state, even a placeholder. In edit mode,
        // slots that are not stored show the create icon instead.
        if (editMode == 0) {
          if (currentSlot.isLooped()) {
            newImage.setImageResource(R.drawable.looped);
          } else {
            newImage.setImageResource(R.drawable.unlooped);
          }
        } else if ((isEmpty == false) && (currentSlot.getId() != null)) {
          if (currentSlot.isLooped()) {
            newImage.setImageResource(R.drawable.looped);
          } else {
            newImage.setImageResource(R.drawable.unlooped);
          }
        } else {
          newImage.setImageResource(R.drawable.create);
        }

        framer.addView(newImage);
        
        // bars
        TextView newBarsText = new TextView(this.context);
 
        newBarsText.setLayoutParams(slotBarsTxt0.getLayoutParams());
        if ((isEmpty == false) && (currentSlot.isEmpty()==false)) {
          // set fraction string for current bars
          newBarsText.setText(SampleUtils.formatMixedFraction(currentSlot.getBars(), 16));
        } else {
          // use blank for empty slots
          newBarsText.setText("");
        }
        newBarsText.setGravity(Gravity.CENTER);
        currentSlot.setButtonBarsText(newBarsText);

        framer.addView(newBarsText);

        // progress bars panel
        if (AppSession.getInstance().isMetronomeOn) {
          ProgressPanel newProgPanel = new ProgressPanel(this.context, null);
          newProgPanel.setLayoutParams(slotBarPanel0.getLayoutParams());
          currentSlot.setProgressPanel(newProgPanel);
          framer.addView(newProgPanel);
        

          if (isEmpty || currentSlot.isEmpty()) {
            currentSlot.getProgressPanel().setVisibility(View.GONE);
          }
          
          if (isEmpty == false) {
            // The panel's maximum is taken from the slot's bar count, together with its start
            // offset.
            currentSlot.getProgressPanel().setMaxValue(currentSlot.getBars());
            currentSlot.getProgressPanel().setStartBarDiff(currentSlot.getStartBarDiff());
          }
  
        }
        
        ViewStyler.applyTypeface(framer, BaseActivity.customTypeface);

      }

      rackNo++;
    }

    // create empty racks at end
    while (rackNo <  gridY) {
      this.addEmptyRack(editMode, rackNo, newRacks, rackView, rackLayout);
      rackNo++;
    }
    
    // The placeholder racks are added after the iteration over partRacks is complete. Adding them
    // while that list is still being iterated could change it under the loop.
    for (Rack r : newRacks) {
      this.part.addRack(r);
    }
    
    // Re-sorts the part's racks because the appended placeholders may fall between existing rack
    // numbers. Later passes such as refreshSlotStates and collectFilledSlots walk this list in
    // order.
    Collections.sort(this.part.getRacksAsList(), Rack.rackNoComparator);
  }

  
  /**
   * Add an empty rack, and create table, add to grid and create slots
   * @param editMode 0 hides the new rack, any other value shows it
   * @param rackNo
   * @param newRacks target for new racks
   * @param _template base template
   */
   private void addEmptyRack(int editMode, int rackNo, List<Rack> newRacks, View _template, LinearLayout rackLayout) {
  
     TableLayout theTable = (TableLayout) _template.findViewById(R.id.racktable);
    TableRow tableRow0 = (TableRow) _template.findViewById(R.id.rackrow1);
    FrameLayout slotBtnCompound = (FrameLayout) _template.findViewById(R.id.rackButtonCompound);
    ImageButton slotBtn = (ImageButton) _template.findViewById(R.id.button1);
    ImageView slotLoopImg = (ImageView) _template.findViewById(R.id.button1Looped);
    TextView slotTxt = (TextView) _template.findViewById(R.id.button1Text);
    TextView theTextView0 = (TextView) _template.findViewById(R.id.rackname0);

    TextView slotBarsTxt = (TextView) _template.findViewById(R.id.button1BarsText);
    ProgressPanel slotBarPanel = (ProgressPanel) _template.findViewById(R.id.button1ProgressPanel);
    
    Rack rack = new Rack();
    rack.setRackNo(rackNo);
    // just use same descr for now
    rack.setName("");
    newRacks.add(rack);

    // new internal txtView 
    TextView newTextView = new TextView(this.context);
    newTextView.setLayoutParams(theTextView0.getLayoutParams());
    newTextView.setGravity(Gravity.RIGHT);
    newTextView.setText(rack.getName());
    newTextView.setTextAppearance(this.context, R.style.rackText);

    // hide title for non-filled rack
    if (editMode != 0) {
      if (AppSession.getInstance().isLdpi()) {
        newTextView.setVisibility(View.INVISIBLE);
      }
    } else {
      newTextView.setVisibility(View.INVISIBLE);
    }
    // short screen or narrow ldpi screen: No rack names
    if (AppSession.getInstance().isShortScreen() 
        || (AppSession.getInstance().isLdpi() && !AppSession.getInstance().isWideScreen())
       // narrow screen: rackname only enabled for up to 3 racks
       || (!AppSession.getInstance().isWideScreen() && this.gridY > 3)) {
      newTextView.setVisibility(View.GONE);
    }
    
    rackLayout.addView(newTextView);

    rack.setTextView(newTextView);
 
    
   // add table
    TableLayout newTable = new TableLayout(this.context);
    // copy layout parameters
    newTable.setLayoutParams(theTable.getLayoutParams());
    // rack background
    newTable.setBackgroundResource(R.drawable.rack_background);
    rackLayout.addView(newTable);
    if (editMode == 0) {
      newTable.setVisibility(View.INVISIBLE);
    }
    rack.setTableLayout(newTable);

    // tablerow for slot buttons etc.
    TableRow newTableRow = new TableRow(this.context);
    newTableRow.setLayoutParams(tableRow0.getLayoutParams());
    newTable.addView(newTableRow);

    // add slot buttons for gridX colums
    for (int slotsDone = 0; slotsDone < gridX; slotsDone++) {
      Slot currentSlot = new Slot();
      currentSlot.setName("");
      currentSlot.setRackPos(slotsDone);
      rack.addSlot(currentSlot);

      // wrap buttons into framelayout to contain loop
      // and illuminated images
      FrameLayout framer = new FrameLayout(this.context);
      framer.setLayoutParams(slotBtnCompound.getLayoutParams());

      newTableRow.addView(framer);
      // create button
      ImageButton newButton = new ImageButton(this.context);
      newButton.setPadding(0,0,0,0);
      newButton.setScaleType(ImageView.ScaleType.FIT_XY);
      
      currentSlot.setButtonGo(newButton);
      buttonsBySlot.put(currentSlot, newButton);
      newButton.setLayoutParams(slotBtn.getLayoutParams());
      newButton.getLayoutParams().height = 1000;

      if (currentSlot.getColor() == null) {
        newButton.setBackgroundColor(Color.parseColor("#808080"));
      } else {
        newButton.setBackgroundColor(Color.parseColor(currentSlot.getColor()));
      }
      newButton.setImageResource(R.drawable.btn_launch_key_empty_off);

      if (editMode == 0) {
        framer.setVisibility(View.INVISIBLE);
      }    
      framer.addView(newButton);

      // slot text
      TextView newText = new TextView(this.context);
      currentSlot.setButtonText(newText);
      newText.setLayoutParams(slotTxt.getLayoutParams());
      newText.setText(currentSlot.getName());
      newText.setTextAppearance(this.context, R.style.smallest_light);
      if (!AppSession.getInstance().isLdpi()) {
        if (AppSession.getInstance().isWideScreen()){
          // 5x5 landscape
          if (gridX > 4 || gridX == 0 || gridY > 4 || gridY == 0) {
            // This size is 14, while the matching branch in rebuildRacks uses 16, so placeholder
            // racks on wide screens use smaller text.
            newText.setTextSize(14f);
          }
          // 4x4 landscape
          else {
            newText.setTextSize(18f);
          }
        } else {
          // portrait 5x5 
          if (gridX > 4 || gridX == 0 || gridY > 4 || gridY == 0) {
            newText.setTextSize(8f);
          }  
          // portrait 4x6
          else if (gridX == 4 && gridY < 6) {
            newText.setTextSize(12f);
          }
          // 3x5
          else if (gridX == 3 && gridY < 5) {
            newText.setTextSize(14f);
          }
          // portrait 2x3
          else if (gridX == 2 && gridY < 4) {
            newText.setTextSize(18f);
          } 
          // 1x2
          else if (gridX == 1 && gridY < 3) {
            newText.setTextSize(24f);
          }
        }
      } else {
        if (AppSession.getInstance().isWideScreen()){
          // wide ldpi
          if (gridX > 4 || gridX == 0 || gridY > 4 || gridY == 0) {
            newText.setTextSize(14f);
          } else {
            newText.setTextSize(18f);
          }
        } else {
          // small ldpi
          if ((gridX < 4) && (gridY < 4)) {
            newText.setTextSize(12f);
          }
          if ((gridX < 3) && (gridY < 3)) {
            newText.setTextSize(14f);
          }
        }
      }


      newText.setGravity(Gravity.CENTER);
      
      framer.addView(newText);
      
      // loop indicator
      ImageView newImage = new ImageView(this.context);
      currentSlot.setImageView(newImage);
      newImage.setLayoutParams(slotLoopImg.getLayoutParams());
      newImage.setImageResource(R.drawable.create);
      framer.addView(newImage);
      
      // bars
      TextView newTextBars = new TextView(this.context);
      newTextBars.setLayoutParams(slotBarsTxt.getLayoutParams());
      newTextBars.setText("");
      newTextBars.setGravity(Gravity.CENTER);
      currentSlot.setButtonBarsText(newTextBars);
      framer.addView(newTextBars);

      // progress bars panel
      if (AppSession.getInstance().isMetronomeOn) {
        ProgressPanel newProgPanel = new ProgressPanel(this.context, null);
        newProgPanel.setLayoutParams(slotBarPanel.getLayoutParams());
        currentSlot.setProgressPanel(newProgPanel);
      
        currentSlot.getProgressPanel().setVisibility(View.GONE);
        framer.addView(newProgPanel);
  
      }
      
      ViewStyler.applyTypeface(framer, BaseActivity.customTypeface);

    }
 
  }
   
  /**
   * Hide empty racks and slots and update loop indicators, then reload the slot list
   */
  public final void refreshSlotStates() {
    // Only racks that have views are handled, which means this assumes rebuildRacks has already
    // run. Unlike revealRacks, there is no null check on getTextView.
    for (Rack rack : (List<Rack>) part.getRacksAsList()) {
      if (rack.isEmpty()) {
        // A name that was set to GONE because of screen size stays GONE. Only visible names are
        // switched to INVISIBLE, so the layout space they take up is kept.
        if (rack.getTextView().getVisibility() != View.GONE) {
          rack.getTextView().setVisibility(View.INVISIBLE);
        }
        rack.getTableLayout().setVisibility(View.INVISIBLE);
      }
      for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
        if (slot.isEmpty()) {
          // The slot's frame is reached through the button's parent. This relies on the button
          // having been added directly to its FrameLayout when it was built.
          FrameLayout slotFrame = (FrameLayout) slot.getButtonGo().getParent();
          slotFrame.setVisibility(View.INVISIBLE);
          // hide progress panel for empty slots
          if (AppSession.getInstance().isMetronomeOn) {
                slot.getProgressPanel().setVisibility(View.GONE);
              }
        }
        else {
          if (AppSession.getInstance().isMetronomeOn) {
            slot.getProgressPanel().setVisibility(View.VISIBLE);
          }
          if (slot.isLooped()) {
            slot.getImageView().setImageResource(R.drawable.looped);
          } else {
            slot.getImageView().setImageResource(R.drawable.unlooped);
          }
          
        }
      }
    }
    this.reloadSlotList();
  }
  
  /**
   * Show all racks and slots, with create icons on empty slots
   */
  public final void revealRacks() {
    for (Rack rack : (List<Rack>) part.getRacksAsList()) {
      // Racks that have no text view yet, because they have not been laid out, are skipped.
      if ((rack.getTextView() != null)){
        if (rack.getTextView().getVisibility() != View.GONE) {
          rack.getTextView().setVisibility(View.VISIBLE);
        }
        rack.getTableLayout().setVisibility(View.VISIBLE);
        for (Slot slot : (List<Slot>) rack.getSlotsAsList()) {
          if (slot.isEmpty()) {
            FrameLayout slotFrame = (FrameLayout) slot.getButtonGo().getParent();
            slotFrame.setVisibility(View.VISIBLE);
            slot.getImageView().setImageResource(R.drawable.create);
          } else {
            if (slot.isLooped()) {
              slot.getImageView().setImageResource(R.drawable.looped);
            } else {
              slot.getImageView().setImageResource(R.drawable.unlooped);
            }
          }
        }
      }
    }
  }
  
  /** 
   * configure mixer tab 
   */
  private void setupMixer() {
    
    slotList = (ListView)  mixerTab.findViewById(R.id.slot_list);

    TextView masterLowCutBarLabel = (TextView) mixerTab.findViewById(R.id.masterlowcutbar_label);
    TextView masterHiCutBarLabel = (TextView) mixerTab.findViewById(R.id.masterhicutbar_label);
    TextView reverbGainBarLabel = (TextView) mixerTab.findViewById(R.id.reverbgainbar_label);
    
    SeekBar masterLowCutBar = (SeekBar) mixerTab.findViewById(R.id.masterlowcutbar);
    SeekBar masterHiCutBar = (SeekBar) mixerTab.findViewById(R.id.masterhicutbar);
    SeekBar reverbGainBar = (SeekBar) mixerTab.findViewById(R.id.reverbgainbar);
    
    ImageButton masterReverbButton = (ImageButton) mixerTab.findViewById(R.id.buttonMasterReverb);
    ((SoundBoardActivity) this.context).bindMasterControls(masterReverbButton, 
                                                              masterLowCutBarLabel, masterLowCutBar, 
                                                              masterHiCutBarLabel, masterHiCutBar, 
                                                              reverbGainBarLabel, reverbGainBar); 
    ViewStyler.applyTypeface(mixerTab, BaseActivity.customTypeface);
    
    this.reloadSlotList();
  }
  
  /**
   * (Re)load the channel FX settings and the filled slots into the mixer list,
   * keeping the scroll position
   */
  public final synchronized void reloadSlotList() {
    
    // remember required info for scroll-to-same-position
    int firstVisiblePos = slotList.getFirstVisiblePosition();
    int offsetTop = 0;
    View v = slotList.getChildAt(0);
    if (v != null) {
        offsetTop = v.getTop();
    }

    // Each channel's settings are copied into a new EffectSettings when present, and set to null
    // otherwise. Channels 1 to 3 are handled.
    channel1Fx = null;
    if (this.part.getFxSettingForChannel(1) != null) {
      channel1Fx = new EffectSettings(this.part.getFxSettingForChannel(1));
    }
    channel2Fx = null;
    if (this.part.getFxSettingForChannel(2) != null) {
      channel2Fx = new EffectSettings(this.part.getFxSettingForChannel(2));
    }
    channel3Fx = null;
    if (this.part.getFxSettingForChannel(3) != null) {
      channel3Fx = new EffectSettings(this.part.getFxSettingForChannel(3));
    }

    // collectFilledSlots also replaces the filledSlots field, so both always refer to the same
    // list.
    slotAdapter = new SlotListAdapter(this, this.context, this.collectFilledSlots());
 
    // restore scroll position
    slotList.setAdapter(slotAdapter);
    slotList.setSelectionFromTop(firstVisiblePos, offsetTop);

  }
 
  /**
   * used by reloadSlotList
   * @return all filled slots for current part
   */
   private List collectFilledSlots() {
    // A new list is created on each call, holding non-empty slots in rack order and then in slot
    // order.
    this.filledSlots = new ArrayList();
    for (Rack r : (List<Rack>) this.part.getRacksAsList() ) {
      for (Slot s : (List<Slot>) r.getSlotsAsList()) {
        if (false == s.isEmpty()) {
          this.filledSlots.add(s);
        }
      }
    }
    return this.filledSlots;
   }
  
  
  /**
   * Switching to SLOTS puts back the buttons recorded during the last rebuild. Switching to MIXER
   * is refused while a slot move is in progress, and the host is sent back to tab 0.
   */
  @Override
  public final void onTabChanged(String tabId) {
    // don't allow switch to mixer while moving slots
    if ("SLOTS".equals(tabId)) {
      // restore the slot buttons of the rack layout
      for (Rack r : (List<Rack>) this.part.getRacksAsList()) {
        for (Slot s : (List<Slot>) r.getSlotsAsList()) {
          if (null != this.buttonsBySlot.get(s)) {
            s.setButtonGo((ImageButton) this.buttonsBySlot.get(s));
          }
        }
       
      }
      currentTab = "SLOTS";
      
      ((SoundBoardActivity) context).clearSlotMaps();
    }
    else if ("MIXER".equals(tabId)) {
      // When a slot is moving, currentTab is left unchanged and tab 0 is selected again instead.
      if (((SoundBoardActivity) context).isSlotMoving()) {
        Toast.makeText(context,context.getResources().getString(R.string.selectTargetSlotForMove),
            Toast.LENGTH_SHORT).show();
        ((SoundBoardActivity) context).getTabHost().setCurrentTab(0);
      } else { 
        currentTab = "MIXER";

        reloadSlotList();

        // The hint is shown once for each controller instance, not once per app run.
        if (mixerHintPending){
          // only one time per controller
          mixerHintPending = false;
          Toast.makeText(context, context.getResources().getString(R.string.mixerhint),
              Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
 

}
