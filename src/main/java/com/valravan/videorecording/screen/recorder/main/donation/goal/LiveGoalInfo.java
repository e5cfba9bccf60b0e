/*
 * Holds one parsed goal event: a name, an optional boxed amount and an integer type, plus the
 * validity check applied before the event is dispatched.
 */
package com.valravan.videorecording.screen.recorder.main.donation.goal;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.utils.FormatUtils;

public class LiveGoalInfo {

    private String name;
    private Float amount;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getAmount() {
        return amount;
    }

    /**
     * This unboxes the amount, so calling it while amount is null throws NullPointerException.
     */
    public String getFormattedAmount() {
        return FormatUtils.formatAbbreviated(getAmount().floatValue(), 2, "%.2f");
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Only types 0, 1 and 3 are accepted, and only type 0 needs an amount; every type needs a
     * non-empty name. For example, type 1 with a null amount and name "x" is valid, while type 2
     * never is.
     */
    public boolean isValid() {

        if (this.type != 0 && this.type != 1 && this.type != 3) {
            return false;
        }
        if (this.type == 0 && this.amount == null) {
            return false;
        }
        if (!TextUtils.isEmpty(this.name)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "LiveGoalInfo{" +
                "name='" + name + '\'' +
                ", amount=" + amount +
                ", type=" + type +
                '}';
    }
}
