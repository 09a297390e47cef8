/*
 * Body of GET /indicators/price-monitoring; its one flag defaults to false.
 */
package ru.alvetor.motul.model;

public class PriceMonitoringIndicator {

    public boolean isTaskAvailable;

}
