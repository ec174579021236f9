/*
 * Plain holder for two parallel sets of promotion strings, the second set suffixed _pm, plus an
 * int type field.
 */
package com.dalmeria.i.bean;

public class ResourceBean {
    /**
     * Integer codes 1 to 3, kept next to the type field below.
     */
    public static final int TYPE_CC_PROMOTION = 1;
    public static final int TYPE_PM_PROMOTION = 2;
    public static final int TYPE_ONLY_PM_PROMOTION = 3;

    public String promotionAppName;
    public String bottomPromotion;
    public String topPromotion;

    public String promotionAppName_pm;
    public String bottomPromotion_pm;
    public String topPromotion_pm;

    public int type;

}
