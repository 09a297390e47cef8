/*
 * One price-monitoring task as read by Gson. The id, end time and bonus are all strings, and the
 * own and competitor product lists stay null when absent.
 */
package ru.alvetor.motul.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TasksForCompletion {

    @SerializedName("taskId")
    @Expose
    public String taskId;
    @SerializedName("endTime")
    @Expose
    public String endTime;
    @SerializedName("pointsBonus")
    @Expose
    public String pointsBonus;
    @SerializedName("ownProducts")
    @Expose
    public List<PriceMonitoringProduct> ownProducts = null;
    @SerializedName("competitorProducts")
    @Expose
    public List<PriceMonitoringProduct> competitorProducts = null;

    public boolean isOpen = false;

}
