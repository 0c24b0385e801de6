/*
 * Describes one on-screen form field: its widget and input kind, text and values, length and
 * layout limits, display flags and a small open/close state, plus timers and timings that callers
 * attach. The class only stores these values; it schedules nothing, so code that sets a Timer must
 * also cancel it. The class is both Parcelable and Serializable, and the two carry different data.
 * A Parcel round trip keeps only parcelCode, while Java serialization writes every instance field.
 */
package br.com.telletec.taxion.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Timer;

public class FormField implements Parcelable, Serializable {

    /**
     * Parcelable needs this public static CREATOR; it rebuilds a field through the private Parcel
     * constructor, and newArray gives an array of nulls of the requested size.
     */
    public static final Creator<FormField> CREATOR = new Creator<FormField>() {
        @Override
        public FormField createFromParcel(Parcel parcel) {
            return new FormField(parcel);
        }

        @Override
        public FormField[] newArray(int size) {
            return new FormField[size];
        }
    };

    private InputType inputType;
    private WidgetType widgetType;

    /**
     * Java serialization of the field also writes these three objects, so each must be
     * Serializable or null when the field is serialized.
     */
    private Object defaultValue;
    private Object value;
    private Object tag;

    /**
     * Starts as CLOSE. Nothing in this class moves it between OPEN, CLOSING and CLOSE; callers set
     * it through setState.
     */
    private FieldState state = FieldState.CLOSE;

    private String text;
    private String label;
    private String hint;
    private String placeholder;

    /**
     * java.util.Timer does not implement Serializable, so both timers must be null when a
     * FormField goes through Java serialization, or writing fails with NotSerializableException.
     */
    private Timer timeoutTimer;
    private Timer blinkTimer;

    /**
     * Only stored here; any measuring against timeoutMillis or blinkMillis happens in the code
     * that reads these values.
     */
    private long startTime;

    private long timeoutMillis;
    private long blinkMillis;

    /**
     * -1 marks a field whose id has not been set. A field rebuilt from a Parcel also starts at -1,
     * because field initializers run in every constructor.
     */
    private int id = -1;
    private int maxLength;
    private int minLength;
    private int rows;
    private int tabIndex;
    /**
     * The only value written to and read from a Parcel. It is 0 unless the field itself was
     * rebuilt from a Parcel.
     */
    private int parcelCode;

    private boolean required;
    private boolean editable;
    private boolean multiline;
    private boolean readOnly;
    private boolean visible;
    private boolean masked;
    private boolean autoFocus;
    private boolean locked = false;

    public FormField() {

    }

    /**
     * Reads back only parcelCode. Every other member keeps its declared default, such as state
     * CLOSE and id -1, so the rebuilt copy has no text, values or flags from the original.
     */
    private FormField(Parcel parcel) {
        this.parcelCode = parcel.readInt();
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getText() {
        return text;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setWidgetType(WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    public void setInputType(InputType inputType) {
        this.inputType = inputType;
    }

    public void setState(FieldState state) {
        this.state = state;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBlinkTimer(Timer blinkTimer) {
        this.blinkTimer = blinkTimer;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTimeoutTimer(Timer timeoutTimer) {
        this.timeoutTimer = timeoutTimer;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public boolean getRequired() {
        return required;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setBlinkMillis(long blinkMillis) {
        this.blinkMillis = blinkMillis;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public InputType getInputType() {
        return inputType;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Timer getBlinkTimer() {
        return blinkTimer;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMasked(boolean masked) {
        this.masked = masked;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public String getLabel() {
        return label;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getVisible() {
        return visible;
    }

    public int getId() {
        return id;
    }

    public int getMinLength() {
        return minLength;
    }

    public String getHint() {
        return hint;
    }

    public Object getValue() {
        return value;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public int getRows() {
        return rows;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean getMasked() {
        return masked;
    }

    public boolean getLocked() {
        return locked;
    }

    public boolean getAutoFocus() {
        return autoFocus;
    }

    public boolean getEditable() {
        return editable;
    }

    public FieldState getState() {
        return state;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public Timer getTimeoutTimer() {
        return timeoutTimer;
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a single int, matching the single readInt in the private constructor. Anything added
     * to the parcel must be written here and read there in the same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.parcelCode);
    }

    public long getBlinkMillis() {
        return blinkMillis;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public Object getTag() {
        return tag;
    }

    public enum FieldState {
        OPEN,
        CLOSE,
        CLOSING
    }

    public enum WidgetType {
        TEXTVIEW,
        EDITTEXT,
        PROGRESSBAR
    }

    public enum InputType {
        TEXT,
        NUMBER,
        PASSWORD
    }
}
