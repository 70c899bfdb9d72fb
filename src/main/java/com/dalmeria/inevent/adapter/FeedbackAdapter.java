/*
 * Builds an editable feedback form in a ListView, one row per question. The question's TYPE
 * chooses which input is shown: free text, a rating bar, a yes/no radio group, or a list of
 * options with several or one allowed. Each answer lives in Data.value as a string, and the
 * widgets write back into the Data captured when the row was bound, so callers read the answers
 * from getDataList after the user edits. Rows are recycled through a tagged ViewHolder, and each
 * bind first detaches listeners left from the previous question so that restoring the stored value
 * does not overwrite another row's answer.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackAdapter extends BaseAdapter
{
    private Activity activity;
    /**
     * Starts empty so getCount is 0 before setDataList; setDataList keeps the list it is given by
     * reference.
     */
    private List<Data> dataList = new ArrayList<>();

    public FeedbackAdapter(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;

        if(convertView == null)
        {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_feedback, null);
            holder = new ViewHolder();

            holder.answerTitle = (TextView) convertView.findViewById(R.id.answerTitle);
            holder.answerText = (EditText) convertView.findViewById(R.id.answerText);
            holder.answerInteger = (RatingBar) convertView.findViewById(R.id.answerInteger);
            holder.answerBool = (RadioGroup) convertView.findViewById(R.id.answerBool);
            holder.answersOptions = (ListView) convertView.findViewById(R.id.answersOptions);

            // Added once per inflated row, so it survives recycling and forwards to whichever
            // onTextChangedListener the latest bind installed.
            holder.answerText.addTextChangedListener(new TextWatcher()
            {
                private String previous = "";

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    // Snapshot of the text before the edit, used below to tell insertions from
                    // deletions.
                    previous = charSequence.toString();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    int selStart = holder.answerText.getSelectionStart();
                    int selEnd = holder.answerText.getSelectionEnd();

                    if (editable != null && previous != null)
                    {
                        // Detached while the cursor moves so that setSelection cannot re-enter
                        // this watcher, then re-attached below.
                        holder.answerText.removeTextChangedListener(this);

                        // After an insertion the cursor stays where the edit left it; for example,
                        // typing 'x' into 'ab' at index 1 gives 'axb' with the cursor kept at 2.
                        if (editable.toString().length() > previous.length())
                        {
                            if (selStart == editable.length())
                                holder.answerText.setSelection(editable.length());
                            else if (selStart < editable.length())
                                holder.answerText.setSelection(selStart);
                        }
                        else
                        {
                            // After a deletion or a same-length change, a range selection
                            // collapses to the end, a caret past 0 stays put, and a caret at 0
                            // jumps to the end.
                            if (selStart < selEnd)
                                holder.answerText.setSelection(editable.length());
                            else if (selStart == selEnd && selStart > 0)
                                holder.answerText.setSelection(selStart);
                            else if (selStart == selEnd && selStart == 0)
                                holder.answerText.setSelection(editable.length());
                        }

                        holder.answerText.addTextChangedListener(this);
                    }

                    // Runs for every change, including setText during binding, so the current text
                    // is written back into the bound Data.
                    if (holder.onTextChangedListener != null && editable != null)
                        holder.onTextChangedListener.onChanged(editable.toString());
                }
            });

            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final Data data = dataList.get(position);

        holder.answerText.requestFocusFromTouch();
        holder.answerTitle.setText(data.title);

        switch (data.type)
        {
            case TEXT:
                holder.answerText.setVisibility(View.VISIBLE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.GONE);

                holder.answerInteger.setOnRatingBarChangeListener(null);
                holder.answerBool.setOnCheckedChangeListener(null);

                // Installed before the setText call below, so that call fires it. A stored '0' is
                // shown blank and, through this listener, becomes '' in data.value.
                holder.onTextChangedListener = new OnTextChangedListener()
                {
                    @Override
                    public void onChanged(String text)
                    {
                        data.value = text;
                    }
                };

                if(data.value.equals("0"))
                    holder.answerText.setText("");
                else
                    holder.answerText.setText(data.value);

                break;

            case INTEGER:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.VISIBLE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.GONE);

                // Cleared before setRating so that restoring the stored rating does not fire a
                // listener still tied to an earlier question; data.value has to parse as a float
                // here.
                holder.answerInteger.setOnRatingBarChangeListener(null);
                holder.answerInteger.setRating(Float.parseFloat(data.value));

                holder.answerBool.setOnCheckedChangeListener(null);

                holder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
                {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean b)
                    {
                        // Fractions are truncated, so a rating of 3.5 is stored as '3'.
                        data.value = String.valueOf((int) rating);
                    }
                });

                holder.onTextChangedListener = null;

                break;

            case BOOL:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.VISIBLE);
                holder.answersOptions.setVisibility(View.GONE);

                holder.answerBool.setOnCheckedChangeListener(null);
                // '1' checks Yes and any other value, including '0', checks No; the listener
                // attached afterwards maps the choice back to '1' or '0'.
                if(data.value.equals("1"))
                    holder.answerBool.check(R.id.radioYes);
                else
                    holder.answerBool.check(R.id.radioNo);

                holder.answerInteger.setOnRatingBarChangeListener(null);

                holder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int buttonId)
                    {
                        data.value = buttonId == R.id.radioYes ? "1" : "0";
                    }
                });

                holder.onTextChangedListener = null;

                break;

            case MULTIPLE:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.VISIBLE);

                // A new ArrayAdapter is built on every bind, and Option.toString supplies each row
                // label.
                final ArrayAdapter<Option> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, data.options);

                holder.answersOptions.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                holder.answersOptions.setAdapter(adapter);

                holder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l)
                    {
                        // Rebuilds the whole answer from the list's checked positions in option
                        // order; for example, checked rows 0 and 2 with IDs 7 and 9 give '[7,9]'.
                        SparseBooleanArray checked = holder.answersOptions.getCheckedItemPositions();

                        JSONArray selectedItems = new JSONArray();

                        for(int i = 0; i < adapter.getCount(); i++)
                        {
                            if(checked.get(i))
                            {
                                Option item = adapter.getItem(i);
                                selectedItems.put(item.feedbackOptionID);
                            }
                        }

                        data.value = selectedItems.toString();
                    }
                });

                try
                {
                    int i = 0;
                    // Restores the checks by matching each option's ID against the stored JSON
                    // array; i tracks the option's row position.
                    JSONArray jsonArray = new JSONArray(data.value);

                    for (Option option : data.options)
                    {
                        for(int j = 0; j < jsonArray.length(); j++)
                            if(option.feedbackOptionID == jsonArray.getInt(j))
                                holder.answersOptions.setItemChecked(i, true);

                        i++;
                    }
                }
                catch (JSONException e)
                {
                    //invalid JSON leaves the remaining options unchecked
                }

                break;

            case SELECT:
                holder.answerText.setVisibility(View.GONE);
                holder.answerInteger.setVisibility(View.GONE);
                holder.answerBool.setVisibility(View.GONE);
                holder.answersOptions.setVisibility(View.VISIBLE);

                final ArrayAdapter<Option> adapter2 = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, data.options);

                holder.answersOptions.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                holder.answersOptions.setAdapter(adapter2);

                holder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View v, int pos, long l)
                    {
                        // Stores the tapped option's ID as a plain number string, such as '9'.
                        Option item = adapter2.getItem(pos);
                        data.value = String.valueOf(item.feedbackOptionID);
                    }
                });

                int i = 0;

                for (Option option : data.options)
                {
                    // data.value has to parse as an int here; the first option with that ID is
                    // checked and the search stops.
                    if(option.feedbackOptionID == Integer.valueOf(data.value))
                    {
                        holder.answersOptions.setItemChecked(i, true);
                        break;
                    }
                    i++;
                }

                break;
        }

        return convertView;
    }

    public List<Data> getDataList()
    {
        return dataList;
    }

    /**
     * Keeps the given list by reference and redraws, so later edits write into these same Data
     * objects.
     */
    public void setDataList(List<Data> dataList)
    {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return dataList.size();
    }

    @Override
    public Object getItem(int i)
    {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The question's feedbackID serves as the row's stable ID.
        return dataList.get(i).feedbackID;
    }

    private class ViewHolder
    {
        public TextView answerTitle;
        public EditText answerText;
        public RatingBar answerInteger;
        public RadioGroup answerBool;
        public ListView answersOptions;
        /**
         * Target of the row's text watcher; TEXT binds point it at the bound Data, and INTEGER and
         * BOOL binds set it to null.
         */
        public OnTextChangedListener onTextChangedListener;
    }

    private abstract class OnTextChangedListener
    {
        public abstract void onChanged(String s);
    }

    public static class Data
    {
        public String title;
        public List<Option> options;
        /**
         * Answer encoded per type: free text for TEXT, a whole number for INTEGER, '1' or '0' for
         * BOOL, a JSON array of option IDs for MULTIPLE, and a single option ID for SELECT.
         */
        public String value;
        public TYPE type;
        public int feedbackID;
        public boolean required;
    }

    public static class Option
    {
        public String feedbackOptionText;
        public int feedbackOptionID;

        @Override
        public String toString()
        {
            // ArrayAdapter renders items through toString, so this text is what each option row
            // shows.
            return feedbackOptionText;
        }
    }

    public enum TYPE
    {
        BOOL,
        INTEGER,
        TEXT,
        MULTIPLE,
        SELECT
    }
}
