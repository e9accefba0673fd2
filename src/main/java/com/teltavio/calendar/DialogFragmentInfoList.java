/*
 * Shows a searchable list of holiday and user-event names in a dialog and, when a name is tapped,
 * moves the calendar pager to that event's date. newInstance stores the list type in the
 * arguments, onCreate reads it into holidayType, and onCreateView uses it to pick names from
 * string resources or from the visible entries of Single.e4Array_, sorts them and wires up the
 * search box. onItemClick then uses the same holidayType to search the arrays of Single for the
 * tapped name, recomputes the lunar event arrays around the match's monthNumber and hands the
 * found solar date to MainActivity.
 */
package com.teltavio.calendar;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teltavio.calendar.gui.AbstractEvent;
import com.teltavio.calendar.gui.Single;
import com.teltavio.calendar.corelib.Current;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own item click listener, so onItemClick receives taps from the full list and from
 * every filtered adapter the search box installs.
 */
public class DialogFragmentInfoList extends DialogFragment implements AdapterView.OnItemClickListener {

  /**
   * Holiday type passed as argument, which decides the holiday/event names to be displayed.
   * For type == 0 the names of holiday types 1, 2, 3 and of the user's visible events are
   * sorted and displayed together; a holiday type that is not loaded adds no names.
   * For type 1, 2, 3 the list holds the names of that holiday type, for type 4 the
   * names of the user's visible events.
   */
  public int holidayType = 0;
  
  /**
   * Set in onCreateView; the search box later swaps its adapter, while its click listener stays
   * this fragment.
   */
  public ListView listView;
  
  /**
   * Names shown for the current type; type 0 builds it by concatenating the four per-type arrays
   * below.
   */
  public String[] displayedNames = null;

  /**
   * Filled only for type 0; an empty array stands for a holiday type whose Single array is null.
   */
  public String[] type1Names = null;

  public String[] type2Names = null;

  public String[] type3Names = null;

  /**
   * Filled only for type 0 with the names of visible, non-null entries of Single.e4Array_, sized
   * by Util.getNumberOfVisibleMyEvents().
   */
  public String[] type4Names = null;
  
  /**
   * Bundle key under which newInstance stores the type and onCreate reads it back.
   */
  public static final String ARG_OBJECT = "HolidayType";

  /**
   * Use this instead of the constructor: the type travels in the arguments bundle, which the
   * fragment keeps when it is recreated.
   */
  public static DialogFragmentInfoList newInstance(int type) {
    DialogFragmentInfoList dialogFrag = new DialogFragmentInfoList();
    // Supply index input as an argument.
    Bundle args = new Bundle();
    args.putInt(ARG_OBJECT, type);
    dialogFrag.setArguments(args);
    // Removes the dialog title; getTheme supplies the rounded-corner style.
    dialogFrag.setStyle(DialogFragment.STYLE_NO_TITLE,0);
    return dialogFrag;
  }
  
  @Override
  public int getTheme() {
     return R.style.RoundedCornersDialog;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      // A missing key also falls back to 1, so only an explicit argument yields type 0; the
      // field's initial 0 is always overwritten here.
      holidayType = args.getInt(ARG_OBJECT, 1);
    } else
      holidayType = 1;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The last two arguments ensure LayoutParams are inflated properly.
    View listFrag = inflater.inflate(R.layout.fragment_dialog_info_list, container, false);

    // Get the ListView reference
    listView = (ListView) listFrag.findViewById(R.id.eventsList);
    // Provisional height; the handled types reset it to 2 with a colored divider below, while the
    // default case keeps this one.
    listView.setDividerHeight(1);

    // Counted once and used both to size the type 4 arrays and as their length in the copy below;
    // the filling loops rely on it equalling the number of visible, non-null entries in
    // Single.e4Array_.
    int numberOfMyEvents = Util.getNumberOfVisibleMyEvents();
    int listColor;
    
    ArrayAdapter<String> adapter;
    switch (holidayType) {
    case 0:
      // A holiday type's names come from its string array only when its Single event array is
      // non-null, so unloaded types contribute nothing to the list.
      if (Single.e1Array_ != null) {
        type1Names = getResources().getStringArray(R.array.holiday_name1_array);
      } else
        type1Names = new String[0];
      if (Single.e2Array_ != null) {
        type2Names = getResources().getStringArray(R.array.holiday_name2_array);
      } else
        type2Names = new String[0];
      if (Single.e3Array_ != null) {
        type3Names = getResources().getStringArray(R.array.holiday_name3_array);
      } else
        type3Names = new String[0];
      // Names of the visible user events
      type4Names = new String[numberOfMyEvents];
      if (numberOfMyEvents > 0) {
        int k = 0;
        // k advances only for visible, non-null entries, packing their names into the front of the
        // array in array order.
        for (AbstractEvent individualEvent : Single.e4Array_) {
          if (individualEvent != null && individualEvent.isVisible()) {
            type4Names[k] = individualEvent.getName();
            k++;
          }
        }
      }
      int len1 = type1Names.length;
      int len2 = type2Names.length;
      int len3 = type3Names.length;
      int len4 = numberOfMyEvents;
      // Start offsets of the type 3 and user-event blocks; e.g. len1 = 3, len2 = 2, len3 = 4 and
      // len4 = 1 put type 2 names at 3, type 3 at k1 = 5 and the user events at k2 = 9, in a
      // 10-element array.
      int k1 = len1 + len2;
      int k2 = k1 + len3;

      // The numberOfMyEvents is the number of visible MyEvents!
      // Total length
      int totalLength = len1 + len2 + len3 + len4;
      
      displayedNames = new String[totalLength];
      // Copy elements from type1Names to displayedNames
      System.arraycopy(type1Names, 0, displayedNames, 0, len1);
      // Copy elements from type2Names to displayedNames starting from len1
      System.arraycopy(type2Names, 0, displayedNames, len1, len2);
      // Copy elements from type3Names to displayedNames starting from k1
      System.arraycopy(type3Names, 0, displayedNames, k1, len3);
      // Copy the visible user event names to displayedNames starting from k2
      System.arraycopy(type4Names, 0, displayedNames, k2, len4);

      // The combined list uses a neutral divider color; each single type uses its own event color.
      listColor = getResources().getColor(R.color.myblack);
      adapter = new ArrayAdapter<>(inflater.getContext(),
              android.R.layout.simple_list_item_1, displayedNames);
      break;
    case 1:
      if (Single.e1Array_ != null) {
        displayedNames = getResources().getStringArray(R.array.holiday_name1_array);
      } else 
        displayedNames = new String[0];
      listColor = getResources().getColor(R.color.event_type1);
      adapter = new ArrayAdapter<>(inflater.getContext(),android.R.layout.simple_list_item_1, displayedNames);
      break;
    case 2:
      if (Single.e2Array_ != null) {
        displayedNames = getResources().getStringArray(R.array.holiday_name2_array);
      } else 
        displayedNames = new String[0];
      listColor = getResources().getColor(R.color.event_type2);
      adapter = new ArrayAdapter<>(inflater.getContext(),android.R.layout.simple_list_item_1, displayedNames);
      break;
    case 3:
      if (Single.e3Array_ != null) {
        displayedNames = getResources().getStringArray(R.array.holiday_name3_array);
      } else 
        displayedNames = new String[0];
      listColor = getResources().getColor(R.color.event_type3);
      adapter = new ArrayAdapter<>(inflater.getContext(),android.R.layout.simple_list_item_1, displayedNames);
      break;
    case 4:
      displayedNames = new String[numberOfMyEvents];
      if (numberOfMyEvents > 0) {
        int k = 0;
        for (AbstractEvent individualEvent : Single.e4Array_) {
          if (individualEvent != null && individualEvent.isVisible()) {
            displayedNames[k] = individualEvent.getName();
            k++;
          }
        }
      }
      listColor = getResources().getColor(R.color.event_type4);
      adapter = new ArrayAdapter<>(inflater.getContext(),android.R.layout.simple_list_item_1, displayedNames);
      break;
    // An unknown type returns the bare layout with no adapter, divider color or search listener.
    default:
      return listFrag;
    }
    listView.setDivider(new ColorDrawable(listColor));
    listView.setDividerHeight(2);
    // Sorts case-insensitively, so e.g. "apple" comes before "Banana".
    adapter.sort(new CaseInsensitiveComparator());
    listView.setAdapter(adapter);
    listView.setTextFilterEnabled(true);
    // Activate ListView Listener
    listView.setOnItemClickListener(this);

    /**
     * Get the EditText reference and add a TextWatcher for filtering
     */
    EditText search_et = (EditText) listFrag.findViewById(R.id.search1);
    // Copy of displayedNames that every search filters from, so both narrowing and widening the
    // query work from the full list; temp_sort is cleared and refilled on each change.
    ArrayList<String> temp = new ArrayList<String>(Arrays.asList(displayedNames));
    ArrayList<String> temp_sort = new ArrayList<String>();
    search_et.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
      }

      @Override
      public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
      }
  
      @Override
      public void onTextChanged(CharSequence cs, int i, int i1, int i2) {
        // Keeps names that contain the query ignoring case, e.g. "ra" matches "Rama"; names
        // shorter than the query are skipped before the contains test.
        int textLength = search_et.getText().length();
        temp_sort.clear();
        for (int i3 = 0; i3 < temp.size(); i3++) {
          if (textLength <= temp.get(i3).length()) {
              if (temp.get(i3).toLowerCase().contains(search_et.getText().toString().toLowerCase()))
                  temp_sort.add(temp.get(i3));
          }
        }
        // A fresh adapter over temp_sort replaces the current one on each change, and it keeps the
        // order of temp.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(),android.R.layout.simple_list_item_1, temp_sort);
        listView.setAdapter(adapter);
      } // onTextChanged
    }); // search_et.addTextChangedListener
    // return listFrag object
    return listFrag;
  }
  
  /**
   * @param parent ListView reference
   * @param view   View in the listView
   * @param posn   Position of the view in the listView
   * @param id     id of the above.
   */
  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int posn, final long id) {
    // The row is a TextView because the adapters use android.R.layout.simple_list_item_1; its text
    // is the name searched for below.
    TextView textView = (TextView) view;
    // Both dialogs held in MainActivity's static fields are dismissed and cleared before
    // searching, so they close even when no navigation follows.
    if (MainActivity.infoListDialog != null)
      MainActivity.infoListDialog.dismiss();
    if (MainActivity.goEventDialog != null)
      MainActivity.goEventDialog.dismiss();
    if (MainActivity.goEventDialog != null)
      MainActivity.goEventDialog = null;
    if (MainActivity.infoListDialog != null)
      MainActivity.infoListDialog = null;
    
    String nameToMatch = (String) textView.getText();
    // -1 marks not found; type 0 uses whatEventType and currentGaurabdaElementIndex staying
    // negative to decide whether to search the next array.
    int monthNumber = -1;
    int index = -1;
    int whatEventType = -1;
    int currentGaurabdaElementIndex = -1;
    AbstractEvent currentOccurrenceEvent = null;
    
    // Check all arrays looking for name match
    switch(holidayType) {
    // Only visible entries are matched, as only those were listed; a null or empty Single.e4Array_
    // returns here without navigating, after the dialogs are already closed.
    case 4:
      // Search the user events
      if (Single.e4Array_ != null && Single.e4Array_.length > 0) {
        index = Current.HOLIDAYS4_ARRAY_SIZE;
        for (int i=0; i<index; i++) {
          // Only visible events are in displayedNames
          if (Single.e4Array_[i] != null && Single.e4Array_[i].isVisible() && Single.e4Array_[i].getName().equals(nameToMatch)) {
            monthNumber = Single.e4Array_[i].getM();
            currentGaurabdaElementIndex = i;
            break;  
          }
        }
        whatEventType = 4;
      } else
        return;
      break;
   case 3:
      // Search Holidays 3
      index = 43;
      for (int i=0; i<index; i++) {
        if (Single.e3Array_[i].getName().equals(nameToMatch)) {
          monthNumber = Single.e3Array_[i].getM();
          currentGaurabdaElementIndex = i;
          break;
        }
      }
      whatEventType = 3;
      break;
    case 2:
      // Search Holidays 2
      index = 92;
      for (int i=0; i<index; i++) {
        if (Single.e2Array_[i].getName().equals(nameToMatch)) {
          monthNumber = Single.e2Array_[i].getM();
          currentGaurabdaElementIndex = i;
          break;
        }
      }
      whatEventType = 2;
      break;
    case 1:
      // Search Holidays 1
      index = 14;
      for (int i=0; i<index; i++) {
        if (Single.e1Array_[i].getName().equals(nameToMatch)) {
          monthNumber = Single.e1Array_[i].getM();
          currentGaurabdaElementIndex = i;
          break;
        }
      }
      whatEventType = 1;
      break;
    // Searches types 1, 2, 3 and then visible user events in that order, skipping holiday arrays
    // that are null; the first match ends the search, so a name present in several types resolves
    // to the lowest type number.
    case 0:
      if (Single.e1Array_ != null) {
        // Search Holidays 1
        index = 14;
        for (int i=0; i<index; i++) {
          if (Single.e1Array_[i].getName().equals(nameToMatch)) {
            monthNumber = Single.e1Array_[i].getM();
            currentGaurabdaElementIndex = i;
            whatEventType = 1;
            break;
          }
        }
      }
      if (whatEventType < 0 || currentGaurabdaElementIndex < 0) {
        if (Single.e2Array_ != null) {
          // Search Holidays 2
          index = 92;
          for (int i=0; i<index; i++) {
            if (Single.e2Array_[i].getName().equals(nameToMatch)) {
              monthNumber = Single.e2Array_[i].getM();
              currentGaurabdaElementIndex = i;
              whatEventType = 2;
              break;
            }
          }
        }
      }
      if (whatEventType < 0 || currentGaurabdaElementIndex < 0) {
        if (Single.e3Array_ != null) {
          // Search Holidays 3
          index = 43;
          for (int i=0; i<index; i++) {
            if (Single.e3Array_[i].getName().equals(nameToMatch)) {
              monthNumber = Single.e3Array_[i].getM();
              currentGaurabdaElementIndex = i;
              whatEventType = 3;
              break;
            }
          }
        }
      }
      if (whatEventType < 0 || currentGaurabdaElementIndex < 0) {
        // Still nothing, search the user events
        for (int i=0; i<Current.HOLIDAYS4_ARRAY_SIZE; i++) {
          if (Single.e4Array_[i] != null && Single.e4Array_[i].isVisible() && Single.e4Array_[i].getName().equals(nameToMatch)) {
            monthNumber = Single.e4Array_[i].getM();
            currentGaurabdaElementIndex = i;
            whatEventType = 4;
            break;  
          }
        }
      }
      
      break;
    default:
      return;
    }
    
    // Recomputes the event arrays for the month before through the month after the match, e.g. 4
    // to 6 for 5. This runs before any solar date is read below.
    Calculate.calculateLunarEventArrays(monthNumber-1, monthNumber+1);
    
    // Read only after the recomputation above, so it comes from the arrays rebuilt for the months
    // around the match.
    LocalDate solarDayOfCurrentGaurabdaElement;
    switch (whatEventType) {
      case 1:
        solarDayOfCurrentGaurabdaElement = Single.e1Array_[currentGaurabdaElementIndex].getSolarDate();
        break;
      case 2:
        solarDayOfCurrentGaurabdaElement = Single.e2Array_[currentGaurabdaElementIndex].getSolarDate();
        break;
      case 3:
        solarDayOfCurrentGaurabdaElement = Single.e3Array_[currentGaurabdaElementIndex].getSolarDate();
        break;
      case 4:
        // The solar date may not be computed yet, in which case it is computed now
        solarDayOfCurrentGaurabdaElement = Single.e4Array_[currentGaurabdaElementIndex].getSolarDate();
        if (solarDayOfCurrentGaurabdaElement == null) {
          currentOccurrenceEvent = Single.e4Array_[currentGaurabdaElementIndex];
          Calculate.calculateSolarDayForMyEvent(currentOccurrenceEvent);
          solarDayOfCurrentGaurabdaElement = currentOccurrenceEvent.getSolarDate();
        }
        break;
        // Reached in type 0 when no array held the name, as whatEventType is still -1 there; the
        // log shows holidayType, and the null date skips navigation.
        default:
        Log.e("MainActivity", new StringBuilder("Unknown type = ").append(holidayType).toString());
        solarDayOfCurrentGaurabdaElement = null;
        break;
    }
    if (solarDayOfCurrentGaurabdaElement != null) {
      // The gray selection in Current is cleared before the pager restarts at the event's day,
      // month and year.
      if (Current.adLocalSelectedGRAY != null)
        Current.adLocalSelectedGRAY = null;
      MainActivity.restartPagerInCurrentGaurabdaForDate(getActivity().getApplicationContext(), solarDayOfCurrentGaurabdaElement.getDayOfMonth(), solarDayOfCurrentGaurabdaElement.getMonthValue(), solarDayOfCurrentGaurabdaElement.getYear(), 12, 0, true);
    }
  }
}
