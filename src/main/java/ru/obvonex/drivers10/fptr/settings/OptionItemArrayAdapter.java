/*
 * Renders a list of OptionItem settings rows and uses a different layout and widget for each item
 * type: header, checkbox, numeric field, device, spinner, text field or folder field. getView
 * inflates a new row on every call and binds the widgets to the item at that position. User edits
 * are written back into the same OptionItem objects held in the caller's list, so the caller reads
 * current values straight from its list. Checkboxes and spinners store changes at once; text
 * fields store on losing focus. focusedPosition records the last row the user toggled or focused.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.obvonex.drivers10.fptr.R;

public class OptionItemArrayAdapter  extends ArrayAdapter<OptionItem> {

	private final Activity activity;
	/**
	 * The list shares its item objects with the caller, who reads the current values from them
	 * after editing.
	 */
	private final List<OptionItem> list;

	public OptionItemArrayAdapter(Activity activity, List<OptionItem> list) {
		super(activity, R.layout.fptr_option_item_text, list);

		this.activity = activity;
		this.list = list;
	}
		  
	/**
	 * Starts at -1 and is set to a row's position when its checkbox is toggled or its edit field
	 * gains focus.
	 */
	private int focusedPosition = -1;

	@Override
	public View getView(final int currentPosition, View view, ViewGroup parent) {
		// The recycled view argument is never used; each call inflates a new row, so every
		// listener binds to the item at this position only.
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Силами ArrayAdapter нужно устанавливать на каждую строчку свой view
		//Визуализация каждого элемента выполняется в соответствии с переданным типом данных
		int res = R.layout.fptr_option_item_text;
        // Picks the row layout by item type; any type not listed keeps fptr_option_item_text.
        switch (list.get(currentPosition).getType()) {
            case itHeader:
                res = R.layout.fptr_option_item_header;
                break;
            case itCheckBox:
                res = R.layout.fptr_option_item_checkbox;
                break;
            case itNumericEdit:
                res = R.layout.fptr_option_item_numeric_edit;
                break;
            case itDevice:
				res = R.layout.fptr_option_item_device;
				break;
            case itSpinner:
                res = R.layout.fptr_option_item_spinner;
                break;
			case itLineEdit:
				res = R.layout.fptr_option_item_line_edit;
				break;
			case itLineChooseFolder:
				res = R.layout.fptr_option_item_choose_folder;
				break;
        }
		View rowView = inflater.inflate(res, parent, false);

		//заголовок устанваливается только для всего, что не является заголовком секции
		//т.к. заголовок секции имеет свой формат
		if (list.get(currentPosition).getType() != OptionItem.itemType.itHeader) {
			
			// Each non-header layout must contain views with ids text and textHint, since both are
			// used without null checks.
			TextView txtTitle = rowView.findViewById(R.id.text);
			TextView textHint = rowView.findViewById(R.id.textHint);

			String text = list.get(currentPosition).getText();
			txtTitle.setText(text);

			text = list.get(currentPosition).getTextHint();
			textHint.setText(text);
		}

        switch (list.get(currentPosition).getType()) {
            case itHeader:
                OptionItemHeader header = (OptionItemHeader) list.get(currentPosition);
                // Header rows get no click or long-click handling and only show the header's
                // value.
                rowView.setOnClickListener(null);
        		rowView.setOnLongClickListener(null);
        		rowView.setLongClickable(false);

                TextView txtHeader = rowView.findViewById(R.id.header);
                String text = header.getValueAsString();
                txtHeader.setText(text);
                break;
            case itCheckBox:
                final OptionItemCheckbox checkbox = (OptionItemCheckbox) list.get(currentPosition);
                CompoundButton cb = rowView.findViewById(R.id.checkBox);
                cb.setChecked(checkbox.isChecked());
                cb.setEnabled(checkbox.isEnabled());
                // The item is kept in the button's tag, and the change listener reads its target
                // from the tag.
                cb.setTag(checkbox); //запишем в Tag сам объект, для наглядности 
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        OptionItemCheckbox item = (OptionItemCheckbox) buttonView.getTag();
                        item.setChecked(isChecked);
                        focusedPosition = currentPosition;
                    }
                });
                break;
            case itNumericEdit:
                final OptionItemNumericEdit numericEdit = (OptionItemNumericEdit) list.get(currentPosition);
                final EditText numericEditText = rowView.findViewById(R.id.edit);
                // A bound of -1 means unlimited, and the filter is added only when both bounds are
                // set; for example min 0 and max 255 gives InputFilterMinMax(0, 255).
                if (numericEdit.getMin()!=-1 && numericEdit.getMax()!=-1){
                    numericEditText.setFilters(new InputFilter[]{new InputFilterMinMax(numericEdit.getMin(), numericEdit.getMax())});
                }
                numericEditText.setText(numericEdit.getEdit());
                numericEditText.setEnabled(numericEdit.isEnabled());
                numericEditText.setTag(numericEdit);
                // Done hides the keyboard and clears focus; losing focus runs the focus listener
                // below, which is what stores the typed value. Returning true consumes every
                // editor action.
                numericEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }
                        return true;
                    }
                });
                numericEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        EditText et = (EditText) view;
                        if (!hasFocus) {
                            // Typed text reaches the item only when focus leaves the field, so a
                            // value still being typed is not yet in the list.
                            numericEdit.setEdit(et.getText().toString()); //запишем новое значение в сам Item
                        } else {
                            focusedPosition = currentPosition;
                        }
                    }
                });
                break;
            case itDevice:
                OptionItemDevice deviceItem = (OptionItemDevice) list.get(currentPosition);
                // A device row shows only the stored address in its own field, besides the common
                // title and hint.
                TextView textDeviceAddr = rowView.findViewById(R.id.textDeviceAddr);
                String deviceAddr = deviceItem.getDeviceAddr();
                textDeviceAddr.setText(deviceAddr);


                break;
            case itSpinner:
                final OptionItemSpinner spinnerItem = (OptionItemSpinner) list.get(currentPosition);
                final Spinner spinner = rowView.findViewById(R.id.spinner);
                final ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, spinnerItem.getNames());
                adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapterSpinner);
                spinner.setEnabled(spinnerItem.isEnabled());
                spinner.setPrompt(spinnerItem.getPrompt());
                spinner.setSelection(spinnerItem.getSelectedItem());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the chosen index and calls the activity's onContentChanged so the
                        // host can react to the new choice.
                        spinnerItem.setSelectedItem(position);
                        activity.onContentChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // -1 in the item means no selection.
                        spinnerItem.setSelectedItem(-1);
                    }
                });
                break;
			case itLineEdit:
				final OptionItemLineEdit lineEditItem = (OptionItemLineEdit) list.get(currentPosition);
				final EditText editText = rowView.findViewById(R.id.edit);

				editText.setEnabled(lineEditItem.isEnabled());
				editText.setText(lineEditItem.getEdit());
                editText.setTag(lineEditItem);
                // Same as the numeric field: Done clears focus, and the focus listener commits the
                // text.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.clearFocus();
                        }
                        return true;
                    }
                });
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        EditText et = (EditText) view;
                        if (!hasFocus) {
                            lineEditItem.setEdit(et.getText().toString()); //запишем новое значение в сам Item
                        } else {
                            focusedPosition = currentPosition;
                        }
                    }
                });
				break;
			case itLineChooseFolder:
				final OptionItemLineChooseFolder lineChooseFolderItem = (OptionItemLineChooseFolder) list.get(currentPosition);
				final EditText edText = rowView.findViewById(R.id.edit);
				edText.setText(lineChooseFolderItem.getEdit());
				edText.setEnabled(lineChooseFolderItem.isEnabled());
				edText.setTag(lineChooseFolderItem);
				// Gaining focus opens the folder chooser through
				// SettingsActivity.ChooseFolderClick, so this row type requires the adapter's
				// activity to be a SettingsActivity. On focus loss the item's own current value is
				// written back to it.
				edText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							((SettingsActivity) activity).ChooseFolderClick(view);
						} else {
							((OptionItemLineChooseFolder) view.getTag()).setEdit(lineChooseFolderItem.getEdit()); //запишем новое значение в сам Item
						}
					}
				});

				Button btnClear = rowView.findViewById(R.id.clear_btn);
				// Clear empties both the field and the item, so the empty path is stored straight
				// away without a focus change.
				btnClear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						edText.setText("");
						lineChooseFolderItem.setEdit("");
					}
				});
				break;
        }
		
		return rowView;
	}
}
