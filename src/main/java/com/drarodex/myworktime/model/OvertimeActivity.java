/*
 * Models one overtime activity: a title, an allowance and its equivalent in days, a monetary
 * amount, an hourly rate and a set of mode flags, plus an id, a sort subsequence, a default break
 * and a string key. An instance is filled by one of several constructors, by the copy constructor,
 * from a JSON object through fromJson, or from a Parcel. equalsWith compares two instances field
 * by field. When the day figure is not supplied, it is derived by dividing the allowance by the
 * day rate that PreferenceManager returns for the application, so those paths need the application
 * to be available.
 */
package com.drarodex.myworktime.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.utils.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OvertimeActivity implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, which must read the fields in the order
     * that writeToParcel writes them.
     */
    public static final Creator<OvertimeActivity> CREATOR = new Creator<OvertimeActivity>() {
        @Override
        public OvertimeActivity createFromParcel(Parcel in) {
            return new OvertimeActivity(in);
        }

        @Override
        public OvertimeActivity[] newArray(int size) {
            return new OvertimeActivity[size];
        }
    };
    /**
     * id, allowance, amount and subsequence start at -1 until a constructor, fromJson or a setter
     * replaces them.
     */
    private int id = -1;
    private String title = null;
    private float allowance = -1;
    private float amount = -1;

    private boolean estimateMode = false;

    //flat vs variable
    private boolean flatMode = true;
    private boolean enable = false;
    private boolean overtimeReduce = false;
    private boolean showAmount = false;
    private int subsequence = -1;
    private boolean useDefault = true;
    //Check if flatmode of break calc
    private boolean breakFlatHours = true;
    private boolean ownAccount = false;
    /**
     * Starts at 1, the same value that fromJson falls back to when no rate can be read.
     */
    private float hourlyRate = 1;

    private AmountStyle amountStyle = AmountStyle.LUMP_SUM;

    private String Key;

    /**
     * Default break of 30 applies when neither a constructor nor a parcel sets it; fromJson uses
     * the same default.
     */
    private int breakDefault = 30;

    public enum AmountStyle {
        HOURLY,
        LUMP_SUM
    }

    /**
     * Holds the allowance expressed in days; it is 0 until a constructor, fromJson or a setter
     * fills it.
     */
    private float allowanceDays = 0;


    public OvertimeActivity() {

    }

    public OvertimeActivity(int id, String title, float allowance, float amount,
                            boolean estimateMode, boolean flatMode, boolean enable, int offsetValue,
                            boolean overtimeReduce, boolean showAmount, int subsequence,
                            boolean useDefault, boolean breakFlatHours, boolean ownAccount, float hourlyRate) {
        this.id = id;
        this.title = title;
        this.allowance = allowance;
        this.amount = amount;
        this.estimateMode = estimateMode;
        this.flatMode = flatMode;
        this.enable = enable;
        this.offsetValue = offsetValue;
        this.overtimeReduce = overtimeReduce;
        this.showAmount = showAmount;
        this.subsequence = subsequence;
        this.useDefault = useDefault;
        this.breakFlatHours = breakFlatHours;
        this.ownAccount  = ownAccount;
        this.hourlyRate = hourlyRate;
        // Derives the day figure from the allowance; for example, an allowance of 240 with a day
        // rate of 480 gives 0.5. Because allowance is a float, the division is in floating point,
        // so a day rate of 0 gives Infinity (or NaN when the allowance is also 0) rather than an
        // exception. amountStyle and breakDefault keep their field defaults here.
        allowanceDays = allowance / PreferenceManager.getInstance(MyOvertimeApplication.get()).getFormulaDayRate();
    }

    /**
     * Takes allowanceDays as given without a preference lookup, and sets the amount style and
     * default break explicitly.
     */
    public OvertimeActivity(int id, String title, float allowance, float amount,
                            boolean estimateMode, boolean flatMode, boolean enable, int offsetValue,
                            boolean overtimeReduce, boolean showAmount, int subsequence,
                            boolean useDefault, boolean breakFlatHours, boolean ownAccount, float hourlyRate, float allowanceDays, AmountStyle amountType, int breakDefault) {
        this.id = id;
        this.title = title;
        this.allowance = allowance;
        this.amount = amount;
        this.estimateMode = estimateMode;
        this.flatMode = flatMode;
        this.enable = enable;
        this.offsetValue = offsetValue;
        this.overtimeReduce = overtimeReduce;
        this.showAmount = showAmount;
        this.subsequence = subsequence;
        this.useDefault = useDefault;
        this.breakFlatHours = breakFlatHours;
        this.ownAccount = ownAccount;
        this.hourlyRate = hourlyRate;
        this.allowanceDays = allowanceDays;
        this.amountStyle = amountType;
        this.breakDefault = breakDefault;
    }

    /**
     * Reads the fields in writeToParcel's order. Booleans come back as bytes except ownAccount,
     * which travels as an int. The key is not in the parcel, so it stays null.
     */
    public OvertimeActivity(Parcel in) {
        id = in.readInt();
        title = in.readString();
        allowance = in.readFloat();
        amount = in.readFloat();
        estimateMode = in.readByte() == 1;
        flatMode = in.readByte() == 1;
        enable = in.readByte() == 1;
        offsetValue = in.readInt();
        overtimeReduce = in.readByte() == 1;
        showAmount = in.readByte() == 1;
        subsequence = in.readInt();
        useDefault = in.readByte() == 1;
        allowanceDays = in.readFloat();
        hourlyRate = in.readFloat();
        breakFlatHours = in.readByte() == 1;
        // The stored ordinal indexes AmountStyle.values(), so the constant order HOURLY, LUMP_SUM
        // must not change.
        amountStyle = AmountStyle.values()[in.readInt()];
        ownAccount = in.readInt() == 1 ? true : false;
        breakDefault = in.readInt();
    }

    /**
     * Copies through the source's getters, so offsetValue becomes 0 because getOffsetValue returns
     * 0. The key is not copied and stays null.
     */
    public OvertimeActivity(OvertimeActivity activity) {
        id = activity.getId();
        title = activity.getTitle();
        allowance = activity.getAllowance();
        amount = activity.getAmount();
        estimateMode = activity.isEstimateMode();
        flatMode = activity.isFlatMode();
        enable = activity.isEnable();
        offsetValue = activity.getOffsetValue();
        overtimeReduce = activity.isOvertimeReduce();
        showAmount = activity.isShowAmount();
        subsequence = activity.getSubsequence();
        useDefault = activity.isUserDefault();
        breakFlatHours = activity.isBreakFlatHours();
        ownAccount = activity.isOwnAccount();
        hourlyRate = activity.getHourlyRate();
        allowanceDays = activity.getAllowanceDays();
        amountStyle = activity.getAmountStyle();
        breakDefault = activity.getBreakDefault();
    }

    /**
     * Leaves id at -1, allowanceDays at 0, amountStyle at LUMP_SUM and breakDefault at 30; unlike
     * the variant that takes an id, it does not derive allowanceDays.
     */
    public OvertimeActivity(String title, float allowance, float amount, boolean estimateMode, boolean flatMode, boolean enable, int offsetValue,
                            boolean overtimeReduce, boolean showAmount, int subsequence, boolean useDefault, boolean breakFlatHours, boolean ownAccount, float hourlyRate) {
        this.title = title;
        this.allowance = allowance;
        this.amount = amount;
        this.estimateMode = estimateMode;
        this.flatMode = flatMode;
        this.enable = enable;
        this.offsetValue = offsetValue;
        this.overtimeReduce = overtimeReduce;
        this.showAmount = showAmount;
        this.subsequence = subsequence;
        this.useDefault = useDefault;
        this.breakFlatHours = breakFlatHours;
        this.ownAccount = ownAccount;
        this.hourlyRate = hourlyRate;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getKey() {
        return Key;
    }

    /**
     * Overwrites every field except id from the JSON object. Missing keys fall back to the opt*
     * defaults, such as an empty string, false, 0 or NaN, unless a default is given below.
     */
    public void fromJson(JSONObject object, boolean estimateModeUsed) {
        title = object.optString("activityTitle");
        // allowance is stored either in minutes or in hours
        if (estimateModeUsed) {
            allowance = (float) object.optDouble("allowance") ;
        } else {
            // Input outside estimate mode is multiplied by 60, so 1.5 becomes 90; a missing
            // allowance gives NaN in either branch.
            allowance = (float) object.optDouble("allowance") * 60;
        }

        amount = (float) object.optDouble("amount");
        estimateMode = object.optBoolean("estimateMode");
        flatMode = object.optBoolean("flatMode");
        enable = object.optBoolean("isEnabled");
        offsetValue = object.optInt("offsetValue");
        overtimeReduce = object.optBoolean("overtimeReduce");
        showAmount = object.optBoolean("showAmount");
        subsequence = object.optInt("subSequence");
        useDefault = object.optBoolean("useDefault");
        // optString returns an empty string, not null, when identifier is absent.
        Key = object.optString("identifier");
        ownAccount = object.optBoolean("ownAccount");
        // A missing breakFlatHrs defaults to true, which matches the field's initial value; the
        // other booleans default to false.
        breakFlatHours = object.optBoolean("breakFlatHrs", true);
        try {
            // getDouble throws when the key is missing or its value is not numeric, so the catch
            // falls back to a rate of 1.
            hourlyRate = (float) object.getDouble("hourlyRate");
        } catch (JSONException e) {
            hourlyRate = 1;
        }

        try {
            allowanceDays = (float) object.getDouble("allowanceDays");
        } catch (JSONException e) {
            e.printStackTrace();
            // The fallback divides the allowance, already converted above, by the day rate, so it
            // depends on the application context being available.
            allowanceDays = allowance / PreferenceManager.getInstance(MyOvertimeApplication.get().getApplicationContext()).getFormulaDayRate();
        }
        // A missing amountStyle defaults to LUMP_SUM's ordinal; the integer must be 0 or 1,
        // because any other index throws ArrayIndexOutOfBoundsException.
        amountStyle = AmountStyle.values()[object.optInt("amountStyle", AmountStyle.LUMP_SUM.ordinal())];
        breakDefault = object.optInt("breakDefault", 30);
    }

    //Compare if two activities are identical
    public boolean equalsWith(OvertimeActivity activity) {
        // Compares every field except the key. This instance's title must be non-null. Floats are
        // compared with ==, so a NaN allowance, amount or day figure makes the result false even
        // against a copy.
        return id == activity.getId() && title.equals(activity.getTitle())
                && allowance == activity.getAllowance()
                && amount == activity.getAmount() && estimateMode == activity.isEstimateMode()
                && flatMode == activity.isFlatMode() && enable == activity.isEnable()
                && offsetValue == activity.getOffsetValue() && overtimeReduce == activity.isOvertimeReduce()
                && showAmount == activity.isShowAmount() && subsequence == activity.getSubsequence()
                && useDefault == activity.isUserDefault() && breakFlatHours == activity.isBreakFlatHours()
                && ownAccount == activity.isOwnAccount() && hourlyRate == activity.getHourlyRate()
                && allowanceDays == activity.getAllowanceDays() && amountStyle == activity.getAmountStyle()
                && breakDefault == activity.getBreakDefault();
    }

    public int getBreakDefault() {
        return breakDefault;
    }

    public void setBreakDefault(int breakDefault) {
        this.breakDefault = breakDefault;
    }

    public AmountStyle getAmountStyle() {
        return amountStyle;
    }

    public void setAmountStyle(AmountStyle amountStyle) {
        this.amountStyle = amountStyle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getAllowance() {
        return this.allowance;
    }

    public void setAllowance(float allowance) {
        this.allowance = allowance;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public boolean isEstimateMode() {
        return estimateMode;
    }

    public void setEstimateMode(boolean estimateMode) {
        this.estimateMode = estimateMode;
    }

    public boolean isFlatMode() {
        return flatMode;
    }

    public void setFlatMode(boolean flatMode) {
        this.flatMode = flatMode;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Still filled by the constructors, fromJson and the parcel, and written by writeToParcel,
     * even though getOffsetValue reports 0.
     */
    private int offsetValue;

    public int getOffsetValue() {
        return 0;  //Offset functionality is disabled
    }

    public void setOffset(int off) {
        // Ignores the argument and sets the field to 0, in line with getOffsetValue.
        offsetValue = 0;
    }

    public boolean isOvertimeReduce() {
        return overtimeReduce;
    }

    public void setOvertimeReduce(boolean overtimeReduce) {
        this.overtimeReduce = overtimeReduce;
    }

    public boolean isShowAmount() {
        return showAmount;
    }

    public void setShowAmount(boolean showAmount) {
        this.showAmount = showAmount;
    }

    public int getSubsequence() {
        return subsequence;
    }

    public void setSubsequence(int subsequence) {
        this.subsequence = subsequence;
    }

    /**
     * Reads the useDefault field, which setUserDefault sets.
     */
    public boolean isUserDefault() {
        return useDefault;
    }

    public void setUserDefault(boolean b) {
        useDefault = b;
    }

    public boolean isBreakFlatHours() {
        return breakFlatHours;
    }

    public void setBreakFlatHours(boolean breakFlatHours) {
        this.breakFlatHours = breakFlatHours;
    }

    public boolean isOwnAccount() {
        return ownAccount;
    }

    public void setOwnAccount(boolean ownAccount) {
        this.ownAccount = ownAccount;
    }

    public float getHourlyRate() {
        return hourlyRate;
    }

    public void setHourlyRate(float hourlyRate) {
        this.hourlyRate = hourlyRate;
    }

    public float getAllowanceDays() {
        return allowanceDays;
    }

    public void setAllowanceDays(float allowanceDays) {
        this.allowanceDays = allowanceDays;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel layout that the Parcel constructor reads. Booleans are
        // written as single bytes except ownAccount, which is written as an int, and amountStyle
        // is written as its ordinal; the key is not written.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeFloat(allowance);
        dest.writeFloat(amount);
        dest.writeByte((byte) (estimateMode ? 1 : 0));
        dest.writeByte((byte) (flatMode ? 1 : 0));
        dest.writeByte((byte) (enable ? 1 : 0));
        dest.writeInt(offsetValue);
        dest.writeByte((byte) (overtimeReduce ? 1 : 0));
        dest.writeByte((byte) (showAmount ? 1 : 0));
        dest.writeInt(subsequence);
        dest.writeByte((byte) (useDefault ? 1 : 0));
        dest.writeFloat(allowanceDays);
        dest.writeFloat(hourlyRate);
        dest.writeByte((byte) (breakFlatHours ? 1 : 0));
        // amountStyle must be non-null here, because ordinal() is called on it.
        dest.writeInt(amountStyle.ordinal());
        dest.writeInt(ownAccount ? 1 : 0);
        dest.writeInt(breakDefault);
    }
}
