/*
 * Holds one row of the output-device list: either a group header with a title and a searching
 * flag, or a device row wrapping a model object with selected and on-air flags. Each constructor
 * sets type and isHeader to agree, but the setters change them independently. The listener reads
 * isHeader, the title and the model, and writes the selected flag.
 */
package com.zendavel.qmusic.multizone;

/**
 * @class DeviceOutputPopupItemModel
 * @brief Implementation the Multizone device list data
 */
public class DeviceOutputPopupItemModel {

    public static final int TYPE_HEADER  = 0;
    public static final int TYPE_CONTENT = 1;

    /**
     * Header-only state. It stays "" and false on device rows.
     */
    private String          groupHeaderTitle          = "";
    private boolean         isSearching               = false;
    private boolean         isHeader                  = false;
    private boolean         isSelected                = false;
    private boolean         isOnAir                   = false;

    private int             type               = TYPE_HEADER;
    /**
     * The device object for a content row. The listener casts it to QCL_BaseMultizoneInfo. It is
     * null on header rows.
     */
    private Object          model              = null;

    /**
     * Builds a device row. isHeader stays false and the title stays "".
     */
    public DeviceOutputPopupItemModel(Object model, boolean isSelected, boolean isOnAir) {
        super();
        this.model = model;
        this.isSelected = isSelected;
        this.type = TYPE_CONTENT;
        this.isOnAir = isOnAir;
    }

    /**
     * Builds a group header. The model stays null.
     */
    public DeviceOutputPopupItemModel(String groupHeaderTitle, boolean isSearching) {
        super();
        this.groupHeaderTitle = groupHeaderTitle;
        this.isSearching = isSearching;
        this.isHeader = true;
        this.type = TYPE_HEADER;
    }

    public String getGroupHeaderTitle() {
        return groupHeaderTitle;
    }

    public void setGroupHeaderTitle(String groupHeaderTitle) {
        this.groupHeaderTitle = groupHeaderTitle;
    }

    public boolean isSearching() {
        return isSearching;
    }

    public void setSearching(boolean isSearching) {
        this.isSearching = isSearching;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public boolean isOnAir() {
        return isOnAir;
    }

    public void setOnAir(boolean _isOnAir) {
        this.isOnAir = _isOnAir;
    }
}
