/*
 * One product row in a price-monitoring task, read by Gson from a task's ownProducts or
 * competitorProducts list. Each JSON key matches its field name. Every value is a string except
 * isMissing, which is false when absent.
 */
package ru.alvetor.motul.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PriceMonitoringProduct {

    @SerializedName("productReportId")
    @Expose
    public String productReportId;
    @SerializedName("productName")
    @Expose
    public String productName;
    @SerializedName("brandName")
    @Expose
    public String brandName;
    @SerializedName("brandImageFileName")
    @Expose
    public String brandImageFileName;
    @SerializedName("imageFileName")
    @Expose
    public String imageFileName;
    @SerializedName("isMissing")
    @Expose
    public boolean isMissing;
    @SerializedName("reportedValue")
    @Expose
    public String reportedValue;
    @SerializedName("descriptiveValue")
    @Expose
    public String descriptiveValue;

}
