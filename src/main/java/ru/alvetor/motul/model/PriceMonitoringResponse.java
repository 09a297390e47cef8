/*
 * Body of GET /pages/price-monitoring/init: an isForAdmin string and a task list that stays null
 * when its key is missing.
 */
package ru.alvetor.motul.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PriceMonitoringResponse {

    @SerializedName("isForAdmin")
    @Expose
    public String isForAdmin;
    @SerializedName("tasksForCompletion")
    @Expose
    public List<TasksForCompletion> tasksForCompletion = null;

}
