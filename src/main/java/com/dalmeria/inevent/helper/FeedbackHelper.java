/*
 * Loads a feedback questionnaire over the default EventBus, turns the JSON reply into Data and
 * Option records, and builds one inflated row per question inside a ViewGroup. As the user
 * answers, listeners write each answer into its Data's value string, and that string is what
 * validation and submission read later. The expected order is: construct (which registers for
 * reply events), call loadFeedback, receive feedbackLoadSuccess, pass that list to
 * buildFeedbackViews, then call actionSendFeedback. Questions can depend on a yes/no parent
 * through parentID. Rows are linked back to their Data through view tags built from getTag, which
 * is how dependent rows are shown, hidden and validated.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.view.ExpandableListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Response;

/**
 * Every outcome goes to the single listener given at construction. The instance receives reply
 * events only because the constructor registers it.
 */
public class FeedbackHelper {

    /**
     * Receives all five callbacks: load success or error, whether any views were built, and the
     * final answer payload.
     */
    private FeedbackListener feedbackListener;

    /**
     * Construtor
     * @param feedbackListener A interface de callback do feedback
     */
    public FeedbackHelper(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
        // Registering on the default bus is what delivers the @Subscribe methods below.
        // loadFeedback posts its requests on the same default bus.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    /**
     * Busca informações do formulário
     * @param selection Especifica o tipo de seleção
     * @param person Usuario logado
     * @param targetID Parametro Id com o referente à seleção atual
     */
    public void loadFeedback(SELECTION selection, Person person, Integer targetID) {

        // event and form send the same by-selection request and differ only in the selection
        // string ("event" or "registration"). activity passes the Integer id as it is, while the
        // others turn it into a string, so a null targetID becomes "null".
        switch (selection) {
            case event: EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(person, String.valueOf(targetID), "event")); break;
            case activity: EventBus.getDefault().post(new FeedbackService.GetFeedbackEvent(person, targetID)); break;
            case meeting: EventBus.getDefault().post(new FeedbackService.GetMeetingFeedbackEvent(person, String.valueOf(targetID))); break;
            case form: EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(person, String.valueOf(targetID), "registration")); break;
            case single: EventBus.getDefault().post(new FeedbackService.GetSingleFeedbackEvent(person, String.valueOf(targetID))); break;
        }

    }

    /**
     * All four success subscribers funnel into handleFeedbackResult. ThreadMode.MAIN makes the
     * listener callbacks run on the UI thread, so the caller may touch views there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackEvent(FeedbackService.GotFeedbackEvent gotFeedbackEvent) {
        handleFeedbackResult(gotFeedbackEvent.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackBySelectionEvent(FeedbackService.GotFeedbackBySelectionEvent gotFeedbackBySelectionEvent) {
        handleFeedbackResult(gotFeedbackBySelectionEvent.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMeetingFeedbackEvent(FeedbackService.GotMeetingFeedbackEvent gotMeetingFeedbackEvent) {
        handleFeedbackResult(gotMeetingFeedbackEvent.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSingleFeedbackEvent(FeedbackService.GotSingleFeedbackEvent gotSingleFeedbackEvent) {
        handleFeedbackResult(gotSingleFeedbackEvent.response);
    }

    /**
     * Both this event and the no-feedback event below call the same feedbackLoadError, so the
     * listener cannot tell them apart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFeedbackErrorEvent(FeedbackService.GetFeedbackErrorEvent getFeedbackErrorEvent) {
        feedbackListener.feedbackLoadError();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoFeedbackAvaible(FeedbackService.NoFeedbackAvaibleEvent noFeedbackAvaibleEvent) {
        feedbackListener.feedbackLoadError();
    }

    /**
     * A null body yields an empty list that is still reported as success. Otherwise the body must
     * be an object holding a "data" array. Each item must carry feedbackID, text, textPT, textEN,
     * textES, value, parentID and type, because get on a missing key returns null and the chained
     * call then fails. "required" is optional and defaults to false.
     */
    private void handleFeedbackResult(Response<JsonElement> response) {

        List<Data> dataList = new ArrayList<>();

        if (response.body() != null) {

            JsonArray array = response.body().getAsJsonObject().getAsJsonArray("data");

            for (int x = 0; x < array.size(); x++) {

                JsonObject jsonObject = array.get(x).getAsJsonObject();

                Data data = new Data();
                // The id arrives as a string, for example "42" becomes 42. A non-numeric id throws
                // NumberFormatException and aborts the whole parse.
                data.feedbackID = Integer.parseInt(jsonObject.get("feedbackID").getAsString());
                data.title = jsonObject.get("text").getAsString();
                data.titlePT = jsonObject.get("textPT").getAsString();
                data.titleEN = jsonObject.get("textEN").getAsString();
                data.titleES = jsonObject.get("textES").getAsString();
                data.value = jsonObject.get("value").getAsString();
                if (jsonObject.has("required")) {
                    // Only the exact string "1" marks a question as required.
                    data.required = jsonObject.get("required").getAsString().equals("1");
                }
                data.parentID = jsonObject.get("parentID").getAsString();
                // The type string is matched exactly and case-sensitively. An unrecognised string
                // leaves data.type null.
                String typeStr = jsonObject.get("type").getAsString();

                if (typeStr.equals("text")) {
                    data.type = TYPE.TEXT;
                } else if (typeStr.equals("integer")) {
                    data.type = TYPE.INTEGER;
                } else if (typeStr.equals("bool")) {
                    data.type = TYPE.BOOL;
                } else if (typeStr.equals("multiple")) {
                    data.type = TYPE.MULTIPLE;
                } else if (typeStr.equals("select")) {
                    data.type = TYPE.SELECT;
                } else if (typeStr.equals("cpf")) {
                    data.type = TYPE.CPF;
                } else if (typeStr.equals("passport")) {
                    data.type = TYPE.PASSPORT;
                }

                // Only these two types read "options"; every other type keeps options null.
                if (data.type == TYPE.MULTIPLE || data.type == TYPE.SELECT) {

                    data.options = new ArrayList<>();

                    JsonArray optionsArray = jsonObject.getAsJsonArray("options");

                    for (int o = 0; o < optionsArray.size(); o++) {

                        JsonObject optionObject = optionsArray.get(o).getAsJsonObject();

                        Option option = new Option();
                        option.feedbackOptionID = optionObject.get("feedbackOptionID").getAsInt();
                        // The option's default text comes from "value", not "text". What the list
                        // shows comes from the localized fields, through toString.
                        option.feedbackOptionText = optionObject.get("value").getAsString();
                        option.feedbackOptionTextPT = optionObject.get("textPT").getAsString();
                        option.feedbackOptionTextEN = optionObject.get("textEN").getAsString();
                        option.feedbackOptionTextES = optionObject.get("textES").getAsString();

                        data.options.add(option);
                    }

                }

                dataList.add(data);

            }

        }

        // Success is reported even when the list is empty; emptiness is only signalled later, by
        // buildFeedbackViews.
        this.feedbackListener.feedbackLoadSuccess(dataList);

    }

    /**
     * Replaces any existing rows, then reports feedbackViewsNoFeedback for an empty list or
     * feedbackViewsSuccess otherwise. Both callbacks run synchronously, before this method
     * returns.
     */
    public void buildFeedbackViews(List<Data> dataList, int adapterResourceId, boolean populate, boolean isContextual, ViewGroup viewGroup) {
        clearViews(viewGroup);
        addViews(dataList, adapterResourceId, populate, isContextual, viewGroup);

        if (dataList == null || dataList.size() == 0) {
            feedbackListener.feedbackViewsNoFeedback();
        } else {
            feedbackListener.feedbackViewsSuccess();
        }
    }

    private void clearViews(ViewGroup viewGroup) {
        viewGroup.removeAllViews();
    }

    /**
     * Acts only on child questions. The content view is re-tagged "<tag>_<parentID>" so the BOOL
     * listener can find it later. The row is shown only when the parent's value is exactly "1".
     * For example, with parentID "7" and question 7 answered "1" the row is visible, while "0" or
     * "" makes it GONE. If no question has that id, the row stays hidden. The int == Integer
     * comparison unboxes, so it compares numbers, and a non-numeric parentID throws.
     */
    private void drawChild(List<Data> dataList, Data gooChild, View answerTitle, View answerContent) {

        // Agora se esse feedback for um 'filho', ele deve começar ser escondido
        // E os dados do seu 'pai' devem ser recuperados, para fazer a validação

        if (gooChild.parentID != null && !gooChild.parentID.isEmpty()) {

            answerContent.setTag(gooChild.getTag() + "_" + gooChild.parentID);

            boolean showChildren = false;

            if (gooChild.parentID != null && !gooChild.parentID.isEmpty()) {

                for (Data data2 : dataList) {

                    if (data2.feedbackID == Integer.valueOf(gooChild.parentID)) {

                        if (data2.value == null || !data2.value.equals("1")) {
                            showChildren = false;
                        } else {
                            showChildren = true;
                        }

                    }

                }

            }

            if (showChildren) {
                enableView(answerTitle);
                enableView(answerContent);
            } else {
                disableView(answerTitle);
                disableView(answerContent);
            }

        }

    }

    /**
     * Hides the view and its direct parent, which hides the whole row when the view sits directly
     * in the row container. A null view is ignored because findViewWithTag may return null.
     */
    private void disableView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);

            View parent = (View) view.getParent();

            if (parent != null) {
                parent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirror of disableView, making the view and its direct parent VISIBLE again.
     */
    private void enableView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);

            View parent = (View) view.getParent();

            if (parent != null) {
                parent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rows are built from a reordered copy in which every child directly follows its parent.
     * Top-level items keep their input order. For example, input [B(parent 1), A(id 1), C] becomes
     * [A, B, C]. A child whose parent is itself a child is added when that parent comes up in the
     * outer loop. A child whose parent id is absent from the list is never added.
     */
    private void addViews(final List<Data> _dataList, final int adapterResourceId, final boolean populate,
                          final boolean isContextual, final ViewGroup layoutContent) {

        Context context = layoutContent.getContext();
        int x = 0;

        final List<Data> dataList = new ArrayList<>();

        for (Data parent : _dataList) {
            if (parent.parentID == null || parent.parentID.isEmpty()) dataList.add(parent);

            for (Data child : _dataList) {
                // contains compares by identity, because Data does not override equals. That stops
                // a child from being added twice.
                if (child.parentID != null && !child.parentID.isEmpty() && parent.feedbackID == Integer.valueOf(child.parentID) && !dataList.contains(child)) {
                    dataList.add(child);
                }
            }
        }

        for (; x < dataList.size(); x++) {

            final Data data = dataList.get(x);
            final ViewHolder holder = new ViewHolder();
            // A new row is inflated for every Data, with no view reuse. The layout must contain
            // answerTitle, answerText, answerInteger, answerBool and answersOptions, and
            // answersOptions is cast to ExpandableListView.
            View v = LayoutInflater.from(context).inflate(adapterResourceId, layoutContent, false);
            holder.answerTitle = (TextView) v.findViewById(R.id.answerTitle);
            holder.answerText = (MaterialEditText) v.findViewById(R.id.answerText);
            holder.answerInteger = (RatingBar) v.findViewById(R.id.answerInteger);
            holder.answerBool = (RadioGroup) v.findViewById(R.id.answerBool);
            holder.answersOptions = (ListView) v.findViewById(R.id.answersOptions);
            holder.onTextChangedListener = null;
            ((ExpandableListView) holder.answersOptions).defaultExpansion = false;

            // The keyboard offers "Next" only when the following row in the reordered list is also
            // TEXT; PASSPORT and CPF rows do not count.
            if (data.type == TYPE.TEXT && dataList.size() > (x + 1) && dataList.get(x + 1).type == TYPE.TEXT) {
                holder.answerText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            String title = data.getTitleLocalized();

            // A required question is marked by appending " *" to its visible title, while
            // validation messages use data.title without it.
            if (data.required) title += " *";

            // The title tag is getTag(), for example "12_TEXT". validateFeedback and the BOOL
            // listener look titles up by exactly this string.
            holder.answerTitle.setTag(data.getTag());
            holder.answerTitle.setText(title);

            switch (data.type) {

                case TEXT:
                case PASSPORT:
                    holder.answerText.setVisibility(View.VISIBLE);
                    holder.answerText.setTag(data.getTag() + "_view");
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.GONE);

                    // For a child row, drawChild overwrites the "_view" tag set just above with
                    // "<tag>_<parentID>". The tag must therefore be set first, or the BOOL
                    // listener would not find this row.
                    drawChild(dataList, data, holder.answerTitle, holder.answerText);

                    holder.answerInteger.setOnRatingBarChangeListener(null);
                    holder.answerBool.setOnCheckedChangeListener(null);

                    // The watcher is added before setText below, so the populated text also passes
                    // through it into data.value.
                    holder.answerText.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override public void afterTextChanged(Editable s) {
                            data.value = s.toString();
                        }
                    });

                    if (populate) {
                        // A stored "0" is shown as empty. Because of the watcher, data.value then
                        // becomes "" as well, and when populate is false any old answer is
                        // likewise reset to "".
                        if (data.value.equals("0")) holder.answerText.setText("");
                        else holder.answerText.setText(data.value);
                    } else {
                        holder.answerText.setText("");
                    }

                    break;

                case CPF:
                    holder.answerText.setVisibility(View.VISIBLE);
                    holder.answerText.setTag(data.getTag() + "_view");
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.GONE);

                    drawChild(dataList, data, holder.answerTitle, holder.answerText);

                    holder.answerInteger.setOnRatingBarChangeListener(null);
                    holder.answerBool.setOnCheckedChangeListener(null);

                    // The mask pattern has the same 3.3.3-2 digit layout that buildCpf produces,
                    // and the field only accepts numeric input.
                    Mask.mask("###.###.###-##", "", holder.answerText);
                    holder.answerText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    holder.answerText.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The mask is re-applied with the current text on every change.
                            Mask.mask("###.###.###-##", s.toString(), holder.answerText);
                        }
                        @Override public void afterTextChanged(Editable s) {
                            data.value = s.toString();
                        }
                    });

                    if (populate) {
                        if (data.value.equals("0")) holder.answerText.setText("");
                        else holder.answerText.setText(buildCpf(data.value));
                    } else {
                        holder.answerText.setText("");
                    }

                    break;

                case INTEGER:

                    holder.answerText.setVisibility(View.GONE);
                    holder.answerInteger.setVisibility(View.VISIBLE);
                    holder.answerInteger.setTag(data.getTag() + "_view");
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.GONE);

                    drawChild(dataList, data, holder.answerTitle, holder.answerInteger);
                    // The rating defaults to 0. An unparsable value is ignored and leaves 0, while
                    // a value of "4" gives 4.0 stars.
                    float rating = 0;

                    if (populate) {
                        try { rating = Float.parseFloat(data.value); } catch (Exception ignore) { }
                    } else {
                        // An unpopulated view holds no answer, so neither does its data.
                        data.value = "";
                    }

                    // The rating is set before the change listener is attached, so populating does
                    // not rewrite data.value.
                    holder.answerInteger.setRating(rating);
                    holder.answerBool.setOnCheckedChangeListener(null);

                    holder.answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                            // Half stars are truncated, so 3.5 is stored as "3".
                            data.value = String.valueOf((int) v);
                        }
                    });

                    holder.onTextChangedListener = null;

                    break;

                case BOOL:

                    holder.answerText.setVisibility(View.GONE);
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.VISIBLE);
                    holder.answerBool.setTag(data.getTag() + "_view");
                    holder.answersOptions.setVisibility(View.GONE);

                    drawChild(dataList, data, holder.answerTitle, holder.answerBool);

                    // When populating, any value other than "1" checks No. check() runs before the
                    // listener is attached, so neither data.value nor the children's visibility
                    // changes here.
                    if (populate) {
                        if (data.value.equals("1")) {
                            holder.answerBool.check(R.id.radioYes);
                        } else {
                            holder.answerBool.check(R.id.radioNo);
                        }
                    } else {
                        holder.answerBool.clearCheck();
                        data.value = "";
                    }

                    holder.answerInteger.setOnRatingBarChangeListener(null);

                    final List<Data> finalDataList = dataList;

                    holder.answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Yes stores "1". Any other id, including the -1 that clearCheck
                            // reports, stores "0", which hides the children below.
                            data.value = id == R.id.radioYes ? "1" : "0";

                            for (Data data2 : finalDataList) {

                                if (data2.parentID == null || data2.parentID.isEmpty()) continue; // Não é filho

                                if (Integer.valueOf(data2.parentID) == data.feedbackID) {

                                    // Children are found by the tags set in addViews and
                                    // drawChild, searched across the whole layout. By the time a
                                    // user taps, all rows are attached.
                                    View titleView = layoutContent.findViewWithTag(data2.getTag());
                                    View contentView = layoutContent.findViewWithTag(data2.getTag() + "_" + data2.parentID);

                                    if (data.value.equals("1")) {
                                        enableView(titleView);
                                        enableView(contentView);
                                    } else {
                                        disableView(titleView);
                                        disableView(contentView);
                                    }

                                }

                            }

                        }
                    });

                    holder.onTextChangedListener = null;

                    break;

                case MULTIPLE:

                    holder.answerText.setVisibility(View.GONE);
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.VISIBLE);
                    holder.answersOptions.setTag(data.getTag() + "_view");

                    drawChild(dataList, data, holder.answerTitle, holder.answersOptions);

                    // Each row's text comes from Option.toString, which is the localized title.
                    final ArrayAdapter<Option> adapter = new ArrayAdapter<>(context, R.layout.inevent_list_item_single_choice, data.options);
                    holder.answersOptions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    holder.answersOptions.setAdapter(adapter);
                    holder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // The answer is rebuilt from all checked positions on every tap, as a
                            // JSON array of option ids in list order. For example, with ids 5, 8
                            // and 9 and rows 0 and 2 checked, the value is "[5,9]".
                            SparseBooleanArray checked = holder.answersOptions.getCheckedItemPositions();

                            JSONArray jsonArray = new JSONArray();

                            for (int x = 0; x < adapter.getCount(); x++) {

                                if (checked.get(x)) {

                                    Option option = adapter.getItem(x);

                                    jsonArray.put(option.feedbackOptionID);

                                }

                            }

                            data.value = jsonArray.toString();

                        }
                    });

                    // Earlier choices are restored whatever the populate flag says. A value that
                    // is not a JSON array, such as "" or "0", throws JSONException and leaves
                    // nothing checked. po tracks the list position, which matches the order of the
                    // options list.
                    try {
                        int po = 0;
                        JSONArray jsonArray = new JSONArray(data.value);
                        for (Option opt : data.options) {
                            for (int w = 0; w < jsonArray.length(); w++) {
                                if (opt.feedbackOptionID == jsonArray.getInt(w)) {
                                    holder.answersOptions.setItemChecked(po, true);
                                }
                            }
                            po++;
                        }
                    } catch (JSONException ignore) { }

                    break;

                case SELECT:

                    holder.answerText.setVisibility(View.GONE);
                    holder.answerInteger.setVisibility(View.GONE);
                    holder.answerBool.setVisibility(View.GONE);
                    holder.answersOptions.setVisibility(View.VISIBLE);
                    holder.answersOptions.setTag(data.getTag() + "_view");

                    drawChild(dataList, data, holder.answerTitle, holder.answersOptions);

                    final ArrayAdapter<Option> adapter2;

                    // The contextual flag only chooses the larger row layout, and only for SELECT
                    // questions.
                    if (isContextual) {
                        adapter2 = new ArrayAdapter<>(context, R.layout.inevent_list_item_single_choice_big, data.options);
                    } else {
                        adapter2 = new ArrayAdapter<>(context, R.layout.inevent_list_item_single_choice, data.options);
                    }

                    holder.answersOptions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    holder.answersOptions.setAdapter(adapter2);
                    holder.answersOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Stores the tapped option's id, so tapping the option with id 14
                            // stores "14".
                            data.value = String.valueOf(adapter2.getItem(position).feedbackOptionID);
                        }
                    });

                    int p = 0;

                    // Checks the first option whose id equals the numeric value; p is that
                    // option's list position. A non-numeric value throws NumberFormatException.
                    if (populate) {
                        for (Option opt : data.options) {
                            if (data.value != null && !data.value.isEmpty() && opt.feedbackOptionID == Integer.valueOf(data.value)) {
                                holder.answersOptions.setItemChecked(p, true);
                                break;
                            }
                            p++;
                        }
                    } else {
                        data.value = "";
                    }

                    break;

            }

            // Rows are appended in the reordered parent-then-child order.
            layoutContent.addView(v);

        }

    }

    /**
     * Nothing is submitted unless validation passes.
     */
    public void actionSendFeedback(List<Data> dataList, ScrollView wrapperScroll, View view) {
        if (validateFeedback(dataList, wrapperScroll, view)) sendFeedback(dataList);
    }

    /**
     * Walks the list in the caller's order and stops at the first required question left empty.
     * For that question it shows a snackbar, turns its title red and scrolls to it. Titles of
     * questions checked before the failure are reset to the normal color, and the rest keep their
     * current color.
     */
    public boolean validateFeedback(List<Data> dataList, ScrollView wrapperScroll, View layoutContent) {

        boolean isValid = true;
        Context context = layoutContent.getContext();

        for (Data data : dataList) {

            boolean isEmpty = false;

            if (data.type == TYPE.TEXT) {
                // What counts as empty depends on the type. TEXT is empty when it is blank. SELECT
                // is empty when it is "" or "0". PASSPORT needs at least 9 trimmed characters. CPF
                // needs 11 unmasked characters with valid check digits. MULTIPLE is empty when it
                // is "" or "[]". BOOL and INTEGER are empty only when "", so an answer of No ("0")
                // or a zero rating passes.
                isEmpty = data.value.trim().equals("");
            } else if (data.type == TYPE.SELECT) {
                if (data.value.isEmpty() || data.value.equals("0")) isEmpty = true;
            } else if (data.type == TYPE.PASSPORT) {
                if (data.value.trim().length() < 9) isEmpty = true; // 9 = Mínimo de caracteres do passaporte
            } else if (data.type == TYPE.CPF) {
                String value = Mask.unmask(data.value);
                // isCpfValid receives the masked value and strips the dots and dash itself.
                if (value.length() < 11 || !isCpfValid(data.value)) isEmpty = true; // 11 = Mínimo de caracteres do formato CPF
            } else {
                isEmpty = data.value.isEmpty() || (data.type == TYPE.MULTIPLE && data.value.equals("[]"));
            }

            // Despite its name, this flag means the question must be answered. checkChild drops
            // the requirement for a child whose parent is not answered "1".
            boolean requiredAndEmpty = data.required;

            // Agora se esse feedback for um 'filho', ele deve passar pela validação
            // E os dados do seu 'pai' devem ser recuperados, para fazer a validação

            requiredAndEmpty = checkChild(dataList, data, requiredAndEmpty);

            // If the title is not found or is not a TextView, only the snackbar is shown.
            View v = layoutContent.findViewWithTag(data.getTag());

            if (isEmpty && requiredAndEmpty) {
                SnackbarHelper.make(v, context.getString(R.string.requiredField) + ": " + data.title);
                if (v != null && v instanceof TextView) {
                    ((TextView) v).setTextColor(ContextCompat.getColor(context, R.color.infoBoxRedLight));
                    if (wrapperScroll != null) {
                        // The title's bounds are mapped into the ScrollView's coordinates, and the
                        // view scrolls to the title's bottom edge.
                        Rect rect = new Rect(0, 0, v.getWidth(), v.getHeight());
                        wrapperScroll.offsetDescendantRectToMyCoords(v, rect);
                        wrapperScroll.smoothScrollTo(0, rect.bottom);
                    }
                }
                isValid = false;
                break;
            }

            if (v != null && v instanceof TextView) {
                ((TextView)v).setTextColor(ContextCompat.getColor(context, R.color.text));
            }

        }

        return isValid;

    }

    /**
     * Only child questions can change the flag. A child stays required only if it was required and
     * its parent's value is exactly "1". For example, a required child whose parent holds "0"
     * returns false, so a blank answer is accepted. If no question matches the parent id, the flag
     * is returned unchanged.
     */
    private boolean checkChild(List<Data> dataList, Data gooChild, boolean _requiredAndEmpty) {

        boolean requiredAndEmpty = _requiredAndEmpty;

        if (gooChild.parentID != null && !gooChild.parentID.isEmpty()) {

            for (Data data2 : dataList) {

                if (data2.feedbackID == Integer.valueOf(gooChild.parentID)) {

                    if (!requiredAndEmpty || (data2.value == null || !data2.value.equals("1"))) {
                        requiredAndEmpty = false;
                    } else {
                        requiredAndEmpty = true;
                    }

                }

            }

        }

        return requiredAndEmpty;

    }

    /**
     * Blank answers are skipped, but "0" answers from BOOL or INTEGER are sent. Ids are sent as
     * strings. A MULTIPLE value is wrapped as a one-element array holding the JSON text, so
     * "[5,9]" is sent as ["[5,9]"].
     */
    private void sendFeedback(List<Data> dataList) {

        JsonArray jsonArray = new JsonArray();

        for (Data data : dataList) {
            if (data.value.trim().equals("")) continue;
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("feedbackID", String.valueOf(data.feedbackID));
            if (data.type == TYPE.MULTIPLE) {
                JsonArray jsonArray1 = new JsonArray();
                jsonArray1.add(data.value);
                jsonObject.add("value", jsonArray1);
            } else {
                jsonObject.addProperty("value", data.value);
            }
            jsonArray.add(jsonObject);
        }

        // The helper does no sending itself; the listener receives the array.
        feedbackListener.onFeedbackSubmit(jsonArray);

    }

    /**
     * Standard CPF check-digit test. Worked example for 111.444.777-35: d1 = 10·1 + 9·1 + 8·1 +
     * 7·4 + 6·4 + 5·4 + 4·7 + 3·7 + 2·7 = 162, and 162 % 11 = 8, so digito1 = 3. d2 = 198 + 2·3 =
     * 204, and 204 % 11 = 6, so digito2 = 5. "35" matches, so it returns true. After stripping,
     * the input must be at least two characters, all of them digits.
     */
    public static boolean isCpfValid(String strCpf) {

        String cpf = strCpf.replaceAll("[-.]", "");

        int d1, d2;
        int digito1, digito2;
        int nCount = 1;

        d1 = d2 = 0;

        // Runs over all but the last two digits, which is the first nine for an 11-digit CPF. The
        // weights 10..2 and 11..3 assume exactly that length.
        for (nCount = 1; nCount < cpf.length() -1; nCount++) {
            int digitoCPF = Integer.valueOf (cpf.substring(nCount - 1, nCount));
            //multiplique a ultima casa por 2 a seguinte por 3 a seguinte por 4 e assim por diante.
            d1 = d1 + ( 11 - nCount ) * digitoCPF;
            d2 = d2 + ( 12 - nCount ) * digitoCPF;
        }

        //Primeiro resto da divisão por 11.
        int resto = (d1 % 11);
        //Se o resultado for 0 ou 1 o digito é 0 caso contrário o digito é 11 menos o resultado anterior.
        if ( resto < 2 )
            digito1 = 0;
        else
            digito1 = 11 - resto;

        // The second check digit also weighs the first computed digit by 2.
        d2 += 2 * digito1;

        //Segundo resto da divisão por 11.
        resto = (d2 % 11);

        //Se o resultado for 0 ou 1 o digito é 0 caso contrário o digito é 11 menos o resultado anterior.
        if (resto < 2)
            digito2 = 0;
        else
            digito2 = 11 - resto;

        // The two trailing digits as typed are compared as text with the two computed ones.
        String nDigVerific = cpf.substring (cpf.length() - 2, cpf.length());

        String nDigResult = String.valueOf(digito1) + String.valueOf(digito2);

        //Verificando se os dígitos calculados conferem com os dígitos informados.
        return nDigVerific.equals(nDigResult);

    }

    /**
     * Only exactly 11 characters are reformatted; any other length is returned unchanged, and null
     * stays null.
     */
    public static String buildCpf(String value) {

        if (value == null) return value;
        if (value.length() != 11) return value;

        String cpf = value.substring(0, 3) + "." + value.substring(3, 6) + "." + value.substring(6, 9) + "-" + value.substring(9);

        return cpf;
    }

    /**
     * These choose which request loadFeedback posts.
     */
    public enum SELECTION { event, activity, meeting, form, single }
    /**
     * The constant names become part of view tags through getTag, for example "12_BOOL".
     */
    public enum TYPE { BOOL, INTEGER, TEXT, MULTIPLE, SELECT, CPF, PASSPORT }

    /**
     * value holds the live answer as text, and its format depends on type. TEXT and PASSPORT hold
     * the typed text, CPF holds the masked text, and INTEGER holds whole stars. BOOL holds "1" or
     * "0", SELECT holds one option id, and MULTIPLE holds a JSON array of ids.
     */
    public static class Data implements Serializable {
        public int feedbackID;
        public String title, titlePT, titleEN, titleES;
        public String value;
        public TYPE type;
        public boolean required;
        public List<Option> options;
        /**
         * A null or empty parentID means a top-level question; otherwise it holds the numeric
         * feedbackID of the parent, as a string.
         */
        public String parentID;

        /**
         * The title is chosen by device language: "en" picks EN, "es" picks ES, and anything else
         * picks PT. An empty choice then falls back to EN, then PT, then ES, so on a device set to
         * "fr" with an empty PT title, EN is shown.
         */
        public String getTitleLocalized() {
            String titleLocalized;
            String currentLanguage = Locale.getDefault().getLanguage();
            if (currentLanguage.equals("en")) titleLocalized = titleEN;
            else if (currentLanguage.equals("es")) titleLocalized = titleES;
            else titleLocalized = titlePT;
            if (titleLocalized.equals("")) titleLocalized = titleEN;
            if (titleLocalized.equals("")) titleLocalized = titlePT;
            if (titleLocalized.equals("")) titleLocalized = titleES;
            return titleLocalized;
        }

        /**
         * Combines the id and the type name, for example feedbackID 12 of type TEXT gives
         * "12_TEXT". Rows add "_view" or "_<parentID>" to this base.
         */
        public String getTag() {
            return feedbackID + "_" + type;
        }
    }

    public static class Option implements Serializable {
        public int feedbackOptionID;
        public String feedbackOptionText;
        public String feedbackOptionTextPT;
        public String feedbackOptionTextEN;
        public String feedbackOptionTextES;

        /**
         * ArrayAdapter shows each row's text through toString, so this controls what the option
         * lists display.
         */
        @Override
        public String toString() {
            return getTitleLocalized();
        }

        /**
         * Uses the same language choice and EN, PT, ES fallback order as Data.getTitleLocalized.
         */
        public String getTitleLocalized() {
            String titleLocalized;
            String currentLanguage = Locale.getDefault().getLanguage();
            if (currentLanguage.equals("en")) titleLocalized = feedbackOptionTextEN;
            else if (currentLanguage.equals("es")) titleLocalized = feedbackOptionTextES;
            else titleLocalized = feedbackOptionTextPT;
            if (titleLocalized.equals("")) titleLocalized = feedbackOptionTextEN;
            if (titleLocalized.equals("")) titleLocalized = feedbackOptionTextPT;
            if (titleLocalized.equals("")) titleLocalized = feedbackOptionTextES;
            return titleLocalized;
        }
    }

    private abstract class OnTextChangedListener {
        public abstract void onChanged(String changed);
    }

    /**
     * Holds the views of one inflated row; a fresh holder is made for every row and kept only by
     * that row's listeners.
     */
    private class ViewHolder {
        public TextView answerTitle;
        public MaterialEditText answerText;
        public RatingBar answerInteger;
        public RadioGroup answerBool;
        public ListView answersOptions;
        public OnTextChangedListener onTextChangedListener;
    }

    /**
     * The load callbacks arrive on the main thread through the subscribers. The view callbacks
     * come from buildFeedbackViews, and onFeedbackSubmit comes only after actionSendFeedback
     * passes validation.
     */
    public interface FeedbackListener {
        public void feedbackLoadSuccess(List<Data> dataList);
        public void feedbackLoadError();
        public void feedbackViewsSuccess();
        public void feedbackViewsNoFeedback();
        public void onFeedbackSubmit(JsonArray feedback);
    }

}
