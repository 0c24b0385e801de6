package com.nokia.maps.nlp;

import com.here.android.mpa.nlp.Intention;
import com.here.android.mpa.nlp.Intention.Field;
import com.here.android.mpa.nlp.Intention.Function;
import com.here.android.mpa.nlp.Intention.Value;
import com.nokia.maps.annotation.HybridPlus;
import com.nokia.maps.InstanceCreator;
import com.nokia.maps.InstanceLookup;
import com.nokia.maps.Log2;
import com.nokia.maps.ClassInitializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper IntentionState class to extend the Intention class functionality and accessibility.
 */
@HybridPlus
public class IntentionState {
    /**
     * Set only by register; toIntention and of use these, so they need register to have been
     * called first.
     */
    private static InstanceLookup<Intention, IntentionState> lookup;
    private static InstanceCreator<Intention, IntentionState> creator;

    static {
        // Makes sure Intention is initialized whenever this class is, since the static methods
        // below work through Intention instances.
        ClassInitializer.initialize(Intention.class);
    }

    private String requestId = null;
    private String json = null;

    private final Map<Intention.Field, ArrayList<String>> fields = new HashMap<>();
    /** The text a field's value stands for once resolved, e.g. the place an "it" refers to. */
    private final Map<Intention.Field, String> texts = new HashMap<>();

    /**
     * Parse the json string to initialize the IntentionState instance.
     *
     * @param json Json string to parse
     */
    IntentionState(final String json) {
        // Null or empty input gives an empty state with no json, so getJson returns null and every
        // field lookup misses.
        if (json == null || json.isEmpty()) {
            this.json = null;
            fields.clear();
            return;
        }

        try {
            this.json = json;
            JSONObject jsonObj = new JSONObject(json);
            // keys() is typed as a raw Iterator, hence the unchecked cast to String keys.
            @SuppressWarnings("unchecked") final Iterator<String> keys = jsonObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray results = jsonObj.getJSONArray(key);
                ArrayList<String> data = new ArrayList<>();
                // Keys that Field.get does not recognize give null here and are dropped further
                // down.
                Intention.Field field = Intention.Field.get(key);

                for (int i = 0; i < results.length(); i++) {
                    // Array entries of any JSON type are kept as their toString form.
                    String val = results.get(i).toString();
                    // Don't store function results that aren't supported by the API
                    if (field != Intention.Field.FUNCTION || Intention.Function.get(val) != null) {
                        data.add(val);
                    }
                }

                // A function field with no values, or with only names unknown to Function, is kept
                // as NOTHING rather than dropped, so the caller still sees that a function was
                // present.
                if (data.isEmpty() && (field == Intention.Field.FUNCTION)) {
                    data.add(Intention.Function.NOTHING.getName());
                }

                // Unknown keys and fields that ended up with no values are not stored.
                if (!data.isEmpty() && field != null) {
                    fields.put(field, data);
                }
            }

            // A NOTHING result with no reply of its own gets the standard "could you repeat"
            // reply.
            if (this.hasFunction(Intention.Function.NOTHING) && !hasValues(Intention.Field.REPLY)) {
                addValue(Intention.Field.REPLY, Strings.s_sorryCouldYouRepeat);
            }

        } catch (Exception e) {
            // Parsing failed: json is cleared so getJson no longer returns the bad input.
            this.json = null;

            // The map is empty only if the failure came before any field was stored. In that case
            // the raw input is kept under the "error" field. Otherwise the partly parsed fields
            // are thrown away.
            if (fields.isEmpty()) {
                Intention.Field key = Intention.Field.get("error");
                ArrayList<String> value = new ArrayList<>();
                value.add(json);
                fields.put(key, value);
            } else {
                fields.clear();
            }

            Log2.error("here_nlp", "FAILED to parse the json string: %s", json);
        }
    }

    /**
     * Empty state: no fields, and requestId and json stay null.
     */
    IntentionState() {
    }

    /**
     * Constructs the IntentionState with the content of the passed instance.
     *
     * @param other Instance reference
     */
    IntentionState(final IntentionState other) {
        copyFrom(other);
    }

    /**
     * Constructs the IntentionState instance using the initial text string and the requestId. If
     * the requestId is empty or null, it's initialized to have the same value as the text.
     *
     * @param text Initial text
     * @param requestId Request ID string
     */
    public IntentionState(String text, String requestId) {
        // The text is parsed as JSON, so the fallback below is the first TEXT value found in it.
        // That is null when the parsed content has no TEXT field.
        this(text);

        if (requestId == null || requestId.isEmpty()) {
            this.requestId = firstValue(Intention.Field.TEXT);
        } else {
            this.requestId = requestId;
        }
    }

    /**
     * Converts the state to an Intention instance.
     *
     * @param state The state to convert
     * @return Intention instance
     */
    public static Intention toIntention(IntentionState state) {
        Intention intent = null;

        // A null state gives a null Intention. A non-null state needs creator, which only register
        // sets.
        if (state != null) {
            intent = creator.create(state);
        }

        return intent;
    }

    /**
     * @return IntentionState corresponding to the input Intention instance or null.
     */
    public static IntentionState of(Intention intent) {
        // Needs lookup, which only register sets.
        return lookup.get(intent);
    }

    /**
     * Sets the internal instances that hold the "connected" Intention and IntentionState
     * instances.
     *
     * @param lookup Lookup table
     * @param creator Instance creator
     */
    public static void register(InstanceLookup<Intention, IntentionState> lookup, InstanceCreator<Intention, IntentionState> creator) {
        IntentionState.lookup = lookup;
        IntentionState.creator = creator;
    }

    /**
     * Helper function for matching mutliple values of a field. Doesn't take the order of values
     * into account.
     *
     * @param other Instance to compare with
     * @param field Field to be compared
     * @return boolean Whether the field content matches
     */
    private boolean matchesField(IntentionState other, Field field) {
        // A null other or a null field never matches, not even itself.
        if (other != null && field != null) {
            ArrayList<String> values1 = getValues(field);
            ArrayList<String> values2 = other.getValues(field);
            return listsEqual(values1, values2);
        }

        return false;
    }

    /**
     * Compares whether two string arrays are equal.
     *
     * @param list1 First list
     * @param list2 Second list
     * @return boolean Whether the arrays are equal
     */
    private boolean listsEqual(ArrayList<String> list1, ArrayList<String> list2) {
        boolean equals = false;

        // Only true when both lists are null. Exactly one null list gives false.
        if (list1 == list2 && list2 == null) {
            equals = true;
        } else if (list1 != null) {
            // Lists aren't equal if the size is different
            if (list2 == null || list1.size() != list2.size()) {
                return false;
            }

            // Check all elements from list1 if they can be found from list2
            for (String a : list1) {
                boolean contains = false;
                for (String b : list2) {
                    if (a.equals(b)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    return false;
                }
                if (Collections.frequency(list1, a) != Collections.frequency(list2, a)) {
                    return false;
                }
            }

            equals = true;
        }

        return equals;
    }

    /**
     * Null when the field is missing or counts as empty under getValues.
     */
    private synchronized String firstValue(Field field) {
        String result = null;
        ArrayList<String> values = getValues(field);

        if (values != null && !values.isEmpty()) {
            result = values.get(0);
        }

        return result;
    }

    /**
     * <code>Field.TEXT</code>'s first value.
     *
     * @return The first <code>Field.TEXT</code> text field value.
     */
    public String getText() {
        return firstValue(Field.TEXT);
    }

    /**
     * The field's first value.
     */
    public String getValue(Field field) {
        return firstValue(field);
    }

    /**
     * The text of a field: the text set for its value, or else its values joined.
     */
    public synchronized String getText(Field field) {
        String text = texts.get(field);
        return text != null ? text : joinValues(field);
    }

    public boolean hasText(Field field) {
        return Checks.hasText(getText(field));
    }

    /**
     * Whether the field is present at all, even without a value: the engine asks for it.
     */
    public synchronized boolean isRequested(Field field) {
        return fields.containsKey(field);
    }

    /**
     * Whether the field's text equals the given text, ignoring case.
     */
    public boolean fieldEquals(Field field, String text) {
        String own = getText(field);
        return own != null && text != null && own.compareToIgnoreCase(text) == 0;
    }

    /**
     * Sets the field to a value that stands for the given text.
     */
    protected synchronized boolean setValueWithText(Field field, Value value, String text) {
        if (!setSingleValue(field, value.getName())) {
            return false;
        }
        texts.put(field, text);
        return true;
    }

    /**
     * Takes the TEXT of another state, the sentence said before.
     */
    protected boolean setLastText(IntentionState other) {
        return other != null && setValues(Field.TEXT, other.getValues(Field.TEXT));
    }

    /**
     * Ends a series of edits: texts of fields that are gone are dropped.
     */
    protected synchronized void commit() {
        texts.keySet().retainAll(fields.keySet());
    }

    /**
     * The state in the JSON form the constructor reads.
     */
    public synchronized String serialize() {
        JSONObject out = new JSONObject();
        try {
            for (Map.Entry<Field, ArrayList<String>> entry : fields.entrySet()) {
                if (entry.getKey() != null) {
                    out.put(entry.getKey().getName(), new JSONArray(entry.getValue()));
                }
            }
        } catch (org.json.JSONException e) {
            Log2.error("here_nlp", "FAILED to serialize: %s", e.getMessage());
        }
        return out.toString();
    }

    /**
     * Retrieves the field's values.
     *
     * @param field The field to retrieve the values by
     * @return String list
     */
    public synchronized ArrayList<String> getValues(Field field) {
        // Returns the stored list itself, not a copy. replaceValue, replaceFunction, appendValues
        // and setFunction edit the state through it.
        if (fields.isEmpty()) {
            return null;
        }

        ArrayList<String> data = fields.get(field);
        // A list whose first entry is an empty string counts as missing, even if later entries
        // have text.
        if (data == null || data.isEmpty() || data.get(0).isEmpty()) {
            return null;
        }

        return data;
    }

    /**
     * Moves the values of one field to another.
     *
     * @param from The original field where the data is
     * @param to The destination field where the data should be
     * @return boolean Whether the move succeeded
     */
    protected synchronized boolean moveField(Field from, Field to) {
        if (from != null && to != null) {
            ArrayList<String> data = getValues(from);

            if (data == null || data.isEmpty()) {
                return false;
            }

            // Don't accept invalid function string values
            if (to == Field.FUNCTION) {
                for (String name : data) {
                    if (Function.get(name) == null) {
                        Log2.error("here_nlp", String.format(
                                "%s is not be defined in Function enum", name));
                        return false;
                    }
                }
            }

            // Make sure previous data on old/new fields has been cleared
            removeField(to);
            removeField(from);
            // The same list object is moved, not a copy.
            fields.put(to, data);
            return true;
        }

        return false;
    }

    /**
     * Checks if the instance contains the requested Value.
     *
     * @param field The field to search the Value from
     * @param value The value to search for
     * @return boolean Whether the field contains the value
     */
    public boolean hasValue(Field field, Value value) {
        // A null Value never matches.
        if (value == null) {
            return false;
        }

        return hasValue(field, value.getName());
    }

    /**
     * Replaces a value of a field with a new value
     *
     * @param field The field to replace the value from
     * @param value The Value that should be replaced
     * @param newValue The new value to replace the old value with
     * @return boolean Whether the replace succeeded
     */
    protected synchronized boolean replaceValue(Field field, Value value, String newValue) {
        ArrayList<String> data = getValues(field);

        // Value must be contained on the selected field.
        // If the value was not found ignore the request.
        if (data == null || !data.contains(value.getName())) {
            return false;
        }

        // Don't accept invalid function string values
        if (field == Field.FUNCTION && Function.get(newValue) == null) {
            Log2.error("here_nlp", String.format(
                    "%s is not be defined in Function enum", newValue));
            return false;
        }

        int index = data.indexOf(value.getName());
        // An empty or null new value removes the entry instead of storing an empty string. If no
        // entries remain, the field then reads as missing.
        if (newValue == null || newValue.isEmpty()) {
            // If the new value empty, remove the existing value
            data.remove(index);
        } else {
            data.set(index, newValue);
        }

        return true;
    }

    /**
     * Checks if any of the field values contains a specific substring.
     *
     * @param f Field to search the substring from
     * @param name Substring to search
     * @return boolean Whether the field contains the substring
     */
    public synchronized boolean anyContains(Field f, String name) {
        ArrayList<String> data = getValues(f);

        if (data == null) {
            return false;
        }

        for (String s : data) {
            // name must not be null, since String.contains rejects null.
            if (s.contains(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends the values to the field's existing contents
     *
     * @param field The field to append the data to
     * @param data The values to append
     * @return boolean Whether the append succeeded
     */
    protected synchronized boolean appendValues(Field field, ArrayList<String> data) {
        if (data == null || data.isEmpty()) {
            return false;
        }

        // Don't accept invalid function string values
        if (field == Field.FUNCTION) {
            for (String name : data) {
                if (Function.get(name) == null) {
                    Log2.error("here_nlp", String.format(
                            "%s is not be defined in Function enum", name));
                    return false;
                }
            }
        }

        // Append data if previous value exists. Otherwise create a new field with the values
        ArrayList<String> currentData = getValues(field);
        if (currentData != null) {
            return currentData.addAll(data);
        } else {
            // The caller's list is stored as it is, so later changes to it show up in this state.
            fields.put(field, data);
            return true;
        }
    }

    /**
     * Checks if an instance contains a specific Function.
     *
     * @param function The Function to check
     * @return boolean Whether the instance contains the function
     */
    public boolean hasFunction(Intention.Function function) {
        if (function == null) {
            return false;
        }

        return hasValue(Field.FUNCTION, function.getName());
    }

    /**
     * Replaces the function with a new function. If the new function is null, the old function
     * will be removed.
     *
     * @param oldFunction The Function that should be replaced
     * @param newFunction The new Function to replace the old one with or null
     * @return boolean Whether the replace succeeded (the old function was found)
     */
    protected synchronized boolean replaceFunction(Intention.Function oldFunction, Intention.Function newFunction) {
        boolean replaced = false;
        ArrayList<String> functions = getValues(Field.FUNCTION);

        // Function must be contained on the functions list
        if (functions != null && functions.contains(oldFunction.getName())) {
            int index = functions.indexOf(oldFunction.getName());

            // If the new function is null, remove the function. Otherwise replace it.
            if (newFunction == null) {
                // Removing the last function leaves an empty list, so FUNCTION then reads as
                // missing.
                functions.remove(index);
            } else {
                functions.set(index, newFunction.getName());
            }
            replaced = true;
        }

        return replaced;
    }

    /**
     * Copies the content from another IntentionState object.
     *
     * @param other Reference to another IntentionState object
     * @return IntentionState
     */
    protected IntentionState copyFrom(IntentionState other) {
        if (other == null) {
            return this;
        }

        String otherRequestId;
        String otherJson;
        Map<Field, String> otherTexts;
        Map<Field, ArrayList<String>> otherFields = new HashMap<>();

        // The other instance is locked while it is read, so its fields cannot change while they
        // are being copied. The two locks are never held at the same time.
        synchronized (other) {
            otherRequestId = other.requestId;
            otherJson = other.json;
            otherTexts = new HashMap<>(other.texts);

            for (Map.Entry<Field, ArrayList<String>> entry : other.fields.entrySet()) {
                // Each value list is copied, so later edits to either instance do not affect the
                // other.
                otherFields.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }

        synchronized (this) {
            // A null requestId or json in other leaves this instance's own value in place. The
            // fields, by contrast, are always replaced.
            if (otherRequestId != null) {
                requestId = new String(otherRequestId);
            }

            if (otherJson != null) {
                json = new String(otherJson);
            }

            fields.clear();
            texts.clear();
            texts.putAll(otherTexts);
            fields.putAll(otherFields);
        }

        return this;
    }

    /**
     * @return The domain of the intent.
     */
    public String getDomain() {
        return firstValue(Field.DOMAIN);
    }

    /**
     * Check if the state contains at least one value for a specific field.
     *
     * @param field Field type to check
     * @return boolean The field has values
     */
    public synchronized boolean hasValues(Field field) {
        ArrayList<String> data = getValues(field);

        return (data != null && !data.isEmpty() && !data.get(0).isEmpty());
    }

    /**
     * Adds a Value to the state. If the field doesn't exist, it's created. Otherwise
     * the new value is appended to the field.
     *
     * @param field The field to set the Value to (TEXT, FUNCTION, etc.)
     * @param value The Value to set
     * @return boolean Whether the add was succesful
     */
    protected boolean addValue(Field field, Value value) {
        // value must not be null.
        return addValue(field, value.getName());
    }

    /**
     * Checks if the state contains a value for a specific field.
     *
     * @param field Field to check
     * @param name The value to check
     * @return boolean Whether the field contains the value
     */
    public synchronized boolean hasValue(Field field, String name) {
        ArrayList<String> data = getValues(field);
        if (data == null) {
            return false;
        }

        return data.contains(name);
    }

    /**
     * Sets an ArrayList of string values to a field, replacing its previous values.
     *
     * @param field The field to set the Value to (TEXT, FUNCTION, etc.)
     * @param values ArrayList of string values to be added to the field
     * @return boolean Whether adding the string values were successful
     */
    protected synchronized boolean setValues(Field field, ArrayList<String> values) {
        if (values == null) {
            return false;
        }

        // Don't accept invalid function string values
        if (field == Field.FUNCTION) {
            for (String name : values) {
                if (Function.get(name) == null) {
                    Log2.error("here_nlp", String.format(
                            "%s is not be defined in Function enum", name));
                    return false;
                }
            }
        }

        // The list is stored as given, not copied. An empty list is accepted but reads as missing.
        fields.remove(field);
        fields.put(field, values);
        return true;
    }

    /**
     * Sets a Function enum value to its field.
     *
     * @param function Function to be set
     * @return boolean Always true
     */
    protected synchronized boolean setFunction(Intention.Function function) {
        // function must not be null.
        boolean added = false;
        ArrayList<String> functions = getValues(Field.FUNCTION);

        // Create a new field on demand
        if (functions == null) {
            functions = new ArrayList<>();
            functions.add(function.getName());
            setValues(Field.FUNCTION, functions);
            added = true;
        } else {
            // The existing list is refilled in place, so any caller holding it sees the single new
            // function.
            functions.clear();
            functions.add(function.getName());
            added = true;
        }

        return added;
    }

    /**
     * @return The number of fields defined.
     */
    public synchronized int fieldCount() {
        return fields.size();
    }

    /**
     * Check if the intent has only a particular field defined.
     *
     * @param field The one field that should be populated
     * @return true if only the requested field is defined.
     */
    public synchronized boolean hasOnlyField(Field field) {
        boolean hasRequestedField = false;

        // The listed metadata fields are ignored, and any other field must be the requested one.
        // For example, {DOMAIN, TEXT, X} gives true for X. {TEXT} gives false for TEXT, because
        // the listed fields never count as the requested one.
        for (Field f : fields.keySet()) {
            switch (f) {
                case VENDOR:
                case VERSION:
                case LANGUAGE:
                case DOMAIN:
                case DURATION:
                case FUNCTION:
                case TEXT:
                    // one of these fields can be defined along side the requested
                    // field.
                    break;

                default:
                    if (f != field) {
                        return false;
                    }

                    hasRequestedField = true;
                    break;
            }
        }

        return hasRequestedField;
    }

    /**
     * Add new value to the field.
     *
     * @param field The field to add to
     * @param value The value to add
     * @return boolean Whether the value was added successfully
     */
    protected synchronized boolean addValue(Field field, String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        // Don't accept invalid function string values
        if (field == Field.FUNCTION && Function.get(value) == null) {
            Log2.error("here_nlp", String.format(
                    "%s is not be defined in Function enum", value));
            return false;
        }

        // Create a new field on demand
        ArrayList<String> strings = getValues(field);
        // A field that is present but reads as missing, such as [""], is replaced by a new list,
        // and its old entries are lost.
        if (strings == null) {
            strings = new ArrayList<>();
            fields.put(field, strings);
        }

        return strings.add(value);
    }

    /**
     * Returns the values of a field in a string.
     *
     * @param field The field to join the values from
     * @return A string containing all the values separated with single spaces.
     */
    protected synchronized String joinValues(Field field) {
        ArrayList<String> values = getValues(field);
        if (values == null || values.isEmpty()) {
            return null;
        }

        StringBuilder joined = new StringBuilder();
        // Empty entries are skipped. For example, ["go", "", "home"] gives "go home". Null is
        // returned if nothing but whitespace remains.
        for (String value : values) {
            if (!value.isEmpty()) {
                joined.append(value + " ");
            }
        }

        String str = joined.toString().trim();
        return str.isEmpty() ? null : str;
    }

    /**
     * Checks what's the currently defined field types.
     *
     * @return A set of currently defined field types.
     */
    public synchronized Set<Field> fieldSet() {
        // This is the map's live key view, not a copy. Removing from it removes fields, and using
        // it is not covered by this lock.
        return fields.keySet();
    }

    /**
     * Replaces a string value of a field. If the field already has a value, it's replaced or else
     * a new field is created with the string value.
     *
     * @param field The field to set the new value
     * @param value The new value
     * @return boolean Whether the replace was succesful
     */
    protected synchronized boolean setSingleValue(Field field, String value) {
        // Rejected unless Checks.hasText accepts the value. All previous values of the field are
        // discarded.
        if (!Checks.hasText(value)) {
            return false;
        }

        // Don't accept invalid function string values
        if (field == Field.FUNCTION && Function.get(value) == null) {
            Log2.error("here_nlp", String.format(
                    "%s is not be defined in Function enum", value));
            return false;
        }

        ArrayList<String> values = new ArrayList<>();
        values.add(value);

        fields.remove(field);
        fields.put(field, values);

        return true;
    }

    /**
     * Returns all functions contained in the instance
     *
     * @return A list of functions or null if not defined
     */
    public synchronized ArrayList<Function> getFunctions() {
        ArrayList<Function> functions = null;
        ArrayList<String> functionStrings = getValues(Field.FUNCTION);

        if (functionStrings == null) {
            return null;
        }

        // A new list is built on each call, so editing it does not change the state.
        functions = new ArrayList<>();

        for (String name : functionStrings) {
            functions.add(Function.get(name));
        }

        return functions;
    }

    /**
     * Removes a field from the state.
     *
     * @param field The field to remove
     * @return boolean Whether the field was found and removed.
     */
    protected synchronized boolean removeField(Field field) {
        texts.remove(field);
        return fields.remove(field) != null;
    }

    /**
     * @return The request ID of the intention.
     */
    public synchronized String getRequestId() {
        return requestId;
    }

    /**
     * @return The name of the vendor handling the intent.
     */
    public String getVendor() {
        return firstValue(Field.VENDOR);
    }

    /**
     * @return The vendor's version used for the intent.
     */
    public String getVersion() {
        return firstValue(Field.VERSION);
    }

    /**
     * @return The intent's language.
     */
    public String getLanguage() {
        return firstValue(Field.LANGUAGE);
    }

    /**
     * Returns the Json string the state was parsed from.
     *
     * @return The (Json) string
     */
    protected synchronized String getJson() {
        return json;
    }

    /**
     * Dumps the current state to system log.
     */
    protected synchronized void dump() {
        // Does nothing unless NLP logging is enabled. Each field is logged as    name: "a","b".
        if (!NlpImpl.isLoggingEnabled()) {
            return;
        }

        Log2.debug("here_nlp", "Intention::");

        for (Map.Entry<Field, ArrayList<String>> entry : fields.entrySet()) {
            StringBuilder line = new StringBuilder();
            int currentValues = 0;
            line.append("    " + entry.getKey().getName() + ": ");

            for (String value : entry.getValue()) {
                line.append("\"" + value + "\"");

                if (++currentValues < entry.getValue().size()) {
                    line.append(",");
                }
            }
            Log2.debug("here_nlp", line.toString());
        }
    }

    /**
     * @return A <code>HashCode</code> for this instance.
     */
    @Override
    public synchronized int hashCode() {
        int hash = 1;

        // Adds up, for each field with values, its name and values, so neither field nor value
        // order matters. requestId is left out, as equals does not compare it.
        for (Field f : fields.keySet()) {
            ArrayList<String> values = getValues(f);
            if (values == null) {
                continue;
            }

            int fieldHash = f.getName().hashCode();
            for (String s : values) {
                fieldHash += s.hashCode();
            }
            hash += fieldHash * 31;
        }

        return hash;
    }

    /**
     * Checks if the state content is equal to another IntentionState or Intention instance.
     *
     * @param obj Object to compare with
     * @return boolean Whether the objects are equal
     */
    @Override
    public synchronized boolean equals(Object obj) {
        IntentionState other = null;

        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() == obj.getClass()) {
            // An Intention is compared through the IntentionState that lookup returns for it.
            other = (IntentionState) obj;
        } else if (obj.getClass() == Intention.class) {
            other = IntentionState.of((Intention)obj);
        } else {
            return false;
        }

        // Only the fields are compared, with value order ignored. requestId and json are not
        // compared.
        if (fieldCount() != other.fieldCount()) {
            return false;
        }

        for (Field f : fields.keySet()) {
            if (!matchesField(other, f)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the content of the state as a String.
     *
     * @return The state
     */
    @Override
    public synchronized String toString() {
        return fields.toString();
    }
}
