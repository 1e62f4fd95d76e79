/*
 * Computes the extra hours earned beyond plain time when a worked hour count passes hour-based
 * thresholds. Each threshold pays its factor on the hours above it. Only the part above 1× counts
 * as bonus, so a factor of 1 adds nothing. A single shared instance is created lazily, and
 * calculateBonus is synchronized on it.
 */
package com.drarodex.myworktime.utils;

import com.drarodex.myworktime.model.Condition;

public class HourBonusCalculator {
    private static HourBonusCalculator instance;

    public static HourBonusCalculator getInstance() {
        if (instance == null) {
            instance = new HourBonusCalculator();
        }
        return instance;
    }

    /**
     * Returns 0 if either condition is null. Conditions that are not hour-based are ignored. With
     * two hour conditions the work is passed to getBonusForTwoHourCondition, lower threshold
     * first.
     */
    public synchronized float calculateBonus(Condition c1, Condition c2, int hours) {
        float bonus = 0;
        if (c1 != null && c2 != null) {
            // if the two conditions are hour based
            if (c1.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR
                    && c2.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR) {
                // Orders the pair so the first argument has the lower threshold. When the
                // thresholds are equal, c2 goes first.
                if (c1.getConditionHour() < c2.getConditionHour()) {
                    bonus += getBonusForTwoHourCondition(c1, c2, hours);
                } else {
                    bonus += getBonusForTwoHourCondition(c2, c1, hours);
                }


            } else if (c1.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR) {
                if (hours > c1.getConditionHour()) {
                    float extraHours = hours - c1.getConditionHour();
                    float hoursWithBonus = extraHours * c1.getConditionFactor();
                    // Fractions are kept, so 3 extra hours at 1.5 gives 1.5.
                    bonus += (hoursWithBonus - extraHours);
                }

            } else if (c2.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR) {
                if (hours > c2.getConditionHour()) {
                    float extraHours = hours - c2.getConditionHour();
                    float hoursWithBonus = extraHours * c2.getConditionFactor();
                    bonus += (hoursWithBonus - extraHours);
                }
            }
        } else {
            return 0;
        }

        return bonus;
    }

    /**
     * Tiered bonus where c1 has the lower threshold. Hours between the two thresholds earn c1's
     * factor, and hours past c2 earn c2's factor. Example: thresholds 8 and 10, factors 1.5 and 2,
     * and 12 hours give (2×1.5−2) + (2×2−2) = 1 + 2 = 3. Being exactly at a threshold earns
     * nothing, because the comparisons are strict.
     */
    private float getBonusForTwoHourCondition(Condition c1, Condition c2, int hours) {
        float bonus = 0;
        if (hours > c1.getConditionHour() && hours > c2.getConditionHour()) {
            float extraHours = c2.getConditionHour() - c1.getConditionHour();
            float hoursWithBonus = extraHours * c1.getConditionFactor();
            bonus += (hoursWithBonus - extraHours);
            extraHours = hours - c2.getConditionHour();
            hoursWithBonus = extraHours * c2.getConditionFactor();
            bonus += (hoursWithBonus - extraHours);
        } else if (hours > c1.getConditionHour()) {
            float extraHours = hours - c1.getConditionHour();
            float hoursWithBonus = extraHours * c1.getConditionFactor();
            bonus += (hoursWithBonus - extraHours);
        }
        return bonus;
    }
}
