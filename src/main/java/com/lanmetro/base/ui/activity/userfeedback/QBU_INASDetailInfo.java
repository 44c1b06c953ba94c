package com.lanmetro.base.ui.activity.userfeedback;

/**
 * Details of the NAS and its station that a host activity can give to the about and feedback
 * pages. Any of them may be null when unknown.
 */
public interface QBU_INASDetailInfo {

    String getFirmwareVersion();

    String getNASModel();

    String getNASDisplay();

    String getStationName();

    String getStationVersion();
}
