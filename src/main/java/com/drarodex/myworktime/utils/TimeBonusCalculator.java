/*
 * Computes the extra minutes earned when a shift, given as start and end times, overlaps
 * time-of-day thresholds. Each threshold pays its factor on the minutes worked after it, and only
 * the part above 1× counts as bonus. Shifts where end is earlier than start are treated as running
 * past midnight, using 1440 minutes per day and 720 as noon. A single shared instance is created
 * lazily, and calculateBonus is synchronized on it.
 */
package com.drarodex.myworktime.utils;

import com.drarodex.myworktime.model.Condition;

public class TimeBonusCalculator {
    private static TimeBonusCalculator calculator;

    public static TimeBonusCalculator getInstance() {
        if (calculator == null) {
            calculator = new TimeBonusCalculator();
        }
        return calculator;
    }

    public synchronized float calculateBonus(Condition c1, Condition c2, int start, int end, int breaks) {
        // Negative break values are clamped to 0. Breaks are subtracted only in the
        // single-condition path, and there only when the counted span starts at the shift start.
        if (breaks <= 0) {
            breaks = 0;
        }
        float bonus = 0;
        if (c1 != null && c2 != null) {
            // if the two conditions are time based
            if (c1.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME
                    && c2.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                // Orders the pair so the first argument has the earlier threshold. When the times
                // are equal, c2 goes first.
                if (c1.getConditionTime() < c2.getConditionTime()) {
                    bonus += calculateBonusForConditions(c1, c2, start, end, breaks);
                } else {
                    bonus += calculateBonusForConditions(c2, c1, start, end, breaks);
                }
            } else if (c1.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                bonus += calculateBonusForCondition(c1, start, end, breaks);
            } else if (c2.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                bonus += calculateBonusForCondition(c2, start, end, breaks);
            }
        } else {
            return 0;
        }

        return bonus;
    }

    // times are minutes since midnight; end < start means the shift passes midnight
    private float calculateBonusForConditions(Condition c1, Condition c2, int timeStart, int end, int breaks) {
        float bonus = 0;
        // A same-day shift that ends at or before the earlier threshold earns nothing.
        if (end > timeStart && timeStart < c1.getConditionTime() && end <= c1.getConditionTime()) {
            bonus += 0;
        } else {
            int c1Time = 0;
            int c2Time = 0;
            if (end < timeStart) {
                // Morning c1 and evening c2: minutes from c2 (or from start, if start is later)
                // through midnight up to c1 (or up to end) earn c2's factor, and minutes from c1
                // to end earn c1's factor. Example: start 1200, end 480, c1 360, c2 1320 give
                // c2Time = 360+1440−1320 = 480 and c1Time = 480−360 = 120.
                if (c1.getConditionTime() < 720 && c2.getConditionTime() > 720) {
                    if (timeStart <= c2.getConditionTime()) {
                        if (end <= c1.getConditionTime()) {
                            c2Time = (end + 1440) - c2.getConditionTime();
                        } else {
                            c2Time = c1.getConditionTime() + 1440 - c2.getConditionTime();
                            c1Time = end - c1.getConditionTime();
                        }
                    } else {
                        if (end <= c1.getConditionTime()) {
                            c2Time = (end + 1440) - timeStart;
                        } else {
                            if (timeStart <= c2.getConditionTime()) {
                                c2Time = c1.getConditionTime() + 1440 - c2.getConditionTime();
                            } else {
                                c2Time = c1.getConditionTime() + 1440 - timeStart;
                            }
                            c1Time = end - c1.getConditionTime();
                        }
                    }
                } else if (c1.getConditionTime() > 720 && c2.getConditionTime() > 720) {
                    if (timeStart <= c1.getConditionTime()) {
                        c1Time = c2.getConditionTime() - c1.getConditionTime();
                        c2Time = 1440 - c2.getConditionTime() + end;
                    } else if (timeStart <= c2.getConditionTime()) {
                        c2Time = 1440 - c2.getConditionTime() + end;
                    } else {
                        c2Time = 1440 - timeStart + end;
                    }
                } else if (c1.getConditionTime() < 720 && c2.getConditionTime() < 720) {
                    if (end <= c2.getConditionTime()) {
                        if (end > c1.getConditionTime()) {
                            c1Time = end - c1.getConditionTime();
                        }
                    } else {
                        c1Time = c2.getConditionTime() - c1.getConditionTime();
                        c2Time += end - c2.getConditionTime();
                    }
                }
            } else {
                // Same-day shift: each counted segment is clipped to the shift. Example: start
                // 960, end 1380, c1 1080, c2 1320 give c1Time 240 and c2Time 60. With factors 1.5
                // and 2 the bonus is 360+120−300 = 180.
                if (timeStart <= c1.getConditionTime() && end >= c2.getConditionTime()) {
                    c1Time = c2.getConditionTime() - c1.getConditionTime();
                    c2Time = end - c2.getConditionTime();
                } else if (timeStart <= c1.getConditionTime() && end > c1.getConditionTime() && end < c2.getConditionTime()) {
                    c1Time += end - c1.getConditionTime();
                } else if (timeStart > c1.getConditionTime() && timeStart < c2.getConditionTime() && end > c2.getConditionTime()) {
                    c1Time = c2.getConditionTime() - timeStart;
                    c2Time += end - c2.getConditionTime();
                } else if (timeStart >= c2.getConditionTime() && end > c2.getConditionTime()) {
                    c2Time += end - timeStart;
                } else if (timeStart >= c1.getConditionTime() && end <= c2.getConditionTime()) {
                    c1Time += end - timeStart;
                }
            }
            float toMulti = c1Time * c1.getConditionFactor();
            float afterMulti = c2Time * c2.getConditionFactor();
            // Subtracting the raw minutes leaves only the extra above 1×. A factor below 1 would
            // give a negative result, which is floored at 0.
            bonus += toMulti + afterMulti - c1Time - c2Time;
            if (bonus < 0)
                bonus = 0;
        }
        return bonus;
    }

    /**
     * Single threshold: minutes after the threshold earn its factor.
     */
    private float calculateBonusForCondition(Condition c1, int timeStart, int timeEnd, int breaks) {
        float bonus = 0.0f;
        if (timeEnd > timeStart && timeStart < c1.getConditionTime() && timeEnd <= c1.getConditionTime()) {
            bonus += 0.0f;
        } else {
            float extraHours = 0.0f;
            if (timeEnd < timeStart) {
                if (timeEnd < c1.getConditionTime() && timeStart < c1.getConditionTime()) {
                    // Overnight shift starting before the threshold: counts from the threshold to
                    // midnight plus the minutes after midnight. Breaks are not subtracted here.
                    extraHours = (1440 - c1.getConditionTime()) + timeEnd;
                } else if (timeEnd < c1.getConditionTime() && timeStart >= c1.getConditionTime()) {
                    // Overnight shift starting after the threshold: the whole shift counts, less
                    // breaks.
                    extraHours = 1440 - timeStart + timeEnd - breaks;
                } else {
                    if (timeEnd > c1.getConditionTime()) {
                        extraHours = timeEnd - c1.getConditionTime();
                    }
                }
            } else {
                if (timeStart < c1.getConditionTime() && timeEnd > c1.getConditionTime()) {
                    extraHours = timeEnd - c1.getConditionTime();
                } else if (timeStart >= c1.getConditionTime() && timeEnd > c1.getConditionTime()) {
                    // Same-day shift starting at or after the threshold counts in full, less
                    // breaks. Example: start 1200, end 1380, breaks 30, threshold 1140 and factor
                    // 1.5 give 150 minutes and a bonus of 75.
                    extraHours = timeEnd - timeStart - breaks;
                }
            }
            float hoursWithBonus = extraHours * c1.getConditionFactor();
            bonus += hoursWithBonus - extraHours;
            if (bonus < 0)
                bonus = 0;
        }
        return bonus;
    }
}
